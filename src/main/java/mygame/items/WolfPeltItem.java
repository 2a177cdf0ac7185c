/*
 * Wolf pelt with no block to place, held as the hide fallback model tinted grey at the large hand
 * size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class WolfPeltItem extends Item {
    public WolfPeltItem() { super("wolfPelt", null); }

    @Override public String getHeldFallbackModelPath() { return "Models/held/hide.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.6f, 0.6f, 0.64f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
