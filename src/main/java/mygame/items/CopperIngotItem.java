/*
 * Copper ingot item with no block, held at large hand size.
 */
package mygame.items;

/** A copper ingot. */
public class CopperIngotItem extends Item {
    public CopperIngotItem() { super("copperIngot", null); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
