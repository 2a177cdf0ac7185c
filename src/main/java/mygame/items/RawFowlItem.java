package mygame.items;

/** Raw fowl — a modest food. */
public class RawFowlItem extends Item {
    /**
     * No block is given, so raw fowl is only eaten.
     */
    public RawFowlItem() {
        super("rawFowl", null);
    }

    @Override public boolean isFood() { return true; }

    /**
     * The lowest food value among these raw meats.
     */
    @Override public float getFoodValue() { return 4f; }
}
