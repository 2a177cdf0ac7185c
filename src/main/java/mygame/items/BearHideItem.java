/*
 * Bear hide item, held with the hide fallback model in the same brown tint as bear armour.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class BearHideItem extends Item {
    public BearHideItem() { super("bearHide", null); }
    @Override public String getHeldFallbackModelPath() { return "Models/held/hide.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.45f, 0.32f, 0.22f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
