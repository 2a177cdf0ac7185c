/*
 * Curd food worth only 4 against cheese's 20, held as the apple model tinted off-white at large
 * hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/** Soft curd, eaten as set. */
public class CurdItem extends Item {
    public CurdItem() { super("curd", null); }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 4f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/apple.glb"; }
    /**
     * Builds a new colour each call, so each caller gets its own instance.
     */
    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() {
        return new com.jme3.math.ColorRGBA(0.94f, 0.92f, 0.84f, 1f);
    }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
