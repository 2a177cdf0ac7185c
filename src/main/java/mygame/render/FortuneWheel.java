/*
 * Builds a flat, vertex-coloured seal model as three geometries: a carved face of rings,
 * alternating sectors and diamond inlays; a needle inside its own node; and a hub. Each part is
 * collected by a small builder as plain triangle lists and then turned into a geometry. Layers
 * stack along Z by small offsets, from the dark backing disc at -0.012 up to the hub at 0.060.
 * Stacking them this way keeps the needle above the face and the hub over the needle's base. The
 * lit flag picks the material and the shadow mode. angle() later turns the needle by looking up
 * the node that create() named.
 */
package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds the fortune seal: a carved wheel face, a rotatable needle and a hub. */
public final class FortuneWheel {
    /**
     * Used both for the coloured wedges and for the tessellation of every ring, so each ring has
     * 12 sectors × 4 steps × 2 triangles = 96 triangles.
     */
    public static final int SECTORS = 12;
    public static final ColorRGBA GOLD = new ColorRGBA(0.88f, 0.54f, 0.17f, 1f);
    public static final ColorRGBA RED = new ColorRGBA(0.36f, 0.075f, 0.055f, 1f);
    private FortuneWheel() {}

    public static Node create(AssetManager assets, boolean lit) {
        Node root = new Node("FortuneSeal");
        Builder face = new Builder();
        face.ring(0f, 1.04f, -0.012f, new ColorRGBA(.16f, .075f, .025f, 1f));
        face.ring(.96f, 1.02f, 0.005f, GOLD);
        face.ring(.83f, .95f, .007f, new ColorRGBA(.25f, .14f, .055f, 1f));
        for (int i = 0; i < SECTORS; i++) {
            // Each wedge is inset by 0.012 rad on both sides, leaving a thin gap where the dark
            // backing shows through; for i = 0 the wedge spans 0.012 to about 0.5116 rad.
            float a = i * FastMath.TWO_PI / SECTORS + .012f;
            float b = (i + 1) * FastMath.TWO_PI / SECTORS - .012f;
            face.sector(.19f, .82f, a, b, .012f, i % 2 == 0 ? GOLD : RED);
            float middle = (a + b) * .5f;
            // Even (gold) wedges get two inlays, at radii 0.59 and 0.69; odd (red) wedges get one,
            // at 0.59. Each inlay's colour contrasts with its wedge.
            for (int j = 0; j < (i % 2 == 0 ? 2 : 1); j++)
                face.diamond(FastMath.cos(middle) * (.59f + j * .10f),
                        FastMath.sin(middle) * (.59f + j * .10f), .024f, .031f,
                        i % 2 == 0 ? new ColorRGBA(.26f, .13f, .04f, 1f)
                                : new ColorRGBA(.88f, .62f, .34f, 1f));
            // A small gold stud at radius 0.9 sits on the 0.83–0.95 band, one per wedge.
            face.diamond(FastMath.cos(middle) * .9f, FastMath.sin(middle) * .9f,
                    .02f, .018f, GOLD);
        }
        root.attachChild(face.geometry(assets, lit, "CarvedWheel"));

        // The needle has its own node so that angle() can rotate it alone about the seal's origin.
        Node pointer = new Node("FortuneNeedle");
        Builder needle = new Builder();
        // At zero rotation the tip points along +X at radius 0.76, and the hub at z 0.060 hides
        // the base near radius 0.10.
        needle.triangle(new Vector3f(.10f, -.025f, .045f),
                new Vector3f(.76f, 0f, .045f), new Vector3f(.10f, .025f, .045f),
                new ColorRGBA(1f, .87f, .55f, 1f));
        pointer.attachChild(needle.geometry(assets, lit, "BrassNeedle"));
        root.attachChild(pointer);

        Builder hub = new Builder();
        hub.ring(0f, .14f, .060f, new ColorRGBA(.20f, .10f, .035f, 1f));
        hub.diamond(0f, 0f, .065f, .09f, GOLD);
        root.attachChild(hub.geometry(assets, lit, "SealHub"));
        root.setShadowMode(lit ? RenderQueue.ShadowMode.CastAndReceive
                : RenderQueue.ShadowMode.Off);
        return root;
    }

