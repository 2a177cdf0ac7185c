package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntBinaryOperator;

import mygame.biomes.TerrainShaper;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.LogBlock;
import mygame.blocks.MudBlock;
import mygame.blocks.SoilBlock;
import mygame.forestry.TreeDefinition;
import mygame.forestry.TreeMaturity;
import mygame.util.SmoothNoise;
import mygame.world.ChunkData;

/**
 * Seeded forest population on a square-grid source-chunk model. Each source
 * chunk deterministically rolls trees from a chunk-local seed; every target
 * chunk folds in the trees rooted in the surrounding 3x3 source area, so each
 * target writes its own slice and chunk borders stay seamless.
 *
 * <p>Species are noise regions, so groves read as groves: a grove field
 * drives the spatial zones, a small "local" hash adds variety within each
 * zone, and Deadfall salts the rarer places.
 */
public class TreeGenerator {

    /** The forest flora. */
    public enum Species { ASH, SILVERBIRCH, PINESPIRE, REDBARK, WILLOWBIND, DEADFALL }

    /** Half-width of the tree-free clearing kept around the camp at (0, -3). */
    private static final int CAMP_CLEARING = 9;

    /** Spatial frequency of the grove field. */
    private static final float GROVE_FREQUENCY = 0.01f;
    /** Channel for the grove field so it cannot collide with the ground's noise. */
    private static final int CH_GROVE = 91;

    private final long seed;
    /** Capture each grown tree's cells as a TreeDefinition (world trees only). */
    private final boolean captureObjects;
    /**
     * The pure terrain height the world generator would report for a column
     * (the natural surface, never counting an object pass) — so trees from
     * neighbouring chunks never have to read another chunk's written state.
     * {@code -1} means the column is too low or desert.
     */
    private final SurfaceProbe naturalSurface;
    private final SmoothNoise groveNoise;

    @FunctionalInterface
    interface SurfaceProbe {
        int groundY(int worldX, int worldZ);
    }

    /** A resolved tree ready to be written: where, what, how tall. */
    record TreePlan(int worldX, int baseY, int worldZ, Species species, int trunkHeight) {}

    public TreeGenerator(long seed) {
        this(seed, TreeGenerator.naturalSurface(seed), false);
    }

    public TreeGenerator(long seed, boolean captureObjects) {
        this(seed, TreeGenerator.naturalSurface(seed), captureObjects);
    }

    /** Test seam: inject the pre-object natural surface probe. */
    TreeGenerator(long seed, SurfaceProbe naturalSurface) {
        this(seed, naturalSurface, false);
    }

    private TreeGenerator(long seed, SurfaceProbe naturalSurface, boolean captureObjects) {
        this.captureObjects = captureObjects;
        this.seed = seed;
        this.naturalSurface = naturalSurface;
        this.groveNoise = new SmoothNoise(seed ^ 0x7a3e51L);
    }

    /** The species rolled at a world column — exposed for biome wiring and tests. */
    public Species speciesAt(int worldX, int worldZ) {
        float grove = (float) groveNoise.noise(
                worldX * GROVE_FREQUENCY,
                worldZ * GROVE_FREQUENCY,
                CH_GROVE);
        // Per-column hash, independent of the grove field, so neighbouring columns in one zone
        // still vary. Int overflow wraps, and only the low 32 bits of the seed take part.
        int h = worldX * 73856093 ^ worldZ * 19349663 ^ (int) seed;
        float local = (Math.abs(h) % 1000) / 1000f;

        // Grove above 0.22 is the pale band, below -0.22 the conifer band, anything between is
        // mixed. Within a band, local walks cumulative thresholds: pale local 0.70 passes 0.58 but
        // not 0.84, giving ASH. Every band ends in DEADFALL for local >= 0.94, about 6%.
        if (grove > 0.22f) {
            // Pale grove: mostly silverbirch and ash
            if (local < 0.58f) return Species.SILVERBIRCH;
            if (local < 0.84f) return Species.ASH;
            if (local < 0.94f) return Species.WILLOWBIND;
            return Species.DEADFALL;
        }
        if (grove < -0.22f) {
            // Conifer grove: pinespire and redbark
            if (local < 0.55f) return Species.PINESPIRE;
            if (local < 0.73f) return Species.REDBARK;
            if (local < 0.94f) return Species.ASH;
            return Species.DEADFALL;
        }
        // Mixed woods
        if (local < 0.46f) return Species.ASH;
        if (local < 0.64f) return Species.WILLOWBIND;
        if (local < 0.82f) return Species.SILVERBIRCH;
        if (local < 0.94f) return Species.PINESPIRE;
        return Species.DEADFALL;
    }

