/*
 * Cactus item, constructed with the name cactus and Blocks.CACTUS.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class CactusItem extends Item {
    public CactusItem() { super("cactus", Blocks.CACTUS); }
}
