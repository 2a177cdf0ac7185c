/*
 * Pear food item with no block attached, reporting food value 20 and drawn large in hand.
 */
package mygame.items;

/** Pear — a food item. */
public class PearItem extends Item {
    public PearItem() { super("pear", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 20f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
