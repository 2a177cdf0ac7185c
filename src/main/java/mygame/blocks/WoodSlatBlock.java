/*
 * Defines a roof slat block with the roof atlas texture; it drops the slat item and reports itself
 * biteable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Wooden roof slat block. */
public class WoodSlatBlock extends Block {
    public WoodSlatBlock() {
        super("woodSlat", new int[]{1, 1}, new int[]{1, 1}, new int[]{0, 1}, "Textures/Blocks/woodRoofAtlas.png");
    }
    /**
     * Same break duration as the door.
     */
    @Override public float getBreakDuration() { return 1.4f; }
    @Override public Item createDrop() { return Items.WOOD_SLAT; }

    @Override public boolean isBiteable() { return true; }
}