    /**
     * Write the trunks/canopies of trees rooted in the 3x3 source chunks
     * around {@code (targetChunkX, targetChunkZ)}. {@code treeCountAt} maps a
     * source chunk to its tree roll count.
     */
    public void generate(ChunkData target, int targetChunkX, int targetChunkZ,
                         IntBinaryOperator treeCountAt) {
        // The target chunk's own trees root on its actual written ground, soil or mud only.
        SurfaceProbe targetSurface = (worldX, worldZ) -> {
            // floorMod keeps negative world coordinates in 0..15, e.g. worldX -1 maps to local 15.
            int localX = Math.floorMod(worldX, ChunkData.CHUNK_SIZE);
            int localZ = Math.floorMod(worldZ, ChunkData.CHUNK_SIZE);
            int highestY = target.getHighestGroundYAt(localX, localZ);
            // -1 follows the SurfaceProbe contract, so plansForSource skips the column.
            if (highestY < 1) return -1;
            Block ground = target.getBlock(localX, highestY, localZ);
            if (!(ground instanceof SoilBlock) && !(ground instanceof MudBlock)) return -1;
            return highestY;
        };
        // Resolved before neighbour trees are written, so their blocks cannot
        // change this chunk's ground probe.
        List<TreePlan> targetPlans = plansForSource(targetChunkX, targetChunkZ,
                Math.max(0, treeCountAt.applyAsInt(targetChunkX, targetChunkZ)), targetSurface);

        // Neighbour trees come from naturalSurface, not from written blocks, so a source chunk
        // plans the same trees whichever chunk asks. A negative count rolls nothing.
        for (int sourceChunkX = targetChunkX - 1; sourceChunkX <= targetChunkX + 1; sourceChunkX++) {
            for (int sourceChunkZ = targetChunkZ - 1; sourceChunkZ <= targetChunkZ + 1; sourceChunkZ++) {
                if (sourceChunkX == targetChunkX && sourceChunkZ == targetChunkZ) {
                    continue;
                }
                writePlans(target, targetChunkX, targetChunkZ, true,
                        plansForSource(sourceChunkX, sourceChunkZ,
                                Math.max(0, treeCountAt.applyAsInt(sourceChunkX, sourceChunkZ)),
                                naturalSurface));
            }
        }
        // Own trees go last and may overwrite, so trunks and crowns rooted here win over neighbour
        // canopies already written into this slice.
        writePlans(target, targetChunkX, targetChunkZ, false, targetPlans);
    }

    /** Neighbour offsets for the four trunk faces. */
    private static final int[] FACE_DX = {-1, 1, 0, 0};
    private static final int[] FACE_DZ = {0, 0, -1, 1};

    /**
     * After the canopies, hang VINE runs on seeded faces of every log trunk in
     * this chunk. Vines are only placed in cells inside this chunk, so nothing
     * reads across chunks.
     */
    public void hangVines(ChunkData target, int chunkX, int chunkZ) {
        int s = ChunkData.CHUNK_SIZE;
        for (int lz = 0; lz < s; lz++) {
            for (int lx = 0; lx < s; lx++) {
                climbTrunk(target, chunkX * s + lx, chunkZ * s + lz, lx, lz);
            }
        }
    }

