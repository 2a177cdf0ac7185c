/*
 * Cooked egg food worth 8, up from the raw egg's 5, with a yellow held tint at large hand size.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class CookedEggItem extends Item {
    public CookedEggItem() { super("cookedEgg", null); }

    @Override public boolean isFood() { return true; }

    @Override public float getFoodValue() { return 8f; }

    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() {
        return new com.jme3.math.ColorRGBA(0.98f, 0.86f, 0.42f, 1f);
    }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
