/*
 * Edible item worth 15 food, held at the inherited large hand size.
 */
package mygame.items;

public class AppleItem extends Item {
    public AppleItem() { super("apple", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 15f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
