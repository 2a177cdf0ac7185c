/*
 * Runs the revision-1 generator, then turns mud, mud brick, soil and sand lying below a
 * patch-dependent soil depth into rock in every column. Surface height comes from a separate
 * TerrainShaper built with the same seed.
 */
package mygame.generation;

import mygame.biomes.TerrainShaper;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.ChunkData;

/** Generator rules through revision 2. */
public final class WorldGeneratorV2 {

    private final WorldGeneratorV1 landscape;
    private final TerrainShaper terrain;
    private final long seed;

    public WorldGeneratorV2(long seed) {
        this(seed, false);
    }

    public WorldGeneratorV2(long seed, boolean objectTrees) {
        this.landscape = new WorldGeneratorV1(seed, objectTrees);
        this.terrain = new TerrainShaper(seed);
        this.seed = seed;
    }

    /**
     * One deterministic, varying soil depth for each eight-by-eight column
     * patch.
     */
    public static int soilDepth(long seed, int x, int z) {
        // XOR binds looser than multiplication, so this mixes the seed with both patch indices.
        // floorDiv puts x = -1 into patch -1, and floorMod keeps the result at 4, 5 or 6 even when
        // the hash is negative.
        long hash = seed
            ^ Math.floorDiv(x, 8) * 73_856_093L
            ^ Math.floorDiv(z, 8) * 83_492_791L;
        return 4 + (int) Math.floorMod(hash, 3L);
    }

    public ChunkData generateChunkData(int cx, int cz) {
        ChunkData data = landscape.generateChunkData(cx, cz);
        for (int x = 0; x < WorldGeneratorV1.CHUNK_SIZE; x++) {
            for (int z = 0; z < WorldGeneratorV1.CHUNK_SIZE; z++) {
                int wx = cx * WorldGeneratorV1.CHUNK_SIZE + x;
                int wz = cz * WorldGeneratorV1.CHUNK_SIZE + z;
                int height = Math.max(terrain.height(wx, wz), 8);
                // For example, height 20 gives surfaceY 68; with soil depth 5, y 49 to 63 is
                // converted and y 64 to 68 keeps its soil.
                int surfaceY = 48 + height;
                int stoneTop = surfaceY - soilDepth(seed, wx, wz);
                // Soil-type blocks below the soil layer become rock.
                for (int y = 49; y <= stoneTop; y++) {
                    Block block = data.getBlock(x, y, z);
                    if (block == Blocks.MUD || block == Blocks.MUD_BRICK
                            || block == Blocks.SOIL || block == Blocks.SAND) {
                        data.setGen(x, y, z, Blocks.ROCK);
                    }
                }
            }
        }
        return data;
    }
}
