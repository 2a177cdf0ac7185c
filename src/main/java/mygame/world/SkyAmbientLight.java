package mygame.world;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

import mygame.blocks.Block;

/**
 * Sky exposure around one chunk, computed in one pass.
 * <p>
 * Fills a voxel-resolution 3D grid covering the centre chunk plus a halo taken
 * from its eight neighbours; every mesh vertex then reads it with a few array
 * lookups.
 * </p>
 * <h3>Why it is a true 3D grid and not a heightmap</h3>
 * <p>
 * Light falls vertically in open air and sideways under an overhang. Cell
 * {@code (x,y,z)} holds {@code LEVELS - d} where {@code d} is the shortest
 * occluder-free path to a cell directly open to the sky; occluders hold
 * {@code -1}, so an enclosed space stays dark without special-casing.
 * </p>
 */
public final class SkyAmbientLight {

    public static final int EDIT_RADIUS = 8;

    /** Brightness of a cell directly open to the sky. */
    private static final int LEVELS = 8;
    /** Voxels taken from the neighbouring chunks on each side of the centre chunk. */
    private static final int HALO = 9;
    private static final int SIZE = ChunkData.CHUNK_SIZE;
    /** Grid edge length: one chunk plus the halo on both sides. */
    private static final int WIDTH = SIZE + 2 * HALO;                     // 34
    private static final int LAYER = WIDTH * WIDTH;                       // 1156

    /**
     * Flat 3D grid: {@code y} slices, each {@link #LAYER} cells, x running
     * fastest. Value 0‒8 is the brightness; {@code -1} is a voxel that blocks sky
     * and is never a source.
     */
    private final byte[] light;
    private final int height;

    /**
     * @param chunks the nine chunks around the centre, row by row: {@code cz = -1, 0, 1},
     *               each run as {@code cx = -1, 0, 1}; index 4 is the centre and
     *               must not be null. The others may be null.
     */
    public SkyAmbientLight(ChunkData[] chunks) {
        // Index 4 is the fallback column source for every missing neighbour, so it cannot be null.
        if (chunks.length != 9 || chunks[4] == null) {
            throw new IllegalArgumentException("Nine chunk slots required");
        }

        // The grid only needs to reach a little above the tallest chunk.
        int maxY = 0;
        for (ChunkData chunk : chunks) {
            if (chunk != null) {
                maxY = Math.max(maxY, chunk.getMaxY());
            }
        }
        // Two above the tallest block guarantees an all-air top layer that seeds the flood. The
        // height is capped at 256 layers.
        this.height = Math.min(ChunkData.HEIGHT, maxY + 2);
        this.light = new byte[LAYER * height];

        // Every cell is queued at most once, so the queue never needs more room
        // than the grid itself.
        int[] queue = new int[light.length];
        int head = 0;
        int tail = 0;

        for (int gz = -HALO; gz < SIZE + HALO; gz++) {
            for (int gx = -HALO; gx < SIZE + HALO; gx++) {
                int cx = Math.floorDiv(gx, SIZE);
                int cz = Math.floorDiv(gz, SIZE);
                // gx runs from -9 to 24, so floorDiv gives -1, 0 or 1; gx = -9 reads neighbour cx
                // = -1 at lx = 7.
                ChunkData chunk = chunks[(cz + 1) * 3 + (cx + 1)];
                int lx = Math.floorMod(gx, SIZE);
                int lz = Math.floorMod(gz, SIZE);
                if (chunk == null) {
                    // A missing neighbour borrows the nearest column of the centre chunk.
                    chunk = chunks[4];
                    // Clamping the grid coordinate copies the nearest edge column, so gx = -3
                    // reads lx = 0.
                    lx = Math.max(0, Math.min(SIZE - 1, gx));
                    lz = Math.max(0, Math.min(SIZE - 1, gz));
                }
                boolean sky = true;
                // The scan runs top-down. Air under the first occluder stays 0, which means
                // unvisited, until the flood reaches it.
                for (int y = height - 1; y >= 0; y--) {
                    int i = index(gx, y, gz);
                    if (blocksSky(chunk.getBlock(lx, y, lz))) {
                        light[i] = -1;
                        sky = false;            // nothing beneath sees the sky directly
                    } else if (sky) {
                        light[i] = LEVELS;
                        queue[tail++] = i;
                    }
                }
            }
        }

        // Breadth-first flood, so the first value written to a cell is its brightest.
        while (head < tail) {
            int i = queue[head++];
            // Each step loses 1, so a sky cell at 8 lights cells up to 7 steps away; a cell
            // reaching 1 spreads no further.
            int next = light[i] - 1;
            if (next <= 0) {
                continue;
            }
            // Inverse of index(): i = y * LAYER + z * WIDTH + x, with x and z already offset by
            // HALO.
            int x = i % WIDTH;
            int z = (i / WIDTH) % WIDTH;
            int y = i / LAYER;
            if (x > 0)          tail = spread(i - 1, next, queue, tail);
            if (x < WIDTH - 1)  tail = spread(i + 1, next, queue, tail);
            if (z > 0)          tail = spread(i - WIDTH, next, queue, tail);
            if (z < WIDTH - 1)  tail = spread(i + WIDTH, next, queue, tail);
            if (y > 0)          tail = spread(i - LAYER, next, queue, tail);
            if (y < height - 1) tail = spread(i + LAYER, next, queue, tail);
        }
    }

