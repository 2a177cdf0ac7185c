/*
 * Drives idle wandering for a creature each frame. When a countdown timer runs out, the creature
 * gets a new random horizontal heading, speed and duration, and it is turned toward whatever
 * horizontal velocity it has.
 */
package mygame.util;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import mygame.creatures.Creature;

public class RoamingAI {
    private static final float CHANGE_DIR_INTERVAL_MIN = 2.0f;
    private static final float CHANGE_DIR_INTERVAL_MAX = 5.0f;

    public static void updateRandomMovement(Creature creature, float tpf) {
        if (!creature.isAlive()) return;

        // Pick a new random direction occasionally.
        creature.setWanderTimer(creature.getWanderTimer() - tpf);
        if (creature.getWanderTimer() <= 0) {
            float angle = FastMath.nextRandomFloat() * FastMath.TWO_PI;
            Vector3f newDir = new Vector3f(FastMath.cos(angle), 0, FastMath.sin(angle));
            creature.setWanderDirection(newDir);

            // With a 28% chance the creature pauses instead of walking.
            float pace = FastMath.nextRandomFloat() < 0.28f ? 0f : creature.getMovementSpeed();
            // Only x and z are set, so vertical velocity is left untouched.
            creature.getVelocity().x = newDir.x * pace;
            creature.getVelocity().z = newDir.z * pace;

            // Random duration for new direction
            float nextInterval = CHANGE_DIR_INTERVAL_MIN
                    + FastMath.nextRandomFloat() * (CHANGE_DIR_INTERVAL_MAX - CHANGE_DIR_INTERVAL_MIN);
            // Uniform between 2 and 5: a random value of 0.5 gives 2 + 0.5 * 3 = 3.5.
            creature.setWanderTimer(nextInterval);
        }

        // Rotate model towards movement direction.
        Vector3f vel = creature.getVelocity();
        // A paused creature keeps its last facing, since it has no direction to turn to.
        if (vel.x != 0 || vel.z != 0) {
            Vector3f lookDir = new Vector3f(vel.x, 0, vel.z).normalizeLocal();
            if (creature.getModel() != null) {
                // atan2(x, z) gives the heading angle measured from +Z toward +X.
                creature.turnTowards(FastMath.atan2(lookDir.x, lookDir.z), tpf);
            }
        }
    }
}
