/*
 * Chooses one of three world generator versions by number and forwards every chunk request to it.
 * The constructor wraps the chosen generator in a lambda behind the private Generator interface,
 * so generateChunkData needs no version check. Version 3 is the default.
 */
package mygame;

import mygame.generation.WorldGeneratorV1;
import mygame.generation.WorldGeneratorV2;
import mygame.generation.WorldGeneratorV3;
import mygame.world.ChunkData;

public final class ChunkGenerator {
    public static final int CHUNK_SIZE = ChunkData.CHUNK_SIZE;
    /** The water line of the world. */
    public static final int SEA_HEIGHT = 12;
    /** The top of the deepstone band. */
    public static final int DEEPSTONE_TOP = 4;

    /**
     * Set once in the constructor. Each switch branch either assigns it or throws.
     */
    private final Generator generator;

    public ChunkGenerator(long seed) {
        this(seed, 3);
    }

    public ChunkGenerator(long seed, int generatorVersion) {
        switch (generatorVersion) {
            case 1 -> {
                WorldGeneratorV1 genV1 = new WorldGeneratorV1(seed);
                generator = (chunkX, chunkZ) -> genV1.generateChunkData(chunkX, chunkZ);
            }
            case 2 -> {
                WorldGeneratorV2 genV2 = new WorldGeneratorV2(seed);
                generator = (chunkX, chunkZ) -> genV2.generateChunkData(chunkX, chunkZ);
            }
            case 3 -> {
                WorldGeneratorV3 genV3 = new WorldGeneratorV3(seed);
                generator = (chunkX, chunkZ) -> genV3.generateChunkData(chunkX, chunkZ);
            }
            // Any version other than 1, 2 or 3 fails at construction rather than at the first
            // chunk request.
            default -> throw new IllegalArgumentException("Unsupported world generator version: " + generatorVersion);
        }
    }

    public ChunkData generateChunkData(int chunkX, int chunkZ) {
        return generator.generateChunkData(chunkX, chunkZ);
    }

    private interface Generator {
        ChunkData generateChunkData(int chunkX, int chunkZ);
    }

}
