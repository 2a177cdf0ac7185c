package mygame.items;

/**
 * A coin — trade currency.
 */
public class CoinItem extends Item {

    /**
     * is() compares against this name, so renaming it changes which items count as coins.
     */
    public static final String NAME = "coin";

    public CoinItem() {
        super(NAME);
    }

    /** Is this a coin? Name-based, since {@link Item} carries no tag. */
    public static boolean is(Item item) {
        return item != null && NAME.equals(item.getName());
    }

    @Override public float handSize() {
        return HAND_SIZE_LARGE;
    }
}
