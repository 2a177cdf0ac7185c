/*
 * Hide item with no block attached, drawn large in hand.
 */
package mygame.items;

/** Hide item. */
public class OryxHideItem extends Item {
    public OryxHideItem() { super("hide", null); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
