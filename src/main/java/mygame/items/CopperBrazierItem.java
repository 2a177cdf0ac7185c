package mygame.items;

import mygame.blocks.Blocks;

/** Like the campfire: carried until set down. */
public class CopperBrazierItem extends Item {
    /**
     * Carries Blocks.COPPER_BRAZIER under the name "copperBrazier".
     */
    public CopperBrazierItem() { super("copperBrazier", Blocks.COPPER_BRAZIER); }
}
