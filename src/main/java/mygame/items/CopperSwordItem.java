/*
 * Copper sword with 200 durability and a 7.0 melee bonus, held with the forward tool rotation.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** The copper sword. */
public class CopperSwordItem extends Item {
    public CopperSwordItem() { super("copperSword", null); }

    @Override public int getMaxDurability() { return 200; }
    @Override public float getMeleeDamageBonus() { return 7.0f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    /**
     * Grip sits lower than the pickaxe's: y -0.124 and z -0.104 against -0.077 for both.
     */
    @Override public com.jme3.math.Vector3f heldGripPoint() {
        return new com.jme3.math.Vector3f(0f, -0.124f, -0.104f);
    }
    @Override public com.jme3.math.Quaternion heldRotation() { return TOOL_FORWARD; }
}