    private void climbTrunk(ChunkData target, int worldX, int worldZ, int lx, int lz) {
        int top = -1;
        int base = -1;
        // Scans down from at most 254 and keeps only the highest contiguous log run; the first gap
        // after a log ends it, so lower runs are ignored.
        for (int y = Math.min(254, target.getMaxY()); y >= 1; y--) {
            boolean log = target.getBlock(lx, y, lz) instanceof LogBlock;
            if (log) {
                if (top < 0) top = y;
                base = y;
            } else if (top >= 0) {
                break;
            }
        }
        if (top < 0 || top - base + 1 < 3) return;   // short stubs grow none
        int trunk = top - base + 1;

        // Rolls use separate channels per face (0-3 chance, 64+ length, 128+ offset), so chance,
        // length and position stay independent.
        for (int face = 0; face < 4; face++) {
            // each face gets a vine with a fixed seeded chance
            if (vineRoll(worldX, face, worldZ) >= VINE_FACE_CHANCE) continue;
            float lenRoll = vineRoll(worldX, 64 + face, worldZ);
            // Length is 0.4 to 0.8 of the trunk, never under 3. Trunk 10 with lenRoll 0.5 gives
            // round(10 * 0.6) = 6, and from lands in base..base+4, so the run fits the trunk; to
            // is clamped to top.
            int length = Math.max(VINE_MIN_LENGTH, Math.round(
                    trunk * (0.4f + lenRoll * (VINE_MAX_FRACTION - 0.4f))));
            int from = base + Math.round(vineRoll(worldX, 128 + face, worldZ)
                    * Math.max(0, trunk - length));
            int to = Math.min(top, from + length - 1);
            int cx = lx + FACE_DX[face];
            int cz = lz + FACE_DZ[face];
            // Faces across the chunk edge get no vine, so no write leaves this chunk.
            if (!inChunk(cx, cz)) continue;
            // The run stops at the first occupied cell, so vines never replace blocks and can end
            // short.
            for (int y = from; y <= to && target.getBlock(cx, y, cz) == null; y++) {
                target.setGen(cx, y, cz, Blocks.VINE);
            }
        }
    }

    private static final float VINE_FACE_CHANCE = 0.16f;
    private static final int VINE_MIN_LENGTH = 3;
    private static final float VINE_MAX_FRACTION = 0.8f;

    private static boolean inChunk(int lx, int lz) {
        return lx >= 0 && lx < ChunkData.CHUNK_SIZE && lz >= 0 && lz < ChunkData.CHUNK_SIZE;
    }

