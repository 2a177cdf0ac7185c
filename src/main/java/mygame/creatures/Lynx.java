/*
 * An ambush cat that creeps, leaps and backs off. Each update first asks LynxAmbush.next for the
 * phase, using the player distance, the time spent in the current phase and whether it is
 * grounded. The STALK-to-POUNCE change throws it at the player once. The overridden
 * moveTowardsPlayer then steers by phase: a slow creep, no steering while airborne, and a retreat
 * to standoff while recovering. ambushState and stateSeconds are shared between update and
 * movement; if the model fails to load, a tan box stands in.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.List;

import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;

/**
 * The ambush cat. Hostile but lightly built, it stalks at distance, then
 * bursts ballistically with {@link #launchPounce} when in range, and settles
 * into a recovery before coming at the player again.
 */
public class Lynx extends Creature {

    /**
     * Current ambush phase, starting in STALK.
     */
    private LynxAmbush.State ambushState = LynxAmbush.State.STALK;
    /**
     * Seconds in the current phase; reset on every change so the POUNCE and RECOVER timeouts count
     * from entry.
     */
    private float stateSeconds = 0f;

    public Lynx(SimpleApplication app, Vector3f spawnPos) {
        super(app, spawnPos);
        this.maxHealth = 16.0f;
        this.health = 16.0f;
        this.movementSpeed = 3.0f;
        this.isHostile = true;
        this.attackDamage = 12.0f;
        this.attackCooldown = 4.0f; // a pounce is a committed claw strike, not a flurry
        this.attackRange = 1.6f;
        this.detectionRange = 16.0f;
        this.radius = 0.35f;
        this.height = 0.8f;
        // Too light to trample anything it passes through.
        this.trampleWeight = 0.0f;

        createModel();
    }

    private void createModel() {
        // If loading throws, an unshaded tan box of the lynx's rough size is used instead.
        try {
            createModel("Models/lynx.glb", 0.68f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            Box box = new Box(0.45f, 0.4f, 0.7f);
            Geometry g = new Geometry("Lynx", box);
            Material m = new Material(app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.72f, 0.58f, 0.4f, 1.0f));
            g.setMaterial(m);
            model = g;
            updateModelPosition();
        }
    }

    @Override
    public void update(float tpf, Player player) {
        if (isAlive) {
            // With no player the distance is Float.MAX_VALUE, so STALK never pounces and POUNCE
            // ends only by timeout.
            float dist = (player != null) ? player.getPosition().distance(position) : Float.MAX_VALUE;
            LynxAmbush.State next = LynxAmbush.next(ambushState, dist, stateSeconds, isGrounded);
            if (next != ambushState) {
                // The leap is launched once, on the transition frame; e.g. grounded at 5m (within
                // 6m) switches to POUNCE and sets velocity here.
                if (ambushState == LynxAmbush.State.STALK && next == LynxAmbush.State.POUNCE && player != null) {
                    launchPounce(player.getPosition());
                }
                ambushState = next;
                // The transition frame adds no tpf, so the new phase starts from zero.
                stateSeconds = 0f;
            } else {
                stateSeconds += tpf;
            }
        }
        // Base update runs after the phase is settled, so this frame's movement uses the new
        // phase.
        super.update(tpf, player);
    }

    /** Throws the lynx at the player — committed, ballistic, and over ledges. */
    private void launchPounce(Vector3f target) {
        Vector3f toward = target.subtract(position);
        // Flattened so the aim is horizontal; if the player is almost directly above, it leaps
        // along +Z.
        toward.y = 0;
        if (toward.lengthSquared() > 0.001f) {
            toward.normalizeLocal();
        } else {
            toward.set(0, 0, 1);
        }
        // Example: a target 3m due east gives velocity (9, 6.5, 0).
        velocity.set(toward.x * LynxAmbush.POUNCE_SPEED, LynxAmbush.POUNCE_VERTICAL,
                toward.z * LynxAmbush.POUNCE_SPEED);
        faceVelocity();
    }

    @Override
    protected void moveTowardsPlayer(float tpf, Vector3f targetPos) {
        switch (ambushState) {
            // Creep speed is 3.0 × 0.45 = 1.35 m/s.
            case STALK -> steerToward(targetPos, movementSpeed * LynxAmbush.STALK_FACTOR);
            case RECOVER -> retreatToStandoff(targetPos);
            case POUNCE -> { /* ballistic — keep the launch velocity */ }
        }
    }

    /** Slow creep toward the target for the stalk phase. */
    private void steerToward(Vector3f target, float speed) {
        Vector3f toward = target.subtract(position);
        toward.y = 0;
        // Within about 3cm it stops horizontally instead of normalising a near-zero vector.
        if (toward.lengthSquared() > 0.001f) {
            toward.normalizeLocal();
            velocity.x = toward.x * speed;
            velocity.z = toward.z * speed;
            // atan2(x, z) yields a yaw where 0 faces +Z.
            float targetAngle = FastMath.atan2(toward.x, toward.z);
            if (model != null) turnTowards(targetAngle);
        } else {
            velocity.x = 0;
            velocity.z = 0;
        }
    }

    /** Breaks off to a standoff distance after a pounce. */
    private void retreatToStandoff(Vector3f target) {
        Vector3f away = position.subtract(target);
        away.y = 0;
        float dist = away.length();
        // It stops once 10m or more away, or when exactly on the target, where no direction
        // exists.
        if (dist >= LynxAmbush.RECOVER_STANDOFF || dist < 0.001f) {
            velocity.x = 0;
            velocity.z = 0;
            return;
        }
        away.normalizeLocal();
        // RECOVER factor 0.9 gives 2.7 m/s backing off.
        float speed = movementSpeed * LynxAmbush.speedFactor(LynxAmbush.State.RECOVER);
        velocity.x = away.x * speed;
        velocity.z = away.z * speed;
        faceVelocity();
    }

    @Override
    protected boolean canLeapLedges() {
        return true;
    }

    @Override
    protected void updateModelPosition() {
        model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // Always a single pelt.
        return List.of(Items.LYNX_PELT);
    }
}
