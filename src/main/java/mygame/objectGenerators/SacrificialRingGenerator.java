package mygame.objectGenerators;

import mygame.blocks.Blocks;
import mygame.blocks.HeadstoneBlock;
import mygame.ring.Beast;
import mygame.world.ChunkData;

/**
 * Lays out the Sacrificial Ring on the surface: a disc of pebble path inside a
 * low rock wall with a gap in it, and four beast headstones standing inside.
 *
 * <p>The layout is static, so callers can query it ({@link #headstoneAt},
 * {@link #containsWorld}) as well as stamp it.
 */
public final class SacrificialRingGenerator {

    public static final int RADIUS = 7;
    /**
     * The floor is the disc with d² ≤ 36 and the wall is the band 36 < d² ≤ 49, so no column is
     * both.
     */
    static final int FLOOR_RADIUS = RADIUS - 1;

    private static final int WALL_HEIGHT = 1;
    public static final int STONE_HEIGHT = 3;
    public static final int STONE_WIDTH = 2;

    /** One headstone, at its offset from the ring centre. */
    public record Headstone(Beast beast, int dx, int dz) {
        /** True if this stone's footprint covers (dx,dz) — a 2-wide run along X. */
        public boolean covers(int odx, int odz) {
            // Example: the stone at (-5,-3) covers (-5,-3) and (-4,-3). None of the four stones
            // overlap, and all of them sit on the floor disc.
            return odz == dz && odx >= dx && odx < dx + STONE_WIDTH;
        }
    }

    /** The four stones, each at its offset from the ring centre. */
    public static final Headstone[] HEADSTONES = {
        new Headstone(Beast.WOODROT,   -5, -3),
        new Headstone(Beast.WARCHIEF,  -1, -5),
        new Headstone(Beast.COLDMOUTH,  3, -3),
        new Headstone(Beast.COLOSSUS,   4, -1)
    };

    private SacrificialRingGenerator() {}

    /**
     * Returns null where no stone stands.
     */
    public static Headstone headstoneAt(int dx, int dz) {
        for (Headstone h : HEADSTONES) if (h.covers(dx, dz)) return h;
        return null;
    }

    static boolean isWallOffset(int dx, int dz) {
        int d2 = dx * dx + dz * dz;
        // The wall is the band between the floor disc and the outer radius,
        // minus the opening so the ring can be entered.
        return d2 <= RADIUS * RADIUS && d2 > FLOOR_RADIUS * FLOOR_RADIUS && !isOpeningOffset(dx, dz);
    }

    /** The break in the wall, on the +Z side. */
    static boolean isOpeningOffset(int dx, int dz) {
        // This only has an effect inside the wall band, where it removes the wall at (0,7), (-1,6)
        // and (1,6).
        return dz > 0 && Math.abs(dx) <= 1;
    }

    /** True for the disc of path inside the walls. */
    static boolean isFloorOffset(int dx, int dz) {
        return dx * dx + dz * dz <= FLOOR_RADIUS * FLOOR_RADIUS;
    }

    /**
     * Stamps the ring about the centre column. Path first, then walls on top of
     * it.
     */
    public static void stamp(ChunkData data, int lx, int lz) {
        // Path replaces the surface block of each floor column. Columns whose surface is below 1
        // are skipped.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                if (!isFloorOffset(dx, dz)) continue;
                int x = lx + dx, z = lz + dz;
                int y = RuinGenerator.surfaceY(data, x, z);
                if (y >= 1) RuinGenerator.trySet(data, x, y, z, Blocks.PEBBLE_PATH);
            }
        }
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                if (!isWallOffset(dx, dz)) continue;
                int x = lx + dx, z = lz + dz;
                int y = RuinGenerator.surfaceY(data, x, z);
                if (y < 1) continue;
                for (int h = 1; h <= WALL_HEIGHT; h++)
                    RuinGenerator.trySet(data, x, y + h, z, Blocks.ROCK);
            }
        }
    }

    /** Raises the four headstones. */
    public static void stampStones(ChunkData data, int lx, int lz) {
        // Each stone is 3 blocks high. Each of its 2 columns uses its own surface height, so on
        // uneven ground the halves can sit at different levels. A beast with no headstone block
        // gets no stone.
        for (Headstone stone : HEADSTONES) {
            HeadstoneBlock block = HeadstoneBlock.of(stone.beast(), /*smashed*/ false);
            if (block == null) continue;
            for (int i = 0; i < STONE_WIDTH; i++) {
                int x = lx + stone.dx() + i, z = lz + stone.dz();
                int y = RuinGenerator.surfaceY(data, x, z);
                if (y < 1) continue;
                for (int h = 1; h <= STONE_HEIGHT; h++)
                    RuinGenerator.trySet(data, x, y + h, z, block);
            }
        }
    }

    /** True if a world column falls inside a ring centred at (centreWx, centreWz). */
    public static boolean containsWorld(int wx, int wz, int centreWx, int centreWz) {
        // This uses the outer radius, so the wall band and the opening count as inside. For
        // example, (7,0) is inside and (5,5) is not.
        int dx = wx - centreWx, dz = wz - centreWz;
        return dx * dx + dz * dz <= RADIUS * RADIUS;
    }
}
