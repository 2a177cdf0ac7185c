/*
 * A wooden pickaxe tool: it passes no block to Item, so it places nothing, and it overrides Item's
 * hooks for durability, mining speed, tool tier, melee bonus, hand size and held pose.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public class WoodenPickaxeItem extends Item {

    public WoodenPickaxeItem() {
        super("woodenPickaxe", null); // Not placeable (it's a tool)
    }

    @Override
    public int getMaxDurability() { return 60; }
    @Override
    public float getMiningSpeedMultiplier() { return 1.6F; }

    @Override
    public int getToolTier() { return 1; }
    @Override
    public float getMeleeDamageBonus() { return 1.0F; }
    @Override
    public float handSize() { return HAND_SIZE_LARGE; }
    @Override
    public Vector3f heldGripPoint() {
        // Same backward and downward grip offset, unlike the spear's smaller downward one.
        return new Vector3f(0.0F, -0.077F, -0.077F);
    }
    @Override
    public Quaternion heldRotation() {
        return TOOL_FORWARD;
    }
}
