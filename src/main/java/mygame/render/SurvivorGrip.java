/*
 * Precomputes closed-hand positions and normals for skinned geometry under a body and blends them
 * in when setClosed changes. The constructor measures the hand scale first, because bend depends
 * on it. It then moves each vertex weighted at least 0.5 to the left or right hand joint into that
 * joint's bind space, bends it, and maps it back. Only meshes with a moved vertex are deep-cloned
 * and kept as parts. setClosed rebuilds each part from its open arrays plus the delta of each
 * closed side, writing both current and bind-pose buffers.
 */
package mygame.render;

import com.jme3.anim.Armature;
import com.jme3.anim.Joint;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.mesh.IndexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Morphs the skinned hand meshes between open and closed (gripping) poses.
 */
final class SurvivorGrip {
    /**
     * Palm centre at unit hand scale, in the same units bend uses before scaling.
     */
    static final Vector3f CENTRE = new Vector3f(0f, 0.120f, -0.035f);
    /**
     * open and normals are bind-pose copies; closed and closedNormals hold index 0 for the left
     * hand and 1 for the right.
     */
    private record Part(Mesh mesh, float[] open, float[] normals, float[][] closed,
                        float[][] closedNormals) {}

    private final List<Part> parts = new ArrayList<>();
    /**
     * Both flags start false, matching the open meshes, so a first setClosed(false, false) does
     * nothing.
     */
    private boolean left;
    private boolean right;
    private final float handScale;

    SurvivorGrip(Spatial body, Armature rig) {
        handScale = handScale(body, rig);
        body.depthFirstTraversal(sp -> {
            if (!(sp instanceof Geometry geometry)) {
                return;
            }
            Mesh mesh = geometry.getMesh();
            VertexBuffer indices = mesh.getBuffer(VertexBuffer.Type.BoneIndex);
            FloatBuffer weights = mesh.getFloatBuffer(VertexBuffer.Type.BoneWeight);
            if (indices == null || weights == null) {
                return;
            }
            float[] open = values(mesh, VertexBuffer.Type.BindPosePosition, VertexBuffer.Type.Position);
            float[] normals = values(mesh, VertexBuffer.Type.BindPoseNormal, VertexBuffer.Type.Normal);
            if (open == null || normals == null) {
                return;
            }
            float[][] closed = {open.clone(), open.clone()};
            float[][] closedNormals = {normals.clone(), normals.clone()};
            IndexBuffer joints = IndexBuffer.wrapIndexBuffer(indices.getData());
            boolean changed = false;
            for (int side = 0; side < 2; side++) {
                // If a joint is missing, that side is skipped and its closed arrays stay equal to
                // open.
                Joint hand = rig.getJoint(side == 0 ? "handL" : "handR");
                if (hand == null) {
                    continue;
                }
                int jointIndex = rig.getJointIndex(hand);
                // The inverse model bind matrix takes bind-pose mesh coordinates into hand space;
                // its inverse maps bent points back.
                Matrix4f intoHand = hand.getInverseModelBindMatrix();
                Matrix4f intoMesh = intoHand.invert();
                for (int v = 0; v < open.length / 3; v++) {
                    float weight = 0f;
                    // Weights of up to four influences on this joint are summed, and the vertex
                    // moves only if the total reaches 0.5.
                    for (int j = 0; j < 4; j++) {
                        if (joints.get(v * 4 + j) == jointIndex) {
                            weight += weights.get(v * 4 + j);
                        }
                    }
                    if (weight < 0.5f) {
                        continue;
                    }
                    Vector3f p = intoHand.mult(vector(open, v));
                    Vector3f bent = bend(p, side);
                    // Points that bend leaves in place, such as palm vertices away from the thumb,
                    // are skipped.
                    if (p.distanceSquared(bent) < 1e-10f) {
                        continue;
                    }
                    put(closed[side], v, intoMesh.mult(bent));
                    // The bend's Jacobian columns are estimated by forward differences with step
                    // h; summing n.x, n.y and n.z times the crosses of those columns multiplies
                    // the normal by the cofactor matrix, which bends normals correctly up to a
                    // scale removed by normalising.
                    float h = 1e-4f;
                    Vector3f dx = bend(p.add(h, 0, 0), side).subtractLocal(bent).divideLocal(h);
                    Vector3f dy = bend(p.add(0, h, 0), side).subtractLocal(bent).divideLocal(h);
                    Vector3f dz = bend(p.add(0, 0, h), side).subtractLocal(bent).divideLocal(h);
                    Vector3f n = intoHand.multNormal(vector(normals, v), null);
                    Vector3f normal = dy.cross(dz).multLocal(n.x)
                            .addLocal(dz.cross(dx).multLocal(n.y))
                            .addLocal(dx.cross(dy).multLocal(n.z));
                    put(closedNormals[side], v, intoMesh.multNormal(normal, null).normalizeLocal());
                    changed = true;
                }
            }
            // The mesh is cloned only when it changes, so the one it came from is never rewritten
            // by setClosed.
            if (changed) {
                mesh = mesh.deepClone();
                geometry.setMesh(mesh);
                parts.add(new Part(mesh, open, normals, closed, closedNormals));
            }
        });
    }

    /** Palm centre scaled to this body's hand size. */
    Vector3f centre() {
        return CENTRE.mult(handScale);
    }

