package mygame.world;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.VineBlock;
import mygame.forestry.TreeDefinition;

/**
 * Pure data for one terrain chunk slice: {@value #CHUNK_SIZE}x{@value #HEIGHT}
 * x{@value #CHUNK_SIZE} blocks. No jME or rendering dependencies - a mesher,
 * an engine adapter and a test can all work with it directly.
 *
 * <p>The version is volatile for cross-thread rebuild visibility; readers still
 * tolerate bounded staleness.
 */
public class ChunkData {

    public static final int CHUNK_SIZE = 16;
    public static final int HEIGHT = 256;

    /**
     * Indexed by index(): 16 * 256 * 16 = 65536 cells, one short id each.
     */
    private final short[] blocks = new short[CHUNK_SIZE * HEIGHT * CHUNK_SIZE];

    /** Per-cell vertical placement offsets in (-1, 0], allocated on the first
     *  non-zero offset. */
    private float[] placementOffsets;

    public float placementOffset(int x, int y, int z) {
        return placementOffsets != null && inBounds(x, y, z)
                ? placementOffsets[index(x, y, z)] : 0f;
    }

    public void setPlacementOffset(int x, int y, int z, float offset) {
        // The value is validated before the bounds check, so an out-of-range offset throws even
        // for a cell outside the chunk.
        if (!Float.isFinite(offset) || offset > 0f || offset <= -1f) {
            throw new IllegalArgumentException("Placement offset must be in (-1, 0]");
        }
        if (!inBounds(x, y, z)) return;
        if (placementOffsets == null) {
            // A zero offset with no array is a no-op and does not bump the version.
            if (offset == 0f) return;
            placementOffsets = new float[blocks.length];
        }
        placementOffsets[index(x, y, z)] = offset;
        version++;
    }

    // Written by one thread and read by meshers. Volatile makes every ChunkData update
    // visible before a rebuild trusts the version. Readers may still see a short-lived
    // stale value; the next observed version change schedules the corrected rebuild.
    private volatile int version = 0;

    // Tallest occupied layer, -1 when the chunk is empty. Tracked incrementally
    // (a write can only raise it, clearing the top layer rescans downward).
    private int maxY = -1;

    // Tree definitions kept by the last convertTreeObjects pass: those whose root cell
    // still belonged to the tree.
    private List<TreeDefinition> trees = List.of();

    // Cell index -> tree that generated it, while trees are being generated.
    private Map<Integer, TreeDefinition> generatedTreeCells;
    private TreeDefinition generatingTree;

    /** Wear slices per face: each face can be inset by up to this many slices. */
    public static final int WEAR_SLICES = 8;
    /**
     * Faces of one axis are adjacent numbers, so face ^ 1 is always the opposite face.
     */
    public static final int FACE_NEG_X = 0, FACE_POS_X = 1, FACE_NEG_Y = 2, FACE_POS_Y = 3,
            FACE_NEG_Z = 4, FACE_POS_Z = 5;

    /** Alias of {@link #FACE_POS_Y}. */
    public static final int FACE_TOP = FACE_POS_Y;

    /** Slices that always remain along each axis: the two faces of an axis may be worn
     *  by at most {@code WEAR_SLICES - MIN_SLAB_SLICES} slices together. */
    public static final int MIN_SLAB_SLICES = 3;

    // Sparse per-block, per-face wear, keyed by cell index, created on first wear.
    // Volatile the same lock-free way as version.
    private volatile ConcurrentHashMap<Integer, Integer> wear;

    // Count of worn cells per 16-layer section, allocated with the wear map, so reads
    // in unworn sections skip the map lookup.
    private int[] wearSections;
    /**
     * Each section is 16 layers (y >> 4), giving HEIGHT >> 4 = 16 sections.
     */
    private static final int SECTION_SHIFT = 4;

    /** One packed wear slice in block units, for hosts that place sub-block visuals. */
    public static final float SLICE = 1f / WEAR_SLICES;

    /** Start recording cells written for {@code tree} via {@link #markTreeCell}. */
    public void beginTree(TreeDefinition tree) {
        generatingTree = tree;
        if (generatedTreeCells == null) generatedTreeCells = new HashMap<>();
    }

    public void endTree() {
        generatingTree = null;
    }

