package mygame.combat;

import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.creatures.Creature;
import mygame.items.Items;
import mygame.render.ArrowFlightTrail;
import mygame.render.ArrowVisual;
import mygame.world.GroundItem;

/**
 * A physical arrow: gravity-arced flight, collision against terrain, creatures and the shooter,
 * embedding into creatures or surfaces, and a dropped arrow item when it is spent otherwise.
 */
public final class ArrowProjectile {

    public static final float SPEED = 34f;
    public static final float GRAVITY = -14f;
    public static final float DAMAGE = 6f;
    public static final float LIFETIME = 6f;

    /** Largest per-segment advance; fast arrows cannot tunnel through thin terrain in one tick. */
    private static final float MAX_STEP = 0.35f;

    private final Main app;
    private final Player shooter;
    private final Vector3f position;
    private final Vector3f velocity;
    private final Node model;
    private final ArrowFlightTrail trail;
    private float age = 0f;
    private boolean spent = false;
    private boolean struckFlesh = false;
    /** The shooter's body is only hittable once the arrow has fully left it. */
    private boolean clearedShooter;

    public ArrowProjectile(Main app, Vector3f origin, Vector3f forward) {
        this(app, origin, forward, 1f);
    }

    /**
     * @param power draw fraction, clamped to 0.35..1.0; scales both launch {@code SPEED} and
     *              {@code DAMAGE}.
     */
    public ArrowProjectile(Main app, Vector3f origin, Vector3f forward, float power) {
        // Clamped before use, since launch speed and damage both scale by it. Example: power 0.5
        // gives 17 units/s and 3 damage.
        this.power = FastMath.clamp(power, MIN_POWER, 1f);
        this.app = app;
        this.shooter = app.getPlayer();
        this.position = new Vector3f(origin);
        this.velocity = forward.normalize().multLocal(SPEED * this.power);
        this.model = new Node("arrow");
        Spatial arrow = ArrowVisual.create(app.getAssetManager());
        this.model.attachChild(arrow);
        model.setLocalTranslation(position);
        app.getRootNode().attachChild(model);
        this.trail = new ArrowFlightTrail(app.getAssetManager());
        app.getRootNode().attachChild(trail.geometry());
        // Zero tpf draws the trail at the launch point without advancing it.
        trail.update(position, velocity, app.getCamera().getLocation(), 0f);
        aim();
    }

