package mygame.items;

import mygame.blocks.Blocks;

/** Sawn planks. Places the wood plank block. */
public class WoodPlankItem extends Item {

    /**
     * Registers the id and the block this item places.
     */
    public WoodPlankItem() {
        super("woodPlank", Blocks.WOOD_PLANK);
    }
}
