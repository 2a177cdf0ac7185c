/*
 * Bow item with its own held model, a 1.85 hand size and an offset grip point.
 */
package mygame.items;

import com.jme3.math.Vector3f;

public class BowItem extends Item {
    public BowItem() { super("bow", null); }
    @Override public float handSize() { return 1.85f; }
    @Override public String getHeldModelPath() { return "Models/held/bow.glb"; }
    // The grip sits off-centre along -X.
    @Override public Vector3f heldGripPoint() { return new Vector3f(-0.074f, 0f, 0f); }
}