    /** Records the cell as belonging to the tree currently being generated, if any. */
    public void markTreeCell(int x, int y, int z) {
        if (generatingTree != null) {
            // A later tree marking the same cell takes it over, so only the last writer owns a
            // shared cell.
            generatedTreeCells.put(index(x, y, z), generatingTree);
        }
    }

    /** Tree definitions kept by the most recent conversion pass. */
    public List<TreeDefinition> trees() {
        return trees;
    }

    public void touch() {
        version++;
    }

    /** Turn the recorded tree cells into tree definitions: keeps the trees rooted in this
     *  chunk whose root cell still belongs to them, then clears all recorded tree cells and
     *  the vines beside them from the block data. */
    public void convertTreeObjects(int cx, int cz) {
        if (generatedTreeCells == null) return;
        // Keyed by tree id, so kept trees come out sorted by id and trees sharing an id collapse
        // to one.
        java.util.TreeMap<String, TreeDefinition> found = new java.util.TreeMap<>();
        for (TreeDefinition tree : generatedTreeCells.values()) {
            if (Math.floorDiv(tree.x(), CHUNK_SIZE) == cx
                    && Math.floorDiv(tree.z(), CHUNK_SIZE) == cz) {
                int root = index(Math.floorMod(tree.x(), CHUNK_SIZE),
                        tree.y(), Math.floorMod(tree.z(), CHUNK_SIZE));
                // A tree is kept only if its root cell still maps to it. An overwrite by a later
                // tree or a setGen drops it.
                if (tree.equals(generatedTreeCells.get(root))) found.put(tree.id(), tree);
            }
        }
        // Remove vines that sit directly beside a recorded tree cell.
        for (int y = 1; y <= maxY; y++) {
            for (int x = 0; x < CHUNK_SIZE; x++) {
                for (int z = 0; z < CHUNK_SIZE; z++) {
                    if (!(getBlock(x, y, z) instanceof VineBlock)) continue;
                    for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                        int nx = x + d[0], nz = z + d[1];
                        if (inBounds(nx, y, nz) && generatedTreeCells.containsKey(index(nx, y, nz))) {
                            // Direct array writes here do not bump the version or touch placement
                            // offsets.
                            blocks[index(x, y, z)] = 0;
                            break;
                        }
                    }
                }
            }
        }
        // Every recorded cell is cleared, including cells of trees that were not kept.
        for (int cell : generatedTreeCells.keySet()) blocks[cell] = 0;
        trees = List.copyOf(found.values());
        generatedTreeCells = null;
        generatingTree = null;
        // The direct writes above bypass the maxY tracking, so it is rebuilt here.
        recomputeMaxY();
    }

    public static int index(int x, int y, int z) {
        // Layout y*256 + z*16 + x.
        return (y << 8) | (z << 4) | x;
    }

    private static boolean inBounds(int x, int y, int z) {
        return x >= 0 && x < CHUNK_SIZE && y >= 0 && y < HEIGHT
                && z >= 0 && z < CHUNK_SIZE;
    }

    /** Numeric-space reads resolve through the registry; ids are registry numbers. */
    public short getId(int x, int y, int z) {
        if (!inBounds(x, y, z)) return 0;
        return blocks[index(x, y, z)];
    }

    public Block getBlock(int x, int y, int z) {
        return inBounds(x, y, z) ? Blocks.byId(blocks[index(x, y, z)]) : null;
    }

    public boolean isSolid(int x, int y, int z) {
        return inBounds(x, y, z) && blocks[index(x, y, z)] != 0;
    }

    public void setBlock(int x, int y, int z, Block block) {
        if (!inBounds(x, y, z)) return;
        short id = idOf(block);
        blocks[index(x, y, z)] = id;
        // Clearing a cell resets its offset so a later block placed there does not inherit it.
        if (id == 0 && placementOffsets != null) placementOffsets[index(x, y, z)] = 0f;
        if (id != 0) {
            if (y > maxY) maxY = y;
        } else if (y == maxY) {
            // A full rescan is needed only when the current top layer is cleared. Lower clears
            // cannot change maxY.
            recomputeMaxY();
        }
        version++;
    }

    /** Generation write: stores the block without bumping the version, and drops the
     *  cell from the recorded tree cells. */
    public void setGen(int x, int y, int z, Block block) {
        if (!inBounds(x, y, z)) return;
        short id = idOf(block);
        if (generatedTreeCells != null) {
            generatedTreeCells.remove(index(x, y, z));
        }
        blocks[index(x, y, z)] = id;
        // Generation writes can raise maxY but never lower it, and they leave placement offsets as
        // they are.
        if (id != 0 && y > maxY) maxY = y;
    }

    /** Highest layer that may contain blocks, -1 for an empty chunk. */
    public int getMaxY() {
        return maxY;
    }

    /**
     * The cell's effective collision shell: the cell shape's own footprint shrunk by
     * the packed wear.
     */
    public static int effectiveShell(ChunkData data, int x, int y, int z) {
        return combineShell(shapeShell(data.getId(x, y, z)), effectiveWear(data, x, y, z));
    }

    public static int effectiveShell(ChunkData data, Block block, int x, int y, int z) {
        return combineShell(block == null ? 0 : block.getShapeShell(), effectiveWear(data, x, y, z));
    }

    public static int effectiveWear(ChunkData data, int x, int y, int z) {
        int shell = data.getWearPacked(x, y, z);
        if (shell == 0) return 0;
        // Top-face wear is ignored while an occluding block sits directly above. For example, a
        // worn top of 3 under stone reads as 0.
        if (occludes(data.getId(x, y + 1, z))) shell = withFace(shell, FACE_POS_Y, 0);
        return shell;
    }

    /** The intrinsic shell of a block id; air and unknown ids give the empty shell. */
    public static int shapeShell(short id) {
        if (id == 0) return 0;
        Block b = Blocks.byId(id);
        return b == null ? 0 : b.getShapeShell();
    }

    /** Combine two shells: takes the deepest inset on every face. */
    public static int combineShell(int shape, int wear) {
        if (shape == 0) return wear;
        if (wear == 0) return shape;
        int out = 0;
        for (int f = 0; f < 6; f++) {
            // Each face takes 4 bits. For example, a shape top of 2 and a wear top of 3 combine to
            // 3.
            out |= Math.max(faceOf(shape, f), faceOf(wear, f)) << (f * 4);
        }
        return out;
    }

    /** The deepest legal inset on a face given the opposite face's wear. */
    public static int maxFaceInset(int packed, int face) {
        // With 8 - 3 = 5 shared per axis, an opposite face worn by 2 leaves at most 3.
        return Math.max(0, (WEAR_SLICES - MIN_SLAB_SLICES) - faceOf(packed, face ^ 1));
    }

    /** Clamp a packed shell: each face to 0..{@value #WEAR_SLICES}, and each axis pair to
     *  at most {@code WEAR_SLICES - MIN_SLAB_SLICES} together, trimming the larger side. */
    public static int sanitizePacked(int packed) {
        int out = 0;
        for (int face = 0; face < 6; face++) {
            // Each 4-bit field can hold up to 15, so values are clamped to 8 first.
            int v = Math.max(0, Math.min(WEAR_SLICES, (packed >>> (face * 4)) & 0xF));
            out |= v << (face * 4);
        }
        for (int axis = 0; axis < 3; axis++) {
            int lo = axis * 2;
            int hi = lo + 1;
            int a = (out >>> (lo * 4)) & 0xF;
            int b = (out >>> (hi * 4)) & 0xF;
            // For example, a = 4 and b = 3 are over by 2. a drops to 3, then on the tie a drops
            // again to 2. Ties always trim the lower-numbered face.
            for (int over = a + b - (WEAR_SLICES - MIN_SLAB_SLICES); over > 0; over--) {
                if (a >= b) a--; else b--;
            }
            out = (out & ~(0xF << (lo * 4)) & ~(0xF << (hi * 4))) | (a << (lo * 4)) | (b << (hi * 4));
        }
        return out;
    }

    /** Inward world offset for one shell face, as a fraction of the host cube. */
    public static float faceLo(int shell, int negFace) {
        return faceOf(shell, negFace) * SLICE;
    }
    public static float faceHi(int shell, int posFace) {
        // For example, 3 slices on the positive face give 1 - 0.375 = 0.625.
        return 1f - faceOf(shell, posFace) * SLICE;
    }

    /** True if the id is a registered occluding block. */
    public static boolean occludes(short id) {
        if (id == 0) return false;
        Block b = Blocks.byId(id);
        return b != null && b.isOccluding();
    }

    /** Packed wear face accessors. 0 is the renderable full cube. */
    public static int faceOf(int packed, int face) {
        return (packed >>> (face * 4)) & 0xF;
    }
    public static int withFace(int packed, int face, int slices) {
        // Clamps only the single face. The axis-pair limit is applied later by sanitizePacked in
        // setWearPacked.
        int v = Math.max(0, Math.min(WEAR_SLICES, slices));
        return (packed & ~(0xF << (face * 4))) | (v << (face * 4));
    }

    /** Packed six-face wear; zero is a pristine or fully restored cell. */
    public int getWearPacked(int x, int y, int z) {
        // The volatile field is read once so the null check and lookup use the same map.
        ConcurrentHashMap<Integer, Integer> map = wear;
        if (map == null || !inBounds(x, y, z)) return 0;
        int[] sections = wearSections;
        // wearSections can still be null here because it is not volatile. An empty section skips
        // the map lookup.
        if (sections == null || sections[y >> SECTION_SHIFT] == 0) return 0;
        Integer k = map.get(index(x, y, z));
        return k == null ? 0 : k;
    }

    public int getWearFace(int x, int y, int z, int face) {
        return faceOf(getWearPacked(x, y, z), face);
    }

    /** Wear of the top face. */
    public int getWear(int x, int y, int z) {
        return getWearFace(x, y, z, FACE_TOP);
    }

    public void setWearPacked(int x, int y, int z, int packed) {
        if (!inBounds(x, y, z)) return;
        int clean = sanitizePacked(packed);
        ConcurrentHashMap<Integer, Integer> map = wear;
        int key = index(x, y, z);
        if (clean == 0) {
            if (map == null) return;
            // The section count and version change only if the cell actually had wear.
            if (map.remove(key) != null) {
                int[] sections = wearSections;
                if (sections != null && sections[y >> SECTION_SHIFT] > 0) {
                    sections[y >> SECTION_SHIFT]--;
                }
                version++;
            }
            return;
        }
        if (map == null) {
            wearSections = new int[HEIGHT >> SECTION_SHIFT]; // section counts before the map is published
            map = new ConcurrentHashMap<>();
            wear = map;
        }
        // Only a newly worn cell raises its section count. Overwriting existing wear leaves it
        // unchanged.
        if (map.put(key, clean) == null) wearSections[y >> SECTION_SHIFT]++;
        version++;
    }

    public void setWearFace(int x, int y, int z, int face, int slices) {
        setWearPacked(x, y, z, withFace(getWearPacked(x, y, z), face, slices));
    }

    public void setWear(int x, int y, int z, int slices) {
        setWearFace(x, y, z, FACE_TOP, slices);
    }

    /** Removes all wear from the cell. */
    public void clearWear(int x, int y, int z) {
        setWearPacked(x, y, z, 0);
    }

    public boolean hasWear() {
        ConcurrentHashMap<Integer, Integer> map = wear;
        return map != null && !map.isEmpty();
    }

    private void recomputeMaxY() {
        // The rescan starts at the current maxY because layers above it are already empty.
        for (int y = maxY; y >= 0; y--) {
            int base = y << 8;
            for (int i = base; i < base + 256; i++) {
                if (blocks[i] != 0) {
                    maxY = y;
                    return;
                }
            }
        }
        maxY = -1;
    }

    private static short idOf(Block block) {
        if (block == null) return 0;
        short id = block.getNumericId();
        // An unregistered block would otherwise be stored as air, so it is rejected instead.
        if (id == 0) throw new IllegalArgumentException(
                "Block not registered in Blocks: " + block.getName());
        return id;
    }

    public int getVersion() {
        return version;
    }

    /** The highest block that is not ground cover; 0 or -1 if there is none above y 0. */
    public int getHighestGroundYAt(int x, int z) {
        int y = getHighestYAt(x, z);
        // The loop stops at layer 0 without checking it, so a result of 0 may be ground cover or
        // air.
        while (y > 0) {
            Block b = getBlock(x, y, z);
            if (b != null && !b.isGroundCover()) return y;
            y--;
        }
        return y;
    }

    public int getHighestYAt(int x, int z) {
        for (int y = HEIGHT - 1; y >= 0; y--) {
            // x and z are not bounds-checked here, unlike getId.
            if (blocks[index(x, y, z)] != 0) return y;
        }
        return -1;
    }
}
