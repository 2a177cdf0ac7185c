/*
 * Defines the cactus block, which breaks in 1.2 seconds, drops the cactus item and can be bitten
 * by wildlife.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class CactusBlock extends Block {

    public CactusBlock() {
        super("cactus", new int[]{0, 0}, new int[]{1, 0}, new int[]{0, 0}, "Textures/Blocks/cactusAtlas.png");
    }

    @Override
    public Item createDrop() {
        return Items.CACTUS;
    }

    @Override
    public float getBreakDuration() {
        return 1.2f;
    }

    @Override
    public boolean isBiteable() {
        return true;
    }

}
