/*
 * Pairs a block with its world center and a bounding box fixed around it.
 */
package mygame.blocks;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

public class PlacedBlock {
    private final Block block;
    private final Vector3f center;
    private final BoundingBox boundingBox;

    public PlacedBlock(Block block, Vector3f center) {
        this.block = block;
        this.center = center;
        // Half-extents of 0.5 make a one-unit cube centered on the block, built once here.
        this.boundingBox = new BoundingBox(center, 0.5f, 0.5f, 0.5f);
    }

    public Block getBlock() { return block; }
    public Vector3f getCenter() { return center; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
