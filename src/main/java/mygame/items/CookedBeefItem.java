/*
 * Cooked beef food worth 45, held as the boar meat model with a brown tint at large hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/**
 * A roast beef cut — eaten, not placed.
 */
public class CookedBeefItem extends Item {
    public CookedBeefItem() { super("cookedBeef", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 45f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/cookedBoarMeat.glb"; }
    /**
     * Builds a new colour each call, so each caller gets its own instance.
     */
    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() {
        return new com.jme3.math.ColorRGBA(0.42f, 0.26f, 0.16f, 1f);
    }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
