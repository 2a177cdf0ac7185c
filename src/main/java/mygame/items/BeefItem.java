/*
 * Raw beef worth 12 food, held through the raw boar meat fallback model tinted dark red at large
 * hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/** Raw beef; edible. */
public class BeefItem extends Item {
    public BeefItem() { super("beef", null); }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 12f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/rawBoarMeat.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.62f, 0.22f, 0.22f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
