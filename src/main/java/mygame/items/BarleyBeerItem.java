/*
 * Drinkable food worth 15, placed in the cured keep class, with a provenance line describing how
 * it is brewed.
 */
package mygame.items;

/** A mug of barley beer; drinkable even at full hunger. */
public final class BarleyBeerItem extends Item {
    public BarleyBeerItem() { super("barleyBeer", null); }

    @Override public boolean isFood() { return true; }
    @Override public boolean isDrink() { return true; }
    @Override public float getFoodValue() { return 15f; }

    /**
     * Reports the cured keep class, while the other foods shown here keep the inherited value.
     */
    @Override public KeepClass getKeepClass() { return KeepClass.CURED; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }

    @Override
    public String provenanceLine() {
        return "Fermented from barley at a brewery. Can also be enjoyed with full hunger.";
    }
}
