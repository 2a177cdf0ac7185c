/*
 * Builds a fading, camera-facing ribbon behind a flying arrow from a short history of tail
 * positions. Each update records the point one arrow length behind the tip, drops samples that are
 * too old or over capacity, and rebuilds the mesh buffers of a single geometry from what remains.
 * The geometry stays hidden while fewer than two samples exist. Callers attach geometry() to the
 * scene and call update once per frame; clear empties the history and detaches the geometry.
 */
package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.util.ArrayDeque;

/** A lightweight camera-facing streak trailing behind the arrow's tail. */
public final class ArrowFlightTrail {
    /**
     * Seconds a sample stays in the trail; its alpha fades linearly to zero over this span.
     */
    private static final float DURATION = 0.075f;
    /**
     * Upper bound on kept samples, which also limits the mesh to twice this many vertices.
     */
    private static final int CAPACITY = 16;

    /**
     * Newest sample at the front and oldest at the back, so trimming always pops from the back.
     */
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private final Geometry geometry = new Geometry("ArrowFlightTrail", new Mesh());
    /**
     * Trail clock that only moves forward; sample ages are measured against it.
     */
    private float time;

    private record Sample(Vector3f position, float time) {}

    public ArrowFlightTrail(AssetManager assets) {
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setBoolean("VertexColor", true);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getAdditionalRenderState().setDepthWrite(false);
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        geometry.setMaterial(mat);
        geometry.setQueueBucket(RenderQueue.Bucket.Transparent);
        geometry.setShadowMode(RenderQueue.ShadowMode.Off);
        // Hidden until an update produces at least two samples.
        geometry.setCullHint(Spatial.CullHint.Always);
    }

    public Geometry geometry() { return geometry; }

    public void update(Vector3f arrowTip, Vector3f velocity, Vector3f cameraPosition, float tpf) {
        // Negative frame times are ignored so ages never become negative.
        time += Math.max(0f, tpf);
        Vector3f direction = velocity.normalize();
        Vector3f base = arrowTip.subtract(direction.mult(ArrowVisual.LENGTH));
        samples.addFirst(new Sample(base, time));
        // Age usually limits the trail before CAPACITY does: at tpf 0.0167, ages 0, 0.017, 0.033,
        // 0.05 and 0.067 survive, and 0.083 is dropped, leaving five samples.
        while (samples.size() > CAPACITY
                || (!samples.isEmpty() && time - samples.peekLast().time > DURATION)) {
            samples.removeLast();
        }
        // A single point cannot form a quad, so the trail is hidden until a second sample arrives.
        if (samples.size() < 2) {
            geometry.setCullHint(Spatial.CullHint.Always);
            return;
        }

        int sampleCount = samples.size();
        // Each sample gives two edge vertices, with 3 position floats and 4 color floats each.
        float[] positions = new float[sampleCount * 6];
        float[] colors = new float[sampleCount * 8];
        // Each gap between consecutive samples becomes one quad made of two triangles.
        int[] indices = new int[(sampleCount - 1) * 6];
        int index = 0;
        for (Sample sample : samples) {
            // camera-facing ribbon; width grows with distance within fixed limits
            Vector3f toCamera = cameraPosition.subtract(sample.position);
            // Crossing the flight direction with the view vector gives an offset perpendicular to
            // both, so the ribbon's flat side faces the camera.
            Vector3f side = direction.cross(toCamera);
            // When the camera looks along the flight line the cross product vanishes, so a world
            // axis that is not near the direction is used instead.
            if (side.lengthSquared() < 0.000001f) {
                Vector3f worldAxis = Math.abs(direction.y) < 0.95f ? Vector3f.UNIT_Y : Vector3f.UNIT_X;
                side = direction.cross(worldAxis);
            }
            // Half-width is 0.0012 per unit of camera distance, clamped to [0.012, 0.045]: 20
            // units gives 0.024, 5 units clamps up to 0.012, and beyond 37.5 units it stays 0.045.
            side.normalizeLocal().multLocal(FastMath.clamp(toCamera.length() * 0.0012f, 0.012f, 0.045f));
            float age = time - sample.time;
            // A new sample starts at alpha 0.38 and reaches 0 at DURATION; for example, age 0.0375
            // gives 0.19.
            float alpha = Math.max(0f, 1f - age / DURATION) * 0.38f;
            // The oldest sample is forced transparent so the tail fades out instead of ending in a
            // hard edge.
            if (index == sampleCount - 1) alpha = 0f;
            for (int edge = 0; edge < 2; edge++) {
                Vector3f p = sample.position.add(side.mult(edge == 0 ? -1f : 1f));
                positions[index * 6 + edge * 3] = p.x;
                positions[index * 6 + edge * 3 + 1] = p.y;
                positions[index * 6 + edge * 3 + 2] = p.z;
                colors[index * 8 + edge * 4] = 0.86f;
                colors[index * 8 + edge * 4 + 1] = 0.81f;
                colors[index * 8 + edge * 4 + 2] = 0.66f;
                colors[index * 8 + edge * 4 + 3] = alpha;
            }
            if (index < sampleCount - 1) {
                int a = index * 2;
                int at = index * 6;
                // Vertices 2i and 2i+1 are the two edges of sample i; the two triangles join them
                // to vertices 2i+2 and 2i+3 of the next sample.
                indices[at] = a; indices[at + 1] = a + 1; indices[at + 2] = a + 2;
                indices[at + 3] = a + 1; indices[at + 4] = a + 3; indices[at + 5] = a + 2;
            }
            index++;
        }

        Mesh mesh = geometry.getMesh();
        // Buffers are replaced on every update because the sample count varies, and the bound is
        // recomputed so culling follows the new positions.
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(positions));
        mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(colors));
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices));
        mesh.setDynamic();
        mesh.updateBound();
        geometry.setCullHint(Spatial.CullHint.Inherit);
    }

    public void clear() {
        samples.clear();
        // The trail clock keeps running, and the next update hides the geometry again until two
        // new samples exist.
        geometry.removeFromParent();
    }
}
