package mygame.world;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BoxShapeBlock;

/** Box collision and support queries against chunk blocks. */
public final class BodyCollision {

    /** Minimal column access needed by collision and support queries. */
    public interface ColumnSource {
        /**
         * Returns null for a column that is not loaded. The queries here treat such columns as
         * empty.
         */
        ChunkData chunkAt(int chunkX, int chunkZ);

        /** Non-chunk collision shapes occupying a candidate AABB. Most sources have none. */
        default boolean objectsColliding(float minX, float minY, float minZ,
                float maxX, float maxY, float maxZ) {
            return false;
        }

        /** Highest non-chunk support top in the candidate XZ footprint, or {@code NaN}. */
        default float objectSupportTop(float minX, float minZ, float maxX, float maxZ,
                float minAllowedY, float maxAllowedY) {
            return Float.NaN;
        }
    }

    // Shift and mask form of floorDiv and floorMod by the power-of-two chunk size;
    // `%` truncates toward zero and misindexes negative coordinates.
    private static final int SHIFT = Integer.numberOfTrailingZeros(ChunkData.CHUNK_SIZE);
    private static final int MASK = ChunkData.CHUNK_SIZE - 1;
    static {
        // Checked once at class load, so a non-power-of-two size fails immediately instead of
        // silently misindexing.
        if (Integer.bitCount(ChunkData.CHUNK_SIZE) != 1) {
            throw new IllegalStateException(
                    "CHUNK_SIZE must be a power of two for the shift/mask walk");
        }
    }

    // Upper bound on the step height a body may climb.
    public static final float MAX_STEP_HEIGHT = 11f / 16f;

    /** Lower bound on the step height a body may climb. */
    public static final float MIN_STEP_HEIGHT = 7f / 25f;
    public static float stepHeightFor(float bodyHeight) {
        // For example, a 1.8-tall body gives 0.81, capped to 0.6875; a 0.5-tall body gives 0.225,
        // raised to 0.28.
        return Math.min(MAX_STEP_HEIGHT,
                Math.max(MIN_STEP_HEIGHT, bodyHeight * 0.45f));
    }

    /** Gap left between a support top and the feet placed on it. */
    public static final float STEP_LAND_EPS = 0.005f;

    /**
     * Feet height for standing on a support top: a hair above it.
     */
    public static float stepTargetY(float surfaceTop) {
        return surfaceTop + STEP_LAND_EPS;
    }

    private BodyCollision() {}

    // The cell's collision shell: its shape shell combined with its wear.
    public static int collisionShell(ChunkData d, int lx, int y, int lz) {
        return ChunkData.effectiveShell(d, lx, y, lz);
    }

    public static int collisionShell(ChunkData d, Block b, int lx, int y, int lz) {
        return ChunkData.effectiveShell(d, b, lx, y, lz);
    }

    public static boolean shellIntersects(int shell, int bx, float by, int bz,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Comparisons are strict, so a box only touching a face, such as feet resting exactly on a
        // top, does not intersect.
        float lo = by + ChunkData.faceLo(shell, ChunkData.FACE_NEG_Y);
        float hi = by + ChunkData.faceHi(shell, ChunkData.FACE_POS_Y);
        if (maxY <= lo || minY >= hi) {
            return false;
        }
        lo = bx + ChunkData.faceLo(shell, ChunkData.FACE_NEG_X);
        hi = bx + ChunkData.faceHi(shell, ChunkData.FACE_POS_X);
        if (maxX <= lo || minX >= hi) {
            return false;
        }
        lo = bz + ChunkData.faceLo(shell, ChunkData.FACE_NEG_Z);
        hi = bz + ChunkData.faceHi(shell, ChunkData.FACE_POS_Z);
        return !(maxZ <= lo || minZ >= hi);
    }

