package mygame.items;

import com.jme3.math.ColorRGBA;

/** A heap of manure: shown with the flint's held-hand shape while it is its own item. */
public class ManureItem extends Item {

    public ManureItem() {
        super("manure");
    }

    @Override public String getHeldFallbackModelPath() { return "Models/held/flint.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        // Dark brown tint over the flint fallback, shown only when no manure model exists.
        return new ColorRGBA(0.34f, 0.26f, 0.18f, 1f);
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
