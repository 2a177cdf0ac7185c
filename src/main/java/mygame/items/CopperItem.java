package mygame.items;

import mygame.blocks.Blocks;

/** A copper ore block you can hold as an item — placeable like any block. */
public class CopperItem extends Item {
    /**
     * Named "copperOreBlock", carrying Blocks.COPPER_ORE, like the coal ore item.
     */
    public CopperItem() { super("copperOreBlock", Blocks.COPPER_ORE); }
}
