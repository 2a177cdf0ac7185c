/*
 * Bear fat item, held by reusing the mutton fallback model under a pale tint at large hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class BearFatItem extends Item {
    public BearFatItem() { super("bearFat", null); }
    @Override public String getHeldFallbackModelPath() { return "Models/held/mutton.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.95f, 0.9f, 0.78f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
