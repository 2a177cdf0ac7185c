/*
 * Tin ore block: every face uses atlas cell (0,0), breaking takes 1.6 seconds and yields tin, tool
 * tier 3 is required, and it can be bitten.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class TinOreBlock extends Block {
    public TinOreBlock() {
        super("tinOre", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/tinOreAtlas.png");
    }
    @Override public Item createDrop() { return Items.TIN; }
    @Override public float getBreakDuration() { return 1.6f; }
    @Override public int getRequiredToolTier() { return 3; }
    @Override public boolean isBiteable() { return true; }
}
