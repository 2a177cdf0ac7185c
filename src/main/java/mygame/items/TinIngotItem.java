/*
 * Tin ingot with no block to place, held at the large hand size.
 */
package mygame.items;

public class TinIngotItem extends Item {
    public TinIngotItem() { super("tinIngot", null); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
