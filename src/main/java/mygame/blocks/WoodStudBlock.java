/*
 * Defines a stud block that drops the stud item and breaks fastest of these wood blocks.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Wooden stud block. */
public class WoodStudBlock extends Block {
    public WoodStudBlock() {
        super("woodStud", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/woodStudAtlas.png");
    }

    @Override public Item createDrop() { return Items.WOOD_STUD; }
    /**
     * 0.8 is the shortest break duration among these blocks.
     */
    @Override public float getBreakDuration() { return 0.8f; }

    @Override public boolean isBiteable() { return true; }
}
