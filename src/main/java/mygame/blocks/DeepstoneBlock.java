/*
 * Defines deepstone, which needs tool tier 4, takes four seconds to break, can be bitten, and
 * drops nothing.
 */
package mygame.blocks;

import java.util.Collections;
import java.util.List;

import mygame.items.Item;

public class DeepstoneBlock extends Block {

    public DeepstoneBlock() {
        super("deepstone", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/deepstoneAtlas.png");
    }

    @Override
    public int getRequiredToolTier() {
        return 4;
    }

    @Override
    public float getBreakDuration() {
        return 4.0f;
    }

    @Override
    public List<Item> createDrops() {
        // Collections.emptyList is immutable, so callers must copy it before adding drops to it.
        return Collections.emptyList();
    }

    @Override
    public boolean isBiteable() {
        return true;
    }
}
