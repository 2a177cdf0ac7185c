package mygame.items;

import mygame.blocks.Blocks;

/** Red flower — uses the kindling model when held. */
public class RedFlowerItem extends Item {
    /**
     * Places Blocks.RED_FLOWER, but holds with the kindling model.
     */
    public RedFlowerItem() { super("redFlower", Blocks.RED_FLOWER); }
    @Override public String getHeldModelPath() { return "Models/held/kindling.glb"; }
}
