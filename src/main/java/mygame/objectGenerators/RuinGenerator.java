package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CactusBlock;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;
import mygame.blocks.WaterBlock;
import mygame.lore.NoteRegistry;
import mygame.world.ChunkData;

/**
 * Stamps the deterministic NoteRegistry stamps (old camp, note sites, the
 * barn) and the trails between them into each generated chunk. All positions
 * come from {@link NoteRegistry#computeStamps} and
 * {@link WrightSteadGenerator#steadCenter}, so the same seed always yields the
 * same ruins and trails.
 */
public class RuinGenerator {

    private static final int SIZE = ChunkData.CHUNK_SIZE;
    private final List<NoteRegistry.Stamp> stamps;
    /** Trail from the old-camp stamp to the coal-seam stamp (trodden soil). */
    private final int trailX0, trailZ0, trailX1, trailZ1;
    /** End of the waymarked trail from the old camp (pebble path). */
    private final int steadX, steadZ;

    /** A cairn is raised beside the waymarked trail every CAIRN_SPACING steps. */
    private static final int CAIRN_SPACING = 14;
    /** Walk-lamp lane: torch-on-post every LAMP_SPACING steps, offset to one
     *  side of the waymarked trail. */
    private static final int LAMP_SPACING = 9;
    /** Vegetation-clearance box half-extent around the old camp center. */
    private static final int CAMP_CLEAR_EXTENT = 5;
    /** Rock height of a note-site cairn. */
    private static final int CAIRN_HEIGHT = 3;
    /** Maximum depth a barn corner post is extended down to reach the ground. */
    private static final int BARN_UNDERPIN = 6;

    /**
     * Looks up the old-camp and coal-seam stamps by note id; if an id appears more than once, the
     * last match wins. benchWalkLamps repeats the same lookup, so both must pick the same stamp.
     */
    public RuinGenerator(long seed) {
        List<NoteRegistry.Stamp> all = NoteRegistry.computeStamps(seed);
        this.stamps = all;
        NoteRegistry.Stamp camp = null, seam = null;
        for (NoteRegistry.Stamp s : all) {
            if ("old-camp".equals(s.noteId)) camp = s;
            if ("coal-seam".equals(s.noteId)) seam = s;
        }
        // Integer.MIN_VALUE in an x field means the stamp is absent; stampTrail and lampCells skip
        // any trail with that end.
        this.trailX0 = camp == null ? Integer.MIN_VALUE : camp.wx;
        this.trailZ0 = camp == null ? 0 : camp.wz;
        this.trailX1 = seam == null ? Integer.MIN_VALUE : seam.wx;
        this.trailZ1 = seam == null ? 0 : seam.wz;
        int[] stead = WrightSteadGenerator.steadCenter(seed);
        this.steadX = stead[0];
        this.steadZ = stead[1];
    }

    public void generate(ChunkData data, int chunkX, int chunkZ) {
        for (NoteRegistry.Stamp s : stamps) {
            if (s.kind == NoteRegistry.StampKind.OLD_CAMP) {
                // The old camp can span chunk borders, so every chunk it
                // touches stamps its own part of it.
                stampCampAt(data, chunkX, chunkZ, s.wx, s.wz, s.noteWx(), s.noteWz());
                continue;
            }
            // floorDiv and floorMod keep negative coordinates in the right chunk: wx = -1 falls in
            // chunk -1 at local x 15.
            int stampChunkX = Math.floorDiv(s.wx, SIZE);
            int stampChunkZ = Math.floorDiv(s.wz, SIZE);
            if (stampChunkX == chunkX && stampChunkZ == chunkZ) {
                // Every kind except the old camp is stamped only from the chunk holding its
                // center. Cells past that chunk's edge are dropped, not carried into the
                // neighbour.
                stamp(data, s, Math.floorMod(s.wx, SIZE), Math.floorMod(s.wz, SIZE));
            }
        }
        // Trails run after the stamps. A column whose top is now a stamp block is not soil or
        // sand, so tread leaves it alone.
        stampTrail(data, chunkX, chunkZ, trailX0, trailZ0, trailX1, trailZ1, false);
        // The waymarked trail runs second and paves only soil or sand. Cells already made trodden
        // soil by the plain trail stay trodden soil.
        stampTrail(data, chunkX, chunkZ, trailX0, trailZ0, steadX, steadZ, true);
    }

