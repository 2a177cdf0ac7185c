/*
 * Checks PlotStore and TankStore. Replaying plots onto regenerated chunk data puts back tilled
 * soil and the crop block, but only where a tilled block is still found. A changed crop cell
 * clears the crop but keeps the soil's stats, and removing the tilled block deletes the record.
 * apply repairs out-of-range loaded values and drops records it cannot use.
 */
package mygame.farm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

import mygame.blocks.Blocks;
import mygame.blocks.CropBlock;
import mygame.world.ChunkData;

class PlotStoreTest {

    @Test
    void replayPutsSoilStateAndCropBackOnARegeneratedChunk() {
        PlotStore store = new PlotStore();
        // x -3 is local 13 of chunk -1; z 17 is local 1 of chunk 1.
        PlotRecord r = store.create(-3, 40, 17, 0);
        r.tilth = 2;
        r.moisture = 0.9f;
        r.crop = "WHEAT";
        r.growth = 1f;
        store.create(-5, 40, 17, 0);              // its soil was dug out since
        ChunkData data = new ChunkData();
        // The regenerated chunk holds a poor tilled block, and replay turns it into
        // TILLED_RICH_WET to match the record.
        data.setBlock(13, 40, 1, Blocks.TILLED_POOR);
        // This cell holds plain soil rather than a tilled block, so replay leaves it as it is and
        // places no crop above it.
        data.setBlock(11, 40, 1, Blocks.SOIL);

        store.replayOnto(data, -1, 1);

        assertSame(Blocks.TILLED_RICH_WET, data.getBlock(13, 40, 1));
        // Growth 1 gives stage 2, placed one cell above the soil.
        assertSame(CropBlock.stageBlock(CropSpec.WHEAT, 2), data.getBlock(13, 41, 1));
        assertSame(Blocks.SOIL, data.getBlock(11, 40, 1));
        assertNull(data.getBlock(11, 41, 1));
    }

    @Test
    void aBrokenCropLeavesThePlotBareButKeepsItsSoil() {
        PlotStore store = new PlotStore();
        PlotRecord r = store.create(8, 50, 8, 0);
        r.crop = "RYE";
        r.growth = 0.7f;
        r.fertility = 3;
        r.boost = 0.25f;
        // y 51 is the crop cell above the plot at y 50.
        store.onCropCellChanged(8, 51, 8);
        assertNull(r.crop);
        assertEquals(0f, r.growth);
        assertEquals(3, r.fertility);
        assertEquals(0.25f, r.boost);
        // Losing the tilled block deletes the whole record.
        store.onTilledRemoved(8, 50, 8);
        assertNull(store.get(8, 50, 8));
    }

    @Test
    void applyCleansWhatItLoads() {
        PlotStore plots = new PlotStore();
        PlotRecord odd = new PlotRecord();
        odd.x = 1; odd.y = 50; odd.z = 1;
        odd.crop = "MANDRAKE";
        odd.growth = 0.4f;
        odd.tilth = 9;
        odd.fertility = -2;
        odd.moisture = 3f;
        odd.boost = -1f;
        odd.boostFrom = "bloodMeal";
        odd.resolvedAt = -5;
        // The null entry is skipped, not turned into a record.
        plots.apply(Arrays.asList(odd, null));
        PlotRecord r = plots.get(1, 50, 1);
        // The unknown crop is cleared along with its growth.
        assertNull(r.crop);
        assertEquals(0f, r.growth);
        // Tilth 9 is brought down to 3, fertility -2 up to 0 and moisture 3 down to 1. A negative
        // boost becomes 0 and loses its source, and a negative resolvedAt becomes 0.
        assertEquals(3, r.tilth);
        assertEquals(0, r.fertility);
        assertEquals(1f, r.moisture);
        assertEquals(0f, r.boost);
        assertNull(r.boostFrom);
        assertEquals(0.0, r.resolvedAt);
        // apply replaces the contents, and null leaves the store empty.
        plots.apply(null);
        assertTrue(plots.export().isEmpty());

        TankStore tanks = new TankStore();
        TankRecord barrel = new TankRecord();
        // An unknown vessel kind is dropped on load.
        barrel.kind = "BARREL";
        TankRecord brimming = new TankRecord();
        brimming.x = 4;
        brimming.kind = "WELL";
        brimming.litres = 500f;
        tanks.apply(Arrays.asList(barrel, brimming));
        assertEquals(1, tanks.export().size());
        // 500 litres is cut down to the well's capacity. y and z were left at 0, hence get(4, 0,
        // 0).
        assertEquals(VesselKind.WELL.capacity(), tanks.get(4, 0, 0).litres);
    }
}
