package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.creatures.BossSeat;
import mygame.ring.Beast;
import mygame.world.ChunkData;

/**
 * Stamps the Coldmouth's buried chamber: a deep-stone room
 * {@link #DEPTH_BELOW_SURFACE} blocks below the surface, reached by a spiral
 * stair shaft whose top opens {@link #MOUTH_DZ} blocks from the chamber centre.
 * The boss stands on a small dais at {@link #STAND_DZ}, with copper braziers
 * around the room.
 *
 * Placement is seed-derived, 2500–3000 blocks from the origin, pushed outward
 * until it shares no chunk with the fort, shrine, stead or temple.
 */
public final class ColdmouthChamberGenerator {

    /** Cavity half-extent XZ: a 15×15 room between the deep-stone shell. */
    public static final int HALF = 7;
    /** Open air between the floor and the lid. */
    public static final int ROOM_HEIGHT = 5;

    public static final int MIN_DIST = 2500;
    public static final int MAX_DIST = 3000;

    public static final int MOUTH_SURFACE_HEIGHT = 16;
    public static final int MOUTH_FLAT_RADIUS = 6;
    public static final int MOUTH_FLAT_BLEND = 16;

    /** How far below surface the floor sits (floor = surface − this, never below 6). */
    public static final int DEPTH_BELOW_SURFACE = 28;

    /** Shaft half-extent: a 5×5 stairwell from the surface down into the room. */
    public static final int SHAFT_HALF = 2;

    /** Stand dais height above the floor. */
    public static final int DAIS_HEIGHT = 2;

    /**
     * Each site has its own salt, so one world seed gives unrelated placements for the chamber,
     * fort and shrine.
     */
    private static final long SALT = 31L;

    /** Shaft mouth: 4 blocks +Z of chamber centre. */
    static final int MOUTH_DZ = 4;
    /** Boss stand: 5 blocks −Z of chamber centre. */
    static final int STAND_DZ = -5;

    /** Brazier height above the floor. */
    static final int BRAZIER_DY = 2;
    /** Brazier spots, as offsets from the chamber centre. */
    static final int[][] BRAZIER_OFFSETS =
            {{-6, -6}, {6, -6}, {-6, 0}, {6, 0}, {-6, 6}, {6, 6}, {-5, 6}, {5, 6}};

    /** Number of cells in the stairwell's step ring. */
    static final int RING = 16;
    static final int MOUTH_RING = 3;
    static final int HOLE_HEIGHT = 3;
    static final int LID_FROM = 2;

    /** Half-extent of the vegetation cleared around the shaft mouth. */
    private static final int MOUTH_CLEAR = 6;

    private final long seed;

    public ColdmouthChamberGenerator(long seed) {
        this.seed = seed;
    }

    /** A seed-derived point in the distance band, pushed outward until it shares no chunk with another site's centre. */
    public static int[] chamberCenter(long seed) {
        Random r = new Random(new Random(seed * 31 + SALT).nextLong());
        float angle = r.nextFloat() * (float) (Math.PI * 2.0);
        float dist = MIN_DIST + r.nextFloat() * (MAX_DIST - MIN_DIST);
        int wx = Math.round((float) Math.cos(angle) * dist);
        int wz = Math.round((float) Math.sin(angle) * dist);
        // Each step moves 32 blocks out along the same angle. That is more than a chunk's 23-block
        // diagonal, so no chunk is hit twice and the loop runs at most four extra times. The
        // result can lie past MAX_DIST. Every call recomputes all four other centres.
        while (FortGenerator.sharesChunk(wx, wz, FortGenerator.fortCenter(seed))
                || FortGenerator.sharesChunk(wx, wz, GildedShrineGenerator.shrineCenter(seed))
                || FortGenerator.sharesChunk(wx, wz, WrightSteadGenerator.steadCenter(seed))
                || FortGenerator.sharesChunk(wx, wz, StoneTempleGenerator.templeCenter(seed))) {
            dist += 32;
            wx = Math.round((float) Math.cos(angle) * dist);
            wz = Math.round((float) Math.sin(angle) * dist);
        }
        return new int[] {wx, wz};
    }

