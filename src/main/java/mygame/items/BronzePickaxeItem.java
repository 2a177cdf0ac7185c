/*
 * Tier 4 tool with 320 durability and a 3.6 mining speed multiplier, faster than the bronze axe's
 * 2.6 but with a smaller 4 melee bonus; it reuses the copper pickaxe model in bronze tint.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public class BronzePickaxeItem extends Item {
    public BronzePickaxeItem() { super("bronzePickaxe", null); }
    @Override public int getMaxDurability() { return 320; }
    @Override public float getMiningSpeedMultiplier() { return 3.6f; }
    @Override public int getToolTier() { return 4; }
    @Override public float getMeleeDamageBonus() { return 4f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/copperPickaxe.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.82f, 0.55f, 0.28f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    /**
     * Offsets the grip along negative Y and Z by equal amounts.
     */
    @Override public Vector3f heldGripPoint() { return new Vector3f(0f, -0.077f, -0.077f); }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
