/*
 * Tier 4 axe with 300 durability, a 2.6 mining speed multiplier and a 5 melee bonus, drawn with
 * the flint axe model in the bronze tint and turned by the shared forward tool rotation.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public class BronzeAxeItem extends Item {
    /**
     * Flags this item as an axe, which the bronze pickaxe does not do.
     */
    @Override public boolean isAxe() { return true; }
    public BronzeAxeItem() { super("bronzeAxe", null); }
    @Override public int getToolTier() { return 4; }
    @Override public int getMaxDurability() { return 300; }
    @Override public float getMiningSpeedMultiplier() { return 2.6f; }
    @Override public float getMeleeDamageBonus() { return 5f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/flintAxe.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.82f, 0.55f, 0.28f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    @Override public Vector3f heldGripPoint() { return new Vector3f(-0.005f, -0.058f, 0.06f); }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
