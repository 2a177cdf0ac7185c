/*
 * A mud cube that drops mud, takes 1.5 seconds to break, is biteable and is wearable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class MudBlock extends Block {
    public MudBlock() {
        super("mud", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/mudAtlas.png");
    }

    @Override public Item createDrop() { return Items.MUD; }
    @Override public float getBreakDuration() { return 1.5f; }

    @Override public boolean isWearable() { return true; }
    /**
     * Wear can take it down by at most two slices.
     */
    @Override public int getMaxWearSlices() { return 2; }

    @Override public boolean isBiteable() { return true; }
}