    /** Whether a block stops sky light. */
    public static boolean blocksSky(Block block) {
        return block != null && block.blocksSky();
    }

    private int spread(int i, int value, int[] queue, int tail) {
        // Only 0 is overwritten. Occluders at -1 and already-lit cells keep their values, so no
        // cell is queued twice and the queue cannot overflow.
        if (light[i] == 0) {                     // 0 is "unvisited", never sky
            light[i] = (byte) value;
            queue[tail++] = i;
        }
        return tail;
    }

    private static int index(int gx, int y, int gz) {
        // The HALO offset maps gx = -9 to column 0 and gx = 24 to column 33.
        return y * LAYER + (gz + HALO) * WIDTH + (gx + HALO);
    }

    /** Light at a continuous position, trilinearly interpolated over the
     *  eight surrounding voxel centres — so it changes smoothly and never steps. */
    public float at(float x, float y, float z) {
        // Voxel centres sit at +0.5. Shifting by half makes integer coordinates land on centres
        // for the trilinear weights.
        float px = x - 0.5f;
        float py = y - 0.5f;
        float pz = z - 0.5f;
        int x0 = (int) Math.floor(px);
        int y0 = (int) Math.floor(py);
        int z0 = (int) Math.floor(pz);
        float tx = px - x0;
        float ty = py - y0;
        float tz = pz - z0;

        float sum = 0;
        float weight = 0;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    int sx = x0 + dx;
                    int sy = y0 + dy;
                    int sz = z0 + dz;
                    float w = (dx == 0 ? 1 - tx : tx)
                            * (dy == 0 ? 1 - ty : ty)
                            * (dz == 0 ? 1 - tz : tz);
                    // Samples below y 0 or outside the halo carry no weight rather than a guessed
                    // value.
                    if (w <= 0 || sy < 0
                            || sx < -HALO || sx >= SIZE + HALO
                            || sz < -HALO || sz >= SIZE + HALO) {
                        continue;
                    }
                    // Above the grid is open sky.
                    int value = sy >= height ? LEVELS : light[index(sx, sy, sz)];
                    if (value < 0) {
                        continue;                // occluder
                    }
                    sum += w * value / (float) LEVELS;
                    weight += w;
                }
            }
        }
        // No usable sample nearby reads as dark.
        return weight == 0 ? 0 : sum / weight;
    }

    /**
     * Writes each vertex's light into {@code TexCoord5}.x, sampled half a voxel out
     * along the normal so a face reads the air in front of it.
     */
    public void bake(Mesh mesh) {
        FloatBuffer pos = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        FloatBuffer norm = mesh.getFloatBuffer(VertexBuffer.Type.Normal);
        int vertices = mesh.getVertexCount();

        float[] light = new float[vertices];
        for (int v = 0; v < vertices; v++) {
            // Positions are passed to at() unchanged, and at() reads them relative to the centre
            // chunk's corner.
            light[v] = at(pos.get(v * 3) + norm.get(v * 3) * 0.5f,
                          pos.get(v * 3 + 1) + norm.get(v * 3 + 1) * 0.5f,
                          pos.get(v * 3 + 2) + norm.get(v * 3 + 2) * 0.5f);
        }
        // One float per vertex, which gives TexCoord5 one component.
        mesh.setBuffer(VertexBuffer.Type.TexCoord5, 1, BufferUtils.createFloatBuffer(light));
    }
}