    /**
     * Rotates the needle about Z, with 0 rad pointing along +X; the seal must come from create(),
     * because the needle is found by its node name.
     */
    public static void angle(Node seal, float radians) {
        seal.getChild("FortuneNeedle").setLocalRotation(
                new Quaternion().fromAngleAxis(radians, Vector3f.UNIT_Z));
    }

    /**
     * Holds unindexed triangles: three entries per triangle, with position and colour kept as
     * parallel lists of equal length.
     */
    private static final class Builder {
        final List<Vector3f> positions = new ArrayList<>();
        final List<ColorRGBA> colors = new ArrayList<>();
        void triangle(Vector3f a, Vector3f b, Vector3f d, ColorRGBA color) {
            positions.add(a); positions.add(b); positions.add(d);
            colors.add(color); colors.add(color); colors.add(color);
        }
        /**
         * Splits one annular wedge into four angular steps of two triangles each; q and t lie on
         * the inner edge and r and s on the outer edge.
         */
        void sector(float inner, float outer, float a, float b, float z, ColorRGBA color) {
            final int steps = 4;
            for (int i = 0; i < steps; i++) {
                float u = FastMath.interpolateLinear(i / (float) steps, a, b);
                float v = FastMath.interpolateLinear((i + 1f) / steps, a, b);
                Vector3f q = new Vector3f(FastMath.cos(u) * inner, FastMath.sin(u) * inner, z);
                Vector3f r = new Vector3f(FastMath.cos(u) * outer, FastMath.sin(u) * outer, z);
                Vector3f s = new Vector3f(FastMath.cos(v) * outer, FastMath.sin(v) * outer, z);
                Vector3f t = new Vector3f(FastMath.cos(v) * inner, FastMath.sin(v) * inner, z);
                triangle(q, r, s, color); triangle(q, s, t, color);
            }
        }
        /**
         * A full annulus made of SECTORS wedges with no gaps; an inner radius of 0 gives a disc
         * whose inner triangles collapse at the centre.
         */
        void ring(float inner, float outer, float z, ColorRGBA color) {
            for (int i = 0; i < SECTORS; i++)
                sector(inner, outer, i * FastMath.TWO_PI / SECTORS,
                        (i + 1) * FastMath.TWO_PI / SECTORS, z, color);
        }
        /**
         * A square turned 45°, with size as the distance from the centre to each corner.
         */
        void diamond(float x, float y, float z, float size, ColorRGBA color) {
            Vector3f a = new Vector3f(x - size, y, z), b = new Vector3f(x, y - size, z);
            Vector3f d = new Vector3f(x + size, y, z), e = new Vector3f(x, y + size, z);
            triangle(a, b, d, color); triangle(a, d, e, color);
        }
        Geometry geometry(AssetManager assets, boolean lit, String name) {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3,
                    BufferUtils.createFloatBuffer(positions.toArray(Vector3f[]::new)));
            // The mesh is flat, so every normal is +Z; with culling off, the back face is also
            // drawn but still lit as +Z.
            Vector3f[] normals = new Vector3f[positions.size()]; Arrays.fill(normals, Vector3f.UNIT_Z);
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals));
            mesh.setBuffer(VertexBuffer.Type.Color, 4,
                    BufferUtils.createFloatBuffer(colors.toArray(ColorRGBA[]::new)));
            mesh.updateBound(); mesh.setStatic();
            Geometry g = new Geometry(name, mesh);
            Material m = lit ? ActorLighting.material(assets)
                    : new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            // The two material definitions use different parameter names for the vertex-colour
            // switch.
            m.setBoolean(lit ? "UseVertexColor" : "VertexColor", true);
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            g.setMaterial(m);
            if (lit) { g.setUserData("heldProp", true); g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive); }
            return g;
        }
    }
}
