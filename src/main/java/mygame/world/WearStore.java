package mygame.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.WearState;
import mygame.blocks.Block;
import mygame.blocks.WaterBlock;

/**
 * Records wear on blocks as a packed shell of per-face slice counts, grouped
 * by chunk. Face 3 is the top face. Walking accumulates progress on the tile
 * underfoot and, at a reduced rate, on its four horizontal neighbours; each
 * time the progress reaches a whole step a crossing is reported to the caller.
 */
public final class WearStore {

    /** Effort needed to go from k slices to k+1 on a tile. */
    public static final float[] STRIDE_COST = {3f, 6f, 14f, 26f, 42f, 60f};

    public static final int MAX_STEP_SLICES = 4;

    /** Fraction of the stride rate applied to each horizontal neighbour. */
    public static final float SPLASH = 0.35f;

    /** Cost for the current slice count, clamped to the table range. */
    public static float strideCost(int current) {
        // Negative counts cost 3 and counts of 5 or more cost 60.
        int i = Math.max(0, Math.min(STRIDE_COST.length - 1, current));
        return STRIDE_COST[i];
    }

    private static long chunkKey(int cx, int cz) {
        // cz is masked so a negative value does not sign-extend over cx. For example, cx 1 and cz
        // -1 give 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static long packWorld(int x, int y, int z) {
        // x and z keep 26 bits and y keeps 12. Cells whose x or z differ by a multiple of 2^26, or
        // whose y differs by 4096, share a progress key.
        return ((long) (x & 0x3ffffff) << 38)
             | ((long) (z & 0x3ffffff) << 12)
             | (y & 0xfff);
    }

    public interface BlockLookup { Block blockAt(int x, int y, int z); }

    /**
     * A block may wear when it is wearable, the block above (if any) is a
     * non-occluding plain cube without a shape shell, and no horizontal
     * neighbour is water.
     */
    public static boolean wearAllowed(BlockLookup world, int bx, int by, int bz) {
        Block b = world.blockAt(bx, by, bz);
        if (b == null || !b.isWearable()) return false;
        Block above = world.blockAt(bx, by + 1, bz);
        // A missing block above counts as open.
        if (above != null && (above.isOccluding() || above.getRenderShape() != Block.RenderShape.CUBE
                || above.getShapeShell() != 0))
            return false;
        return !touchesWater(world, bx, by, bz);
    }

    private static boolean touchesWater(BlockLookup world, int bx, int by, int bz) {
        return isWater(world.blockAt(bx + 1, by, bz))
            || isWater(world.blockAt(bx - 1, by, bz))
            || isWater(world.blockAt(bx, by, bz + 1))
            || isWater(world.blockAt(bx, by, bz - 1));
    }

    private static boolean isWater(Block b) { return b instanceof WaterBlock; }

    /** Wear cap for a block beside a protected solid neighbour. */
    public static final int PROTECTED_NEIGHBOUR_CAP = 2;

    /**
     * How deep a wearable may be worn: the block's own cap, lowered to
     * {@link #PROTECTED_NEIGHBOUR_CAP} when a horizontal neighbour is a
     * protected solid.
     */
    public static int wearCap(BlockLookup world, int bx, int by, int bz) {
        Block b = world.blockAt(bx, by, bz);
        if (b == null || !b.isWearable()) return 0;
        int cap = b.getMaxWearSlices();
        // The cap is only ever lowered. Caps of 2 or less are returned unchanged.
        if (cap > PROTECTED_NEIGHBOUR_CAP
                && (isProtectedSolid(world.blockAt(bx + 1, by, bz))
                || isProtectedSolid(world.blockAt(bx - 1, by, bz))
                || isProtectedSolid(world.blockAt(bx, by, bz + 1))
                || isProtectedSolid(world.blockAt(bx, by, bz - 1)))) {
            return PROTECTED_NEIGHBOUR_CAP;
        }
        return cap;
    }

    // An occluding block that cannot itself wear.
    private static boolean isProtectedSolid(Block b) {
        return b != null && b.isOccluding() && !b.isWearable();
    }

    // Packed shells per chunk, keyed by the chunk-local block index.
    // A missing entry means no recorded wear.
    private final Map<Long, ConcurrentHashMap<Integer, Integer>> wearMods =
        new ConcurrentHashMap<>();
    // Partial stride progress per world cell; kept in memory only.
    private final HashMap<Long, Float> progress = new HashMap<>();

