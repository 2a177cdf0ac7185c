package mygame.blocks;

import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Crafted stone hearth: a campfire variant with the hearth fire type that
 * renders as a full, occluding cube.
 */
public class StoneHearthBlock extends CampfireBlock {
    public StoneHearthBlock() {
        super("stoneHearth",
                new int[]{0, 0},  // top
                new int[]{1, 1},  // bottom
                new int[]{1, 0},  // sides
                "Textures/Blocks/stoneHearthAtlas.png");
    }

    @Override
    public FireManager.FireType getFireType() { return FireManager.FireType.HEARTH; }

    /**
     * Replaces the inherited shape so the hearth fills its cell as a cube.
     */
    @Override
    public Block.RenderShape getRenderShape() { return Block.RenderShape.CUBE; }

    /**
     * It fills the whole cell, so it hides neighbouring faces, unlike the spikes.
     */
    @Override
    public boolean isOccluding() { return true; }

    @Override
    public float getBreakDuration() { return 2.5f; }

    @Override
    public Item createDrop() { return Items.STONE_HEARTH; }
}
