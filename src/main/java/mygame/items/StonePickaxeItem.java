/*
 * Stone pickaxe with a tier 2 head, 130 durability, 2.2 mining speed and a +2 melee bonus, held
 * large with the shared tool rotation.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public class StonePickaxeItem extends Item {
    public StonePickaxeItem() { super("stonePickaxe", null); }
    @Override public int getMaxDurability() { return 130; }
    @Override public float getMiningSpeedMultiplier() { return 2.2f; }
    @Override public int getToolTier() { return 2; }
    @Override public float getMeleeDamageBonus() { return 2f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    /**
     * Grip moves 0.077 both down and back, unlike the metal tools' y-only offset.
     */
    @Override public Vector3f heldGripPoint() { return new Vector3f(0, -0.077f, -0.077f); }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
