package mygame.items;

import mygame.blocks.Blocks;

/** Places the wood foundation block. */
public class WoodFoundationItem extends Item {

    /**
     * Registers the id and the block this item places.
     */
    public WoodFoundationItem() {
        super("woodFoundation", Blocks.WOOD_FOUNDATION);
    }
}
