package mygame.items;

import com.jme3.math.ColorRGBA;

/** A handful of straw, held as the stick fallback model tinted straw-yellow. */
public class StrawItem extends Item {
    /**
     * Passes no block, and the held look comes from the fallback model and tint below.
     */
    public StrawItem() { super("straw", null); }

    @Override public String getHeldFallbackModelPath() { return "Models/held/stick.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.92f, 0.82f, 0.45f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