    /**
     * The walk-lamp lane: every LAMP_SPACING steps along the line from
     * (x0, z0) to (x1, z1), set two cells off the path.
     */
    static List<int[]> lampCells(int x0, int z0, int x1, int z1) {
        List<int[]> out = new ArrayList<>();
        if (x0 == Integer.MIN_VALUE || x1 == Integer.MIN_VALUE) return out;
        // The step count is the longer axis span. For (0,0) to (20,5) it is 20, giving lamps at i
        // = 9 and 18.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        if (steps == 0) return out;
        // A tie counts as x-dominant, so a pure diagonal offsets along z.
        boolean xDominant = Math.abs(x1 - x0) >= Math.abs(z1 - z0);
        int perpX = xDominant ? 0 : 1, perpZ = xDominant ? 1 : 0;
        for (int i = LAMP_SPACING; i <= steps; i += LAMP_SPACING) {
            // Same interpolation as stampTrail, so lamps line up with trodden cells. For i = 9 in
            // the example: wx = 9, wz = round(2.25) = 2.
            int wx = x0 + Math.round((float) i * (x1 - x0) / steps);
            int wz = z0 + Math.round((float) i * (z1 - z0) / steps);
            // Offset to the minus side, two cells out. That is just outside the 3-wide belt and
            // opposite the cairns, which stampTrail puts on the plus side.
            out.add(new int[]{wx - 2 * perpX, wz - 2 * perpZ});
        }
        return out;
    }

    /**
     * World (x, z) of every hay-barn chest in this seed's stamp table; the
     * positions {@link RuinLoot} checks against.
     */
    public static List<int[]> ruinChestColumns(long seed) {
        List<int[]> out = new ArrayList<>();
        for (NoteRegistry.Stamp s : NoteRegistry.computeStamps(seed)) {
            if (s.kind == NoteRegistry.StampKind.HAY_BARN) {
                // wz + 1 must match the chest offset in stampBarn, or RuinLoot looks in the wrong
                // column.
                out.add(new int[]{s.wx, s.wz + 1});
            }
        }
        return out;
    }

    /**
     * The walk-lamps of the waymarked trail between the seed's old camp and
     * the stead center.
     */
    public static List<int[]> benchWalkLamps(long seed) {
        int x0 = Integer.MIN_VALUE, z0 = 0;
        for (NoteRegistry.Stamp s : NoteRegistry.computeStamps(seed)) {
            if ("old-camp".equals(s.noteId)) { x0 = s.wx; z0 = s.wz; }
        }
        int[] stead = WrightSteadGenerator.steadCenter(seed);
        // Must give the same cells stampTrail passes to raiseLamp for the waymarked trail.
        return lampCells(x0, z0, stead[0], stead[1]);
    }

