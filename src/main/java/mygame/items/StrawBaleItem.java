/*
 * Placeable straw bale item that places the straw-bale block and nothing more.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class StrawBaleItem extends Item {
    public StrawBaleItem() { super("strawBale", Blocks.STRAW_BALE); }
}
