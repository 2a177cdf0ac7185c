/*
 * Defines a plank block that drops the plank item and takes longest of these wood blocks to break.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Wooden plank block. */
public class WoodPlankBlock extends Block {
    public WoodPlankBlock() {
        super("woodPlank", new int[]{0, 0}, new int[]{0, 0}, new int[]{1, 0}, "Textures/Blocks/woodWallAtlas.png");
    }
    /**
     * 1.6 exceeds the slat's 1.4 and the foundation's 1.2.
     */
    @Override public float getBreakDuration() { return 1.6f; }
    @Override public Item createDrop() { return Items.WOOD_PLANK; }

    @Override public boolean isBiteable() { return true; }
}
