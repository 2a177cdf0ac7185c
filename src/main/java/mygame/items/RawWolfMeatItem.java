package mygame.items;

/** Raw wolf meat — an edible raw meat. */
public class RawWolfMeatItem extends Item {
    /**
     * No block is given, so wolf meat is only eaten.
     */
    public RawWolfMeatItem() {
        super("rawWolfMeat", null);
    }

    @Override public boolean isFood() { return true; }
    /**
     * Same food value as raw boar meat, whose model it borrows.
     */
    @Override public float getFoodValue() { return 8f; }
    /** Reuses the boar-meat model when held. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/rawBoarMeat.glb"; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