    /**
     * Result is the low 23 bits over 2^23, in [0, 1); bits 0x400000 give 0.5.
     */
    private float vineRoll(int worldX, int channel, int worldZ) {
        int h = worldX * 73856093 ^ channel * 83492791 ^ worldZ * 19349663
                ^ (int) (seed ^ 0x5719e5L);
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0x7fffff) / (float) 0x800000;
    }

    /** What source chunk {@code (sourceChunkX, sourceChunkZ)} plants on the natural surface — test/diagnostic seam. */
    List<TreePlan> plansForSource(int sourceChunkX, int sourceChunkZ, int maxCount) {
        return plansForSource(sourceChunkX, sourceChunkZ, maxCount, naturalSurface);
    }

    private List<TreePlan> plansForSource(int sourceChunkX, int sourceChunkZ, int maxCount,
                                          SurfaceProbe surface) {
        // Same seed and source chunk always replay the same draw sequence. Draws are localX,
        // localZ, then heightRoll only on usable ground. Reordering or adding draws shifts every
        // later tree in that chunk.
        Random chunkRand = new Random(seed + sourceChunkX * 341873128712L
                + sourceChunkZ * 132897987541L);
        List<TreePlan> plans = new ArrayList<>(maxCount);
        for (int i = 0; i < maxCount; i++) {
            int localX = chunkRand.nextInt(ChunkData.CHUNK_SIZE);
            int localZ = chunkRand.nextInt(ChunkData.CHUNK_SIZE);
            int worldX = sourceChunkX * ChunkData.CHUNK_SIZE + localX;
            int worldZ = sourceChunkZ * ChunkData.CHUNK_SIZE + localZ;

            int groundY = surface.groundY(worldX, worldZ);
            if (groundY < 1) {
                continue; // no usable ground here
            }
            // Drawn before the camp and spacing checks, so a rejected tree still consumes it and
            // later trees keep their rolls.
            int heightRoll = chunkRand.nextInt(4);

            int dx = worldX - 0;
            int dz = worldZ - -3;
            // Square clearing: world x -9..9, z -12..6.
            if (Math.abs(dx) <= CAMP_CLEARING && Math.abs(dz) <= CAMP_CLEARING) {
                continue;
            }

            boolean crowded = false;
            for (TreePlan other : plans) {
                // Chebyshev distance under 3 counts as crowded. It is checked only against trees
                // already accepted from this source chunk, not against other chunks' trees.
                if (Math.max(Math.abs(other.worldX() - worldX), Math.abs(other.worldZ() - worldZ)) < 3) {
                    crowded = true;
                    break;
                }
            }
            if (crowded) {
                continue;
            }

            Species species = speciesAt(worldX, worldZ);
            // The trunk starts one cell above the ground block.
            plans.add(new TreePlan(worldX, groundY + 1, worldZ, species, ageOf(species,
                    // captured world trees take their height from the maturity table
                    captureObjects
                            ? TreeMaturity.height(species.name(), heightRoll)
                            : trunkHeightFor(species, heightRoll), worldX, worldZ)));
        }
        return plans;
    }

    /**
     * Ranges: ASH 6-9, SILVERBIRCH 9-12, PINESPIRE 13-19 in steps of 2, WILLOWBIND 7-10, REDBARK
     * 13-16, DEADFALL 3-6.
     */
    private static int trunkHeightFor(Species species, int heightRoll) {
        return switch (species) {
            case ASH -> 6 + heightRoll;
            case SILVERBIRCH -> 9 + heightRoll;
            case PINESPIRE -> 13 + heightRoll + heightRoll;
            case WILLOWBIND -> 7 + heightRoll;
            case REDBARK -> 13 + heightRoll;
            case DEADFALL -> 3 + heightRoll;
        };
    }

    /**
     * One seeded hash decides whether a live tree is fully grown (adult
     * height), a sapling (~72%) or a young shoot (~45%). Deadfall always
     * keeps its full length.
     */
    private static int ageOf(Species species, int adultHeight, int worldX, int worldZ) {
        if (species == Species.DEADFALL) return adultHeight;

        // floorMod keeps the roll in 0..99 for negative hashes: 16% shoots, 24% saplings, 60%
        // adult, never under 4. Adult 9 gives 4 (4.05) or 6 (6.48). The hash ignores the seed, so
        // a column ages the same in every world.
        int roll = Math.floorMod(worldX * 668265261 ^ worldZ * 374761393, 100);
        if (roll < 16) return Math.max(4, Math.round(adultHeight * 0.45f));
        if (roll < 40) return Math.max(4, Math.round(adultHeight * 0.72f));
        return adultHeight;
    }

    /**
     * @param airOnly true for neighbor-slice trees (never overwrite this
     *                slice's own blocks); false for trees rooted in this slice.
     */
    private void writePlans(ChunkData target, int targetChunkX, int targetChunkZ,
                            boolean airOnly, List<TreePlan> plans) {
        for (TreePlan plan : plans) {
            int x = plan.worldX();
            int y = plan.baseY();
            int z = plan.worldZ();
            int trunkHeight = plan.trunkHeight();

            // While the bracket is open, trySet marks every cell it writes, tying those cells to
            // this definition.
            if (captureObjects) {
                target.beginTree(new TreeDefinition(x, y, z, plan.species().name(), trunkHeight));
            }
            switch (plan.species()) {
                case ASH -> placeAsh(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
                case SILVERBIRCH -> placeBirchClump(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
                case PINESPIRE -> placePinespire(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
                case REDBARK -> placeRedbark(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
                case WILLOWBIND -> placeWillowbind(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
                case DEADFALL -> placeDeadfall(target, targetChunkX, targetChunkZ, x, y, z, trunkHeight, airOnly);
            }
            if (captureObjects) target.endTree();
        }
    }

    /** Seam test hook: compose exactly one plan. */
    void writeOnePlanForTest(ChunkData target, int cx, int cz, TreePlan plan) {
        writePlans(target, cx, cz, false, List.of(plan));
    }

    /** A vertical run of {@code wood} starting at {@code y}, {@code height} tall. */
    private void column(ChunkData target, int cx, int cz, int x, int y, int z, int height, Block wood, boolean airOnly) {
        for (int i = 0; i < height; i++) {
            trySet(target, cx, cz, x, y + i, z, wood, airOnly);
        }
    }

    /** A filled square leaf disc of half-width {@code r} at level {@code y} (corners clipped for r&gt;=2). */
    private void disc(ChunkData target, int cx, int cz, int x, int y, int z, int r, Block leaf, boolean airOnly) {
        // r=2 gives 5x5 minus 4 corners, 21 cells; r=1 fills the full 3x3.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (r <= 1 || Math.abs(dx) != r || Math.abs(dz) != r) {
                    trySet(target, cx, cz, x + dx, y, z + dz, leaf, airOnly);
                }
            }
        }
    }

    /** Hollow square ring of half-width {@code r} at level {@code y}; {@code r=0} is one block. */
    private void ring(ChunkData target, int cx, int cz, int x, int y, int z, int r, Block leaf, boolean airOnly) {
        if (r <= 0) {
            trySet(target, cx, cz, x, y, z, leaf, airOnly);
            return;
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Edges without corners: r=1 gives the 4 edge centres, r=2 gives 12 cells. The
                // centre is never set, so a ring can sit on the trunk.
                if ((Math.abs(dx) == r || Math.abs(dz) == r) && !(Math.abs(dx) == r && Math.abs(dz) == r)) {
                    trySet(target, cx, cz, x + dx, y, z + dz, leaf, airOnly);
                }
            }
        }
    }

    /** Ash: a plain column under a flat spreading crown. */
    private void placeAsh(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        column(target, cx, cz, x, y, z, h, Blocks.LOG, airOnly);
        // top is the first cell above the last log.
        int top = y + h;
        // a wide layer under a narrow one, capped by a single leaf
        disc(target, cx, cz, x, top - 1, z, 2, Blocks.LEAF, airOnly);
        disc(target, cx, cz, x, top, z, 1, Blocks.LEAF, airOnly);
        trySet(target, cx, cz, x, top + 1, z, Blocks.LEAF, airOnly);
    }

    /** Silverbirch stand: two pale trunks a whisper apart, each with a small dome. */
    private void placeBirchClump(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        placeBirch(target, cx, cz, x, y, z, h, airOnly);
        // The second trunk sits at (+2, +1), 3 shorter but at least 4; trySet clips it if it falls
        // in another chunk.
        placeBirch(target, cx, cz, x + 2, y, z + 1, Math.max(4, h - 3), airOnly);
    }

    private void placeBirch(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        if (captureObjects) {
            target.beginTree(new TreeDefinition(x, y, z, "SILVERBIRCH", h));
        }
        column(target, cx, cz, x, y, z, h, Blocks.PALE_LOG, airOnly);
        int top = y + h;
        disc(target, cx, cz, x, top - 2, z, 1, Blocks.LEAF, airOnly);
        disc(target, cx, cz, x, top - 1, z, 1, Blocks.LEAF, airOnly);
        disc(target, cx, cz, x, top, z, 1, Blocks.LEAF, airOnly);
        trySet(target, cx, cz, x, top + 1, z, Blocks.LEAF, airOnly);
    }

    /** Pinespire: a rising cone of rings tapering to a single needle crown. */
    private void placePinespire(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        column(target, cx, cz, x, y, z, h, Blocks.LOG, airOnly);
        int[] radii = {2, 1, 2, 1, 2, 1, 0};
        // The seven layers end at y+h, one above the last log. y=64, h=13: layers 71..77 over
        // trunk 64..76.
        int base = y + h - radii.length + 1;
        for (int i = 0; i < radii.length; i++) {
            ring(target, cx, cz, x, base + i, z, radii[i], Blocks.NEEDLE, airOnly);
        }
    }

    /** Redbark: a bare column topped by a layered needle crown. */
    private void placeRedbark(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        column(target, cx, cz, x, y, z, h, Blocks.LOG, airOnly);
        int top = y + h;
        ring(target, cx, cz, x, top - 4, z, 2, Blocks.NEEDLE, airOnly);
        disc(target, cx, cz, x, top - 3, z, 2, Blocks.NEEDLE, airOnly);
        disc(target, cx, cz, x, top - 2, z, 2, Blocks.NEEDLE, airOnly);
        ring(target, cx, cz, x, top - 1, z, 2, Blocks.NEEDLE, airOnly);
        disc(target, cx, cz, x, top, z, 1, Blocks.NEEDLE, airOnly);
    }

    /** Willowbind: a leaning trunk crowned with a pale dome whose drapes hang three blocks down. */
    private void placeWillowbind(ChunkData target, int cx, int cz, int x, int y, int z, int h, boolean airOnly) {
        int tx = x;
        int tz = z;
        for (int i = 0; i < h; i++) {
            // Shifts one block +x at i = 3, 6, 9, at most three times. Crown and drapes follow tx,
            // so h=10 ends 3 blocks east of the root.
            if (i > 0 && i % 3 == 0 && (i / 3) <= 3) {
                tx += 1;
            }
            trySet(target, cx, cz, tx, y + i, tz, Blocks.LOG, airOnly);
        }
        int top = y + h;
        disc(target, cx, cz, tx, top, tz, 2, Blocks.PALE_LEAF, airOnly);
        for (int[] d : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            for (int k = 1; k <= 3; k++) {
                trySet(target, cx, cz, tx + d[0], top - k, tz + d[1], Blocks.PALE_LEAF, airOnly);
            }
        }
    }

    /** Deadfall: a fallen length of log on the ground, plus a short snag standing at its root end. */
    private void placeDeadfall(ChunkData target, int cx, int cz, int x, int y, int z, int length, boolean airOnly) {
        // Java % keeps the sign, but odd hashes give +1 or -1 either way, so only even hashes lie
        // along X.
        boolean alongX = ((x * 73856093 ^ z * 19349663) % 2 == 0);
        for (int i = 0; i < length; i++) {
            int lx = alongX ? x + i : x;
            int lz = alongX ? z : z + i;
            trySet(target, cx, cz, lx, y, lz, Blocks.LOG, airOnly);
        }
        // The root end gets a second log above it as the standing snag.
        trySet(target, cx, cz, x, y, z, Blocks.LOG, airOnly);
        trySet(target, cx, cz, x, y + 1, z, Blocks.LOG, airOnly);
    }

    private void trySet(ChunkData target, int targetChunkX, int targetChunkZ,
                        int worldX, int y, int worldZ, Block block, boolean airOnly) {
        // Heights outside 0..255 are dropped.
        if (y < 0 || y >= ChunkData.HEIGHT) {
            return;
        }
        // Every tree is clipped here to the target chunk; floorDiv puts worldX -1 in chunk -1.
        if (Math.floorDiv(worldX, ChunkData.CHUNK_SIZE) != targetChunkX
                || Math.floorDiv(worldZ, ChunkData.CHUNK_SIZE) != targetChunkZ) {
            return;
        }
        int localX = Math.floorMod(worldX, ChunkData.CHUNK_SIZE);
        int localZ = Math.floorMod(worldZ, ChunkData.CHUNK_SIZE);
        // Neighbour trees fill only empty (null) cells.
        if (airOnly && target.getBlock(localX, y, localZ) != null) {
            return;
        }
        target.setGen(localX, y, localZ, block);
        if (captureObjects) target.markTreeCell(localX, y, localZ);
    }

    private static SurfaceProbe naturalSurface(long seed) {
        TerrainShaper terrain = new TerrainShaper(seed);
        return (worldX, worldZ) -> {
            double region = terrain.regionValue(worldX, worldZ);
            int height = terrain.height(worldX, worldZ, region);
            // Terrain height 20 gives ground 68 and a trunk from 69.
            if (height < 12 || terrain.isDesert(worldX, worldZ, region)) {
                return -1;
            }
            return 48 + height;
        };
    }
}
