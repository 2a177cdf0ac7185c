/*
 * Generates revision-2 chunks with object trees enabled, then converts their tree objects.
 */
package mygame.generation;

import mygame.world.ChunkData;

/** Adds object trees to the unchanged revision-2 landscape rules. */
public final class WorldGeneratorV3 {

    private final WorldGeneratorV2 landscape;

    public WorldGeneratorV3(long seed) {
        this.landscape = new WorldGeneratorV2(seed, true);
    }

    public ChunkData generateChunkData(int x, int z) {
        ChunkData data = landscape.generateChunkData(x, z);
        // Conversion runs only after the full revision-2 pass.
        data.convertTreeObjects(x, z);
        return data;
    }
}
