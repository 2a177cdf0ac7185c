/*
 * Copper armour for the chest piece slot, reporting an armour reduction of 0.45 and a large hand
 * size.
 */
package mygame.items;

/** Copper chest armour. */
public class CopperArmorItem extends Item {
    public CopperArmorItem() { super("copperArmor", null); }
    @Override public float getArmorReduction() { return 0.45f; }
    @Override public ArmorPiece getArmorPiece() { return ArmorPiece.CHEST; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
