package mygame.items;

import com.jme3.math.ColorRGBA;

/** A lynx pelt: shown with the hide's held-hand shape while it is its own item. */
public class LynxPeltItem extends Item {

    public LynxPeltItem() {
        super("lynxPelt");
    }

    @Override public String getHeldFallbackModelPath() { return "Models/held/hide.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        // Tawny tint over the hide fallback, shown only when no lynxPelt model exists.
        return new ColorRGBA(0.85f, 0.65f, 0.38f, 1f);
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
