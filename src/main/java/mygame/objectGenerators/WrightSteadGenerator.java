package mygame.objectGenerators;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CactusBlock;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;
import mygame.world.ChunkData;

/**
 * One seed-derived homestead per world: a small plank house, a lantern post,
 * log stubs, a kindling fire, a soil patch and a trodden trail.
 *
 * <p>The center is nudged toward the middle of its chunk so the whole layout
 * is written inside that one chunk, with zero cross-chunk reads.
 */
public class WrightSteadGenerator {

    private final int steadChunkX;
    private final int steadChunkZ;
    private final int localX;
    private final int localZ;

    public WrightSteadGenerator(long seed) {
        int[] c = steadCenter(seed);
        this.steadChunkX = Math.floorDiv(c[0], ChunkData.CHUNK_SIZE);
        this.steadChunkZ = Math.floorDiv(c[1], ChunkData.CHUNK_SIZE);
        this.localX = Math.floorMod(c[0], ChunkData.CHUNK_SIZE);
        this.localZ = Math.floorMod(c[1], ChunkData.CHUNK_SIZE);
    }

    /** The seed-derived, chunk-centered world position of the homestead center. */
    public static int[] steadCenter(long seed) {
        // Angle covers the full circle and distance is 190..260. Angle 0, distance 200 gives (200,
        // 0), nudged to (200, 7).
        Random r = new Random(seed * 31L + 17L);
        float angle = r.nextFloat() * (float) (2.0 * Math.PI);
        float dist = 190.0f + r.nextFloat() * 70.0f;
        int wx = nudge(Math.round((float) Math.cos(angle) * dist));
        int wz = nudge(Math.round((float) Math.sin(angle) * dist));
        return new int[]{wx, wz};
    }

    /** The world column where the wright keeper stands. */
    public static int[] wrightStandsAt(long seed) {
        int[] c = steadCenter(seed);
        return new int[]{c[0] + WRIGHT_DX, c[1] + WRIGHT_DZ};
    }

    /** The world column of the lantern post. */
    public static int[] lanternStandsAt(long seed) {
        int[] c = steadCenter(seed);
        return new int[]{c[0] + LANTERN_DX, c[1] + LANTERN_DZ};
    }

    /** Moves a world coordinate so its local chunk offset lands on 7 or 8. */
    private static int nudge(int w) {
        // Locals 0..6 move up to 7, locals 9..15 down to 8. The static helpers share steadCenter,
        // so keeper and lantern positions match generate.
        int local = Math.floorMod(w, ChunkData.CHUNK_SIZE);
        int lo = 7;
        int hi = 8;
        if (local < lo) return w + (lo - local);
        if (local > hi) return w - (local - hi);
        return w;
    }

    /** Half-extent of the cleared glade around the center. */
    static final int HALF = 7;
    private static final int HOUSE = 3;   // house walls at dx/dz in [-HOUSE, HOUSE]
    private static final int WALL_H = 3;
    private static final int WRIGHT_DX = 0, WRIGHT_DZ = 1;       // keeper one step off the center
    private static final int LANTERN_DX = -2, LANTERN_DZ = 2;    // lantern post inside the house

