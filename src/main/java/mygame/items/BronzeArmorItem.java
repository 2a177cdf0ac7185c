/*
 * Chest armour with a 0.6 reduction, held through the copper armour fallback model in the shared
 * bronze tint.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class BronzeArmorItem extends Item {
    public BronzeArmorItem() { super("bronzeArmor", null); }
    /**
     * Higher than bear armour's 0.35.
     */
    @Override public float getArmorReduction() { return 0.6f; }
    @Override public ArmorPiece getArmorPiece() { return ArmorPiece.CHEST; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/copperArmor.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.82f, 0.55f, 0.28f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
