package mygame.items;

/** Raw boar meat — an edible raw meat. */
public class RawBoarMeatItem extends Item {
    /**
     * No block is given, so boar meat is only eaten.
     */
    public RawBoarMeatItem() {
        super("rawBoarMeat", null);
    }

    @Override public boolean isFood() { return true; }

    @Override public float getFoodValue() { return 8f; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
