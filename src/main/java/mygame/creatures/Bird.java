/*
 * Drives a bird that switches between two modes on top of the base creature. On the ground the
 * base AI and physics run, and once the player comes within the flush distance, takeWing switches
 * it into flight. In the air, runAI sets the velocity from the flight clock (climb, then cruise,
 * then a slower descent), and physicsUpdate moves the bird axis by axis without gravity until it
 * touches ground after the flight time, which puts it back in ground mode. The aloft flag and
 * flightTime are the state these two overrides share.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;

/**
 * A ground bird. It pecks about at its movement speed and takes wing when the player comes within
 * its flush distance: it flies off away from the player, climbing at its climb speed for a moment,
 * cruises at its flight speed and then glides back down to land. Subclasses set the speeds and
 * the flush distance, load their model and give their loot.
 */
public abstract class Bird extends Creature {

    /** Seconds of a flight spent climbing. */
    private static final float CLIMB_SECONDS = 0.9f;
    /** Seconds from take-off until the bird starts coming down. */
    private static final float FLIGHT_SECONDS = 2.5f;
    /** Sink rate while coming down to land. */
    private static final float DESCENT_SPEED = 3.0f;
    /** Share of the flight speed kept on the way down. */
    private static final float LANDING_PACE = 0.5f;

    /** Horizontal speed in the air. */
    protected float flightSpeed;
    /** Rise rate while climbing away after a flush. */
    protected float climbSpeed;
    /**
     * This stays 0 until a subclass sets it, and at 0 only a player standing on the exact same
     * spot would flush the bird.
     */
    private float flushDistance;

    private boolean aloft = false;
    private float flightTime;
    private final Vector3f heading = new Vector3f();

    public Bird(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        // Too light to trample anything it hops over.
        this.trampleWeight = 0f;
    }

    /** The player coming this close puts the bird to flight. */
    protected void setFlushDistance(float distance) {
        this.flushDistance = distance;
    }

    @Override
    public void update(float tpf, Player player) {
        // The flush is checked before the base update, so the flight steers from this frame on.
        if (isAlive && !aloft && player != null && !player.isDead()
                && position.distance(player.getPosition()) <= flushDistance) {
            takeWing(player.getPosition());
        }
        super.update(tpf, player);
    }

    /** Leaves the ground heading straight away from the given point. */
    private void takeWing(Vector3f from) {
        // A bird at (5, y, 5) with the player at (2, y, 1) gets (3, 0, 4), which is normalised to
        // (0.6, 0, 0.8).
        heading.set(position.x - from.x, 0f, position.z - from.z);
        // With the player right on top there is no "away", so the bird keeps its wander heading.
        if (heading.lengthSquared() < 1e-4f) heading.set(wanderDir.x, 0f, wanderDir.z);
        // If the wander direction is also zero, the bird heads along +z as a last resort.
        if (heading.lengthSquared() < 1e-4f) heading.set(0f, 0f, 1f);
        heading.normalizeLocal();
        aloft = true;
        // Restarting the clock means every flight runs the full climb, cruise and descent, however
        // it was flushed.
        flightTime = 0f;
        isGrounded = false;
        if (app instanceof Main main) main.playSfx("wing_flush", position, 0.8f);
    }

    /** In the air the flight owns the velocity; on the ground the base AI wanders and flees. */
    @Override
    protected void runAI(float tpf) {
        if (!aloft) {
            super.runAI(tpf);
            return;
        }
        flightTime += tpf;
        // The bird climbs for the first 0.9 s, flies level until 2.5 s, and then sinks at 3 per
        // second at half its flight speed until it lands.
        boolean descending = flightTime >= FLIGHT_SECONDS;
        float pace = descending ? flightSpeed * LANDING_PACE : flightSpeed;
        velocity.x = heading.x * pace;
        velocity.z = heading.z * pace;
        // The climb test comes first, and because CLIMB_SECONDS is less than FLIGHT_SECONDS the
        // climb and the descent never overlap.
        velocity.y = flightTime < CLIMB_SECONDS ? climbSpeed : descending ? -DESCENT_SPEED : 0f;
        faceVelocity();
    }

    /** Aloft the bird ignores gravity and lands once it touches down on the way down. */
    @Override
    public void physicsUpdate(float tpf, ChunkManager world) {
        // A bird that dies in the air hands its movement back to the base physics.
        if (!aloft || !isAlive) {
            super.physicsUpdate(tpf, world);
            return;
        }
        isGrounded = false;
        wasGroundedThisFrame = false;
        // Moving one axis at a time lets a block in one direction stop only that part of the step.
        position = moveAndCollide(position, new Vector3f(velocity.x * tpf, 0, 0), 'x', world);
        position = moveAndCollide(position, new Vector3f(0, velocity.y * tpf, 0), 'y', world);
        position = moveAndCollide(position, new Vector3f(0, 0, velocity.z * tpf), 'z', world);
        // Touching ground before the flight time is up, for example by bumping a block while
        // climbing, does not land the bird, and it keeps flying.
        if (isGrounded && flightTime >= FLIGHT_SECONDS) {
            aloft = false;
            velocity.set(0f, 0f, 0f);
            setWanderTimer(0f);
        }
        updateModelPosition();
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }
}
