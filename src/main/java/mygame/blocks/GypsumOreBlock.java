/*
 * Gypsum ore takes 2.0 seconds to break, needs a tool of tier 2, and gives a random number of raw
 * gypsum ore items each time it is broken.
 */
package mygame.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.items.Item;
import mygame.items.Items;

public class GypsumOreBlock extends Block {
    /**
     * Every instance shares this Random, so all drop rolls draw from one sequence.
     */
    private static final Random rand = new Random();

    public GypsumOreBlock() {
        super("gypsum_ore", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/gypsumOreAtlas.png");
    }

    @Override
    public List<Item> createDrops() {
        // 1 to 6 raw gypsum ore, uniform.
        int count = 1 + rand.nextInt(6);
        List<Item> drops = new ArrayList<>();
        for (int i = 0; i < count; i++) drops.add(Items.GYPSUM_ORE);
        return drops;
    }

    @Override public int getRequiredToolTier() { return 2; }
    @Override public float getBreakDuration() { return 2.0f; }
    @Override public boolean isBiteable() { return true; }
}
