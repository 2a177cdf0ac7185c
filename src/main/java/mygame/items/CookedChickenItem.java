/*
 * Cooked chicken food worth 30, with no held-look or hand-size overrides.
 */
package mygame.items;

public class CookedChickenItem extends Item {
    public CookedChickenItem() { super("cookedChicken", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 30f; }
}
