/*
 * Fixed stats for a tier-1 axe: it reports itself as an axe, adds 2 melee damage, multiplies
 * mining speed by 1.6, and is held at large hand size with the shared forward tool tilt.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/**
 * Tier-1 axe: faster mining, a modest melee bonus and its own durability.
 */
public class FlintAxeItem extends Item {

    public FlintAxeItem() {
        super("flintAxe");
    }

    @Override public int getToolTier() { return 1; }
    /**
     * Non-zero, so the inherited isStackable returns false for this axe.
     */
    @Override public int getMaxDurability() { return 80; }
    @Override public boolean isAxe() {
        return true;
    }
    @Override public float getMeleeDamageBonus() { return 2f; }
    @Override public float getMiningSpeedMultiplier() { return 1.6f; }

    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public Vector3f heldGripPoint() { return new Vector3f(-0.005f, -0.058f, 0.060f); }

    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