    /**
     * Trail stretch from (x0,z0) to (x1,z1) along the dominant axis.
     * Waymarked stretches tread a 3-wide pebble belt, raise cairns at a fixed
     * spacing and place the walk-lamps; plain stretches tread one cell wide.
     */
    private void stampTrail(ChunkData data, int chunkX, int chunkZ,
                            int x0, int z0, int x1, int z1, boolean waymarked) {
        if (x0 == Integer.MIN_VALUE || x1 == Integer.MIN_VALUE) return;
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        if (steps == 0) return;
        boolean xDominant = Math.abs(x1 - x0) >= Math.abs(z1 - z0);
        int perpX = xDominant ? 0 : 1, perpZ = xDominant ? 1 : 0;
        int half = waymarked ? 1 : 0;
        // Both endpoints are inclusive, so a trail of n steps covers n + 1 centre cells.
        for (int i = 0; i <= steps; i++) {
            int wx = x0 + Math.round((float) i * (x1 - x0) / steps);
            int wz = z0 + Math.round((float) i * (z1 - z0) / steps);
            for (int w = -half; w <= half; w++) {
                tread(data, chunkX, chunkZ, wx + w * perpX, wz + w * perpZ, waymarked);
            }
            // i > 0 keeps a cairn off the start cell; cairns fall at steps 14, 28, ...
            if (waymarked && i > 0 && i % CAIRN_SPACING == 0) {
                raiseCairn(data, chunkX, chunkZ, wx + 2 * perpX, wz + 2 * perpZ);
            }
        }
        if (waymarked) {
            // Lamp cells are computed for the whole trail in every chunk; raiseLamp keeps only
            // those inside this one.
            for (int[] lamp : lampCells(x0, z0, x1, z1)) {
                raiseLamp(data, chunkX, chunkZ, lamp[0], lamp[1]);
            }
        }
    }

    /**
     * Wayside lamp-post: torch on a wood post. Skipped on water, out of the
     * height range, or when the two cells above the ground are occupied by
     * anything but ground cover.
     */
    private void raiseLamp(ChunkData data, int chunkX, int chunkZ, int wx, int wz) {
        if (Math.floorDiv(wx, SIZE) != chunkX || Math.floorDiv(wz, SIZE) != chunkZ) return;
        int lx = Math.floorMod(wx, SIZE), lz = Math.floorMod(wz, SIZE);
        int y = surfaceY(data, lx, lz);
        // surfaceY gives -1 off-chunk. The upper bound keeps post and torch at or below y + 2 =
        // 253.
        if (y < 1 || y > 251) return;
        Block ground = data.getBlock(lx, y, lz);
        if (ground == null || ground instanceof WaterBlock) return;
        Block above = data.getBlock(lx, y + 1, lz);
        // Ground cover at y + 1 is removed before the check below, even when the lamp is then
        // skipped.
        if (above != null && above.isGroundCover()) data.setGen(lx, y + 1, lz, null);
        for (int h = 1; h <= 2; h++) {
            Block occupant = data.getBlock(lx, y + h, lz);
            if (occupant != null && !occupant.isGroundCover()) return;
        }
        trySet(data, lx, y + 1, lz, Blocks.WOOD_POST);
        trySet(data, lx, y + 2, lz, Blocks.TORCH);
    }

    /** Place one trail cell if it lands in this chunk: pebbles when
     *  waymarked, trodden soil otherwise; ground cover directly above is
     *  cleared. */
    private void tread(ChunkData data, int chunkX, int chunkZ,
                       int wx, int wz, boolean waymarked) {
        if (Math.floorDiv(wx, SIZE) != chunkX || Math.floorDiv(wz, SIZE) != chunkZ) return;
        int lx = Math.floorMod(wx, SIZE);
        int lz = Math.floorMod(wz, SIZE);
        int y = surfaceY(data, lx, lz);
        // Also catches -1 from surfaceY.
        if (y < 1) return;
        Block surface = data.getBlock(lx, y, lz);
        // Only soil is paved, plus sand for waymarked trails.
        if (surface != Blocks.SOIL && !(waymarked && surface == Blocks.SAND)) return;
        data.setGen(lx, y, lz, waymarked ? Blocks.PEBBLE_PATH : Blocks.TRODDEN_SOIL);
        Block above = data.getBlock(lx, y + 1, lz);
        if (above != null && above.isGroundCover()) data.setGen(lx, y + 1, lz, null);
    }

