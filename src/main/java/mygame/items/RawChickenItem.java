package mygame.items;

/** Raw chicken — an edible raw meat. */
public class RawChickenItem extends Item {
    /**
     * No block is given, so raw chicken is only eaten.
     */
    public RawChickenItem() {
        super("rawChicken", null);
    }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 5f; }
}
