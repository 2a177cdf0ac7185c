/*
 * Item that places the thatch block, adding nothing to the base item.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class ThatchItem extends Item {
    public ThatchItem() { super("thatch", Blocks.THATCH); }
}
