package mygame.items;

/**
 * A fish in one of two states: raw when landed, roasted once cooked. It is fresh-class food.
 */
public final class FishFoodItem extends Item {

    private final boolean cooked;

    public FishFoodItem(String name, boolean cooked) {
        // Passes a null block, so a fish never places anything and hasBlock() is false.
        super(name, null);
        this.cooked = cooked;
    }

    @Override public boolean isFood() { return true; }
    /**
     * Cooking lifts hunger restored from 6 to 32; the roasted provenance line quotes 32, so change
     * both together.
     */
    @Override public float getFoodValue() { return cooked ? 32f : 6f; }
    @Override public KeepClass getKeepClass() { return KeepClass.FRESH; }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public String provenanceLine() {
        return cooked ? "Roasted fish. Eat to restore 32 hunger."
                      : "Caught with a fishing rod. Cook over a lit fire or on a cooking rack.";
    }
}
