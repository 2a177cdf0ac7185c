package mygame.items;

import com.jme3.math.ColorRGBA;

/** A handful of leaves: shown with the stick's held-hand shape while it is its own item. */
public class LeavesItem extends Item {

    public LeavesItem() {
        super("leaves");
    }

    @Override public String getHeldFallbackModelPath() { return "Models/held/stick.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        // Green tint over the stick fallback, shown only when no leaves model exists.
        return new ColorRGBA(0.36f, 0.58f, 0.22f, 1f);
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
