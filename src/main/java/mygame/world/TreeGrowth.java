package mygame.world;

import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.WorldState;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.forestry.TreeDefinition;
import mygame.forestry.TreeMaturity;

/**
 * Tree growth.
 * <p>
 * Saplings and young trees near the player get one chance to grow a stage each
 * time the in-game day changes. The day's sweep covers the columns within
 * {@link #SWEEP_RADIUS} of where the player stood and is spread across frames in
 * small, time-bounded slices so it never stalls a single frame.
 * </p>
 */
public class TreeGrowth {

    private final Main main;
    private final ChunkManager chunks;

    private final WoodlandRegrowth regrowth;

    /** Progress of the current day's sweep, centred on where the player stood when the day changed. */
    private int sweepX;
    private int sweepY;
    private int sweepZ;
    private int sweepDay;
    private int sweepColumn;
    private boolean sweeping;

    /** The last in-game day seen. -1 = not yet seen. */
    private int lastDay = -1;

    // ---- tuning -------------------------------------------------------------

    /** Column half-width of the per-day sweep: 81x81 columns around the player. */
    private static final int SWEEP_RADIUS = 40;

    /** Vertical band (blocks) scanned above and below the player. */
    private static final int SWEEP_HEIGHT = 20;

    /** Probability a given sapling grows on a given in-game day. */
    private static final float GROW_CHANCE = 0.55f;

    /** Minimum grown trunk height (older generator versions). */
    private static final int MIN_TRUNK = 4;

    /** Maximum grown trunk height (older generator versions). */
    private static final int MAX_TRUNK = 9;

    /** Last growth stage built with young leaves; later stages are full trees. */
    public static final int LAST_YOUNG = 4;

    public TreeGrowth(Main main) {
        this.main = main;
        this.chunks = main.getChunkManager();
        this.regrowth = new WoodlandRegrowth(main, chunks);
    }

    /**
     * Starts a new sweep whenever the in-game day changes and advances any sweep
     * in progress. Called every frame.
     */
    public void update() {
        // Regrowth is advanced every frame, independently of the day check below.
        regrowth.update(this);

        // A sweep still running when the day changes is abandoned. The fields below restart it at
        // column 0 around the new position.
        if (sweeping) {
            sweepSlice();
        }

        int day = main.getDayCount();
        if (day == lastDay) {
            return;
        }

        // The first frame only records the day; growth needs a previous day to
        // compare against.
        boolean first = lastDay < 0;
        lastDay = day;
        if (first) {
            return;
        }

        if (chunks == null || main.getPlayer() == null) {
            return;
        }

        Vector3f p = main.getPlayer().getPosition();
        // The centre is captured once, so the whole sweep covers the same square even if the
        // player moves.
        sweepX = (int) Math.floor(p.x);
        sweepY = (int) Math.floor(p.y);
        sweepZ = (int) Math.floor(p.z);
        sweepDay = day;
        sweepColumn = 0;
        sweeping = true;
    }

    /**
     * Processes up to 32 columns of the day's sweep, stopping early once about
     * 0.75 ms have passed. At least one column is always done.
     */
    private void sweepSlice() {
        if (chunks == null || main.getPlayer() == null) {
            return;
        }

        int px = sweepX;
        int py = sweepY;
        int pz = sweepZ;
        int day = sweepDay;

        final int diameter = 2 * SWEEP_RADIUS + 1;
        final int total = diameter * diameter;
        final long started = System.nanoTime();

        for (int done = 0; done < 32 && sweepColumn < total; done++) {
            // The time check is skipped for the first column, so every slice makes progress.
            if (done > 0 && System.nanoTime() - started > 750000L) {
                break;
            }

            int i = sweepColumn++;
            // Row-major order over the 81 x 81 square, 6561 columns in all. At 32 columns per
            // slice a sweep takes at least 206 frames.
            int x = px - SWEEP_RADIUS + (i % diameter);
            int z = pz - SWEEP_RADIUS + (i / diameter);

            // The scan starts no lower than 1 because the trunk walk reads the block below.
            int minY = Math.max(1, py - SWEEP_HEIGHT);
            int maxY = py + SWEEP_HEIGHT;

            for (int y = minY; y <= maxY; y++) {
                Block block = chunks.getBlockAt(x, y, z);

                // Columns are scanned bottom-up. The first sapling or young-tree top found ends
                // the column, so at most one plant grows per column per day.
                if (block == Blocks.SAPLING) {
                    step(x, y, z, 0, day);
                    break;
                }
                // A young leaf resting on a trunk block marks a young tree's top. The trunk length
                // below it sets the stage.
                if (block == Blocks.YOUNG_LEAF && isTrunk(chunks.getBlockAt(x, y - 1, z))) {
                    // Find the trunk's base by walking down the continuous run.
                    int base = y - 1;
                    while (base > 1 && isTrunk(chunks.getBlockAt(x, base - 1, z))) {
                        base--;
                    }
                    // y - base is the trunk height: a LOG trunk 3 high reads as stage 4.
                    int stage = stageOf(chunks.getBlockAt(x, base, z), y - base);
                    // -1 is any trunk shape that is not a known young stage, such as a full-grown
                    // tree; it is left alone.
                    if (stage > 0) {
                        step(x, base, z, stage, day);
                    }
                    break;
                }
            }
        }

        if (sweepColumn >= total) {
            sweeping = false;
        }
    }

