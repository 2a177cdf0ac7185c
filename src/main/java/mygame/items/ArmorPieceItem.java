/*
 * Armour item whose slot, damage reduction, held fallback model and tint all come from constructor
 * arguments, so one class can serve many armour items; each getter returns its stored value
 * unchanged.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/**
 * A wearable armour item for one armour slot.
 */
public class ArmorPieceItem extends Item {
    private final ArmorPiece piece;
    private final float reduction;
    private final String heldFallbackPath;
    private final ColorRGBA heldTint;

    public ArmorPieceItem(String name, ArmorPiece piece, float reduction,
                          String heldFallbackPath, ColorRGBA heldTint) {
        // Passes null as the second base-class argument, as the fixed-value items here do.
        super(name, null);
        this.piece = piece;
        this.reduction = reduction;
        this.heldFallbackPath = heldFallbackPath;
        this.heldTint = heldTint;
    }

    @Override public ArmorPiece getArmorPiece() { return piece; }
    @Override public float getArmorReduction() { return reduction; }
    @Override public String getHeldFallbackModelPath() { return heldFallbackPath; }
    @Override public ColorRGBA getHeldFallbackTint() { return heldTint; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
