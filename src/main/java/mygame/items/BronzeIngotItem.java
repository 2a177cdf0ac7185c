/*
 * Bronze ingot item that only overrides its hand size.
 */
package mygame.items;

public class BronzeIngotItem extends Item {
    public BronzeIngotItem() { super("bronzeIngot", null); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
