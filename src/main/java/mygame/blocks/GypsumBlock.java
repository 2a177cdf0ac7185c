/*
 * A gypsum cube that drops the gypsum block item, takes 1.8 seconds to break and is biteable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class GypsumBlock extends Block {
    public GypsumBlock() {
        super("gypsum_block", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/gypsumBlockAtlas.png");
    }

    @Override public Item createDrop() { return Items.GYPSUM_BLOCK; }
    @Override public float getBreakDuration() { return 1.8f; }
    @Override public boolean isBiteable() { return true; }
}