    public void recordPacked(int bx, int by, int bz, int packedShell) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // replayOnto and export read this key as lx in bits 0–3, lz in bits 4–7 and y in bits
        // 8–15.
        int key = ChunkData.index(bx - cx * ChunkData.CHUNK_SIZE, by, bz - cz * ChunkData.CHUNK_SIZE);
        int clean = ChunkData.sanitizePacked(packedShell);
        // An empty shell removes its entry, so a missing entry and zero mean the same. The chunk's
        // map stays even when it becomes empty.
        if (clean == 0) {
            var mods = wearMods.get(chunkKey(cx, cz));
            if (mods != null) mods.remove(key);
            return;
        }
        wearMods.computeIfAbsent(chunkKey(cx, cz), k -> new ConcurrentHashMap<>()).put(key, clean);
    }

    public int recordedPacked(int bx, int by, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        var mods = wearMods.get(chunkKey(cx, cz));
        if (mods == null) return 0;
        Integer v = mods.get(ChunkData.index(bx - cx * ChunkData.CHUNK_SIZE, by, bz - cz * ChunkData.CHUNK_SIZE));
        return v == null ? 0 : v;
    }

    public void recordFace(int bx, int by, int bz, int face, int slices) {
        recordPacked(bx, by, bz, ChunkData.withFace(recordedPacked(bx, by, bz), face, slices));
    }

    public int recordedFace(int bx, int by, int bz, int face) {
        return ChunkData.faceOf(recordedPacked(bx, by, bz), face);
    }

    public void record(int bx, int by, int bz, int slices) { recordFace(bx, by, bz, 3, slices); }

    public int recorded(int bx, int by, int bz) { return recordedFace(bx, by, bz, 3); }

    /** Remove every recorded face at a block, along with its progress. */
    public void clearAll(int bx, int by, int bz) {
        recordPacked(bx, by, bz, 0);
        progress.remove(packWorld(bx, by, bz));
    }

    /** Clear only the top face and the block's progress. */
    public void clearTopNibble(int bx, int by, int bz) {
        recordFace(bx, by, bz, 3, 0);
        progress.remove(packWorld(bx, by, bz));
    }

    /** Clears all wear at the block; returns true only if there was any. */
    public boolean repairAt(int bx, int by, int bz) {
        if (recordedPacked(bx, by, bz) == 0) return false;
        clearAll(bx, by, bz);
        return true;
    }

    /**
     * Clears the edited block's wear and the top face of the block below.
     * Returns whether anything had been recorded.
     */
    public boolean clearForEdit(int bx, int by, int bz) {
        // Both reads must happen before clearing, since afterwards they would both be zero.
        boolean cleared = recordedPacked(bx, by, bz) != 0
                || recorded(bx, by - 1, bz) > 0;
        clearAll(bx, by, bz);
        // The block below keeps its side and bottom faces.
        clearTopNibble(bx, by - 1, bz);
        return cleared;
    }

    /**
     * Applies the recorded wear for a chunk onto its data, clamping each
     * shell to what the current block allows and dropping entries that end
     * up empty.
     */
    public void replayOnto(ChunkData data, int chunkX, int chunkZ) {
        var mods = wearMods.get(chunkKey(chunkX, chunkZ));
        if (mods == null) return;
        var it = mods.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            int packed = e.getKey();
            int lx = packed & 0xF, lz = (packed >> 4) & 0xF, y = (packed >> 8) & 0xFF;
            Block b = data.getBlock(lx, y, lz);
            int stored = e.getValue();
            int shell = validateShell(b, stored);
            // Removing through the iterator is supported by ConcurrentHashMap, so clamped-away
            // entries leave the store here.
            if (shell == 0) { it.remove(); continue; }
            if (shell != stored) e.setValue(shell);
            data.setWearPacked(lx, y, lz, shell);
        }
    }

    /**
     * Clamps each face of a shell to the block's allowance: the top face may
     * use the larger of the wear cap and the bite allowance, the other faces
     * only the bite allowance.
     */
    private static int validateShell(Block b, int shell) {
        if (b == null) return 0;
        // Bite wear is capped at 5 slices on any face.
        int biteAllowance = b.isBiteable() ? Math.min(BiteMining.maxEaten(b), 5) : 0;
        int topAllowance = Math.max(b.isWearable() ? b.getMaxWearSlices() : 0, biteAllowance);
        // A block that can neither wear nor be bitten loses its whole shell.
        if (topAllowance <= 0 && biteAllowance <= 0) return 0;
        int out = 0;
        for (int f = 0; f < 6; f++) {
            int allowance = f == 3 ? topAllowance : biteAllowance;
            out = ChunkData.withFace(out, f, Math.min(ChunkData.faceOf(shell, f), allowance));
        }
        return ChunkData.sanitizePacked(out);
    }

    /** One record per worn cell, in world coordinates. */
    public List<WearState> export() {
        List<WearState> out = new ArrayList<>();
        for (var e : wearMods.entrySet()) {
            // The (int) cast keeps the low 32 bits, which recovers a negative cz.
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            for (var m : e.getValue().entrySet()) {
                int packed = m.getKey();
                int shell = m.getValue();
                out.add(new WearState(cx * ChunkData.CHUNK_SIZE + (packed & 0xF), (packed >> 8) & 0xFF,
                        cz * ChunkData.CHUNK_SIZE + ((packed >> 4) & 0xF), ChunkData.faceOf(shell, 3), shell));
            }
        }
        return out;
    }

    /** Replay saved wear records. {@code f} wins when present; otherwise {@code w} is the top face. */
    public void applySaved(List<WearState> records) {
        if (records == null) return;
        for (WearState r : records) {
            // y must fit the 8-bit field of the chunk-local key.
            if (r == null || r.y < 0 || r.y >= 256) continue;
            // A zero shell with a zero top value writes nothing.
            int shell = r.f != 0 ? r.f : ChunkData.withFace(0, 3, r.w);
            if (shell == 0) continue;
            recordPacked(r.x, r.y, r.z, shell);
        }
    }

    /**
     * Adds stride progress to the tile underfoot at {@code rateMultiplier}
     * and to its four horizontal neighbours at {@link #SPLASH} of that rate.
     * Returns {x, y, z, newSlices} for every tile whose progress crossed a
     * whole step; the crossings are not applied here.
     */
    public List<int[]> onStride(BlockLookup world, int bx, int by, int bz, float rateMultiplier) {
        List<int[]> crossings = new ArrayList<>(1);
        float step = rateMultiplier;
        accumulate(world, bx, by, bz, step, crossings);
        accumulate(world, bx + 1, by, bz, step * SPLASH, crossings);
        accumulate(world, bx - 1, by, bz, step * SPLASH, crossings);
        accumulate(world, bx, by, bz + 1, step * SPLASH, crossings);
        accumulate(world, bx, by, bz - 1, step * SPLASH, crossings);
        return crossings;
    }

    private void accumulate(BlockLookup world, int x, int y, int z, float rate, List<int[]> crossings) {
        if (rate <= 0f || !wearAllowed(world, x, y, z)) return;
        int current = recorded(x, y, z);
        if (current >= wearCap(world, x, y, z)) return;                   // at cap
        if (!stepAllowed(world, x, y, z, current + 1)) return;          // step to a neighbour would get too high
        // A rate of 1 on an unworn tile adds 1/3, so it crosses on the third stride. A neighbour
        // gets 0.35/3, about 0.117, and needs nine strides.
        float delta = rate / strideCost(current);
        long key = packWorld(x, y, z);
        float total = progress.merge(key, delta, Float::sum);
        // Subtracting 1 keeps the remainder, and a tile crosses at most once per call. The slice
        // count is not written here, so the caller must record the crossing or the next one
        // repeats the same value.
        if (total >= 1f) {
            progress.merge(key, -1f, Float::sum);
            crossings.add(new int[]{x, y, z, current + 1});
        }
    }

    // Surfaces are measured in eighths of a block; a neighbour may stand at
    // most four eighths above this tile after the next slice.
    boolean stepAllowed(BlockLookup world, int x, int y, int z, int candidateFace) {
        // Example: y 10 with a candidate of 2 gives 88 - 2 = 86. An unworn neighbour at the same
        // level gives 88, a gap of 2, so the step is allowed. A candidate of 5 gives a gap of 5,
        // so it is refused.
        int ownSurface = (y + 1) * 8 - candidateFace;
        for (int i = 0; i < 4; i++) {
            int nx = x + (i == 0 ? 1 : i == 1 ? -1 : 0);
            int nz = z + (i == 2 ? 1 : i == 3 ? -1 : 0);
            int ny = solidTop(world, nx, y, nz);
            // A column with nothing occluding at this level or the one above sets no limit.
            if (ny == Integer.MIN_VALUE) continue;
            int surface = (ny + 1) * 8 - recordedFace(nx, ny, nz, 3);
            if (surface - ownSurface > 4) return false;
        }
        return true;
    }

    private static int solidTop(BlockLookup world, int x, int y, int z) {
        Block above = world.blockAt(x, y + 1, z);
        // Only this level and the one above are checked, so a neighbour two or more blocks higher
        // is not seen.
        if (above != null && above.isOccluding()) return y + 1;
        Block here = world.blockAt(x, y, z);
        return here != null && here.isOccluding() ? y : Integer.MIN_VALUE;
    }

    /** Drops all recorded wear and pending progress. */
    public void clear() {
        wearMods.clear();
        progress.clear();
    }
}
