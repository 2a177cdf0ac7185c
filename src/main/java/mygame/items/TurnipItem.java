/*
 * Food item with a food value of 14.0 and no block to place.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class TurnipItem extends Item {
    public TurnipItem() { super("turnip", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 14.0f; }

    @Override public String getHeldFallbackModelPath() { return "Models/held/apple.glb"; }
    /**
     * Reuses the apple fallback model tinted pale violet, held at the large hand size.
     */
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.92f, 0.86f, 0.98f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
