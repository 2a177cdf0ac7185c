package mygame.items;

import mygame.blocks.Blocks;

/** Upright wooden studs. Places the wood stud block. */
public class WoodStudItem extends Item {

    /**
     * Registers the id and the block this item places.
     */
    public WoodStudItem() {
        super("woodStud", Blocks.WOOD_STUD);
    }
}
