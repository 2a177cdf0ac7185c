/*
 * Item that places the sand block under the registry name sandBlock.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class SandItem extends Item {
    public SandItem() { super("sandBlock", Blocks.SAND); }
}