    public void generate(ChunkData data, int chunkX, int chunkZ) {
        // Local centre 7 or 8 keeps every offset used below (-7..+7) inside 0..15, so only this
        // chunk is ever written.
        if (chunkX != steadChunkX || chunkZ != steadChunkZ) return;

        // clear the glade
        clearVegetation(data,
                localX - HALF, localZ - HALF,
                localX + HALF, localZ + HALF);

        // the house stands on the center column's ground
        int top = data.getHighestGroundYAt(localX, localZ);
        // The base follows the centre column only. Lower house columns are filled with foundation;
        // columns at or above baseY get none.
        if (top < 1) return; // no ground at the center
        int baseY = top + 1;

        // the 7x7 house: corner studs, plank walls, one doorway
        for (int dx = -HOUSE; dx <= HOUSE; dx++) {
            for (int dz = -HOUSE; dz <= HOUSE; dz++) {
                int x = localX + dx, z = localZ + dz;
                boolean edge = Math.abs(dx) == HOUSE || Math.abs(dz) == HOUSE;
                boolean door = (dz == -HOUSE && dx == 0);

                // foundation: fill from the local ground up to just below the base
                int ground = data.getHighestGroundYAt(x, z);
                // A column with no ground fills from y 1.
                for (int y = Math.max(1, ground); y <= baseY - 1; y++) {
                    data.setGen(x, y, z, Blocks.WOOD_FOUNDATION);
                }

                // The doorway is the middle of the -z wall. The lintel on its top level leaves an
                // opening two blocks high.
                if (!edge || door) {
                    // open air inside; an open doorway where it breaks the wall
                    for (int dy = 0; dy < WALL_H; dy++) {
                        data.setGen(x, baseY + dy, z, null);
                    }
                    if (door) data.setGen(x, baseY + WALL_H - 1, z, Blocks.WOOD_PLANK); // lintel
                } else {
                    boolean corner = Math.abs(dx) == HOUSE && Math.abs(dz) == HOUSE;
                    for (int dy = 0; dy < WALL_H; dy++) {
                        data.setGen(x, baseY + dy, z, corner ? Blocks.WOOD_STUD : Blocks.WOOD_PLANK);
                    }
                }
                // The roof deck covers the full 7x7, walls included.
                data.setGen(x, baseY + WALL_H, z, Blocks.WOOD_PLANK); // roof deck
            }
        }

        // a post with a lantern, and log stubs
        data.setGen(localX - 2, baseY,     localZ + 2, Blocks.WOOD_POST);
        data.setGen(localX - 2, baseY + 1, localZ + 2, Blocks.LANTERN);
        data.setGen(localX + 2, baseY,     localZ + 2, Blocks.LOG);
        data.setGen(localX + 2, baseY + 1, localZ + 2, Blocks.LOG);
        data.setGen(localX + 2, baseY,     localZ + 1, Blocks.LOG);

        // a kindling fire outside the door, flanked by two rocks
        int fy = data.getHighestGroundYAt(localX + 2, localZ - 5);
        // Placed in its own column one above ground, two blocks outside the door wall.
        if (fy >= 1) {
            data.setGen(localX + 2, fy + 1, localZ - 5, Blocks.firelay(9));
            data.setGen(localX + 1, fy + 1, localZ - 5, Blocks.ROCK);
            data.setGen(localX + 3, fy + 1, localZ - 5, Blocks.ROCK);
        }

        // a soil patch beside the house
        for (int dx = 5; dx <= 7; dx++) {
            // The ground block itself turns to soil; nothing is placed above it.
            for (int dz = -1; dz <= 1; dz++) {
                int x = localX + dx, z = localZ + dz;
                int g = data.getHighestGroundYAt(x, z);
                if (g >= 1) data.setGen(x, g, z, Blocks.SOIL);
            }
        }
        // a lone log on the other side of the house
        int py = data.getHighestGroundYAt(localX - 6, localZ);
        if (py >= 1) data.setGen(localX - 6, py + 1, localZ, Blocks.LOG);

        // a trodden trail leading out from the door, only over soil or sand
        for (int dz = 4; dz <= 7; dz++) {
            // Runs from the cell just outside the door wall along -z; tops other than SOIL or SAND
            // are left alone.
            int z = localZ - dz;
            int g = data.getHighestGroundYAt(localX, z);
            if (g >= 1) {
                Block ground = data.getBlock(localX, g, z);
                if (ground == Blocks.SOIL || ground == Blocks.SAND) {
                    data.setGen(localX, g, z, Blocks.TRODDEN_SOIL);
                }
            }
        }
    }

    /** Clear decor atop this chunk's columns in the given local rect (bounded by chunk edges). */
    private static void clearVegetation(ChunkData data, int x0, int z0, int x1, int z1) {
        // Walks down each column, skipping empty cells and clearing vegetation until the first
        // other block. It runs before the house so house blocks are never cleared.
        for (int x = Math.max(0, x0); x <= Math.min(ChunkData.CHUNK_SIZE - 1, x1); x++) {
            for (int z = Math.max(0, z0); z <= Math.min(ChunkData.CHUNK_SIZE - 1, z1); z++) {
                int top = data.getHighestYAt(x, z);
                for (int y = top; y >= 1; y--) {
                    Block block = data.getBlock(x, y, z);
                    if (isVegetationLike(block)) {
                        data.setGen(x, y, z, null);
                    } else if (block != null) {
                        break; // stop at the first non-vegetation block
                    }
                }
            }
        }
    }

    private static boolean isVegetationLike(Block block) {
       if (block != null && block.isGroundCover()) return true;
       return block instanceof LogBlock || block instanceof LeafBlock || block instanceof CactusBlock;
   }
}
