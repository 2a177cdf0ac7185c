package mygame.biomes;

import mygame.util.OpenSimplexNoise;
import mygame.world.ChunkData;

/**
 * A modular generation rule set. Each biome contributes three things:
 * <ul>
 *   <li>{@link #columnHeight} - where the ground surface is (its shape);</li>
 *   <li>{@link #paintColumn} - its layer palette (what fills that column);</li>
 *   <li>{@link #generateFeatures} - its decorations and structures.</li>
 * </ul>
 */
public interface Biome {

    /** Surface height of the column at world (x, z). */
    int columnHeight(int wx, int wz, OpenSimplexNoise terrainNoise);

    /**
     * Write this biome's column at local (lx, lz) up to surface height {@code h},
     * using this biome's own material rules.
     */
    void paintColumn(ChunkData d, int lx, int lz, int wx, int wz, int h);

    /**
     * Seed this biome's features into the chunk.
     */
    void generateFeatures(ChunkData d, int cx, int cz);
}
