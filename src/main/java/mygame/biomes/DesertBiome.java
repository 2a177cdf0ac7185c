package mygame.biomes;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.objectGenerators.CactusGenerator;
import mygame.util.OpenSimplexNoise;
import mygame.world.ChunkData;

/**
 * Undulating sand dunes: a low, billowy surface and sandy fill. Cacti sit on the
 * sand, and a little gypsum and tin ore runs through the lower half of the dunes.
 */
public class DesertBiome implements Biome {

    private final long seed;
    private final CactusGenerator cactusGenerator;

    public DesertBiome(long seed) {
        this.seed = seed;
        this.cactusGenerator = new CactusGenerator(seed);
    }

    @Override
    public int columnHeight(int wx, int wz, OpenSimplexNoise terrainNoise) {
        double base = TerrainBase.sharedHeight(wx, wz, terrainNoise);
        // The shared base with a broad swell (dunes) and finer ripples on top.
        double dunes   = TerrainBase.norm(terrainNoise.eval(wx * 0.02, 0, wz * 0.02)) * 2.2;
        double ripples = TerrainBase.norm(terrainNoise.eval(wx * 0.10, 0, wz * 0.10)) * 1.0;
        return TerrainBase.clampHeight(base + dunes + ripples);
    }

    @Override
    public void paintColumn(ChunkData d, int lx, int lz, int wx, int wz, int h) {
        for (int y = 0; y < h; y++) {
            // Columns start at world y 49, and y counts blocks up from there, so the top filled
            // block is 49 + h - 1.
            int wy = 49 + y;
            Block block = Blocks.SAND;
            // Gypsum and tin ore in the lower half of the column, world-seeded per block.
            if (y < h / 2) {
                // Int products wrap on overflow, so the hash stays deterministic per block.
                // ForestBiome uses the same formula for its mud.
                int n = wx * 73856093 ^ wy * 19349663 ^ wz * 83492791 ^ (int) seed;
                // n % 100 lies in -99..99, so abs gives 0..99 without overflow. 0..5 is gypsum
                // (6%) and 6..8 is tin (3%).
                int r = Math.abs(n % 100);
                if (r < 6) block = Blocks.GYPSUM_ORE;
                else if (r < 9) block = Blocks.TIN_ORE;
            }
            d.setGen(lx, wy, lz, block);
        }
    }

    /**
     * Seed cacti across the dunes via the shared CactusGenerator, with a per-chunk
     * count derived from the seed.
     */
    @Override
    public void generateFeatures(ChunkData d, int cx, int cz) {
        // ^ binds looser than +, so this reads seed ^ (cx*A + cz*B) ^ salt. The salt keeps this
        // stream apart from ForestBiome's stream for the same chunk.
        Random rand = new Random(seed ^ cx * 341873128712L + cz * 132897987541L ^ 0x5eedcac7L);
        // This gives 0..2 cacti, so a chunk may get none.
        cactusGenerator.generate(d, cx, cz, rand.nextInt(3));
    }
}
