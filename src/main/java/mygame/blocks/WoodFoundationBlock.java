/*
 * Defines a foundation block that drops its own item when broken and reports itself biteable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Wooden foundation block. */
public class WoodFoundationBlock extends Block {
    public WoodFoundationBlock() {
        super("woodFoundation", new int[]{1, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/woodFoundationAtlas.png");
    }

    /**
     * Breaking yields the foundation item, and its 1.2 break duration equals the post's.
     */
    @Override public Item createDrop() { return Items.WOOD_FOUNDATION; }
    @Override public float getBreakDuration() { return 1.2f; }

    @Override public boolean isBiteable() { return true; }
}
