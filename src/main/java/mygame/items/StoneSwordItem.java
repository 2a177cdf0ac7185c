/*
 * Stone sword with 120 durability and a +4 melee bonus; it keeps the inherited tool tier and
 * mining speed.
 */
package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** Stone sword — an early melee weapon. */
public class StoneSwordItem extends Item {
    public StoneSwordItem() { super("stoneSword", null); }
    @Override public int getMaxDurability() { return 120; }
    @Override public float getMeleeDamageBonus() { return 4f; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    /**
     * Grip sits 0.124 down, like the metal sword, and also 0.104 back.
     */
    @Override public Vector3f heldGripPoint() { return new Vector3f(0, -0.124f, -0.104f); }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
