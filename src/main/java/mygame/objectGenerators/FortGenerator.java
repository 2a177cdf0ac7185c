package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.blocks.Blocks;
import mygame.creatures.BossSeat;
import mygame.ring.Beast;
import mygame.world.ChunkData;

/**
 * Stamps the Warchief's fort: a square rock curtain wall {@link #HALF} blocks
 * out from {@link #fortCenter}, with a three-wide gate on the side facing the
 * world origin. Inside, the courtyard is paved, a raised wall walk runs one
 * block in from the curtain, and a dais along the back wall carries the
 * Warchief's stand between two copper braziers. Torches top the corners and
 * the gate posts.
 *
 * Placement is seed-derived, 2000–2500 blocks from the origin, pushed outward
 * until it shares no chunk with the shrine, stead or temple.
 */
public final class FortGenerator {

    /** Half-extent of the square curtain wall. */
    public static final int HALF = 10;
    /** Height of the curtain wall, in blocks. */
    public static final int WALL_HEIGHT = 3;

    public static final int MIN_DIST = 2000;
    public static final int MAX_DIST = 2500;

    public static final int SURFACE_HEIGHT = 16;
    public static final int FLAT_RADIUS = HALF + 7;
    public static final int FLAT_BLEND = HALF + 6;
    /** Height of the wall walk inside the curtain. */
    public static final int WALL_WALK_HEIGHT = 2;
    /** Depth of the dais along the fort axis, against the back wall. */
    public static final int DAIS_DEPTH = 3;
    /** Dais height above the courtyard. */
    public static final int DAIS_HEIGHT = 2;
    static final int DAIS_HALF_WIDTH = 4;
    /** Gate opening per side of center (3 blocks wide). */
    static final int GATE_HALF_WIDTH = 1;
    /** Warchief stand/brazier line: |along| this far behind fort center. */
    static final int SEAT_BACK = 8;
    /** Brazier spread: |across| each side of the stand. */
    static final int BRAZIER_SPAN = 3;
    /** Half-extent of the area cleared of vegetation. */
    static final int CLEAR_EXTENT = HALF + 2;

    /** Range of archer posts per fort. */
    public static final int MIN_ARCHERS = 4;
    public static final int MAX_ARCHERS = 6;

    /** Along-axis slots for the flanking posts, each filled on both sides in turn. */
    private static final int[] FLANK_SLOTS = {SEAT_BACK - 2, 1};

    /**
     * This differs from the chamber's 31 and the shrine's 13, so each site draws its own stream.
     */
    private static final long SALT = 29L;
    /** Salt for the archer-post RNG, separate from the placement salt. */
    private static final long ARCHER_SALT = 41L;

    private final long seed;

    public FortGenerator(long seed) {
        this.seed = seed;
    }

    /** A seed-derived point in the distance band, pushed outward until it shares no chunk with another site's centre. */
    public static int[] fortCenter(long seed) {
        Random r = new Random(new Random(seed * 31 + SALT).nextLong());
        float angle = r.nextFloat() * (float) (Math.PI * 2.0);
        float dist = MIN_DIST + r.nextFloat() * (MAX_DIST - MIN_DIST);
        int wx = Math.round((float) Math.cos(angle) * dist);
        int wz = Math.round((float) Math.sin(angle) * dist);
        // The chamber is not checked here. chamberCenter calls fortCenter, so checking it would
        // recurse without end; the chamber moves instead.
        while (sharesChunk(wx, wz, GildedShrineGenerator.shrineCenter(seed))
                || sharesChunk(wx, wz, WrightSteadGenerator.steadCenter(seed))
                || sharesChunk(wx, wz, StoneTempleGenerator.templeCenter(seed))) {
            dist += 32;
            wx = Math.round((float) Math.cos(angle) * dist);
            wz = Math.round((float) Math.sin(angle) * dist);
        }
        return new int[] {wx, wz};
    }

    /** Two world points landing in the same 16-block chunk footprint. */
    static boolean sharesChunk(int wx, int wz, int[] other) {
        // floorDiv puts −1 in chunk −1. Plain division would give 0 and merge chunks −1 and 0.
        int size = ChunkData.CHUNK_SIZE;
        return Math.floorDiv(wx, size) == Math.floorDiv(other[0], size)
                && Math.floorDiv(wz, size) == Math.floorDiv(other[1], size);
    }

    /**
     * Unit XZ vector from fort center toward the gate: the axis pointing most
     * directly at the world origin (ties go to X).
     */
    public static int[] gateFacing(long seed) {
        int[] c = fortCenter(seed);
        // This points toward the origin. For centre (2100, −300), |2100| ≥ |300|, so facing is
        // (−1, 0) and the gate is on the −X side. Centres lie at least 2000 out, so tx and tz are
        // never both zero.
        int tx = -c[0], tz = -c[1];
        if (Math.abs(tx) >= Math.abs(tz)) return new int[] {tx >= 0 ? 1 : -1, 0};
        return new int[] {0, tz >= 0 ? 1 : -1};
    }

