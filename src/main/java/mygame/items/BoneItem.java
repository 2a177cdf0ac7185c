/*
 * Plain bone item whose only override is the large hand size.
 */
package mygame.items;

public class BoneItem extends Item {
    public BoneItem() { super("bone", null); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
