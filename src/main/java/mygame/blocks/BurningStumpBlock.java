/*
 * Defines the burning stump block type, which takes half a second to break and drops itself as an
 * item. It uses the atlas tile at {0, 0} on top and {1, 0} on the bottom and sides, and it neither
 * occludes its neighbours nor counts as a solid obstacle.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/**
 * A burning stump: a short shaft with a flame at its tip that never goes out. The chunk
 * manager registers it with the fire manager as a torch fire, so it gives light like a torch.
 * Non-occluding and non-solid.
 */
public class BurningStumpBlock extends Block {
    public BurningStumpBlock() {
        super("burningStump",
              new int[]{0, 0}, // top
              new int[]{1, 0}, // bottom
              new int[]{1, 0}, // sides
              "Textures/Blocks/burningStumpAtlas.png");
    }

    @Override public float getBreakDuration() { return 0.5f; }
    @Override public boolean isOccluding() { return false; }
    /**
     * Drawn with the torch shape, so the mesh matches where the fire manager puts a torch
     * fire's flame.
     */
    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.TORCH; }
    @Override public boolean isSolidObstacle() { return false; }

    @Override
    public Item createDrop() { return Items.BURNING_STUMP; }
}
