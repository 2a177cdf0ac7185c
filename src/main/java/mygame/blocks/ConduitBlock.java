/*
 * Defines the water conduit as a pipe variant with its own texture atlas that drops a water
 * conduit item.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class ConduitBlock extends PipeBlock {
    public ConduitBlock() {
        super("waterConduit", "Textures/Blocks/waterConduitAtlas.png", true);
    }

    @Override
    public Item createDrop() {
        return Items.WATER_CONDUIT;
    }
}
