/*
 * Ash item with no held model of its own: it borrows the flint fallback model, tinted grey, at
 * large hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class AshItem extends Item {
    public AshItem() { super("ash", null); }
    @Override public String getHeldFallbackModelPath() { return "Models/held/flint.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.55f, 0.53f, 0.50f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
