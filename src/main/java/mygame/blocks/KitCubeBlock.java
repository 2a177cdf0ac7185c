package mygame.blocks;

import mygame.items.Item;

/**
 * A simple cube with its own atlas and break time, dropping the item that
 * shares its name.
 */
public class KitCubeBlock extends Block {

    private final float breakSeconds;
    private final String dropItemName;

    public KitCubeBlock(String blockName, String atlasPath, int[] topUV, int[] bottomUV,
            int[] sideUV, float breakSeconds) {
        super(blockName, topUV, bottomUV, sideUV, atlasPath);
        this.breakSeconds = breakSeconds;
        // The drop is looked up by this name on every break, so an item must be registered under
        // the block's name.
        this.dropItemName = blockName;
    }

    @Override public float getBreakDuration() { return breakSeconds; }
    @Override public boolean isBiteable() { return true; }

    @Override
    public Item createDrop() {
        // The drop is the item registered under this block's name.
        return Item.getByName(dropItemName);
    }
}