    /** Where the Warchief stands sentinel. */
    public static int[] warchiefStandsAt(long seed) {
        int[] c = fortCenter(seed);
        // The stand is at along −8, the middle of the dais rows 7 to 9 behind the centre.
        int[] s = seatOffset(gateFacing(seed));
        return new int[] {c[0] + s[0], c[1] + s[1]};
    }

    /** The two braziers either side of the Warchief's stand. */
    public static List<int[]> brazierCells(long seed) {
        int[] s = warchiefStandsAt(seed);
        int[] p = perp(gateFacing(seed));
        return List.of(
                new int[] {s[0] + p[0] * BRAZIER_SPAN, 1, s[1] + p[1] * BRAZIER_SPAN},
                new int[] {s[0] - p[0] * BRAZIER_SPAN, 1, s[1] - p[1] * BRAZIER_SPAN});
    }

    /**
     * Archer posts on the wall-walk ring: one at each back corner plus two to
     * four flankers along the sides, jittered by a salted RNG. Deterministic
     * per seed.
     */
    public static List<int[]> archerPosts(long seed) {
        int[] c = fortCenter(seed);
        int[] f = gateFacing(seed);
        // A fixed world Y, not sampled from terrain. ring = 9 is the wall-walk ring.
        int y = 67;
        int ring = HALF - 1;
        Random r = new Random(new Random(seed * 131 + ARCHER_SALT).nextLong());
        List<int[]> posts = new ArrayList<>();
        // The back corners are at along −9, across ±9. They lie outside the dais (|across| > 4),
        // so they are on the walk.
        posts.add(post(c, f, y, -ring, ring));
        posts.add(post(c, f, y, -ring, -ring));
        // 2 + nextInt(3) gives 2 to 4 flankers, so 4 to 6 posts in all. The draw order, count
        // first and then one jitter per flanker, fixes the posts per seed.
        int flanking = MIN_ARCHERS - 2 + r.nextInt(MAX_ARCHERS - MIN_ARCHERS + 1); // 2–4 on the wall walk
        for (int i = 0; i < flanking; i++) {
            // i/2 picks slot 6 for the first pair and slot 1 for the second, so flanking may not
            // exceed 2 × FLANK_SLOTS.length. along lands in 5 to 7 or 0 to 2, alternating sides.
            int along = FLANK_SLOTS[i / 2] + r.nextInt(3) - 1; // ±1 jitter about the slot
            posts.add(post(c, f, y, along, i % 2 == 0 ? ring : -ring));
        }
        // The list is unmodifiable, but the arrays in it are not.
        return List.copyOf(posts);
    }

    /** World point {@code along} the fort axis and {@code across} it, at height {@code y}. */
    private static int[] post(int[] c, int[] facing, int y, int along, int across) {
        int[] p = perp(facing);
        return new int[] {c[0] + facing[0] * along + p[0] * across,
                y, c[1] + facing[1] * along + p[1] * across};
    }

    /**
     * This swaps the components, which gives the other axis for the axis-aligned unit vectors
     * gateFacing returns: (1,0)→(0,1) and (−1,0)→(0,−1). across() uses the same swap, so across()
     * of a post offset gives back the across passed in.
     */
    static int[] perp(int[] f) {
        return new int[] {f[1], f[0]};
    }

    /** World offset from fort center to the stand block (the facing axis, {@value #SEAT_BACK} blocks behind). */
    static int[] seatOffset(int[] f) {
        return new int[] {-f[0] * SEAT_BACK, -f[1] * SEAT_BACK};
    }

    /** An offset's component along the gate-facing axis (positive toward the gate). */
    static int along(int dx, int dz, int[] f) {
        return dx * f[0] + dz * f[1];
    }

    /** An offset's component across the gate-facing axis. */
    static int across(int dx, int dz, int[] f) {
        return dx * f[1] + dz * f[0];
    }

    /** Chebyshev test on the curtain square. */
    static boolean isPerimeterOffset(int dx, int dz) {
        // Chebyshev distance 10 from the centre marks out the 21×21 ring.
        return Math.max(Math.abs(dx), Math.abs(dz)) == HALF;
    }

    static boolean isGateOffset(int dx, int dz, int[] f) {
        // A gate cell exists only on the row facing the origin. across −1 to 1 makes it three
        // wide.
        return along(dx, dz, f) == HALF && Math.abs(across(dx, dz, f)) <= GATE_HALF_WIDTH;
    }

    static boolean isWallOffset(int dx, int dz, int[] f) {
        return isPerimeterOffset(dx, dz) && !isGateOffset(dx, dz, f);
    }

