/*
 * Straight, ungravitated arrow that moves at SPEED (26 units per second) for up to LIFETIME (1.35
 * s), about 35 units. Each update moves it one frame step, checks that step against sight-blocking
 * blocks, and checks whether it ends within HIT_RADIUS of a point 0.9 above the player's feet. The
 * owner calls update each frame and drops the arrow once it returns true; discard only detaches
 * the model.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.ChunkManager;
import mygame.Player;
import mygame.util.LineOfSight;

public final class FortArrowShot {
    public static final float SPEED = 26f;
    public static final float DAMAGE = 5f;
    public static final float LIFETIME = 1.35f;
    public static final float HIT_RADIUS = 0.80f;

    private final Vector3f position;
    private final Vector3f velocity;
    private final Spatial model;
    private float age = 0f;

    public FortArrowShot(SimpleApplication app, Vector3f start, Vector3f target) {
        position = new Vector3f(start);
        // Velocity is fixed at launch as the unit direction to the target times SPEED, so the
        // arrow does not home.
        velocity = target.subtract(start).normalizeLocal().multLocal(SPEED);
        // The arrow model is turned inside a holder node so the holder can be
        // pointed along the flight direction with lookAt.
        Node holder = new Node("fortArrow");
        Spatial arrow = app.getAssetManager().loadModel("Models/held/arrow.glb");
        arrow.setLocalRotation(new Quaternion().fromAngles(FastMath.HALF_PI, 0f, 0f));
        holder.attachChild(arrow);
        Quaternion look = new Quaternion();
        look.lookAt(velocity.normalize(), Vector3f.UNIT_Y);
        holder.setLocalRotation(look);
        holder.setLocalTranslation(position);
        app.getRootNode().attachChild(holder);
        model = holder;
    }

    /** @return true when the arrow is finished and has been removed. */
    public boolean update(float tpf, Player player, ChunkManager world) {
        age += tpf;
        Vector3f next = position.add(velocity.mult(tpf));
        // Stopped when this step passes through blocks that occlude sight.
        boolean blocked = world != null
                && !LineOfSight.sweepClear(position, next, world::occludesSight);
        // The position advances even on a blocked step, so a blocked arrow is removed at the far
        // end of that step.
        position.set(next);
        model.setLocalTranslation(position);
        boolean hit = player != null
                && !player.isDead()
                && position.distance(player.getPosition().add(0, 0.9f, 0)) < HIT_RADIUS;
        if (hit || blocked || age > LIFETIME) {
            if (hit) {
                Vector3f knockDir = player.getPosition().subtract(position);
                knockDir.y = 0f;
                // Knockback is horizontal only, and falls back to +X when the arrow ends almost
                // exactly over the player.
                if (knockDir.lengthSquared() < 0.0001f) knockDir.set(1f, 0f, 0f);
                // Arrow damage goes through MobDamage.scale like other mob damage.
                player.takeDamage(MobDamage.scale(DAMAGE), knockDir.normalizeLocal());
            }
            discard();
            return true;
        }
        return false;
    }

    public void discard() {
        model.removeFromParent();
    }
}
