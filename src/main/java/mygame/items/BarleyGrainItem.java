/*
 * Food worth 6, less than apple or beef, that reuses the barley seed model as its held fallback.
 */
package mygame.items;

/** Threshed barley grain; edible. */
public class BarleyGrainItem extends Item {
    public BarleyGrainItem() { super("barleyGrain", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 6f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/barleySeeds.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
