package mygame.items;

import com.jme3.math.ColorRGBA;

/**
 * Fur armor: a CHEST piece with flat damage reduction. Without its own held model it borrows the
 * leather armor model, tinted grey.
 */
public class FurArmorItem extends Item {

    public FurArmorItem() {
        super("furArmor");
    }

    /**
     * Same 0.25 reduction and CHEST slot as leather armor; only the held look differs.
     */
    @Override public float getArmorReduction() { return 0.25f; }
    @Override public ArmorPiece getArmorPiece() { return ArmorPiece.CHEST; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/leatherArmor.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        return new ColorRGBA(0.60f, 0.60f, 0.64f, 1f); // grey
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
