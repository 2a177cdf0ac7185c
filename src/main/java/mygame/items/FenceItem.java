/*
 * Fence item, constructed with the name fence and Blocks.FENCE.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class FenceItem extends Item {
    public FenceItem() { super("fence", Blocks.FENCE); }
}
