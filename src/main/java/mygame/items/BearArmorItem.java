/*
 * Chest armour with a fixed reduction, drawn with the leather armour fallback model tinted brown.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class BearArmorItem extends Item {
    public BearArmorItem() { super("bearArmor", null); }
    /**
     * Lower than the 0.6 of bronze chest armour.
     */
    @Override public float getArmorReduction() { return 0.35f; }
    @Override public ArmorPiece getArmorPiece() { return ArmorPiece.CHEST; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/leatherArmor.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.45f, 0.32f, 0.22f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
