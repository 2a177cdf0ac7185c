/*
 * Chest item, constructed with the name chest and Blocks.CHEST.
 */
package mygame.items;

import mygame.blocks.Blocks;

/** A placeable chest. */
public class ChestItem extends Item {
    public ChestItem() { super("chest", Blocks.CHEST); }
}