    private static boolean isTrunk(Block block) {
        return block == Blocks.WOOD_POST || block == Blocks.LOG;
    }

    /** Growth stage of a young tree from its trunk material and height, or -1. */
    private static int stageOf(Block material, int height) {
        if (material == Blocks.WOOD_POST) {
            return height == 1 ? 1 : height == 2 ? 2 : -1;
        }
        if (material == Blocks.LOG) {
            return height == 2 ? 3 : height == 3 ? 4 : -1;
        }
        return -1;
    }

    /** Trunk height of a given growth stage. */
    private static int trunkHeight(int stage, int target) {
        return switch (stage) {
            case 1 -> 1;
            case 2, 3 -> 2;
            case 4 -> 3;
            // Stages 5 and above use the column's target height. Stage 0 and below have no trunk.
            default -> stage <= 0 ? 0 : target;
        };
    }

    /**
     * Tries to grow the sapling (or young tree) at (x,y,z) by one stage.
     *
     * @param stage current growth stage; 0 = sapling
     */
    private void step(int x, int y, int z, int stage, int day) {
        // day is part of the hash, so each day gives a fresh roll. Roughly 55% of tries proceed.
        if (hash01(x, y, z, day) > GROW_CHANCE) {
            return;
        }

        int target = targetHeight(x, z);

        // Only grow when the next stage has room.
        int next = stage + 1;
        if (!roomFor(next, x, y, z, target)) {
            return;
        }

        build(next, x, y, z, target);
    }

    /** Deterministic grown height for a column. */
    private static int targetHeight(int x, int z) {
        if (WorldState.getCurrentGeneratorVersion() >= 3) {
            // The hash times 4 gives a size index from 0 to 3.
            return TreeMaturity.height("ASH", (int) (hash01(x, 0, z, 991) * 4));
        }
        // The hash spans 4..9: 4 + floor(h * 6).
        return MIN_TRUNK + (int) (hash01(x, 0, z, 991) * (MAX_TRUNK - MIN_TRUNK + 1));
    }

    /**
     * Whether the trunk column and the cell above it are free for the given stage.
     * Existing trunk blocks in the column yield.
     */
    private boolean roomFor(int stage, int x, int y, int z, int target) {
        // Stage 4 has h = 3, so it checks cells y..y+2 and then y+3. Existing trunk blocks count
        // as free only inside the trunk itself.
        int h = trunkHeight(stage, target);
        for (int i = 0; i < h; i++) {
            if (!yielding(chunks.getBlockAt(x, y + i, z), true)) {
                return false;
            }
        }
        return yielding(chunks.getBlockAt(x, y + h, z), false);
    }

    private static boolean yielding(Block block, boolean trunkColumn) {
        return block == null
            || block.isGroundCover()
            || block == Blocks.YOUNG_LEAF
            || block == Blocks.SAPLING
            || (trunkColumn && (block == Blocks.WOOD_POST || block == Blocks.LOG));
    }

