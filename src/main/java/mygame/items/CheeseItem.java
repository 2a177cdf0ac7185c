/*
 * Cheese food item without a block; it fills 20 against curd's 4, at large hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/**
 * Cheese — a food.
 */
public class CheeseItem extends Item {
    public CheeseItem() { super("cheese", null); }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 20.0f; }
    /**
     * Borrows the apple model, recoloured yellow by the tint below.
     */
    @Override public String getHeldFallbackModelPath() { return "Models/held/apple.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        return new ColorRGBA(0.90f, 0.78f, 0.40f, 1.0f);
    }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