    public static boolean boxColliding(ColumnSource source,
                float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Non-chunk objects are tested first and end the query on any hit.
        if (source.objectsColliding(minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }
        int y0 = Math.max(0, (int) Math.floor(minY));
        // One extra layer above floor(maxY) is scanned because placement offsets in (-1, 0] can
        // lower that block into the box.
        int y1 = Math.min(ChunkData.HEIGHT - 1, (int) Math.floor(maxY) + 1);
        if (y1 < y0) {
            return false;
        }
        int x0 = (int) Math.floor(minX);
        int x1 = (int) Math.floor(maxX);
        int z0 = (int) Math.floor(minZ);
        int z1 = (int) Math.floor(maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The arithmetic shift floors negatives. x = -1 gives chunk -1 and, after the
                // mask, local x 15.
                ChunkData d = source.chunkAt(x >> SHIFT, z >> SHIFT);
                if (d == null) continue;
                int lx = x & MASK, lz = z & MASK;
                for (int y = y0; y <= y1; y++) {
                    short id = d.getId(lx, y, lz);
                    if (id == 0) continue;
                    Block b = Blocks.byId(id);
                    if (b == null || !b.isSolidObstacle()) continue;
                    float baseY = y + d.placementOffset(lx, y, lz);
                    // Box shapes are tested in cell-local coordinates from the offset base, and
                    // wear shells are not applied to them.
                    if (b instanceof BoxShapeBlock boxes) {
                        if (boxes.intersects(minX - x, minY - baseY, minZ - z,
                                maxX - x, maxY - baseY, maxZ - z)) return true;
                        continue;
                    }
                    int shell = collisionShell(d, b, lx, y, lz);
                    if (shellIntersects(shell, x, baseY, z, minX, minY, minZ, maxX, maxY, maxZ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Highest solid top intersecting the footprint and a vertical tolerance. Exact box and
     *  additive-shape shells are both valid support surfaces. */
    public static float highestSupportTop(ColumnSource source,
            float minX, float minZ, float maxX, float maxZ, float minAllowedY, float maxAllowedY) {
        int y0 = Math.max(0, (int) Math.floor(minAllowedY));
        // As in boxColliding, one layer above the range is included because placement offsets can
        // lower a block's top into it.
        int y1 = Math.min(ChunkData.HEIGHT - 1, (int) Math.floor(maxAllowedY) + 1);
        if (y1 < y0) return Float.NaN;
        int x0 = (int) Math.floor(minX), x1 = (int) Math.floor(maxX);
        int z0 = (int) Math.floor(minZ), z1 = (int) Math.floor(maxZ);
        // Starts from the objects' support top, which may be NaN when there is none.
        float best = source.objectSupportTop(minX, minZ, maxX, maxZ, minAllowedY, maxAllowedY);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                ChunkData d = source.chunkAt(x >> SHIFT, z >> SHIFT);
                if (d == null) continue;
                int lx = x & MASK, lz = z & MASK;
                // Scans each column from the top down, so the first qualifying top is that
                // column's highest.
                for (int y = y1; y >= y0; y--) {
                    short id = d.getId(lx, y, lz);
                    if (id == 0) continue;
                    Block b = Blocks.byId(id);
                    if (b == null || !b.isSolidObstacle()) continue;
                    float baseY = y + d.placementOffset(lx, y, lz);
                    if (b instanceof BoxShapeBlock boxes) {
                        float support = boxes.supportTop(minX - x, minZ - z, maxX - x, maxZ - z,
                                minAllowedY - baseY, maxAllowedY - baseY);
                        if (!Float.isNaN(support)
                                && (Float.isNaN(best) || baseY + support > best)) {
                            best = baseY + support;
                        }
                        continue;
                    }
                    int shell = collisionShell(d, b, lx, y, lz);
                    // Skips shells whose worn X/Z extent only touches or misses the footprint.
                    // Edges that merely touch do not support.
                    if (x + ChunkData.faceHi(shell, ChunkData.FACE_POS_X) <= minX
                            || x + ChunkData.faceLo(shell, ChunkData.FACE_NEG_X) >= maxX
                            || z + ChunkData.faceHi(shell, ChunkData.FACE_POS_Z) <= minZ
                            || z + ChunkData.faceLo(shell, ChunkData.FACE_NEG_Z) >= maxZ) continue;
                    float top = baseY + ChunkData.faceHi(shell, ChunkData.FACE_TOP);
                    // The top must be strictly above minAllowedY and no higher than maxAllowedY.
                    if (top > minAllowedY && top <= maxAllowedY) {
                        if (Float.isNaN(best) || top > best) best = top;
                        break; // highest top in this column found
                    }
                    if (top <= minAllowedY) break; // A lower column shell cannot win this column.
                }
            }
        }
        return best;
    }
}
