/*
 * Defines a rock block with tile {1, 0} on top and bottom and {0, 0} on sides; it needs tool tier
 * 1, breaks in 1.5 seconds and drops a rock.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class RockBlock extends Block {
    public RockBlock() {
        super("rock", new int[]{1, 0}, new int[]{1, 0}, new int[]{0, 0},
                "Textures/Blocks/rockAtlas.png");
    }

    @Override public Item createDrop() { return Items.ROCK; }
    @Override public int getRequiredToolTier() { return 1; }
    @Override public float getBreakDuration() { return 1.5f; }
    @Override public boolean isBiteable() { return true; }
}
