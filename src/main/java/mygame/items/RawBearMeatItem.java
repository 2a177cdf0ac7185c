package mygame.items;

/** Raw bear meat — an edible raw meat. */
public class RawBearMeatItem extends Item {
    /**
     * No block is given, so bear meat is only eaten.
     */
    public RawBearMeatItem() { super("rawBearMeat", null); }

    @Override public boolean isFood() { return true; }
    /**
     * Worth more than boar or wolf meat (8).
     */
    @Override public float getFoodValue() { return 12f; }
    /** Reuses the boar-meat model when held. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/rawBoarMeat.glb"; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
