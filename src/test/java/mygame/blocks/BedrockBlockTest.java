/*
 * Generates one chunk away from the origin with a fixed seed and checks that every column has
 * Blocks.BEDROCK at y 0, and that bedrock has a negative break duration and drops nothing.
 */
package mygame.blocks;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import mygame.ChunkGenerator;
import mygame.world.ChunkData;

class BedrockBlockTest {
    @Test
    void everyGeneratedColumnStandsOnBedrockThatCannotBeBroken() {
        // Chunk coordinates (3, -2) include a negative one, so generation is checked off the
        // origin.
        ChunkData data = new ChunkGenerator(20240611L, 1).generateChunkData(3, -2);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                assertSame(Blocks.BEDROCK, data.getBlock(x, 0, z), "column " + x + "," + z);
        // PlayerCamera refuses to start breaking any block with a negative duration.
        assertTrue(Blocks.BEDROCK.getBreakDuration() < 0);
        assertTrue(Blocks.BEDROCK.createDrops().isEmpty());
    }
}
