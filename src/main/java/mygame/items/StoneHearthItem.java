package mygame.items;

import mygame.blocks.Blocks;

/** Stone hearth block item. */
public class StoneHearthItem extends Item {
    /**
     * Registers as "stoneHearth" and places Blocks.STONE_HEARTH.
     */
    public StoneHearthItem() { super("stoneHearth", Blocks.STONE_HEARTH); }
}
