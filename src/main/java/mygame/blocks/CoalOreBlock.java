/*
 * Defines coal ore, which needs tool tier 1, takes 1.2 seconds to break, can be bitten, and drops
 * a random number of coal items from createDrops rather than a single drop.
 */
package mygame.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.items.Item;
import mygame.items.Items;

public class CoalOreBlock extends Block {
    private static final Random rand = new Random();

    public CoalOreBlock() {
        super("coal_ore", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/coalOreAtlas.png");
    }

    /** Coal ore yields 1-6 coal. */
    @Override
    public List<Item> createDrops() {
        // nextInt(6) returns 0 to 5, so adding one guarantees at least one coal; the shared
        // unseeded Random makes each break roll on its own.
        int count = 1 + rand.nextInt(6);
        List<Item> drops = new ArrayList<>();
        for (int i = 0; i < count; i++) drops.add(Items.COAL);
        return drops;
    }

    @Override
    public int getRequiredToolTier() {
        return 1;
    }

    @Override
    public float getBreakDuration() {
        return 1.2f;
    }

    @Override
    public boolean isBiteable() { return true; }
}
