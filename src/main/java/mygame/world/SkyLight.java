package mygame.world;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import java.nio.FloatBuffer;

import mygame.blocks.Block;
import mygame.blocks.Blocks;

/**
 * Bakes smooth per-vertex sky exposure into the alpha channel of the vertex colour.
 * <p>
 * Exposure is how far a point sits below the top sky-occluding block of the
 * columns around it, fading from full to none over {@link #FALLOFF} blocks, and
 * averaged over the neighbouring columns so it varies smoothly across faces.
 * </p>
 */
public final class SkyLight {

    private static final int SIZE = ChunkData.CHUNK_SIZE;
    static final int PADDED = SIZE + 2;                    // 18: ring in -1..SIZE

    /** Depth below a column's top occluder over which exposure falls from full to none. */
    static final float FALLOFF = 2.0f;

    private SkyLight() { }

    /**
     * Builds the padded height map for a chunk: for each padded column (ring
     * cells included) the Y just above its topmost sky-occluding block, or 0 if
     * none. Ring cells read the neighbour chunk's own data; a cell beyond a
     * missing neighbour falls back to the nearest column of this chunk.
     */
    public static int[] skyHeights(ChunkData chunk, ChunkData negX, ChunkData posX,
                                   ChunkData negZ, ChunkData posZ) {
        int[] heights = new int[PADDED * PADDED];
        for (int z = -1; z <= SIZE; z++) {
            for (int x = -1; x <= SIZE; x++) {
                heights[columnIndex(x, z)] = openFrom(chunk, negX, posX, negZ, posZ, x, z);
            }
        }
        return heights;
    }

    /**
     * Height map index for a padded column whose chunk-local coordinates may
     * be -1 or {@code SIZE} (the ring).
     */
    static int columnIndex(int x, int z) {
        // Shifts by 1 so the ring fits in the grid: (-1, -1) maps to 0 and (16, 16) to 17 * 18 +
        // 17 = 323, the last cell.
        return (z + 1) * PADDED + (x + 1);
    }

    /**
     * Y just above the top sky-occluding block of one padded column, read from
     * whichever chunk owns it. Columns whose owner is missing are clamped into
     * this chunk.
     */
    private static int openFrom(ChunkData chunk, ChunkData negX, ChunkData posX,
                                ChunkData negZ, ChunkData posZ, int x, int z) {
        int lx = x, lz = z;
        ChunkData owner;
        // x is tested before z. A corner column such as (-1, -1) therefore goes to negX with lz =
        // -1, fails the range check, and reads this chunk's nearest corner.
        if (x < 0) {
            owner = negX; lx = x + SIZE;
        } else if (x >= SIZE) {
            owner = posX; lx = x - SIZE;
        } else if (z < 0) {
            owner = negZ; lz = z + SIZE;
        } else if (z >= SIZE) {
            owner = posZ; lz = z - SIZE;
        } else {
            owner = chunk;
        }
        // A missing owner, or a corner that is out of range, clamps the column into this chunk.
        if (owner == null || lx < 0 || lx >= SIZE || lz < 0 || lz >= SIZE) {
            owner = chunk;
            lx = Math.min(SIZE - 1, Math.max(0, x));
            lz = Math.min(SIZE - 1, Math.max(0, z));
        }

        // Start from the owning chunk's highest block rather than the world's height cap.
        for (int y = owner.getMaxY(); y >= 0; y--) {
            if (occludes(owner.getId(lx, y, lz))) {
                // The result is one above the occluder, so a point level with the occluder's top
                // has depth 0.
                return y + 1;
            }
        }
        return 0;
    }

    private static boolean occludes(short id) {
        // Id 0 counts as empty and skips the block lookup.
        if (id == 0) {
            return false;
        }
        Block block = Blocks.byId(id);
        return block != null && block.blocksSky();
    }

    /**
     * Writes each vertex's sky exposure into its colour alpha.
     *
     * @param mesh    the just-built mesh (must have Position, Normal, Color)
     * @param heights padded height map from
     *                {@link #skyHeights(ChunkData, ChunkData, ChunkData, ChunkData, ChunkData)}
     */
    public static void bake(Mesh mesh, int[] heights) {
        VertexBuffer posBuf = mesh.getBuffer(VertexBuffer.Type.Position);
        VertexBuffer normBuf = mesh.getBuffer(VertexBuffer.Type.Normal);
        VertexBuffer colBuf = mesh.getBuffer(VertexBuffer.Type.Color);
        if (posBuf == null || normBuf == null || colBuf == null) {
            return;
        }
        FloatBuffer pos = (FloatBuffer) posBuf.getData();
        FloatBuffer norm = (FloatBuffer) normBuf.getData();
        FloatBuffer col = (FloatBuffer) colBuf.getData();
        // The vertex count comes from the position buffer, three floats per vertex.
        int vertices = pos.limit() / 3;

        for (int v = 0; v < vertices; v++) {
            // Sample half a block out along the normal, in the air in front of the face.
            float sx = pos.get(v * 3) + norm.get(v * 3) * 0.5f;
            float sy = pos.get(v * 3 + 1) + norm.get(v * 3 + 1) * 0.5f;
            float sz = pos.get(v * 3 + 2) + norm.get(v * 3 + 2) * 0.5f;
            // Colour is RGBA, four floats per vertex, so the alpha sits at offset 3.
            col.put(v * 4 + 3, exposureAt(heights, sx, sy, sz));
        }
        // Marks the buffer changed after its data was written in place.
        colBuf.setUpdateNeeded();
    }

    /** Average exposure of the columns within half a block of the point. */
    static float exposureAt(int[] heights, float x, float y, float z) {
        int x0 = clampColumn((int) Math.floor(x - 0.5f));
        // The epsilon keeps a point exactly on a column centre to one column: x = 5.5 gives only
        // column 5, while x = 5.2 spans columns 4 and 5.
        int x1 = clampColumn((int) Math.floor(x + 0.5f - 0.0001f));
        int z0 = clampColumn((int) Math.floor(z - 0.5f));
        int z1 = clampColumn((int) Math.floor(z + 0.5f - 0.0001f));
        float sum = 0;
        int count = 0;
        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                float depth = heights[columnIndex(cx, cz)] - y;
                // A column whose top occluder is at or below the point leaves it fully exposed.
                sum += depth <= 0 ? 1f : Math.max(0f, 1f - depth / FALLOFF);
                count++;
            }
        }
        return count == 0 ? 1f : sum / count;
    }

    private static int clampColumn(int c) {
        // Keeps lookups inside the padded ring, -1..SIZE.
        return c < -1 ? -1 : (c > SIZE ? SIZE : c);
    }
}
