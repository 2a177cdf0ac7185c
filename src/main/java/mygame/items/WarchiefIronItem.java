/*
 * Iron item with no block to place, shown as Warchief's Iron and held large.
 */
package mygame.items;

public class WarchiefIronItem extends Item {
    public WarchiefIronItem() { super("warchiefIron", null); }
    @Override public String getDisplayName() { return "Warchief's Iron"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
