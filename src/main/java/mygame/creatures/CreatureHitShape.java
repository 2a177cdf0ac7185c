/*
 * Casts rays against the real triangles of a model's geometries, and moves skinned meshes into
 * their current pose on the CPU before testing them. The constructor walks the model twice. The
 * first pass maps each skinned mesh to the armature of the SkinningControl that targets it. The
 * second pass builds one Part per geometry that has triangles. raycast asks each visible part in
 * turn, computes each armature's skinning matrices once per call, and lowers the distance limit to
 * the nearest hit so far. Parts reuse scratch vectors and boxes, so overlapping calls on one
 * instance would share those buffers.
 */
package mygame.creatures;

import com.jme3.anim.Armature;
import com.jme3.anim.SkinningControl;
import com.jme3.bounding.BoundingBox;
import com.jme3.math.Matrix4f;
import com.jme3.math.Ray;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.mesh.IndexBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A posed hit volume built from a model's visible meshes, following the
 * current skinning pose where the mesh is animated.
 */
final class CreatureHitShape {
    /**
     * Holds one entry per geometry that had triangles when the shape was built; geometries
     * attached to the model later are not included.
     */
    private final List<Part> parts = new ArrayList<>();

    CreatureHitShape(Spatial model) {
        // Keyed by instance, so each mesh matches only the exact Mesh objects that a
        // SkinningControl lists as targets.
        Map<Mesh, Armature> armatures = new IdentityHashMap<>();
        model.depthFirstTraversal(spatial -> {
            SkinningControl skinning = spatial.getControl(SkinningControl.class);
            if (skinning == null) {
                return;
            }
            for (Mesh mesh : skinning.getTargets()) {
                armatures.put(mesh, skinning.getArmature());
            }
        });
        // Runs after the first pass so every skinned mesh already has its armature; a geometry
        // with no entry gets a null armature and is treated as static.
        model.depthFirstTraversal(spatial -> {
            if (spatial instanceof Geometry geometry && geometry.getMesh().getTriangleCount() > 0) {
                parts.add(new Part(geometry, armatures.get(geometry.getMesh())));
            }
        });
    }

    /** Nearest triangle hit, or infinity if the ray misses this creature. */
    float raycast(Ray ray, float limit) {
        float nearest = Float.POSITIVE_INFINITY;
        // Per-call cache, so parts driven by one armature share a single computeSkinningMatrices
        // result.
        Map<Armature, Matrix4f[]> poses = new IdentityHashMap<>();
        for (Part part : parts) {
            if (!visible(part.geometry)) {
                continue;
            }
            Matrix4f[] pose = part.rig == null ? null
                    : poses.computeIfAbsent(part.rig, Armature::computeSkinningMatrices);
            // Passing the smaller of limit and the best hit lets later parts reject farther boxes
            // early; for example, with limit 10 and a first hit at 4, the next part tests against
            // 4.
            float distance = part.raycast(ray, Math.min(limit, nearest), pose);
            if (distance < nearest) {
                nearest = distance;
            }
        }
        return nearest;
    }

