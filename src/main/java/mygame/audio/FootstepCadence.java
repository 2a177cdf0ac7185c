package mygame.audio;

/** Deterministic, horizontal-distance footstep cadence for the avatar. */
public final class FootstepCadence {
    static final float WALK_STRIDE = 1.65f;
    static final float SPRINT_STRIDE = 1.80f;

    private float distanceSinceStep;
    private int nextVariant;

    public FootstepCadence(long seed) {
        // floorMod keeps the starting variant in 0 to 2 even when the mixed seed is negative.
        nextVariant = Math.floorMod(mixSeed(seed), 3);
    }

    /**
     * Advances one update frame and returns the footstep sound to play, or
     * null when no step is due. Only grounded, positive horizontal movement
     * counts toward a stride.
     */
    public String update(float horizontalDistance, boolean grounded, boolean sprinting) {
        // Airborne or stationary frames add nothing, but earlier partial progress toward a stride
        // is kept.
        if (!grounded || !Float.isFinite(horizontalDistance) || horizontalDistance <= 0f) {
            return null;
        }
        distanceSinceStep += horizontalDistance;
        float stride = sprinting ? SPRINT_STRIDE : WALK_STRIDE;
        if (distanceSinceStep < stride) {
            return null;
        }
        // The remainder is carried into the next stride. Walking 2.0 gives one step and leaves
        // 0.35. At most one step is returned per frame.
        distanceSinceStep %= stride;
        int variant = nextVariant;
        nextVariant = (nextVariant + 1) % 3;
        // Variants cycle footstep_1, footstep_2, footstep_3, then back to footstep_1.
        return "footstep_" + (variant + 1);
    }

    private static int mixSeed(long seed) {
        long mixed = seed ^ (seed >>> 33);
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= (mixed >>> 33);
        return (int) (mixed ^ (mixed >>> 32));
    }
}
