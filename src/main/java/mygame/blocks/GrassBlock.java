package mygame.blocks;

import mygame.items.Item;
import mygame.items.SickleItem;

/** Grass-like plants; a sickle cuts them almost at once. */
public abstract class GrassBlock extends PlantBlock {
    protected GrassBlock(String blockName, String atlasPath) { super(blockName, atlasPath); }

    @Override
    public float getBreakDuration(Item tool, float miningMultiplier) {
        // Only a sickle gets 0.12 s; any other tool or an empty hand keeps the plain duration, and
        // miningMultiplier is ignored.
        return (tool instanceof SickleItem) ? 0.12f : getBreakDuration();
    }
}
