package mygame.objectGenerators;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CactusBlock;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;
import mygame.world.ChunkData;

/**
 * The stone temple: a small fixed structure placed deterministically from the
 * world seed. A walled enclosure of rough stone containing an unlit firelay, a
 * gilded-rock dais, a roofed sanctum and two chests.
 */
public class StoneTempleGenerator {

    // The temple court footprint: a square enclosure, walls half-extent 6 blocks
    // from its centre. Used for vegetation clearing + the level footprint.
    static final int HALF = 6;
    private static final int WALL_H = 5;     // the corner towers — the tallest masonry
    private static final int SANCTUM_HALF = 2;
    private static final int SANCTUM_Z = 2;

    private final int templeChunkX;
    private final int templeChunkZ;
    private final int localX;
    private final int localZ;
    private final long seed;

    public StoneTempleGenerator(long seed) {
        this.seed = seed;
        int[] c = templeCenter(seed);
        // floorDiv and floorMod keep negative coordinates consistent: world x -1 is chunk -1,
        // local 15.
        this.templeChunkX = Math.floorDiv(c[0], ChunkData.CHUNK_SIZE);
        this.templeChunkZ = Math.floorDiv(c[1], ChunkData.CHUNK_SIZE);
        this.localX = Math.floorMod(c[0], ChunkData.CHUNK_SIZE);
        this.localZ = Math.floorMod(c[1], ChunkData.CHUNK_SIZE);
    }

    /** World (x,z) of the temple centre, at a random angle and 280–360 blocks from
     *  the origin. Pure in the seed so it can be recomputed anywhere. */
    public static int[] templeCenter(long seed) {
        // The temple gets its own stream derived from the world seed. The order of the calls fixes
        // the result, so reordering them moves existing temples.
        Random r = new Random(new Random(seed * 31L + 23L).nextLong());
        float angle = r.nextFloat() * (float)(Math.PI * 2);
        float dist  = 280f + r.nextFloat() * 80f;      // 280–360
        // nudge puts the centre at local 7 or 8, so the ±6 court spans local 1..14 and fits inside
        // one chunk. generate and the chest placement rely on this.
        int wx = nudge(Math.round((float) Math.cos(angle) * dist));
        int wz = nudge(Math.round((float) Math.sin(angle) * dist));
        // keep the temple out of the shrine's chunk so neither mangles the other.
        int[] shrine = GildedShrineGenerator.shrineCenter(seed);
        // Moves the centre 32 blocks further out along the same angle until its chunk differs from
        // the shrine's chunk.
        while (Math.floorDiv(wx, ChunkData.CHUNK_SIZE) == Math.floorDiv(shrine[0], ChunkData.CHUNK_SIZE)
                && Math.floorDiv(wz, ChunkData.CHUNK_SIZE) == Math.floorDiv(shrine[1], ChunkData.CHUNK_SIZE)) {
            dist += 32f;
            wx = nudge(Math.round((float) Math.cos(angle) * dist));
            wz = nudge(Math.round((float) Math.sin(angle) * dist));
        }
        return new int[]{wx, wz};
    }

    /** World (x, z) of the temple's two chests, inside the court
     *  (see {@code TempleLoot.isTempleChest}). */
    public static int[][] chestPositions(long seed) {
        int[] c = templeCenter(seed);
        // Offsets (-4,-1) and (0,+2) stay inside the court, and so inside the temple chunk. The
        // second chest stands on the dais inside the sanctum.
        return new int[][]{{c[0] - HALF + 2, c[1] - 1}, {c[0], c[1] + 2}};
    }

    /** Snap a world coord's chunk-local offset into the range 7..8. */
    private static int nudge(int w) {
        // Example: 20 becomes 23, 30 becomes 24, and -1 becomes -8 (local 8).
        int local = Math.floorMod(w, ChunkData.CHUNK_SIZE);
        if (local < 7) return w + (7 - local);
        if (local > 8) return w - (local - 8);
        return w;
    }

    /** Cheap deterministic 0..1 variation from world coords + seed (wall-height irregularity). */
    private static float hash01(int x, int z, long seed) {
        int h = x * 73856093 ^ z * 19349663 ^ (int)(seed ^ (seed >>> 32));
        h ^= h >>> 13; h *= 0x5bd1e995; h ^= h >>> 15;
        // The low 23 bits divided by 2^23 give a value in [0,1), so wall heights come out 2..5.
        // Using world coordinates keeps the value the same whichever chunk is being generated.
        return (h & 0x7fffff) / 8388608f;
    }

