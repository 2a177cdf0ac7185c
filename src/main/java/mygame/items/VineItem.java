/*
 * Item that places the vine block, adding nothing to the base item.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class VineItem extends Item {
    public VineItem() { super("vine", Blocks.VINE); }
}