    /** World Y of the surface at the shaft mouth. */
    public static int surfaceY() {
        // Fixed, not sampled from terrain. floorY() is therefore max(6, 64 − 28) = 36.
        return 64;
    }

    /** Floor Y: DEPTH_BELOW_SURFACE under the surface, never below 6. */
    public static int floorY() {
        return Math.max(6, surfaceY() - DEPTH_BELOW_SURFACE);
    }

    /** World XZ of the top of the stair shaft. */
    public static int[] mouthAt(long seed) {
        int[] c = chamberCenter(seed);
        return new int[] {c[0], c[1] + MOUTH_DZ};
    }

    /** World XZ where the boss stands, on the dais. */
    public static int[] standsAt(long seed) {
        int[] c = chamberCenter(seed);
        return new int[] {c[0], c[1] + STAND_DZ};
    }

    /** World positions of the chamber's braziers. */
    public static List<int[]> brazierCells(long seed) {
        int[] c = chamberCenter(seed);
        // Braziers sit at 36 + 2 = 38, on the one-block pedestals at 37 laid in stampAt.
        int y = floorY() + BRAZIER_DY;
        List<int[]> out = new ArrayList<>();
        for (int[] o : BRAZIER_OFFSETS) {
            out.add(new int[] {c[0] + o[0], y, c[1] + o[1]});
        }
        return out;
    }

    /**
     * The Coldmouth's seat: its stand on top of the dais, the braziers, and two
     * heights for the fight — eight below the surface, and one above the lid.
     */
    public static BossSeat seat(long seed) {
        int[] s = standsAt(seed);
        // The fight heights are 64 − 8 = 56 and 36 + 5 + LID_FROM = 43. The second is one above
        // the lid at 36 + 5 + 1 = 42.
        return new BossSeat(Beast.COLDMOUTH, s[0], floorY() + DAIS_HEIGHT, s[1], true, brazierCells(seed),
                surfaceY() - 8, floorY() + ROOM_HEIGHT + LID_FROM);
    }

    /** Stamp the chamber into this chunk if it's in range. */
    public void generate(ChunkData data, int chunkX, int chunkZ) {
        int[] c = chamberCenter(seed);
        int lx = Footprint.local(chunkX, c[0]);
        int lz = Footprint.local(chunkZ, c[1]);
        // Reach: the room with its shell, or the cleared area round the mouth.
        if (!Footprint.touches(lx, lz, Math.max(HALF + 2, MOUTH_DZ + MOUTH_CLEAR))) return;
        stampAt(data, lx, lz);
    }

