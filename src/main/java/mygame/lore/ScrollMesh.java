package mygame.lore;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

/**
 * Hand-built scroll geometry: a parchment quad between two rod quads.
 *
 * As the scroll opens, the parchment quad widens and shows a growing
 * middle slice of the texture; the rod quads keep their own edge slices.
 */
final class ScrollMesh extends Mesh {

    // Fraction of the width and of the texture given to each rod.
    static final float ROLL_U = 0.094f;
    /**
     * The buffer sizes follow from this: 3 quads x 4 vertices x 3 floats = 36 positions, and x 2
     * floats = 24 texcoords.
     */
    private static final int QUADS = 3; // left rod, parchment, right rod

    private final FloatBuffer pos = BufferUtils.createFloatBuffer(36);
    private final FloatBuffer tex = BufferUtils.createFloatBuffer(24);
    /**
     * Starting at -1 makes the constructor's set(1, 1, 1) rebuild instead of returning early.
     */
    private float lastW = -1, lastH = -1, lastP = -1;

    ScrollMesh() {
        short[] index = new short[QUADS * 6];
        for (int q = 0; q < QUADS; q++) {
            // Two triangles per quad, (v, v+1, v+2) and (v, v+2, v+3), counter-clockwise seen from
            // +z.
            int v = q * 4, i = q * 6;
            index[i] = (short) v;     index[i + 1] = (short) (v + 1);
            index[i + 2] = (short) (v + 2);
            index[i + 3] = (short) v; index[i + 4] = (short) (v + 2);
            index[i + 5] = (short) (v + 3);
        }
        setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(index));
        // set() calls updateData on these buffers, so it must run after they are attached.
        setBuffer(VertexBuffer.Type.Position, 3, pos);
        setBuffer(VertexBuffer.Type.TexCoord, 2, tex);
        getBuffer(VertexBuffer.Type.Position).setUsage(VertexBuffer.Usage.Dynamic);
        getBuffer(VertexBuffer.Type.TexCoord).setUsage(VertexBuffer.Usage.Dynamic);
        set(1f, 1f, 1f);
    }

    /** Rebuilds the quads. Cheap no-op when state is unchanged. */
    void set(float w, float h, float p) {
        if (w == lastW && h == lastH && p == lastP) return;
        lastW = w; lastH = h; lastP = p;
        // Rod widths are ROLL_U of w; opening moves the rods outward and
        // widens only the parchment between them.
        float[] x = edges(w, p);
        float[] u = window(p);
        // clear rewinds for writing, and flip then limits the buffers to exactly the 36 and 24
        // floats written.
        pos.clear(); tex.clear();
        // Rods: their texture slice maps onto their own quad.
        quad(x[0], x[1], h, 0, ROLL_U);
        // Parchment: a middle slice that never reaches the rod slices.
        quad(x[1], x[2], h, u[0], u[1]);
        quad(x[2], x[3], h, 1f - ROLL_U, 1f);
        pos.flip(); tex.flip();
        getBuffer(VertexBuffer.Type.Position).updateData(pos);
        getBuffer(VertexBuffer.Type.TexCoord).updateData(tex);
        // Refresh the bound so culling matches the new vertices.
        updateBound();
    }

    private void quad(float x0, float x1, float h, float u0, float u1) {
        pos.put(x0).put(0).put(0);
        pos.put(x1).put(0).put(0);
        pos.put(x1).put(h).put(0);
        pos.put(x0).put(h).put(0);
        tex.put(u0).put(0);
        tex.put(u1).put(0);
        tex.put(u1).put(1);
        tex.put(u0).put(1);
    }

    /** Four edges {r0, pL, pR, r1} for opening width w and progress p. */
    static float[] edges(float w, float p) {
        float rod = ROLL_U * w;
        // Example with w = 1: p = 1 gives {0, 0.094, 0.906, 1}, and p = 0 gives {0.406, 0.5, 0.5,
        // 0.594}, with the rods touching and no parchment.
        float half = ((w / 2f) - rod) * p;
        float cx = w / 2f;
        return new float[]{cx - half - rod, cx - half, cx + half, cx + half + rod};
    }

    /**
     * The middle texture window at progress p: a sliver around u=0.5 that
     * widens until it meets the rod slices at p=1.
     */
    static float[] window(float p) {
        // The texture span (1 - 2 x ROLL_U) x p equals the parchment width divided by w, so
        // opening reveals more text instead of stretching it. p = 0 gives {0.5, 0.5}, and p = 1
        // gives {0.094, 0.906}.
        float half = (0.5f - ROLL_U) * p;
        return new float[]{0.5f - half, 0.5f + half};
    }
}
