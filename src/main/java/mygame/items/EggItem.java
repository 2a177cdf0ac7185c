package mygame.items;

import com.jme3.math.ColorRGBA;

/**
 * An egg — a humble food with a small hunger fill.
 */
public class EggItem extends Item {
    public EggItem() { super("egg", null); }

    @Override public boolean isFood() { return true; }
    /**
     * 5 food, against 8 for CookedEggItem.
     */
    @Override public float getFoodValue() { return 5f; }

    /**
     * Paler tint than the cooked egg's yellow.
     */
    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() {
        return new com.jme3.math.ColorRGBA(0.94f, 0.89f, 0.78f, 1f);
    }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
