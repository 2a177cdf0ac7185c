/*
 * Bronze sword with 320 durability and a 10 melee bonus, twice the axe's, but no tool tier or
 * mining multiplier override; it reuses the copper sword model tinted bronze with the forward tool
 * rotation.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public class BronzeSwordItem extends Item {
    public BronzeSwordItem() { super("bronzeSword", null); }
    @Override public int getMaxDurability() { return 320; }
    @Override public float getMeleeDamageBonus() { return 10f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/copperSword.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.82f, 0.55f, 0.28f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    @Override public Vector3f heldGripPoint() { return new Vector3f(0f, -0.124f, -0.104f); }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
