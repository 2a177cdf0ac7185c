package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.blocks.Blocks;
import mygame.world.ChunkData;

/**
 * Stamps the Seer's gilded shrine: a 7×7 gilded-rock room on a levelled pad,
 * with a doorway in the −Z wall, a round roof slab and torches on the open
 * roof corners.
 *
 * Placement is seed-derived, 650–850 blocks from the origin, nudged so the
 * whole footprint fits inside one chunk.
 */
public class GildedShrineGenerator {

    /** Shrine half-extent XZ: a 7×7 footprint including the walls. */
    static final int HALF = 3;
    static final int WALL_H = 4;

    private static final int CLEAR = 4;

    static final float MIN_DIST = 650f;
    static final float DIST_SPAN = 200f;

    /**
     * Computed once here; generate compares each chunk against these values.
     */
    private final int shrineChunkX, shrineChunkZ, localX, localZ;

    public GildedShrineGenerator(long seed) {
        int[] c = shrineCenter(seed);
        shrineChunkX = Math.floorDiv(c[0], ChunkData.CHUNK_SIZE);
        shrineChunkZ = Math.floorDiv(c[1], ChunkData.CHUNK_SIZE);
        localX = Math.floorMod(c[0], ChunkData.CHUNK_SIZE);
        localZ = Math.floorMod(c[1], ChunkData.CHUNK_SIZE);
    }

    /** World XZ of the shrine's centre, derived from the seed. */
    public static int[] shrineCenter(long seed) {
        // The shrine is never moved for other sites; the fort and chamber move away from it
        // instead.
        Random r = new Random(seed * 31 + 13L);
        float angle = r.nextFloat() * (float) (Math.PI * 2);
        float dist = MIN_DIST + r.nextFloat() * DIST_SPAN;
        // nudge shifts each axis by at most 4 blocks, so the centre can sit slightly outside the
        // 650–850 band.
        return new int[] {
            nudge(Math.round((float) Math.cos(angle) * dist)),
            nudge(Math.round((float) Math.sin(angle) * dist))
        };
    }

    /**
     * Beacon spots: the four wall corners, plus two inside the room toward +Z.
     */
    public static List<int[]> beaconCells(long seed) {
        int[] c = shrineCenter(seed);
        List<int[]> out = new ArrayList<>(6);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                out.add(new int[] {c[0] + sx * HALF, c[1] + sz * HALF});
            }
        }
        // These are the same cells as the two torches placed at (±2, +2) in generate, and must
        // stay in step with them.
        out.add(new int[] {c[0] - 2, c[1] + HALF - 1});
        out.add(new int[] {c[0] + 2, c[1] + HALF - 1});
        return out;
    }

    /** World XZ of the Seer's sentinel, at the shrine's center. */
    public static int[] seerStandsAt(long seed) {
        return shrineCenter(seed);
    }

    /**
     * Moves a coordinate so it lies at least 4 blocks inside its chunk, which
     * keeps the cleared footprint within that one chunk.
     */
    private static int nudge(int w) {
        int local = Math.floorMod(w, ChunkData.CHUNK_SIZE);
        // This keeps local in 4 to 11. Local 1 moves +3 to 4, and local 14 moves −3 to 11. With
        // the ±4 cleared margin, every write stays in 0 to 15.
        if (local < HALF + 1) return w + (HALF + 1 - local);
        if (local > ChunkData.CHUNK_SIZE - 1 - (HALF + 1)) {
            return w - (local - (ChunkData.CHUNK_SIZE - 1 - (HALF + 1)));
        }
        return w;
    }

    /**
     * Stamps the shrine into its host chunk; other chunks are left alone. Skipped
     * when the ground is too low or too high to fit the room.
     */
    public void generate(ChunkData data, int chunkX, int chunkZ) {
        // Because of nudge, the whole footprint lies in the host chunk, so the direct setGen calls
        // below stay within columns 0 to 15.
        if (chunkX != shrineChunkX || chunkZ != shrineChunkZ) return;

        // Clear vegetation around the site, then find the highest ground under
        // the footprint to build the pad on.
        RuinGenerator.clearVegetation(data, localX - (HALF + 1), localZ - (HALF + 1),
                localX + (HALF + 1), localZ + (HALF + 1));
        // The pad is built at the highest column, so no part of the room is buried.
        int top = -1;
        for (int dx = -HALF; dx <= HALF; dx++)
            for (int dz = -HALF; dz <= HALF; dz++)
                top = Math.max(top, RuinGenerator.surfaceY(data, localX + dx, localZ + dz));
        // −1 means no column reported ground. The roof sits at top + 5, so top 249 puts it at 254.
        if (top < 1 || top > 249) return; // no room for the shrine
        int baseY = top + 1;

        for (int dx = -HALF; dx <= HALF; dx++)
            for (int dz = -HALF; dz <= HALF; dz++) {
            int x = localX + dx, z = localZ + dz;
            boolean edge = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
            boolean corner = Math.abs(dx) == HALF && Math.abs(dz) == HALF;
            boolean door = dz == -HALF && dx == 0;
            // The fill starts at the ground block itself, turning it to gilded rock.
            int ground = RuinGenerator.surfaceY(data, x, z);
            // Settle: fill from the ground up to the flat pad.
            for (int y = Math.max(1, ground); y <= baseY - 1; y++)
                data.setGen(x, y, z, Blocks.GILDED_ROCK);
            // Walls at the rim (a low doorway in the −Z wall).
            if (edge && !door) {
                for (int dy = 0; dy < WALL_H; dy++) data.setGen(x, baseY + dy, z, Blocks.GILDED_ROCK);
            } else {
                // Clear the interior column up to the roof.
                for (int dy = 0; dy < WALL_H; dy++) data.setGen(x, baseY + dy, z, null);
                // The interior clear runs first, then the lintel refills dy 2 to 3, leaving a
                // two-high opening.
                if (door) for (int dy = 2; dy < WALL_H; dy++) data.setGen(x, baseY + dy, z, Blocks.GILDED_ROCK); // lintel
            }
            // Round roof slab; torches on the corners it leaves open.
            if (dx * dx + dz * dz <= 9) data.setGen(x, baseY + WALL_H, z, Blocks.GILDED_ROCK);
            else if (corner) data.setGen(x, baseY + WALL_H, z, Blocks.TORCH);
        }
        // Two torches toward the back, and a single gilded block at the centre with air above it.
        data.setGen(localX - 2, baseY, localZ + 2, Blocks.TORCH);
        // These torches match the two inner cells in beaconCells.
        data.setGen(localX + 2, baseY, localZ + 2, Blocks.TORCH);
        data.setGen(localX, baseY, localZ, Blocks.GILDED_ROCK);
        data.setGen(localX, baseY + 1, localZ, null);
    }
}
