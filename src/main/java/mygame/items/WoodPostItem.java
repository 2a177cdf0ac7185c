package mygame.items;

import mygame.blocks.Blocks;

/** A solid post of wood. Places as a wood post. */
public class WoodPostItem extends Item {

    /**
     * Registers the id and the block this item places.
     */
    public WoodPostItem() {
        super("woodPost", Blocks.WOOD_POST);
    }
}
