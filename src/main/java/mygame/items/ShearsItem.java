/*
 * Shears tool with no block attached: 80 durability, large hand size, and the flint-axe model
 * tinted grey, held with the shared tool rotation.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** Shears — a tool with limited durability. */
public class ShearsItem extends Item {

    public ShearsItem() { super("shears", null); }

    @Override
    public int getMaxDurability() { return 80; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }

    /** No dedicated model — borrows the flint axe, tinted metal-grey. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/flintAxe.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.72f, 0.76f, 0.80f, 1f); }

    /**
     * Grip is offset 0.080 down the y axis only, between the metal pick's 0.077 and the metal
     * sword's 0.124.
     */
    @Override public Vector3f heldGripPoint() {
        return new Vector3f(0f, -0.080f, 0f);
    }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }
}
