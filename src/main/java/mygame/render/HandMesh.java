/*
 * Mirrors a mesh in place across the YZ plane by negating the X of every position, normal and
 * tangent, and the tangent's handedness sign when it has four components. It then rebuilds the
 * index buffer with each triangle's last two corners swapped, so the front faces survive the
 * mirror. Applying it twice restores the original geometry.
 */
package mygame.render;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

/**
 * Mirrors a mesh along X, flipping normals and tangents and reversing the
 * triangle winding so faces keep pointing outward.
 */
public final class HandMesh {
    private HandMesh() {}

    public static void mirrorX(Mesh mesh) {
        for (VertexBuffer.Type type : new VertexBuffer.Type[] {
                VertexBuffer.Type.Position, VertexBuffer.Type.Normal, VertexBuffer.Type.Tangent}) {
            VertexBuffer buffer = mesh.getBuffer(type);
            if (buffer == null) continue;
            FloatBuffer values = (FloatBuffer) buffer.getData();
            int components = buffer.getNumComponents();
            // Steps one vertex at a time, so only each vertex's first (X) component is changed.
            for (int i = 0; i < values.limit(); i += components) {
                values.put(i, -values.get(i));
                // The fourth tangent component stores handedness, which a mirror inverts.
                if (type == VertexBuffer.Type.Tangent && components == 4) {
                    values.put(i + 3, -values.get(i + 3));
                }
            }
            buffer.setUpdateNeeded();
        }

        int[] indices = new int[mesh.getTriangleCount() * 3];
        int[] triangle = new int[3];
        for (int i = 0; i < mesh.getTriangleCount(); i++) {
            mesh.getTriangle(i, triangle);
            indices[i * 3] = triangle[0];
            // Swapping the second and third corners reverses the winding, e.g. (0,1,2) becomes
            // (0,2,1).
            indices[i * 3 + 1] = triangle[2];
            indices[i * 3 + 2] = triangle[1];
        }
        mesh.clearBuffer(VertexBuffer.Type.Index);
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices));
        mesh.updateBound();
    }
}
