package mygame.items;

/** The Rot-Heart — a trophy item. */
public class RotHeartItem extends Item {
    /**
     * No block and no food value; it only shows at hand size 1.3.
     */
    public RotHeartItem() {
        super("rotHeart", null);
    }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
