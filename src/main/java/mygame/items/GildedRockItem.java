package mygame.items;

import mygame.blocks.Blocks;

/** A gilded rock is a drop item that sets back down as a gilded rock block. */
public class GildedRockItem extends Item {

    public GildedRockItem() {
        // Passing the block makes hasBlock true, so this item places it.
        super("gildedRock", Blocks.GILDED_ROCK);
    }
}
