/*
 * Builds a paddle model from coloured boxes and poses it between two hand points. A caller gets
 * the hand points from upper and lower for a stroke phase and effort, then passes both to pose,
 * which moves the node's origin to the upper hand and aims the shaft through the lower hand.
 */
package mygame.water;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;

import mygame.render.ActorLighting;

/** Four local boxes: shaft, grip, blade and blade ridge. */
public final class PaddleVisual {
    private PaddleVisual() {}

    public static Node create(AssetManager assets) {
        Node paddle = new Node("WorkingPaddle");
        // Box sizes are half-extents, so the shaft spans about y -1.81 to 0.05 and the blade -2.2
        // to -1.64, which leaves the node origin at the grip end.
        part(assets, paddle, "Shaft", 0f, -.88f, .022f, .93f, .022f, new ColorRGBA(.35f,.20f,.085f,1f));
        part(assets, paddle, "Grip", 0, .025f, .095f, .025f, .025f, new ColorRGBA(.48f,.29f,.12f,1f));
        part(assets, paddle, "Blade", 0, -1.92f, .115f, .280f, .018f, new ColorRGBA(.49f,.29f,.12f,1f));
        part(assets, paddle, "BladeRidge", 0, -1.86f, .028f, .26f, .024f, new ColorRGBA(.58f,.36f,.17f,1f));
        paddle.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        return paddle;
    }

    /**
     * Each part gets its own material call with vertex colours off, so the single Diffuse colour
     * tints the whole box.
     */
    private static void part(AssetManager assets, Node root, String name, float x, float y, float sx, float sy, float sz, ColorRGBA colour) {
        Geometry g = new Geometry(name, new Box(sx, sy, sz));
        Material m = ActorLighting.material(assets);
        m.setBoolean("UseVertexColor", false);
        m.setColor("Diffuse", colour);
        g.setMaterial(m);
        g.setLocalTranslation(x, y, 0f);
        root.attachChild(g);
    }

    /** Upper hand position; sways with the stroke phase, scaled by effort. */
    public static Vector3f upper(float phase, float effort) {
        return new Vector3f(.02f, .99f, .24f + FastMath.cos(phase)*.060f*effort);
    }

    /** Lower hand position; lifts and sweeps with the stroke phase, scaled by effort. */
    public static Vector3f lower(float phase, float effort) {
        // max(0, sin) lifts the hand only in the half cycle where sin is positive; for example,
        // phase π/2 with effort 1 gives y .75 and z .18.
        return new Vector3f(-.40f, .67f + Math.max(0, FastMath.sin(phase))*.080f*effort,
                .18f + FastMath.cos(phase)*.14f*effort);
    }

    public static void pose(Node paddle, Vector3f upper, Vector3f lower) {
        // Local Y points from the lower hand to the upper hand, so the blade, on negative Y,
        // reaches past the lower hand; X is crossed from world Z, and Z completes the frame.
        Vector3f y = upper.subtract(lower).normalizeLocal();
        Vector3f x = Vector3f.UNIT_Z.cross(y).normalizeLocal();
        Vector3f z = x.cross(y).normalizeLocal();
        paddle.setLocalTranslation(upper);
        paddle.setLocalRotation(new Quaternion().fromAxes(x, y, z));
    }
}
