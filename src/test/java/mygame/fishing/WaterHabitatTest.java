/*
 * Checks WaterHabitat.canSwim against small lambda worlds. The point must lie in a water cell and
 * below that cell's surface, unless the cell above is water or the water is falling. A null lookup
 * means there is no water.
 */
package mygame.fishing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import mygame.blocks.Block;
import mygame.blocks.WaterBlock;

class WaterHabitatTest {
    /** A world with one water cell at (0, 10, 0) and, when given, another on top of it. */
    private static WaterHabitat.World cell(WaterBlock water, Block above) {
        // Only the column x 0, z 0 has cells: water at y 10 and the optional block at y 11.
        return (x, y, z) -> x == 0 && z == 0 ? (y == 10 ? water : y == 11 ? above : null) : null;
    }

    @Test
    void aFishSwimsOnlyBelowTheWaterSurface() {
        WaterBlock source = new WaterBlock();                        // surface at 0.88
        // y 10.45 is 0.45 into the cell, below the 0.88 surface. y 10.95 is above it.
        assertTrue(WaterHabitat.canSwim(cell(source, null), 0.5f, 10.45f, 0.5f));
        assertFalse(WaterHabitat.canSwim(cell(source, null), 0.5f, 10.95f, 0.5f));
        // x 1.5 lies in cell x 1, for which the world returns null.
        assertFalse(WaterHabitat.canSwim(cell(source, null), 1.5f, 10.45f, 0.5f)); // beside the pool
        // Shallow spreading water (level 5, surface 0.38) is too thin for a fish at mid-cell.
        assertFalse(WaterHabitat.canSwim(cell(new WaterBlock("water", 5, false, false), null), 0.5f, 10.45f, 0.5f));
        // Water above, or falling water, fills the whole cell.
        assertTrue(WaterHabitat.canSwim(cell(source, source), 0.5f, 10.95f, 0.5f));
        assertTrue(WaterHabitat.canSwim(cell(new WaterBlock("water", 0, true, false), null), 0.5f, 10.95f, 0.5f));
    }

    @Test
    void waterInAnUnloadedChunkIsNoHabitat() {
        // FishingManager's lookup answers null for cells of unloaded chunks.
        assertFalse(WaterHabitat.canSwim((x, y, z) -> null, 0.5f, 10.45f, 0.5f));
    }
}
