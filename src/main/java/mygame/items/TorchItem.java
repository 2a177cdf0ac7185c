package mygame.items;

import com.jme3.math.Vector3f;

import mygame.blocks.Blocks;

public class TorchItem extends Item {
    /**
     * heldGripPoint below returns a new vector on every call.
     */
    public TorchItem() { super("torch", Blocks.TORCH); }

    /** Where the hand grips the held torch model. */
    @Override public Vector3f heldGripPoint() { return new Vector3f(0f, -0.052f, -0.024f); }
}
