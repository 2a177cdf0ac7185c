package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Sphere;

import mygame.Player;

/**
 * A seed fired in a straight line at a target. It is stopped by terrain and
 * walls (when the caller passes the world), damages the player on contact,
 * and expires after a fixed lifetime.
 */
public class SeedProjectile {

        private static final float SPEED = 8.0f;
        private static final float LIFETIME = 3.0f;
        private static final float DAMAGE = 8.0f;
        private static final float HIT_RADIUS = 1.0f;

        private final Vector3f position;
        private final Vector3f velocity;
        private final Geometry geom;
        private float timer = 0f;

        public SeedProjectile(SimpleApplication app, Vector3f origin, Vector3f target) {
                position = new Vector3f(origin);
                // If target equals origin, the offset is zero and stays zero, so the seed sits
                // still until LIFETIME runs out.
                velocity = target.subtract(origin).normalizeLocal().multLocal(SPEED);
                geom = new Geometry("seed", new Sphere(6, 6, 0.14f));
                com.jme3.material.Material m = new com.jme3.material.Material(app.getAssetManager(),
                                "Common/MatDefs/Misc/Unshaded.j3md");
                m.setColor("Color", new ColorRGBA(0.35f, 0.28f, 0.16f, 1f));
                geom.setMaterial(m);
                geom.setLocalTranslation(position);
                app.getRootNode().attachChild(geom);
        }

        /** @return true when expired (hit, blocked, or timed out). */
        public boolean update(float tpf, Player player, mygame.ChunkManager world) {
                timer += tpf;
                // At SPEED 8 and LIFETIME 3 a seed travels at most about 24 units.
                Vector3f next = position.add(velocity.mult(tpf));
                // terrain and walls stop a seed like anything else thrown
                boolean blocked = world != null && !mygame.util.LineOfSight.sweepClear(position, next, world::occludesSight);
                position.set(next);
                geom.setLocalTranslation(position);

                boolean hit = player != null
                                && position.distance(player.getPosition().add(0, 0.9f, 0)) < HIT_RADIUS;
                if (hit || blocked || timer > LIFETIME) {
                        if (hit) {
                                // Knockback points from the seed toward the player.
                                Vector3f knock = player.getPosition().subtract(position).normalizeLocal();
                                player.takeDamage(mygame.creatures.MobDamage.scale(DAMAGE), knock);
                        }
                        geom.removeFromParent();
                        return true;
                }
                return false;
        }
}
