package mygame.items;

import com.jme3.math.ColorRGBA;

/** A wisp of hay: shown with the stick's held-hand shape while it is its own item. */
public class HayItem extends Item {

    public HayItem() {
        super("hay");
    }

    @Override public String getHeldFallbackModelPath() { return "Models/held/stick.glb"; }
    /**
     * Straw-yellow tint over the stick fallback, shown only when no hay model exists.
     */
    @Override public ColorRGBA getHeldFallbackTint() {
        return new ColorRGBA(0.90f, 0.78f, 0.42f, 1f);
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