    /** A rock heap beside the trail. Height 2-3 varies by a spatial hash so
     *  the cairns differ; never placed on water. */
    private void raiseCairn(ChunkData data, int chunkX, int chunkZ, int wx, int wz) {
        if (Math.floorDiv(wx, SIZE) != chunkX || Math.floorDiv(wz, SIZE) != chunkZ) return;
        int lx = Math.floorMod(wx, SIZE), lz = Math.floorMod(wz, SIZE);
        int y = surfaceY(data, lx, lz);
        if (y < 1 || y > 251) return;
        Block ground = data.getBlock(lx, y, lz);
        if (ground == null || ground instanceof WaterBlock) return;
        // Integer overflow only wraps here. The result is always 2 or 3, even for
        // Math.abs(Integer.MIN_VALUE), which stays negative but leaves remainder 0. Example: wx =
        // 1, wz = 0 gives an odd hash, so height 3.
        int height = 2 + (Math.abs(wx * 73856093 ^ wz * 19349663) % 2);
        for (int h = 1; h <= height; h++) trySet(data, lx, y + h, lz, Blocks.ROCK);
    }

    /**
     * Stamps the part of the old camp centered at world ({@code wx}, {@code wz})
     * that falls into chunk ({@code stampChunkX}, {@code stampChunkZ}), with its
     * note at world ({@code noteWx}, {@code noteWz}).
     */
    static void stampCampAt(ChunkData data, int stampChunkX, int stampChunkZ,
                            int wx, int wz, int noteWx, int noteWz) {
        // lx and lz may fall outside 0..15. Writes below go through trySet, surfaceY or
        // clearVegetation, which drop or clamp such cells.
        int lx = Footprint.local(stampChunkX, wx);
        int lz = Footprint.local(stampChunkZ, wz);
        if (!Footprint.touches(lx, lz, CAMP_CLEAR_EXTENT + 2)) return;
        // Vegetation is cleared before anything is stamped, so no rock or scorch mark lands inside
        // a tree.
        clearVegetation(data, lx - CAMP_CLEAR_EXTENT, lz - CAMP_CLEAR_EXTENT,
                              lx + CAMP_CLEAR_EXTENT, lz + CAMP_CLEAR_EXTENT);
        SacrificialRingGenerator.stamp(data, lx, lz);
        stampOldCampScars(data, lx, lz);
        stampOldCampStructure(data, lx, lz);
        SacrificialRingGenerator.stampStones(data, lx, lz);

        int y = surfaceY(data, lx, lz);
        // The centre is scorched last, over whatever the ring and scars left there.
        if (y >= 1 && y <= 252) trySet(data, lx, y, lz, Blocks.SCORCHED_EARTH);

        // The note keeps its world offset from the camp centre. Only the chunk holding the note
        // places it, since surfaceY gives -1 elsewhere.
        int nlx = lx + (noteWx - wx), nlz = lz + (noteWz - wz);
        int ny = surfaceY(data, nlx, nlz);
        if (ny >= 1) trySet(data, nlx, ny + 1, nlz, Blocks.NOTE);
    }

