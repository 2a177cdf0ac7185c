package mygame.items;

import com.jme3.math.Vector3f;

import mygame.blocks.Blocks;

/** A lantern you carry; sets down as the lantern block. */
public class LanternItem extends Item {

    public LanternItem() {
        // Passing Blocks.LANTERN makes the carried lantern place as a block.
        super("lantern", Blocks.LANTERN);
    }

    /** Held slightly above the model's centre. */
    @Override public Vector3f heldGripPoint() { return new Vector3f(0f, 0.09f, 0f) ; }
}
