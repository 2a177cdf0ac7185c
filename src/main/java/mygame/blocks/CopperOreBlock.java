/*
 * Defines copper ore, which needs tool tier 2, takes 1.8 seconds to break, can be bitten, and
 * drops one copper item.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class CopperOreBlock extends Block {

    public CopperOreBlock() {
        super("copper_ore", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/copperOreAtlas.png");
    }

    @Override
    public Item createDrop() {
        return Items.COPPER;
    }

    @Override
    public int getRequiredToolTier() {
        // Tier 2 sits one step above coal ore's tier 1 on the same scale.
        return 2;
    }

    @Override
    public float getBreakDuration() {
        return 1.8f;
    }

    @Override
    public boolean isBiteable() {
        return true;
    }
}
