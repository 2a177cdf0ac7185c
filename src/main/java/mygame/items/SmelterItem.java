/*
 * Item that places the smelter block, with no behaviour of its own.
 */
package mygame.items;

import mygame.blocks.Blocks;

/** Smelter block item. */
public class SmelterItem extends Item {
    public SmelterItem() { super("smelter", Blocks.SMELTER); }
}
