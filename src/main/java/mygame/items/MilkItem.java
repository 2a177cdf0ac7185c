package mygame.items;

import com.jme3.math.ColorRGBA;

/** Milk — a food item. */
public class MilkItem extends Item {
    public MilkItem() {
        // No block is given, so milk has nothing to place.
        super("milk", null);
    }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 6f; }

    /** No dedicated model — borrows the apple, tinted milk-white. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/apple.glb"; }
    /**
     * Near-white, fully opaque tint over the borrowed apple model.
     */
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.96f, 0.95f, 0.9f, 1f); }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