    private void stamp(ChunkData data, NoteRegistry.Stamp s, int lx, int lz) {
        if (s.kind == NoteRegistry.StampKind.OLD_CAMP) throw new IllegalStateException(
                "OLD_CAMP is stamped by stampCampAt from every chunk it touches");
        // The larger stamps clear ±3 around the center; every other kind ±2.
        int extent = s.kind == NoteRegistry.StampKind.TORCH_LINE
                || s.kind == NoteRegistry.StampKind.LEAN_TO
                || s.kind == NoteRegistry.StampKind.HAY_BARN
                || s.kind == NoteRegistry.StampKind.MAREN_DIG ? 3 : 2;
        clearVegetation(data, lx - extent, lz - extent, lx + extent, lz + extent);
        int y = surfaceY(data, lx, lz);
        if (y < 1 || y > 252) return;

        int nlx = lx + (s.noteWx() - s.wx), nlz = lz + (s.noteWz() - s.wz);
        switch (s.kind) {
            case KILN_RUIN: {
                for (int dz = -1; dz <= 1; dz++) {
                    // A neighbour outside the chunk gives surfaceY -1, so y becomes 0 and trySet
                    // drops it.
                    trySet(data, lx - 1, surfaceY(data, lx - 1, lz + dz) + 1, lz + dz, Blocks.MUD_BRICK);
                    trySet(data, lx + 1, surfaceY(data, lx + 1, lz + dz) + 1, lz + dz, Blocks.MUD_BRICK);
                }
                trySet(data, lx, surfaceY(data, lx, lz - 1) + 1, lz - 1, Blocks.MUD_BRICK);
                trySet(data, lx - 1, surfaceY(data, lx - 1, lz - 1) + 2, lz - 1, Blocks.MUD_BRICK);
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                break;
            }
            case LAST_CAMP: {
                trySet(data, lx - 1, surfaceY(data, lx - 1, lz) + 1, lz, Blocks.ROCK);
                trySet(data, lx + 1, surfaceY(data, lx + 1, lz) + 1, lz, Blocks.ROCK);
                trySet(data, lx, y + 1, lz, Blocks.firelay(9));
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                break;
            }
            case MAREN_DIG: {
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                // Skipped when the cell east of the centre stands higher than the centre ground.
                stampCairn(data, lx + 1, lz, y);
                break;
            }
            case TORCH_LINE: {
                for (int dx = -3; dx <= 3; dx++) {
                    // Torches go at dx = -3, -2, -1, 1 and 3.
                    if (dx == 0 || dx == 2) continue;
                    trySet(data, lx + dx, surfaceY(data, lx + dx, lz) + 1, lz, Blocks.TORCH);
                }
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                break;
            }
            case LEAN_TO: {
                // Four corner studs (2 high) under a plank roof with one
                // corner left open, and a firelay in the middle.
                for (int dx = -1; dx <= 1; dx += 2) {
                    for (int dz = -1; dz <= 1; dz += 2) {
                        int py = surfaceY(data, lx + dx, lz + dz);
                        trySet(data, lx + dx, py + 1, lz + dz, Blocks.WOOD_STUD);
                        trySet(data, lx + dx, py + 2, lz + dz, Blocks.WOOD_STUD);
                    }
                }
                // The roof sits at the centre's ground height + 3, while each stud follows its own
                // column's ground.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (!(dx == 1 && dz == -1)) // open roof corner
                            trySet(data, lx + dx, y + 3, lz + dz, Blocks.WOOD_PLANK);
                trySet(data, lx, y + 1, lz, Blocks.firelay(9));
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                break;
            }
            case HAY_BARN: {
                stampBarn(data, lx, lz, y, nlx, nlz);
                break;
            }
            case NOTE_ROCK: {
                trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
                if (!inRing(s)) stampCairn(data, lx + 1, lz, y);
                break;
            }
            default: break;
        }
    }