    /** Stamp the temple into the chunk owning its centre; other chunks are left alone. */
    public void generate(ChunkData data, int chunkX, int chunkZ) {
        if (chunkX != templeChunkX || chunkZ != templeChunkZ) return;

        // Clear trees/grass/etc. off the court.
        clearVegetation(data,
            localX - HALF, localZ - HALF,
            localX + HALF, localZ + HALF);
        int top = data.getHighestGroundYAt(localX, localZ);
        if (top < 1) return;
        int baseY = top + 1;                       // first air block above the court

        // ── buried foundation: fill each column up to one below the floor ──────
        // The court may sit on a slope; filling down to the terrain keeps the
        // floor and walls from floating over low ground.
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                boolean edge = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
                // The entrance is three blocks wide on the -Z side. It gets floor but no wall.
                boolean gate = dz == -HALF && Math.abs(dx) <= 1;   // entrance
                int x = localX + dx, z = localZ + dz;
                // Fills from the ground up to baseY-1. Where the ground is higher than that, only
                // the floor layer is set. Example: baseY 65 with ground 60 fills 60..64.
                int ground = data.getHighestGroundYAt(x, z);
                // Floor + foundation: up to one below the court floor.
                for (int y = Math.max(1, Math.min(ground, baseY - 1)); y <= baseY - 1; y++)
                    data.setGen(x, y, z, Blocks.ROCK);
                if (!edge || gate) continue;
                // Crumbling perimeter wall: corner towers full height, everything
                // else a seeded 2–5 blocks so the silhouette isn't uniform.
                boolean corner = Math.abs(dx) == HALF && Math.abs(dz) == HALF;
                int h = corner ? WALL_H
                    : 2 + (int)(hash01(x + chunkX * ChunkData.CHUNK_SIZE, z + chunkZ * ChunkData.CHUNK_SIZE, seed) * 4); // 2–5
                for (int dy = 0; dy < h; dy++) data.setGen(x, baseY + dy, z, Blocks.ROCK);
            }
        }
        // Clear above-floor air inside the court so nothing pokes up into the
        // temple interior.
        for (int dx = -HALF; dx <= HALF; dx++) {
            // Clears baseY..baseY+4 over the interior only. This must run before the sanctum,
            // firelay and chests are placed, or it would erase them.
            for (int dz = -HALF; dz <= HALF; dz++) {
                if (Math.abs(dx) == HALF || Math.abs(dz) == HALF) continue;
                for (int dy = 0; dy < WALL_H; dy++)
                    data.setGen(localX + dx, baseY + dy, localZ + dz, null);
            }
        }

        // ── sanctum: a hewn-rock pavilion on the court floor ─────────────────────
        // 4-high walls with a single door opening, under a slab roof.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = localX + dx, z = localZ + 2 + dz;
                boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                boolean gate = dz == -2 && dx == 0;          // door
                if (wall && !gate)
                    for (int dy = 0; dy < 4; dy++)
                        data.setGen(x, baseY + dy, z, Blocks.ROCK);
                data.setGen(x, baseY + 4, z, Blocks.ROCK);   // slab roof
            }
        }

        // ── the dais: gilded rock set into the floor under the sanctum ───────────
        data.setGen(localX, baseY - 1, localZ + 2, Blocks.GILDED_ROCK);

        // ── firelay: unlit, flanked by rock on both sides ────────────────────────
        data.setGen(localX + 3, baseY, localZ - HALF + 2, Blocks.firelay(9));
        data.setGen(localX + 2, baseY, localZ - HALF + 2, Blocks.ROCK);
        data.setGen(localX + 4, baseY, localZ - HALF + 2, Blocks.ROCK);

        // ── two chests ───────────────────────────────────────────────────────────
        for (int[] chest : chestPositions(seed)) {
            // World positions map back to local columns only because both chests lie in this
            // chunk.
            int lx = Math.floorMod(chest[0], ChunkData.CHUNK_SIZE);
            int lz = Math.floorMod(chest[1], ChunkData.CHUNK_SIZE);
            data.setGen(lx, baseY, lz, Blocks.CHEST);
        }
    }

    /** Remove ground cover, logs, leaves and cacti across the temple court. For
     *  each column, scan down from the top and stop at the first other non-air
     *  block, so it never cuts terrain. */
    private static void clearVegetation(ChunkData data, int x0, int z0, int x1, int z1) {
        for (int x = Math.max(0, x0); x <= Math.min(ChunkData.CHUNK_SIZE - 1, x1); x++) {
            for (int z = Math.max(0, z0); z <= Math.min(ChunkData.CHUNK_SIZE - 1, z1); z++) {
                int t = data.getHighestYAt(x, z);
                // Air is passed over. y 0 is never touched.
                for (int y = t; y >= 1; y--) {
                    Block b = data.getBlock(x, y, z);
                    // Clear anything plant-like standing in the court, but STOP at
                    // the first other block so we never cut into terrain.
                    if (isVegetationLike(b)) {
                        data.setGen(x, y, z, null);
                    } else if (b != null) {
                        break;
                    }
                }
            }
        }
    }

    private static boolean isVegetationLike(Block b) {
        if (b != null && b.isGroundCover()) return true;
        return b instanceof LogBlock || b instanceof LeafBlock || b instanceof CactusBlock;
    }
}
