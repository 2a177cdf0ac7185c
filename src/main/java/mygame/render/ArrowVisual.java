package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;

/** Geometry and camera-space launch placement shared by the projectile. */
public final class ArrowVisual {
    /** Tip-to-nock arrow length, in world blocks. */
    public static final float LENGTH = 0.78f;

    private ArrowVisual() {}

    /**
     * Offsets from the eye: 1.05 forward, 0.32 to the right (negated left) and 0.20 down.
     */
    public static Vector3f launchOrigin(Camera camera) {
        return camera.getLocation()
                .add(camera.getDirection().mult(1.05f))
                .addLocal(camera.getLeft().mult(-0.32f))
                .addLocal(camera.getUp().mult(-0.20f));
    }

    public static Quaternion flightRotation(Vector3f velocity) {
        Vector3f d = velocity.normalize();
        // At the zenith/nadir the ordinary world-up is parallel to the direction; use a stable horizontal reference.
        Vector3f up = Math.abs(d.y) > 0.995f ? Vector3f.UNIT_X : Vector3f.UNIT_Y;
        // lookAt points local +Z along the flight. The node origin is the tip, and the parts
        // extend along -Z toward the nock.
        return new Quaternion().lookAt(d, up);
    }

    public static Node create(AssetManager assets) {
        Node arrow = new Node("FlightArrow");
        // A simple tinted shaft carrying flint at the tip and feathers at the nock.
        add(arrow, assets, "Shaft", new Vector3f(0.012f, 0.012f, 0.35f),
                new Vector3f(0, 0, -0.38f), new ColorRGBA(0.56f, 0.37f, 0.18f, 1), 0);
        add(arrow, assets, "FlintTip", new Vector3f(0.025f, 0.012f, 0.04f),
                new Vector3f(0, 0, -0.04f), new ColorRGBA(0.40f, 0.43f, 0.43f, 1), FastMath.QUARTER_PI);
        // Three feathers sit 120° apart on a 0.027 radius around the shaft, each rolled to its own
        // angle.
        for (int i = 0; i < 3; i++) {
            float a = i * FastMath.TWO_PI / 3f;
            add(arrow, assets, "Feather" + i, new Vector3f(0.023f, 0.003f, 0.065f),
                    new Vector3f(FastMath.cos(a) * 0.027f, FastMath.sin(a) * 0.027f, -0.70f),
                    new ColorRGBA(0.86f, 0.81f, 0.66f, 1), a);
        }
        // Set on the node, so every attached part inherits it.
        arrow.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        return arrow;
    }

    private static void add(Node parent, AssetManager assets, String name,
                            Vector3f size, Vector3f position, ColorRGBA color, float roll) {
        Geometry g = new Geometry(name, new Box(size.x, size.y, size.z));
        Material mat = ActorLighting.material(assets);
        // Color comes from an explicit material tint rather than vertex colors.
        mat.setBoolean("UseVertexColor", false);
        mat.setColor("Diffuse", color);
        g.setMaterial(mat);
        g.setLocalTranslation(position);
        g.setLocalRotation(new Quaternion().fromAngles(0, 0, roll));
        parent.attachChild(g);
    }
}
