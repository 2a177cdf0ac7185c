package mygame.items;

import mygame.blocks.Blocks;

/** Carried kiln; sets down as the kiln block. */
public class KilnItem extends Item {
    /**
     * Passing Blocks.KILN makes this item place the kiln block.
     */
    public KilnItem() { super("kiln", Blocks.KILN); }
}
