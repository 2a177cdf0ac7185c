/*
 * Checks CropBlock drops against a stored plot record. A ripe wheat plant drops one seed, one
 * straw and two or three grain, as decided by the harvest roll from its cell and sow time.
 * Breaking it clears the plot's crop and lowers fertility, and unripe rye drops only its seed.
 * Field lets the test supply the FarmManager that the block reads through getFarmManager.
 */
package mygame.farm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import java.util.List;
import org.junit.jupiter.api.Test;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.CropBlock;
import mygame.items.Item;
import mygame.items.Items;

class CropHarvestTest {

    /** A game that is never started, with the farm and the clock set by the test. */
    private static final class Field extends Main {
        FarmManager farm;

        @Override public FarmManager getFarmManager() { return farm; }
    }

    private static int count(List<Item> drops, Item item) {
        int n = 0;
        for (Item i : drops) if (i == item) n++;
        return n;
    }

    @Test
    void aRipeCropGivesSeedYieldAndStrawAndAPulledOneOnlyItsSeed() {
        Item seed = Items.WHEAT_SEEDS;            // loading Items registers every item by name
        Field app = new Field();
        // The plot store lives on this ChunkManager, which is shared with the FarmManager below.
        ChunkManager chunks = new ChunkManager(app, null);
        app.farm = new FarmManager(app, chunks, 5L);
        // The plot is at y 60, and its crop cell is the one above it, at y 61.
        PlotRecord r = chunks.getPlotStore().create(4, 60, -4, 0);
        r.crop = "WHEAT";
        // sownAt and the cell coordinates feed the harvest roll, so the expected grain count is
        // computed from the same values.
        r.sownAt = 123.5;
        r.growth = 1f;
        Vector3f cell = new Vector3f(4, 61, -4);
        CropBlock ripe = (CropBlock) CropBlock.stageBlock(CropSpec.WHEAT, 2);

        List<Item> drops = ripe.createDropsAt(app, cell);
        // For example, a roll of 0.8 gives 3 grain and a roll of 0.5 gives 2.
        int grain = FarmMath.harvestRoll(4, 61, -4, 123.5) > 0.7f ? 3 : 2;
        assertEquals(1, count(drops, seed));
        assertEquals(grain, count(drops, Items.WHEAT_GRAIN));
        assertEquals(1, count(drops, Items.STRAW));
        assertEquals(2 + grain, drops.size());
        ripe.onBreakAt(app, cell);
        assertNull(r.crop);
        // Breaking a ripe crop wore the plot's fertility down to 1.
        assertEquals(1, r.fertility);

        // Rye's seed is its own item, not the grain of the same crop.
        r.crop = "RYE";
        r.growth = 0.6f;
        // Stage 1 is not ripe, so only the seed drops.
        drops = CropBlock.stageBlock(CropSpec.RYE, 1).createDropsAt(app, cell);
        assertEquals(List.of(Items.RYE_SEEDS), drops);
        // The rye yield item is a food, separate from RYE_SEEDS.
        assertTrue(Item.getByName(CropSpec.RYE.yieldItem()).isFood());
    }
}
