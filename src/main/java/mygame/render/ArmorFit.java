/*
 * Reshapes armor part meshes so the lower chest front stands off the body. clearLowerChestFront
 * copies each geometry's vertex positions and shifts qualifying front vertices along x. It gives a
 * geometry a deep-cloned mesh with the new positions and rebuilt normals only if a vertex moved.
 * updateNormals sums unnormalized triangle cross products at each corner vertex, then normalizes
 * them.
 */
package mygame.render;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

final class ArmorFit {
    private ArmorFit() {}

    /**
     * Pushes front vertices (positive x) between heights 0.16 and 0.36 slightly further forward,
     * less so higher up, and recomputes the normals of changed meshes.
     */
    static void clearLowerChestFront(Spatial part) {
        part.depthFirstTraversal(spatial -> {
            if (!(spatial instanceof Geometry geometry)) return;
            FloatBuffer positions = geometry.getMesh().getFloatBuffer(VertexBuffer.Type.Position);
            if (positions == null) return;
            // Reading through a duplicate leaves the mesh buffer's own position untouched. The
            // loop treats the floats as x, y, z triples.
            float[] vertices = new float[positions.limit()];
            positions.duplicate().rewind().get(vertices);
            boolean moved = false;
            for (int i = 0; i < vertices.length; i += 3) {
                float x = vertices[i], y = vertices[i + 1];
                // The bounds are a little wider than 0.16 to 0.36, so vertices lying on those
                // heights still qualify despite float rounding.
                if (x <= 0f || y < 0.1599f || y > 0.3601f) continue;
                float t = FastMath.clamp((y - 0.16f) / 0.2f, 0f, 1f);
                float lift = 0.014f - 0.008f * t;
                // The shift fades in over the first 0.065 of x. For example, y = 0.26 gives t =
                // 0.5 and lift 0.010, and x = 0.03 then moves by 0.010 × 0.46 ≈ 0.0046.
                vertices[i] = x + lift * FastMath.clamp(x / 0.065f,
                        0f, 1f);
                moved = true;
            }
            if (!moved) return;
            // A clone is changed rather than the shared mesh, so other geometries using that mesh
            // keep their shape.
            Mesh copy = geometry.getMesh().deepClone();
            copy.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(vertices));
            updateNormals(copy, vertices);
            // Collision data and bounds are rebuilt because they were computed from the old
            // positions.
            copy.clearCollisionData(); copy.updateBound(); geometry.setMesh(copy);
        });
    }

    /** Recomputes vertex normals from area-weighted face normals, if the mesh has a normal buffer. */
    private static void updateNormals(Mesh mesh, float[] v) {
        if (mesh.getBuffer(VertexBuffer.Type.Normal) == null) return;
        float[] normals = new float[v.length];
        int[] tri = new int[3];
        Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f();
        for (int i = 0; i < mesh.getTriangleCount(); i++) {
            mesh.getTriangle(i, tri);
            int ia = tri[0] * 3, ib = tri[1] * 3, ic = tri[2] * 3;
            a.set(v[ia], v[ia + 1], v[ia + 2]); b.set(v[ib], v[ib
                    + 1], v[ib + 2]).subtractLocal(a); c.set(v[ic], v[ic
                    + 1], v[ic + 2]).subtractLocal(a); b.crossLocal(c);
            // A cross product's length is twice the triangle's area, so larger faces weigh more in
            // each vertex normal.
            for (int index : tri) { int n = index * 3; normals[n] += b.x; normals[n + 1] += b.y; normals[n + 2] += b.z; }
        }
        for (int i = 0; i < normals.length; i += 3) {
            a.set(normals[i], normals[i + 1], normals[i + 2]).normalizeLocal();
            normals[i] = a.x; normals[i + 1] = a.y; normals[i + 2] = a.z;
        }
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals));
    }
}
