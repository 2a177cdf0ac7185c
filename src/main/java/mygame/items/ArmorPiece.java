package mygame.items;

/**
 * The four armour slots.
 */
public enum ArmorPiece {
    HELMET("Head"),
    CHEST("Body"),
    LEGGINGS("Legs"),
    BOOTS("Feet");

    /**
     * Display label per slot; for example, HELMET shows as "Head".
     */
    private final String slotLabel;

    ArmorPiece(String slotLabel) {
        this.slotLabel = slotLabel;
    }

    /** Short label for the slot. */
    public String slotLabel() {
        return slotLabel;
    }
}