    /**
     * Walks up through the parents to the root; only an explicit local Always hides the geometry,
     * and every other hint counts as visible.
     */
    private static boolean visible(Spatial spatial) {
        for (Spatial test = spatial; test != null; test = test.getParent()) {
            if (test.getLocalCullHint() == Spatial.CullHint.Always) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-geometry copy of the mesh data, taken once, so each raycast can re-pose the vertices
     * from plain arrays.
     */
    private static final class Part {
        final Geometry geometry;
        final Armature rig;
        /**
         * bind holds the undeformed mesh-space positions, and posed is overwritten on every
         * raycast.
         */
        final Vector3f[] bind;
        final Vector3f[] posed;
        final int[] triangles;
        /**
         * joints and weights hold influences entries per vertex, with vertex v's slot w at index
         * v*influences+w.
         */
        final int[] joints;
        final float[] weights;
        final int influences;
        /**
         * Each joint's box encloses the bind positions of the vertices it weights above zero; it
         * is null for joints that move no vertex.
         */
        final BoundingBox[] jointBounds;
        final BoundingBox staticBounds;
        final BoundingBox scratch = new BoundingBox();
        final BoundingBox bounds = new BoundingBox();
        final Vector3f transformed = new Vector3f();
        final Vector3f contact = new Vector3f();

        Part(Geometry geometry, Armature armature) {
            this.geometry = geometry;
            Mesh mesh = geometry.getMesh();
            // A mesh without a BoneWeight buffer stays static even when a skinning control targets
            // it.
            this.rig = mesh.getBuffer(VertexBuffer.Type.BoneWeight) == null ? null : armature;
            // Prefers BindPosePosition, because on an animated mesh the Position buffer may
            // already hold a deformed pose.
            FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.BindPosePosition);
            if (positions == null) {
                positions = mesh.getFloatBuffer(VertexBuffer.Type.Position);
            }
            bind = new Vector3f[mesh.getVertexCount()];
            posed = new Vector3f[bind.length];
            for (int v = 0; v < bind.length; v++) {
                // Uses absolute gets, so the buffer's position is left unchanged; vertex v
                // occupies floats 3v to 3v+2.
                bind[v] = new Vector3f(positions.get(v * 3), positions.get(v * 3 + 1),
                        positions.get(v * 3 + 2));
                posed[v] = new Vector3f();
            }
            triangles = new int[mesh.getTriangleCount() * 3];
            int[] triangle = new int[3];
            for (int t = 0; t < mesh.getTriangleCount(); t++) {
                mesh.getTriangle(t, triangle);
                System.arraycopy(triangle, 0, triangles, t * 3, 3);
            }
            staticBounds = new BoundingBox();
            // duplicate plus rewind lets the box cover the whole buffer without moving the mesh
            // buffer's own position.
            staticBounds.computeFromPoints(positions.duplicate().rewind());
            if (this.rig == null) {
                influences = 0;
                joints = null;
                weights = null;
                jointBounds = null;
            } else {
                VertexBuffer weightBuffer = mesh.getBuffer(VertexBuffer.Type.BoneWeight);
                // With 4 components per vertex, vertex v's weights sit at 4v to 4v+3.
                influences = weightBuffer.getNumComponents();
                FloatBuffer values = (FloatBuffer) weightBuffer.getData();
                IndexBuffer indices = IndexBuffer
                        .wrapIndexBuffer(mesh.getBuffer(VertexBuffer.Type.BoneIndex).getData());
                weights = new float[bind.length * influences];
                joints = new int[weights.length];
                jointBounds = new BoundingBox[this.rig.getJointCount()];
                for (int i = 0; i < weights.length; i++) {
                    weights[i] = values.get(i);
                    joints[i] = indices.get(i);
                    // Zero-weight slots still store their joint index but never grow that joint's
                    // box.
                    if (weights[i] <= 0f) {
                        continue;
                    }
                    // Integer division maps a slot back to its vertex; with 4 influences, slot 9
                    // is vertex 2.
                    Vector3f p = bind[i / influences];
                    BoundingBox b = jointBounds[joints[i]];
                    if (b == null) {
                        jointBounds[joints[i]] = new BoundingBox(p, 0, 0, 0);
                    } else {
                        b.mergeLocal(new BoundingBox(p, 0, 0, 0));
                    }
                }
            }
        }

        /**
         * Rejects the part with a world-space box first, then poses every vertex and tests every
         * triangle in mesh space, and converts each hit back to a world distance.
         */
        float raycast(Ray ray, float limit, Matrix4f[] pose) {
            Transform world = geometry.getWorldTransform();
            if (pose == null) {
                staticBounds.transform(world, bounds);
            } else {
                // The skinned box is the union of each joint's bind box moved by that joint's
                // skinning matrix; the first box is copied, not merged, so the previous call's
                // bounds do not leak in.
                boolean first = true;
                for (int j = 0; j < jointBounds.length; j++) {
                    if (jointBounds[j] == null) {
                        continue;
                    }
                    jointBounds[j].transform(pose[j], scratch);
                    if (first) {
                        bounds.setCenter(scratch.getCenter());
                        bounds.setXExtent(scratch.getXExtent());
                        bounds.setYExtent(scratch.getYExtent());
                        bounds.setZExtent(scratch.getZExtent());
                        first = false;
                    } else {
                        bounds.mergeLocal(scratch);
                    }
                }
                // The mesh-space union is moved to world space through scratch and then copied
                // back into bounds.
                bounds.transform(world, scratch);
                bounds.setCenter(scratch.getCenter());
                bounds.setXExtent(scratch.getXExtent());
                bounds.setYExtent(scratch.getYExtent());
                bounds.setZExtent(scratch.getZExtent());
            }
            // Gives up when the ray origin is farther from the box than limit, or when the ray
            // misses the box.
            if (bounds.distanceToEdge(ray.getOrigin()) > limit || !bounds.intersects(ray)) {
                return Float.POSITIVE_INFINITY;
            }
            // The ray is brought into mesh space so the posed vertices need no world transform.
            Matrix4f inverse = geometry.getWorldMatrix().invert();
            Vector3f localDirection = inverse.multNormal(ray.getDirection(), new Vector3f());
            // For a geometry scaled by 2, a unit world direction becomes length 0.5, so a
            // mesh-space hit at 3 becomes 3 / 0.5 = 6 world units.
            float distanceScale = localDirection.length();
            Ray localRay = new Ray(inverse.mult(ray.getOrigin(), new Vector3f()),
                    localDirection.normalizeLocal());
            // Linear blend skinning: each posed vertex is the sum of weight times skinning matrix
            // times bind position.
            for (int v = 0; v < bind.length; v++) {
                Vector3f p = posed[v];
                if (pose == null) {
                    p.set(bind[v]);
                    continue;
                }
                p.set(0f, 0f, 0f);
                for (int w = 0; w < influences; w++) {
                    int i = v * influences + w;
                    // The negated test also skips NaN weights.
                    if (!(weights[i] > 0f)) {
                        continue;
                    }
                    pose[joints[i]].mult(bind[v], transformed);
                    p.addLocal(transformed.multLocal(weights[i]));
                }
            }
            float nearest = Float.POSITIVE_INFINITY;
            // Tests every triangle with no spatial index, so the cost grows with the triangle
            // count.
            for (int t = 0; t < triangles.length; t += 3) {
                if (!localRay.intersectWhere(posed[triangles[t]], posed[triangles[t + 1]],
                        posed[triangles[t + 2]], contact)) {
                    continue;
                }
                float distance = localRay.getOrigin().distance(contact) / distanceScale;
                // Drops hits beyond limit and keeps the smallest of the rest.
                if (distance >= 0f && distance <= limit && distance < nearest) {
                    nearest = distance;
                }
            }
            return nearest;
        }
    }
}