    /**
     * Order matters. The room is hollowed first, then the dais and braziers fill it. The shaft's
     * air pass then cuts through the lid. Steps, cover and rim come after it so the air pass
     * cannot erase them.
     */
    static void stampAt(ChunkData data, int lx, int lz) {
        int floor = floorY();
        int surface = surfaceY();

        // Clear vegetation around the shaft mouth.
        int mx = lx, mz = lz + MOUTH_DZ;
        RuinGenerator.clearVegetation(data, mx - MOUTH_CLEAR, mz - MOUTH_CLEAR,
                mx + MOUTH_CLEAR, mz + MOUTH_CLEAR);

        // Chamber: a hollow 15×15 room inside a one-block deep-stone shell
        // (walls, floor and lid).
        int lid = floor + ROOM_HEIGHT + 1;
        // This covers 17×17 including the shell. Everything inside is set to air, carving through
        // whatever ground was there, so air runs from 37 to 41.
        for (int dx = -(HALF + 1); dx <= HALF + 1; dx++) {
            for (int dz = -(HALF + 1); dz <= HALF + 1; dz++) {
                boolean wall = Math.abs(dx) > HALF || Math.abs(dz) > HALF;
                for (int y = floor; y <= lid; y++) {
                    boolean shell = wall || y == floor || y == lid;
                    RuinGenerator.trySet(data, lx + dx, y, lz + dz,
                            shell ? Blocks.DEEPSTONE : null);
                }
            }
        }
        // The boss's dais: a 3×3 deep-stone block, two high, under the stand.
        int sz = lz + STAND_DZ;
        // The dais covers Z offsets −6 to −4 from the centre, inside the room's ±7.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int h = 1; h <= DAIS_HEIGHT; h++) {
                    RuinGenerator.trySet(data, lx + dx, floor + h, sz + dz, Blocks.DEEPSTONE);
                }
            }
        }
        // Braziers on deep-stone pedestals.
        for (int[] o : BRAZIER_OFFSETS) {
            for (int h = 1; h < BRAZIER_DY; h++) {
                RuinGenerator.trySet(data, lx + o[0], floor + h, lz + o[1], Blocks.DEEPSTONE);
            }
            RuinGenerator.trySet(data, lx + o[0], floor + BRAZIER_DY, lz + o[1],
                    Blocks.COPPER_BRAZIER);
        }

        // Stair shaft 5×5: a 3×3 deep-stone core up to the surface with open
        // air around it, the whole shaft open for three blocks above ground.
        for (int dx = -SHAFT_HALF; dx <= SHAFT_HALF; dx++) {
            for (int dz = -SHAFT_HALF; dz <= SHAFT_HALF; dz++) {
                boolean core = Math.abs(dx) < SHAFT_HALF && Math.abs(dz) < SHAFT_HALF;
                // The shaft spans Z offsets 2 to 6 from the chamber centre, wholly over the room.
                // Its air from 37 up cuts the lid open, so the room floor is the shaft bottom. Air
                // continues to 67, three blocks above the surface.
                for (int y = floor + 1; y <= surface + 3; y++) {
                    Block b = core && y <= surface ? Blocks.DEEPSTONE : null;
                    RuinGenerator.trySet(data, mx + dx, y, mz + dz, b);
                }
            }
        }
        // Deep-stone walls round the shaft, from above the lid up to the surface.
        for (int dx = -(SHAFT_HALF + 1); dx <= SHAFT_HALF + 1; dx++) {
            for (int dz = -(SHAFT_HALF + 1); dz <= SHAFT_HALF + 1; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == SHAFT_HALF + 1) {
                    // Starting above the lid keeps these walls out of the room, which the ring
                    // overlies at Z offsets 1 to 7.
                    for (int y = lid + 1; y <= surface; y++) {
                        RuinGenerator.trySet(data, mx + dx, y, mz + dz, Blocks.DEEPSTONE);
                    }
                }
            }
        }

        // Spiral steps round the core: one step per level, from just below the
        // surface down to the floor.
        int n = 0;
        // From 63 down to 37 is 27 steps over a 16-cell ring, about 1.7 turns. Each step takes the
        // next ring cell, one level lower.
        for (int y = surface - 1; y > floor; y--) {
            int[] cell = ringCell(n % RING);
            RuinGenerator.trySet(data, mx + cell[0], y, mz + cell[1], Blocks.DEEPSTONE);
            n++;
        }
        // Cover the ring at surface level, leaving the first two cells open as
        // the way down onto the top step.
        for (int k = 2; k < RING; k++) {
            int[] cell = ringCell(k);
            RuinGenerator.trySet(data, mx + cell[0], surface, mz + cell[1], Blocks.DEEPSTONE);
        }
        // A one-block rim round the shaft opening.
        for (int dx = -(SHAFT_HALF + 1); dx <= SHAFT_HALF + 1; dx++) {
            for (int dz = -(SHAFT_HALF + 1); dz <= SHAFT_HALF + 1; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == SHAFT_HALF + 1) {
                    RuinGenerator.trySet(data, mx + dx, surface + 1, mz + dz, Blocks.DEEPSTONE);
                }
            }
        }
    }

    /** k-th cell (k in [0, RING)) walking round the Chebyshev-radius-2 square about the shaft's centre. */
    static int[] ringCell(int k) {
        // For r = 2 each side has four cells, giving 16 cells in order. Each cell is next to the
        // one before, and cell 15 is next to cell 0. RING must equal 8 × SHAFT_HALF, and callers
        // reduce k modulo RING first.
        int r = SHAFT_HALF;         // Chebyshev radius of the ring
        int edge = k / (2 * r);     // which of the four sides
        int i = k % (2 * r);
        return switch (edge) {
            case 0 -> new int[] {r - i, r};
            case 1 -> new int[] {-r, r - i};
            case 2 -> new int[] {-r + i, -r};
            default -> new int[] {r, -r + i};
        };
    }
}
