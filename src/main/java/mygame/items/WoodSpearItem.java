package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/**
 * The wooden spear — a held melee tool. It never places a block.
 */
public class WoodSpearItem extends Item {

    public WoodSpearItem() {
        super("woodSpear", null);  // Not placeable; spears are held for attack, not placed
    }

    /**
     * A durability of 50 is below the wooden pickaxe's 60.
     */
    @Override
    public int getMaxDurability() {
        return 50;
    }

    @Override
    public float getMeleeDamageBonus() {
        return 1.0F;
    }

    @Override
    public float handSize() {
        return HAND_SIZE_LARGE;
    }

    @Override
    public Vector3f heldGripPoint() {
        // A new vector on each call, so a caller that changes it affects no other caller.
        return new Vector3f(0.0F, -0.042F, -0.035F);
    }

    @Override
    public Quaternion heldRotation() {
        // Uses the same forward pose as the other held tools.
        return TOOL_FORWARD;
    }
}
