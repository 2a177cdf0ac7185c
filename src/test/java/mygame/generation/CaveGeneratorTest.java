/*
 * Carves six chunks along x and counts empty and filled cells from y 5 up to MAX_DEPTH: caves must
 * exist, but rock must outnumber air. It then carves one chunk with a second generator of the same
 * seed and compares one column of it.
 */
package mygame.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mygame.world.ChunkData;
import org.junit.jupiter.api.Test;

class CaveGeneratorTest {
    @Test
    void aNewWorldHasCavesOpenInItsRockAndTheSameSeedCarvesTheSame() {
        CaveGenerator caves = new CaveGenerator(20240517L);
        int air = 0, rock = 0;
        for (int cx = 0; cx < 6; cx++) {
            ChunkData data = new ChunkData();
            // Each chunk gets fresh data for the generator to fill.
            caves.carveAndPopulateBlockArray(data, cx, 0);
            for (int x = 0; x < ChunkData.CHUNK_SIZE; x++)
                for (int z = 0; z < ChunkData.CHUNK_SIZE; z++)
                    for (int y = 5; y <= CaveGenerator.MAX_DEPTH; y++) {
                        if (data.getBlock(x, y, z) == null) air++;
                        else rock++;
                    }
        }
        // The failure message shows both counts.
        assertTrue(air > 0 && rock > air, air + " air, " + rock + " rock");

        ChunkData first = new ChunkData(), again = new ChunkData();
        caves.carveAndPopulateBlockArray(first, 3, -2);
        // A new instance rules out any state kept by the first generator, which has already carved
        // other chunks.
        new CaveGenerator(20240517L).carveAndPopulateBlockArray(again, 3, -2);
        for (int y = 5; y <= CaveGenerator.MAX_DEPTH; y++)
            assertEquals(first.getBlock(7, y, 9), again.getBlock(7, y, 9));
    }
}
