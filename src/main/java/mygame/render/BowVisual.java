/*
 * Builds a first-person bow and poses its staves, string and nocked arrow from a draw fraction.
 * The constructor creates unit boxes that share one vertex-colored material. setDraw stretches and
 * rotates each box between two computed points using segment, so only transforms change from call
 * to call. limbPoint gives the bent stave shape, and nockPosition gives the pulled-back centre of
 * the string. setDraw returns early when the draw and nocked values match the previous call.
 */
package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.util.BufferUtils;

/**
 * A first-person bow built from vertex-colored boxes: curved stave segments, a two-part string,
 * a wrapped grip and an optional nocked arrow. The staves bend and the string pulls back with the
 * draw fraction.
 */
public final class BowVisual {
    private final Node node = new Node("SurvivalBow");
    /**
     * Twelve straight segments approximate the curved stave from t = -1 to t = 1.
     */
    private final Geometry[] limbs = new Geometry[12];
    private final Geometry[] string = new Geometry[2];
    private final Node arrow = new Node("NockedArrow");
    private final Material material;
    /**
     * NaN never equals any float, so the first setDraw always poses the bow.
     */
    private float lastDraw = Float.NaN;
    private boolean lastNocked;

    public BowVisual(AssetManager assets) {
        material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setBoolean("VertexColor", true);
        ColorRGBA wood = new ColorRGBA(0.37f, 0.20f, 0.085f, 1);
        ColorRGBA sinew = new ColorRGBA(0.72f, 0.65f, 0.44f, 1);
        for (int i = 0; i < limbs.length; i++) {
            limbs[i] = piece("Stave" + i, wood); node.attachChild(limbs[i]);
        }
        for (int i = 0; i < string.length; i++) {
            string[i] = piece("String" + i, sinew); node.attachChild(string[i]);
        }
        Geometry grip = piece("WrappedGrip", new ColorRGBA(0.20f, 0.135f, 0.07f, 1));
        // Box extents are half-sizes, so the grip measures 0.06 by 0.19 by 0.056.
        grip.setLocalScale(0.030f, 0.095f, 0.028f); node.attachChild(grip);
        for (int i = 0; i < 5; i++) {
            Geometry wrap = piece("GripBinding" + i, new ColorRGBA(0.44f, 0.33f, 0.18f, 1));
            wrap.setLocalScale(0.031f, 0.006f, 0.029f);
            // Five bindings spaced 0.036 apart, from y = -0.073 to 0.071.
            wrap.setLocalTranslation(0, -0.073f + i * 0.036f, 0);
            node.attachChild(wrap);
        }
        Geometry shaft = piece("ArrowShaft", new ColorRGBA(0.51f, 0.34f, 0.16f, 1));
        // The arrow node's origin sits at the nock, so the shaft spans z 0 to 0.72 and the head at
        // 0.725 caps its front end.
        shaft.setLocalScale(0.006f, 0.006f, 0.36f); shaft.setLocalTranslation(0, 0, 0.36f);
        arrow.attachChild(shaft);
        Geometry head = piece("FlintArrowhead", new ColorRGBA(0.30f, 0.34f, 0.34f, 1));
        head.setLocalScale(0.019f, 0.009f, 0.035f); head.setLocalTranslation(0, 0, 0.725f);
        head.setLocalRotation(new Quaternion().fromAngles(0, 0, FastMath.QUARTER_PI));
        arrow.attachChild(head);
        for (int i = 0; i < 3; i++) {
            Geometry vane = piece("Feather" + i, new ColorRGBA(0.78f, 0.76f, 0.65f, 1));
            vane.setLocalScale(0.018f, 0.002f, 0.052f); vane.setLocalTranslation(0, 0, 0.065f);
            vane.setLocalRotation(new Quaternion().fromAngles(0, 0, i * FastMath.TWO_PI / 3f));
            arrow.attachChild(vane);
        }
        node.attachChild(arrow);
        setDraw(0, false);
    }

    public Node getNode() { return node; }

    public void setDraw(float draw, boolean nocked) {
        // Non-finite input such as NaN or infinity falls back to 0, and finite values are clamped
        // to [0, 1].
        float clampedDraw = Float.isFinite(draw) ? FastMath.clamp(draw, 0, 1) : 0;
        if (clampedDraw == lastDraw && nocked == lastNocked) return;
        lastDraw = clampedDraw; lastNocked = nocked;
        for (int i = 0; i < limbs.length; i++) {
            // Segment i spans t = a to b, so i = 0 covers -1 to -0.833. Half-thickness tapers from
            // about 0.0193 at the middle (midpoint -0.083) to about 0.0127 at the tips (midpoint
            // -0.917).
            float a = -1 + 2f * i / limbs.length, b = -1 + 2f * (i + 1) / limbs.length;
            segment(limbs[i], limbPoint(a, clampedDraw), limbPoint(b, clampedDraw),
                    0.012f + 0.008f * (1 - Math.abs((a + b) * 0.5f)));
        }
        Vector3f nock = nockPosition(clampedDraw);
        // The string runs tip to nock to tip, forming a V as the nock pulls back.
        segment(string[0], limbPoint(-1, clampedDraw), nock, 0.003f);
        segment(string[1], nock, limbPoint(1, clampedDraw), 0.003f);
        arrow.setLocalTranslation(nock);
        arrow.setCullHint(nocked ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    /** Position of the string's nock point for a draw fraction, clamped to [0, 1]. */
    public static Vector3f nockPosition(float draw) {
        // At full draw the nock moves back 0.34, so z goes from -0.15 to -0.49.
        float nockPull = 0.34f * FastMath.clamp(draw, 0, 1);
        return new Vector3f(0.034f, 0.075f, -0.15f - nockPull);
    }

    /**
     * t runs from one tip (-1) to the other (1). Height shrinks slightly with draw: the tips sit
     * at y = ±0.59 at rest and ±0.545 at full draw. z bends back with t squared, so the tips sit
     * at -0.15 at rest, matching the resting nock so the string is straight, and at -0.25 at full
     * draw.
     */
    static Vector3f limbPoint(float t, float draw) {
        float power = Math.abs(t);
        return new Vector3f(0,
                t * (0.59f - 0.045f * draw),
                -0.15f * power * power - 0.10f * draw * power * power);
    }

    private Geometry piece(String name, ColorRGBA color) {
        Box mesh = new Box(1, 1, 1);
        // One RGBA entry per vertex, each set to the given color with full alpha.
        float[] colors = new float[mesh.getVertexCount() * 4];
        for (int i = 0; i < colors.length; i += 4) {
            colors[i] = color.r; colors[i + 1] = color.g; colors[i + 2] = color.b; colors[i + 3] = 1;
        }
        mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(colors));
        Geometry result = new Geometry(name, mesh); result.setMaterial(material); return result;
    }

    /**
     * Centres the unit box at the midpoint and scales its z half-extent to half the distance, so
     * the box spans exactly start to end. lookAt points local z along delta, with X as the up
     * hint; the stave and string directions lie in or near the y-z plane, so they never line up
     * with it.
     */
    private static void segment(Geometry geometry, Vector3f start, Vector3f end, float radius) {
        Vector3f delta = end.subtract(start);
        geometry.setLocalTranslation(start.add(end).multLocal(0.5f));
        geometry.setLocalScale(radius, radius, delta.length() * 0.5f);
        geometry.setLocalRotation(new Quaternion().lookAt(delta, Vector3f.UNIT_X));
    }
}
