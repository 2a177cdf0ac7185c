package mygame.items;

/**
 * A roast mutton quarter, eaten, not placed.
 */
public class CookedMuttonItem extends Item {
    public CookedMuttonItem() { super("cookedMutton", null); }

    @Override public boolean isFood() { return true; }

    /**
     * Below bear meat and beef at 45, above boar at 35.
     */
    @Override public float getFoodValue() { return 40f; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