    /** The rocks placed around the old camp's fire (see isOldCampRingOffset). */
    private static void stampOldCampStructure(ChunkData data, int lx, int lz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!isOldCampRingOffset(dx, dz)) continue;
                int x = lx + dx, z = lz + dz;
                int y = surfaceY(data, x, z);
                if (y < 1) continue;
                trySet(data, x, y + 1, z, Blocks.ROCK);
            }
        }
    }

    /** A rock cairn of CAIRN_HEIGHT at (x, z), skipped when that ground lies
     *  above {@code groundY}. */
    private static void stampCairn(ChunkData data, int x, int z, int groundY) {
        int y = surfaceY(data, x, z);
        if (y < 1) return;
        if (y > groundY) return;
        for (int dy = 1; dy <= CAIRN_HEIGHT; dy++) trySet(data, x, y + dy, z, Blocks.ROCK);
    }

    /** True when the stamp lies inside the sacrificial ring, per
     *  SacrificialRingGenerator.containsWorld. */
    private static boolean inRing(NoteRegistry.Stamp s) {
        return SacrificialRingGenerator.containsWorld(s.wx, s.wz, 0, -3);
    }

    /** OLD_CAMP structure: the eight cells around the fire, minus +x and +z. */
    static boolean isOldCampRingOffset(int dx, int dz) {
        // Six cells qualify: all four diagonals plus -x and -z.
        if (Math.max(Math.abs(dx), Math.abs(dz)) != 1) return false;
        return !(dx == 1 && dz == 0) && !(dx == 0 && dz == 1);
    }

    /** Old-camp scorch marks: the boundary square plus the claw streaks. */
    private static void stampOldCampScars(ChunkData data, int lx, int lz) {
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                if (!isOldCampBoundaryOffset(dx, dz) && !isOldCampClawOffset(dx, dz))
                    continue;
                int x = lx + dx, z = lz + dz;
                int y = surfaceY(data, x, z);
                if (y < 1) continue;
                trySet(data, x, y, z, Blocks.SCORCHED_EARTH);
            }
        }
    }

    /** The square ring at distance 2 from the fire. */
    static boolean isOldCampBoundaryOffset(int dx, int dz) {
        // Sixteen cells, e.g. (2, -1) and (-2, 2).
        return Math.max(Math.abs(dx), Math.abs(dz)) == 2;
    }

    /** A rake of streaks: constant x or z lanes, 3 cells long, radius 3..5. */
    static boolean isOldCampClawOffset(int dx, int dz) {
        boolean laneX = dx == -2 || dx == 0 || dx == 2;
        boolean laneZ = dz == -2 || dz == 0 || dz == 2;
        int ax = Math.abs(dx), az = Math.abs(dz);
        // (0, 4) and (-3, 2) qualify; (1, 4) does not, being off a lane.
        return (laneX && az >= 3 && az <= 5) || (laneZ && ax >= 3 && ax <= 5);
    }

    static void clearVegetation(ChunkData data, int x0, int z0, int x1, int z1) {
        // Unlike trySet, the box is clamped to the chunk, so a centre near an edge clears only its
        // in-chunk part.
        for (int x = Math.max(0, x0); x <= Math.min(SIZE - 1, x1); x++) {
            for (int z = Math.max(0, z0); z <= Math.min(SIZE - 1, z1); z++) {
                // Scan each column top-down, removing vegetation until the
                // first other block.
                int top = data.getHighestYAt(x, z);
                // Air does not stop the scan, so vegetation below a gap is still removed.
                for (int y = top; y >= 1; y--) {
                    Block b = data.getBlock(x, y, z);
                    if (isVegetationLike(b)) data.setGen(x, y, z, null);
                    else if (b != null) break; // terrain/structure stops the scan
                }
            }
        }
    }

    static int surfaceY(ChunkData data, int x, int z) {
        if (x < 0 || x >= SIZE || z < 0 || z >= SIZE) return -1;
        int y = data.getHighestYAt(x, z);
        while (y > 1 && (data.getBlock(x, y, z) == null || isVegetationLike(data.getBlock(x, y, z)))) y--;
        return y;
    }

    /** True for surface vegetation: ground cover, logs, leaves and cacti. */
    private static boolean isVegetationLike(Block b) {
        // instanceof is false for null, so air is never vegetation.
        return (b != null && b.isGroundCover())
                || b instanceof LogBlock
                || b instanceof LeafBlock
                || b instanceof CactusBlock;
    }

    /** Extend a post down from (lx,y,lz) through air or ground cover, at most
     *  BARN_UNDERPIN cells, until it meets a solid block. */
    private static void underpin(ChunkData data, int lx, int lz, int y) {
        if (lx < 0 || lx >= SIZE || lz < 0 || lz >= SIZE) return;
        // Starts at y itself and reaches at most y - 5. A corner whose ground is at or above the
        // barn centre gets no underpinning.
        for (int drop = 0; drop < BARN_UNDERPIN; drop++) {
            int cy = y - drop;
            if (cy < 1) return;
            Block here = data.getBlock(lx, cy, lz);
            if (here != null && !here.isGroundCover()) return; // solid beneath — settled
            trySet(data, lx, cy, lz, Blocks.WOOD_POST);
        }
    }

    /**
     * The hay barn: a 5x5 timber frame with a daub east wall, a loft with a
     * straw bale, a thatched roof, a chest, a firelay and its note.
     */
    private static void stampBarn(ChunkData data, int lx, int lz, int y, int nlx, int nlz) {
        // Corner posts, 4 tall, underpinned down to the ground.
        for (int dx = -2; dx <= 2; dx += 4)
            for (int dz = -2; dz <= 2; dz += 4) {
                // Posts rise from the centre ground height, not each corner's own.
                for (int h = 1; h <= 4; h++)
                    trySet(data, lx + dx, y + h, lz + dz, Blocks.WOOD_POST);
                underpin(data, lx + dx, lz + dz, y);
            }
        // East wall: daub infill with an opening at y+4 in the middle.
        for (int dz = -1; dz <= 1; dz++)
            for (int h = 1; h <= 4; h++) {
                if (h == 4 && dz == 0) continue;
                trySet(data, lx + 2, y + h, lz + dz, Blocks.DAUB_WALL);
            }
        // Sills along all four wall heads.
        for (int d = -1; d <= 1; d++) {
            trySet(data, lx + d, y + 5, lz - 2, Blocks.TIMBER_SILL_X);
            trySet(data, lx + d, y + 5, lz + 2, Blocks.TIMBER_SILL_X);
            trySet(data, lx - 2, y + 5, lz + d, Blocks.TIMBER_SILL_Z);
            trySet(data, lx + 2, y + 5, lz + d, Blocks.TIMBER_SILL_Z);
        }
        // Braces on the north and south walls.
        trySet(data, lx - 1, y + 4, lz - 2, Blocks.BRACE_NEG_X);
        trySet(data, lx - 1, y + 4, lz + 2, Blocks.BRACE_NEG_X);
        // Ladder up to the loft.
        for (int h = 1; h <= 4; h++)
            trySet(data, lx + 1, y + h, lz - 1, Blocks.LADDER_POS_X);

        // Loft: beams with a timber floor on top.
        for (int dz = 0; dz <= 1; dz++) {
            trySet(data, lx + 1, y + 4, lz + dz, Blocks.TIMBER_BEAM_X);
            trySet(data, lx + 1, y + 5, lz + dz, Blocks.TIMBER_FLOOR);
        }
        trySet(data, lx + 1, y + 6, lz + 1, Blocks.STRAW_BALE);

        // Thatch roof courses running along z.
        for (int dz = -3; dz <= 3; dz++) {
            trySet(data, lx - 3, y + 6, lz + dz, Blocks.THATCH_COURSE_LOW);
            trySet(data, lx - 2, y + 6, lz + dz, Blocks.THATCH_COURSE_HIGH);
            trySet(data, lx - 1, y + 7, lz + dz, Blocks.THATCH_COURSE_LOW);
            trySet(data, lx, y + 7, lz + dz, Blocks.THATCH);
        }

        // The chest whose column ruinChestColumns reports.
        trySet(data, lx, y + 1, lz + 1, Blocks.CHEST);
        trySet(data, lx - 1, y + 1, lz, Blocks.firelay(9));

        trySet(data, nlx, surfaceY(data, nlx, nlz) + 1, nlz, Blocks.NOTE);
    }

    static void trySet(ChunkData data, int x, int y, int z, Block block) {
        // Out-of-range writes are silently dropped; stamps rely on this at chunk edges.
        if (x < 0 || x >= SIZE || y < 1 || y >= ChunkData.HEIGHT || z < 0 || z >= SIZE) return;
        data.setGen(x, y, z, block);
    }
}
