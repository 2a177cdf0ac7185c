/*
 * Cooked boar meat food worth 35, whose model path the bear, beef and wolf items borrow.
 */
package mygame.items;

public class CookedBoarMeatItem extends Item {
    public CookedBoarMeatItem() { super("cookedBoarMeat", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 35f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
