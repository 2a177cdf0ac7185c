/*
 * A plain cube that drops gilded rock, takes 2.2 seconds to break, needs a tier 3 tool and is
 * biteable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class GildedRockBlock extends Block {
    public GildedRockBlock() {
        super("gildedRock", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/gildedRockAtlas.png");
    }

    @Override
    public Item createDrop() { return Items.GILDED_ROCK; }

    @Override public float getBreakDuration() { return 2.2f; }
    @Override public int getRequiredToolTier() { return 3; }
    @Override public boolean isBiteable() { return true; }
}
