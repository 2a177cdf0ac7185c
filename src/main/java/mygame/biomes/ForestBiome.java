package mygame.biomes;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.objectGenerators.TreeGenerator;
import mygame.util.OpenSimplexNoise;
import mygame.util.SmoothNoise;
import mygame.world.ChunkData;

/**
 * Rolling woodland. Its height field is the shared smooth terrain noise
 * (see {@link TerrainBase}) with mild hills and knolls on top.
 */
public class ForestBiome implements Biome {

    private final TreeGenerator treeGenerator;

    private final long seed;

    // Open-ground foliage: mostly grass (short / tall) with a scattering of flowers,
    // gated by a meadow patch mask so only part of the columns have anything growing.
    private final SmoothNoise meadowNoise;
    private static final float MEADOW_FREQUENCY = 0.06f;
    private static final int CH_MEADOW = 137;

    public ForestBiome(long seed) {
        // The tree mode flag defaults to false.
        this(seed, false);
    }

    /**
     * @param objectTrees passed to the {@link TreeGenerator} to select its tree mode.
     */
    public ForestBiome(long seed, boolean objectTrees) {
        this.seed = seed;
        this.treeGenerator = new TreeGenerator(seed, objectTrees);
        // The xor keeps the meadow field apart from SmoothNoise fields seeded with the bare seed.
        this.meadowNoise = new SmoothNoise(seed ^ 0x3eed1eafL);
    }

    /**
     * Ground cover for surface column (wx, wz): a meadow patch mask decides WHERE
     * there is anything at all, then a hash sprinkles each patched column - the gaps
     * are bare soil. What grows is grass, dominantly; flowers are the scarce accent.
     * Returns null for bare ground.
     */
    Block groundCoverAt(int wx, int wz) {
        float patch = (float) meadowNoise.noise(wx * MEADOW_FREQUENCY, wz * MEADOW_FREQUENCY,
                CH_MEADOW);
        if (patch < -0.05f) return null;                 // outside the meadow patches
        // Int products wrap on overflow. Only the low 32 bits of seed >>> 3 take part.
        int h = wx * 48611 ^ wz * 24593 ^ (int) (seed >>> 3);
        float r = (Math.abs(h) % 1000) / 1000.0f;
        // Density rises with patch and caps at 0.85 from patch 0.34375 upward. At the -0.05 edge
        // it is 0.22, and at patch 0.2 it is 0.62.
        float density = Math.min(0.85f, 0.30f + patch * 1.6f);
        if (r > density) return null;                    // the bare gaps between tufts
        // h / 1000 reads the hash's next three decimal digits, so the species roll is separate
        // from the density roll. The split is 60% short grass, 30% tall grass, 5.5% red flowers
        // and 4.5% yellow flowers.
        float v = (Math.abs(h / 1000) % 1000) / 1000.0f;
        if (v < 0.60f) return Blocks.SHORT_GRASS;
        if (v < 0.90f) return Blocks.TALL_GRASS;
        return v < 0.955f ? Blocks.RED_FLOWER : Blocks.YELLOW_FLOWER;
    }

    @Override
    public int columnHeight(int wx, int wz, OpenSimplexNoise terrainNoise) {
        double base = TerrainBase.sharedHeight(wx, wz, terrainNoise);
        // Mild added hills, then occasional raised knolls: where a low-frequency mask
        // clears a threshold the ground rises a little.
        double rough = TerrainBase.norm(terrainNoise.eval(wx * 0.030, 0, wz * 0.030)) * 1.8;
        double knoll = TerrainBase.norm(terrainNoise.eval(wx * 0.020, 300, wz * 0.020));
        // Only knoll values above 0.55 add height, at most (1 - 0.55) * 8 = 3.6.
        double bump  = knoll > 0.55 ? (knoll - 0.55) * 8.0 : 0.0;
        return TerrainBase.clampHeight(base + rough + bump);
    }

    @Override
    public void paintColumn(ChunkData d, int lx, int lz, int wx, int wz, int h) {
        // Mud and mud-brick fill under a soil surface carrying meadow foliage.
        for (int y = 0; y < h; y++) {
            int wy = 49 + y;
            // Every block except the top one (y = h - 1) is fill.
            if (y < h - 1) {
                // Deeper fill is mud, studded with the occasional mud brick.
                int n = wx * 73856093 ^ wy * 19349663 ^ wz * 83492791 ^ (int) seed;
                d.setGen(lx, wy, lz, Math.abs(n % 100) < 15 ? Blocks.MUD_BRICK : Blocks.MUD);
            } else {
                // Surface: soil, with ground cover placed on top where the meadow hash allows.
                d.setGen(lx, wy, lz, Blocks.SOIL);
                Block cover = groundCoverAt(wx, wz);
                // The cover goes one block above the soil and is kept below y 256.
                if (cover != null && wy + 1 < ChunkData.HEIGHT) d.setGen(lx, wy + 1, lz, cover);
            }
        }
    }

    /**
     * Seed trees via the shared TreeGenerator. The density callback re-derives a
     * neighbour chunk's tree count (2..5) from the seed.
     */
    @Override
    public void generateFeatures(ChunkData d, int cx, int cz) {
        // The callback below uses the same formula. The two must stay identical, or a chunk and
        // its neighbour disagree on the neighbour's tree count.
        Random rand = new Random(seed ^ cx * 341873128712L + cz * 132897987541L);
        int treeCount = 2 + rand.nextInt(4); // this chunk's own tree count, 2..5

        treeGenerator.generate(d, cx, cz, (ncx, ncz) -> {
            // This reuses the count already drawn, which is the same value the formula would give.
            if (ncx == cx && ncz == cz) return treeCount;
            Random neighbourRandom = new Random(seed ^ ncx * 341873128712L + ncz * 132897987541L);
            return 2 + neighbourRandom.nextInt(4);
        });
    }

    /** Hang leaf vines from the canopies (see {@link TreeGenerator#hangVines}). */
    public void hangVines(ChunkData d, int cx, int cz) {
        treeGenerator.hangVines(d, cx, cz);
    }
}
