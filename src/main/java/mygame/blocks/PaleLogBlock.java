package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Trunk of the pale tree; drops the ordinary log item. */
public class PaleLogBlock extends LogBlock {
    public PaleLogBlock() {
        super("paleLog", "Textures/Blocks/paleLogAtlas.png");
    }
    /**
     * Drops the shared LOG item rather than an item of its own.
     */
    @Override public Item createDrop() { return Items.LOG; }
}
