/*
 * Copper pickaxe with 200 durability, mining speed 3.0, tool tier 3 and a 3.0 melee bonus.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** The copper pick. */
public class CopperPickaxeItem extends Item {
    public CopperPickaxeItem() { super("copperPickaxe", null); }
    @Override public int getMaxDurability() { return 200; }
    @Override public float getMiningSpeedMultiplier() { return 3.0f; }
    @Override public int getToolTier() { return 3; }
    /**
     * Same 200 durability as the copper sword, but only 3.0 melee against the sword's 7.0.
     */
    @Override public float getMeleeDamageBonus() { return 3.0f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    @Override public com.jme3.math.Vector3f heldGripPoint() {
        return new com.jme3.math.Vector3f(0f, -0.077f, -0.077f);
    }
    /**
     * Shares the inherited TOOL_FORWARD rotation with the copper sword.
     */
    @Override public com.jme3.math.Quaternion heldRotation() { return TOOL_FORWARD; }
}
