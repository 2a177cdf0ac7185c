package mygame.items;

import mygame.blocks.Blocks;

/** Split slats. Places the wood slat block. */
public class WoodSlatItem extends Item {

    /**
     * Registers the id and the block this item places.
     */
    public WoodSlatItem() {
        super("woodSlat", Blocks.WOOD_SLAT);
    }
}
