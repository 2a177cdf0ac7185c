/*
 * Cooked fowl food worth 22, with no held-look or hand-size overrides.
 */
package mygame.items;

public class CookedFowlItem extends Item {
    public CookedFowlItem() { super("cookedFowl", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 22f; }
}