    /**
     * The largest y, in right-hand bind space, among vertices weighted over 0.5 to that joint is
     * divided by 0.2163 and clamped: 0.18 gives about 0.83, and 0.30 gives 1.20.
     */
    private static float handScale(Spatial body, Armature rig) {
        Joint hand = rig.getJoint("handR");
        if (hand == null) {
            return 1f;
        }
        int index = rig.getJointIndex(hand);
        // A one-element array lets the traversal lambda update the maximum.
        float[] length = {0f};
        body.depthFirstTraversal(sp -> {
            if (!(sp instanceof Geometry g)) {
                return;
            }
            Mesh mesh = g.getMesh();
            FloatBuffer weights = mesh.getFloatBuffer(VertexBuffer.Type.BoneWeight);
            VertexBuffer indices = mesh.getBuffer(VertexBuffer.Type.BoneIndex);
            float[] vertices = values(mesh, VertexBuffer.Type.BindPosePosition, VertexBuffer.Type.Position);
            if (weights == null || indices == null || vertices == null) {
                return;
            }
            IndexBuffer joints = IndexBuffer.wrapIndexBuffer(indices.getData());
            for (int v = 0; v < vertices.length / 3; v++) {
                for (int j = 0; j < 4; j++) {
                    if (joints.get(v * 4 + j) == index && weights.get(v * 4 + j) > 0.5f) {
                        length[0] = Math.max(length[0],
                                hand.getInverseModelBindMatrix().mult(vector(vertices, v)).y);
                    }
                }
            }
        });
        // With no such vertex, or only negative y, the maximum stays 0 and the scale is 1.
        return length[0] == 0f ? 1f : FastMath.clamp(length[0] / 0.2163f, 0.75f, 1.20f);
    }

    void setClosed(boolean left, boolean right) {
        // Buffers are rewritten only when a flag actually changes.
        if (this.left == left && this.right == right) {
            return;
        }
        this.left = left;
        this.right = right;
        for (Part p : parts) {
            float[] positions = p.open.clone();
            float[] normals = p.normals.clone();
            for (int side = 0; side < 2; side++) {
                if (side == 0 ? left : right) {
                    for (int i = 0; i < positions.length; i++) {
                        // Deltas are added per side, so a vertex moved by both hands gets both
                        // offsets.
                        positions[i] += p.closed[side][i] - p.open[i];
                        normals[i] += p.closedNormals[side][i] - p.normals[i];
                    }
                }
            }
            // Both current and bind-pose buffers get the blended data; write skips any type the
            // mesh lacks.
            write(p.mesh, VertexBuffer.Type.Position, positions);
            write(p.mesh, VertexBuffer.Type.BindPosePosition, positions);
            write(p.mesh, VertexBuffer.Type.Normal, normals);
            write(p.mesh, VertexBuffer.Type.BindPoseNormal, normals);
            p.mesh.updateBound();
        }
    }

    private Vector3f bend(Vector3f source, int side) {
        // Bending runs at unit hand scale, and the left side mirrors z so one set of constants
        // serves both hands.
        Vector3f p = source.divide(handScale);
        float sign = side == 0 ? -1f : 1f;
        float x = p.x;
        float y = p.y;
        float z = p.z * sign;
        // Weight of the thumb region, which is left out of the finger curl and shifted on its own.
        float thumb = FastMath.clamp((p.x - 0.027f) / 0.028f, 0f, 1f)
                * FastMath.clamp((-p.z * sign - 0.026f) / 0.027f, 0f, 1f)
                * FastMath.clamp((0.155f - p.y) / 0.020f, 0f, 1f);
        // Above y 0.120 fingers curl, turning 1 rad per 0.033 and at most 3.05 rad: y 0.153 and z
        // 0 give radius 0.0528, so y becomes about 0.1644 and z about -0.0045; full thumb weight
        // keeps the original point.
        if (y > 0.120f) {
            float along = y - 0.120f;
            float angle = Math.min(3.05f, along / 0.033f);
            float radius = Math.max(0.012f, 0.033f + z + 0.60f * along);
            y = FastMath.interpolateLinear(1f - thumb, y, 0.120f + radius * FastMath.sin(angle));
            z = FastMath.interpolateLinear(1f - thumb, z, -0.033f + radius * FastMath.cos(angle));
        }
        // The thumb offset applies at any height, scaled by its weight.
        x -= 0.014f * thumb;
        y += 0.024f * thumb;
        z += 0.009f * thumb;
        // The mirror on z is undone and the hand scale restored.
        return new Vector3f(x, y, z * sign).multLocal(handScale);
    }

    /**
     * The whole buffer up to its limit is copied through a duplicate, so the buffer's own position
     * is not moved.
     */
    private static float[] values(Mesh mesh, VertexBuffer.Type preferred, VertexBuffer.Type fallback) {
        FloatBuffer buffer = mesh.getFloatBuffer(preferred);
        if (buffer == null) {
            buffer = mesh.getFloatBuffer(fallback);
        }
        if (buffer == null) {
            return null;
        }
        float[] result = new float[buffer.limit()];
        buffer.duplicate().rewind().get(result);
        return result;
    }

    private static Vector3f vector(float[] values, int vertex) {
        int i = vertex * 3;
        return new Vector3f(values[i], values[i + 1], values[i + 2]);
    }

    private static void put(float[] values, int vertex, Vector3f p) {
        int i = vertex * 3;
        values[i] = p.x;
        values[i + 1] = p.y;
        values[i + 2] = p.z;
    }

    private static void write(Mesh mesh, VertexBuffer.Type type, float[] values) {
        VertexBuffer buffer = mesh.getBuffer(type);
        if (buffer != null) {
            buffer.updateData(BufferUtils.createFloatBuffer(values));
        }
    }
}
