package mygame.items;

/** Raw mutton — an edible raw meat. */
public class MuttonItem extends Item {

    public MuttonItem() {
        super("mutton", null);
    }

    /** Explicit drop icon path. */
    @Override
    public String getDropPath() { return "Textures/Icons/mutton_drop.png"; }

    /**
     * Named "Raw Mutton" rather than from the registry name "mutton".
     */
    @Override
    public String getDisplayName() { return "Raw Mutton"; }

    @Override public boolean isFood() { return true; }

    /**
     * Worth more than raw boar or wolf meat (8).
     */
    @Override public float getFoodValue() { return 10f; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
