package mygame.items;

import mygame.blocks.Blocks;

public class YellowFlowerItem extends Item {

    public YellowFlowerItem() {
        // Registers the id and the block this item places.
        super("yellowFlower", Blocks.YELLOW_FLOWER);
    }

    /** Held view-model shared with the kindling item. */
    @Override
    public String getHeldModelPath() {
        return "Models/held/kindling.glb";
    }
}