    /** Returns true once the arrow is spent: it hit something, landed as an item, or expired. */
    public boolean update(float tpf, ChunkManager chunks, List<Creature> creatures) {
        // Once spent, further calls do nothing and keep reporting true.
        if (spent) {
            return true;
        }
        age += tpf;
        velocity.y += GRAVITY * tpf;
        float totalDistance = velocity.length() * tpf;
        // Example: speed 34 at tpf 1/60 covers 0.567 units, giving two segments of about 0.283.
        int segments = Math.max(1, (int) Math.ceil(totalDistance / MAX_STEP));
        Vector3f delta = velocity.mult(tpf / segments);
        for (int s = 0; s < segments; s++) {
            Vector3f segmentStart = position.clone();
            position.addLocal(delta);
            boolean worldStop = chunks != null && chunks.isSolidAt(position);
            Vector3f worldStopPoint = null;
            float limit = delta.length();
            if (worldStop) {
                // Bisect the segment to find where it enters solid terrain.
                Vector3f solid = position.clone();
                Vector3f free = segmentStart.clone();
                // Nine halvings narrow the contact to 1/512 of the segment, under 0.001 units.
                for (int bisection = 0; bisection < 9; bisection++) {
                    Vector3f mid = solid.add(free).multLocal(0.5f);
                    if (chunks.isSolidAt(mid)) solid.set(mid); else free.set(mid);
                }
                worldStopPoint = solid;
                // The limit drops to the last free point, so only bodies in front of the wall can
                // be hit.
                limit = segmentStart.distance(free);
            }
            Ray segmentRay = new Ray(segmentStart, delta.normalize());

            BoundingBox playerBody = (shooter == null || shooter.isDead()) ? null : shooter.getBoundingBox(shooter.getPosition());
            boolean playerHit = false;
            // The shooter can only be hit once the arrow has left their body and is falling.
            if (playerBody != null && clearedShooter && velocity.y < 0f) {
                CollisionResults playerResults = new CollisionResults();
                playerBody.collideWith(segmentRay, playerResults);
                float playerDistance;
                if (playerBody.intersects(segmentStart)) {
                    playerDistance = 0f; // Starting inside the body counts as an immediate hit.
                } else if (playerResults.size() == 0) {
                    playerDistance = Float.POSITIVE_INFINITY;
                } else {
                    playerDistance = playerResults.getClosestCollision().getDistance();
                }
                if (playerDistance <= limit) {
                    limit = playerDistance;
                    playerHit = true;
                }
            }

            // Prefer the nearest creature closer than the wall in this segment, if any.
            Creature hitCreature = null;
            if (creatures != null) {
                for (Creature creature : creatures) {
                    // Each hit lowers the limit, so the loop ends on the nearest creature. A
                    // creature at or inside the player's distance takes the hit instead.
                    float d = creature.raycastBody(segmentRay, limit);
                    if (d <= limit) {
                        limit = d;
                        hitCreature = creature;
                        playerHit = false;
                    }
                }
            }
            if (playerHit) {
                // No embedding for the player; finish removes the shaft and drops an arrow item.
                position.set(segmentStart).addLocal(segmentRay.getDirection().mult(limit));
                struckPlayer = true;
                shooter.takeDamage(DAMAGE * power, velocity.normalize());
                return finish();
            }
            if (hitCreature != null) {
                position.set(segmentStart).addLocal(segmentRay.getDirection().mult(limit));
                struckFlesh = true;
                model.setLocalTranslation(position);
                aim();
                // Forces the world transform current before the creature takes over the model.
                model.getWorldTransform();
                // Hand the shaft to the creature so it stays stuck in the body.
                hitCreature.embedArrow(model, position);
                hitCreature.takeDamage(DAMAGE * power, velocity.normalize());
                return finish();
            }
            if (worldStop) {
                // Nudge slightly into the contact material, never onto the far face of a thin wall.
                position.set(worldStopPoint).addLocal(velocity.normalize().mult(0.045f));
                // Leave the arrow stuck in the surface as a ground item.
                if (app.getGroundItems() != null) {
                    GroundItem stuck = app.getGroundItems().spawn(Items.ARROW, position.clone(), 0f, null);
                    // If no ground item could be spawned, finish drops a loose arrow instead.
                    if (stuck != null) {
                        stuck.embedArrow(app.getAssetManager(), worldStopPoint, velocity);
                        spent = true;
                        model.removeFromParent();
                        trail.clear();
                        return true;
                    }
                }
                return finish();
            }
            // A segment that ended in a hit has already returned, so only a clean pass marks the
            // shooter cleared.
            if (playerBody != null && !playerBody.intersects(segmentStart) && !playerBody.intersects(position)) {
                // The whole segment lies outside the shooter's body.
                clearedShooter = true;
            }
        }
        // Expiry or falling below y -10 also drops the arrow as an item.
        if (age >= LIFETIME || position.y < -10f) {
            return finish();
        }
        model.setLocalTranslation(position);
        aim();
        trail.update(position, velocity, app.getCamera().getLocation(), tpf);
        return false;
    }

    /** Nose along the flight vector so the shot reads as aimed, not released. */
    private void aim() {
        // A near-zero velocity has no usable direction, so the last rotation is kept.
        if (velocity.lengthSquared() < 1.0e-6f) {
            return;
        }
        model.setLocalRotation(ArrowVisual.flightRotation(velocity));
    }

    private boolean finish() {
        spent = true;
        trail.clear();
        // The model now belongs to the creature, so it is neither detached nor duplicated as an
        // item.
        if (struckFlesh) {
            // A strike already embedded into the creature; no free copy remains in flight.
            return true;
        }
        model.removeFromParent();
        if (app.getGroundItems() != null) {
            app.getGroundItems().spawn(Items.ARROW, position.add(0f, 0.15f, 0f));
        }
        return true;
    }

    /** Minimum draw fraction. */
    private static final float MIN_POWER = 0.35f;

    private final float power;
    private boolean struckPlayer;

    public Vector3f getPosition() {
        return position;
    }

    public Node getModel() {
        return model;
    }

    public boolean hasStruckFlesh() {
        return struckFlesh;
    }

    public boolean hasStruckPlayer() {
        return struckPlayer;
    }
}
