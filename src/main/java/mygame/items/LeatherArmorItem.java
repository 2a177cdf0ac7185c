package mygame.items;

/**
 * Leather armor: a CHEST piece with flat damage reduction.
 */
public class LeatherArmorItem extends Item {

    public LeatherArmorItem() {
        super("leatherArmor");
    }

    /**
     * 0.25 means 25% less incoming damage, the same as fur armor.
     */
    @Override public float getArmorReduction() { return 0.25f; }
    @Override public ArmorPiece getArmorPiece() { return ArmorPiece.CHEST; }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
