package mygame.items;

/** Harvested oat grain — a food item. */
public class OatGrainItem extends Item {
    /**
     * No block is given, so grain can't be placed; it is eaten.
     */
    public OatGrainItem() { super("oatGrain", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 6f; }
    /** Borrows the oat seeds model when held. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/oatSeeds.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
