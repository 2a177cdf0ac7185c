package mygame.items;

import mygame.blocks.Blocks;

/** Gypsum block is a drop item that sets back down as gypsum. */
public class GypsumBlockItem extends Item {

    public GypsumBlockItem() {
        // The item name gypsumBlock differs from the GYPSUM block it places.
        super("gypsumBlock", Blocks.GYPSUM);
    }
}
