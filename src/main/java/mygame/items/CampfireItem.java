package mygame.items;

import mygame.blocks.Blocks;

/** A fire you carry until you set it down. */
public class CampfireItem extends Item {
    /**
     * Carries Blocks.CAMPFIRE under the item name "campfire".
     */
    public CampfireItem() { super("campfire", Blocks.CAMPFIRE); }
}