    /** Torches: the curtain's four corners and the gate posts. */
    static boolean isTorchOffset(int dx, int dz, int[] f) {
        boolean corner = Math.abs(dx) == HALF && Math.abs(dz) == HALF;
        // The gate posts are the wall blocks at across ±2, right beside the opening.
        boolean post = along(dx, dz, f) == HALF && Math.abs(across(dx, dz, f)) == GATE_HALF_WIDTH + 1;
        return corner || post;
    }

    /** The dais: the DAIS_DEPTH rows in front of the back wall, DAIS_HALF_WIDTH either side of the axis. */
    static boolean isDaisOffset(int dx, int dz, int[] f) {
        // back 7 to 9 are the three rows inside the back wall at 10.
        int back = -along(dx, dz, f);
        return back >= HALF - DAIS_DEPTH && back <= HALF - 1
                && Math.abs(across(dx, dz, f)) <= DAIS_HALF_WIDTH;
    }

    /** Wall walk: the ring one block inside the curtain, open at the gate and where the dais lies. */
    static boolean isWallWalkOffset(int dx, int dz, int[] f) {
        if (Math.max(Math.abs(dx), Math.abs(dz)) != HALF - 1) return false;
        // This leaves a gap in the walk in line with the gate.
        if (along(dx, dz, f) == HALF - 1 && Math.abs(across(dx, dz, f)) <= GATE_HALF_WIDTH) return false;
        return !isDaisOffset(dx, dz, f);
    }

    /** Brazier spots either side of the stand. */
    static boolean isBrazierOffset(int dx, int dz, int[] f) {
        // along −8, across ±3 lies inside the dais, which stampAt requires before placing a
        // brazier. This must match brazierCells.
        return along(dx, dz, f) == -SEAT_BACK && Math.abs(across(dx, dz, f)) == BRAZIER_SPAN;
    }

    /** The Warchief's seat: its stand and the braziers flanking it. */
    public static BossSeat seat(long seed) {
        int[] s = warchiefStandsAt(seed);
        return new BossSeat(Beast.WARCHIEF, s[0], -1, s[1], false, brazierCells(seed));
    }

    /** Stamp the fort into this chunk if it's in range. */
    public void generate(ChunkData data, int chunkX, int chunkZ) {
        int[] c = fortCenter(seed);
        int lx = Footprint.local(chunkX, c[0]);
        int lz = Footprint.local(chunkZ, c[1]);
        // 12 covers the 10-block curtain plus the 2-block clearing margin.
        if (!Footprint.touches(lx, lz, CLEAR_EXTENT)) return;
        stampAt(data, lx, lz, gateFacing(seed));
    }

    static void stampAt(ChunkData data, int lx, int lz, int[] f) {
        // Clear trees and plants over the footprint plus a margin.
        RuinGenerator.clearVegetation(data, lx - CLEAR_EXTENT, lz - CLEAR_EXTENT,
                lx + CLEAR_EXTENT, lz + CLEAR_EXTENT);

        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                int x = lx + dx, z = lz + dz;
                // Each column uses its own surface, so the fort follows the terrain rather than a
                // levelled pad.
                int y = RuinGenerator.surfaceY(data, x, z);
                if (y < 1) continue;
                // Gate cells fall to the courtyard branch: paved, with no wall, which is what
                // opens them. Torches are tested only on wall columns.
                if (isWallOffset(dx, dz, f)) {
                    // Curtain wall, torch-topped at the corners and gate posts.
                    for (int h = 1; h <= WALL_HEIGHT; h++) {
                        RuinGenerator.trySet(data, x, y + h, z, Blocks.ROCK);
                    }
                    if (isTorchOffset(dx, dz, f)) {
                        RuinGenerator.trySet(data, x, y + WALL_HEIGHT + 1, z, Blocks.TORCH);
                    }
                } else {
                    // Paved courtyard with the wall walk and dais raised on it.
                    RuinGenerator.trySet(data, x, y, z, Blocks.PEBBLE_PATH);
                    // The walk and dais never overlap, because isWallWalkOffset excludes dais
                    // cells.
                    if (isWallWalkOffset(dx, dz, f)) {
                        for (int h = 1; h <= WALL_WALK_HEIGHT; h++) {
                            RuinGenerator.trySet(data, x, y + h, z, Blocks.ROCK);
                        }
                    }
                    if (isDaisOffset(dx, dz, f)) {
                        for (int h = 1; h <= DAIS_HEIGHT; h++) {
                            RuinGenerator.trySet(data, x, y + h, z, Blocks.ROCK);
                        }
                        if (isBrazierOffset(dx, dz, f)) {
                            RuinGenerator.trySet(data, x, y + DAIS_HEIGHT + 1, z, Blocks.COPPER_BRAZIER);
                        }
                    }
                }
            }
        }
    }
}