    /**
     * Lays the blocks for growth stage {@code stage} rising from {@code (x, y, z)}.
     * <p>Clears only young leaves of the previous stage first (never LEAF).
     *
     * @param stage growth stage; 0 = sapling
     */
    public void build(int stage, int x, int y, int z) {
        // Uses the column's deterministic target height, so a rebuild at any stage gives the same
        // grown tree.
        build(stage, x, y, z, targetHeight(x, z));
    }

    private void build(int stage, int x, int y, int z, int target) {
        // A young tree occupies a limited foliage envelope; clear any previous stage.
        for (int dy = 1; dy <= 12; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (chunks.getBlockAt(x + dx, y + dy, z + dz) == Blocks.YOUNG_LEAF) {
                        chunks.removeBlockAt(new Vector3f(x + dx, y + dy, z + dz));
                    }
                }
            }
        }
        Block young = Blocks.YOUNG_LEAF;
        switch (stage) {
            case 0 -> put(x, y, z, Blocks.SAPLING);
            case 1 -> { trunk(x, y, z, Blocks.WOOD_POST, 1); leaf(x, y + 1, z, young); }
            case 2 -> { trunk(x, y, z, Blocks.WOOD_POST, 2); tuft(x, y + 2, z, young); }
            case 3 -> { trunk(x, y, z, Blocks.LOG, 2); disc(x, y + 2, z, 1, young); leaf(x, y + 3, z, young); }
            case 4 -> { trunk(x, y, z, Blocks.LOG, 3); disc(x, y + 3, z, 2, young); disc(x, y + 4, z, 1, young); leaf(x, y + 5, z, young); }
            default -> {
                if (WorldState.getCurrentGeneratorVersion() >= 3) {
                    // Clears this tree's own trunk and sapling blocks from the column before
                    // forestry plants the tree there.
                    for (int dy = 0; dy < target; dy++) {
                        if (isTrunk(chunks.getBlockAt(x, y + dy, z))
                                || chunks.getBlockAt(x, y + dy, z) == Blocks.SAPLING) {
                            chunks.removeBlockAt(new Vector3f(x, y + dy, z));
                        }
                    }
                    main.getForestry().plant(
                            new TreeDefinition(x, y, z, "ASH", target));
                } else {
                    trunk(x, y, z, Blocks.LOG, target);
                    disc(x, y + target, z, 2, Blocks.LEAF);
                    disc(x, y + target + 1, z, 1, Blocks.LEAF);
                    leaf(x, y + target + 2, z, Blocks.LEAF);
                }
            }
        }
    }

    private void trunk(int x, int y, int z, Block material, int height) {
        for (int i = 0; i < height; i++) {
            put(x, y + i, z, material);
        }
    }

    private void tuft(int cx, int y, int cz, Block leaf) {
        leaf(cx, y, cz, leaf);
        leaf(cx + 1, y, cz, leaf);
        leaf(cx - 1, y, cz, leaf);
        leaf(cx, y, cz + 1, leaf);
        leaf(cx, y, cz - 1, leaf);
    }

    private void disc(int cx, int y, int cz, int r, Block leaf) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Larger discs leave out their corners.
                if (r > 1 && Math.abs(dx) == r && Math.abs(dz) == r) {
                    continue;
                }
                leaf(cx + dx, y, cz + dz, leaf);
            }
        }
    }

    /** Places a leaf only where nothing solid is in the way. */
    private void leaf(int x, int y, int z, Block leaf) {
        // A leaf never replaces trunk blocks or solid terrain.
        if (yielding(chunks.getBlockAt(x, y, z), false)) {
            put(x, y, z, leaf);
        }
    }

    private void put(int x, int y, int z, Block block) {
        chunks.placeBlockAt(new Vector3f(x, y, z), block);
    }

    /**
     * Deterministic 32-bit integer hash producing a uniform value in [0,1).
     * Same inputs always yield the same result, so growth choices are stable for
     * a given block.
     */
    private static float hash01(int x, int y, int z, int salt) {
        int h = (x * 73856093) ^ (y * 19349663) ^ (z * 83492791) ^ (salt * 126271);
        h ^= (h >>> 13);
        h *= 1540483477;
        h ^= (h >>> 15);
        // The low 23 bits divided by 2^23 give a value from 0 up to 8388607 / 8388608, always
        // below 1.
        return (h & 0x7FFFFF) / (float) 0x800000;
    }
}
