package mygame.items;

import mygame.blocks.Blocks;

/** A coal ore block you can hold as an item — placeable like any block. */
public class CoalItem extends Item {
    /**
     * Named "coalOreBlock", the same name as the held model CharcoalItem borrows.
     */
    public CoalItem() { super("coalOreBlock", Blocks.COAL_ORE); }
}
