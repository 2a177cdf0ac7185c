package mygame.creatures;

/**
 * Pure rules for wolf pack behaviour. A packmate is another wolf within
 * {@link #PACK_RADIUS}. An uncommitted wolf circles at {@link #STANDOFF};
 * it commits and attacks when any of these hold:
 *  (a) it has at least {@link #COMMIT_PACKMATES} packmate(s), or
 *  (b) its nerve has reached {@link #NERVE_SECONDS}, or
 *  (c) it has been hit, or
 *  (d) its latch from recently having packmates ({@link #COMMIT_LATCH_SECONDS})
 *      has not yet run out.
 */
public final class WolfPack {

    /** How far a wolf counts its packmates. */
    public static final float PACK_RADIUS = 16f;
    /** Standoff radius a lone, uncommitted wolf circles at. */
    public static final float STANDOFF = 12f;
    /** packmates >= this → commit. */
    public static final int COMMIT_PACKMATES = 1;
    /** Seconds of stalking before a lone wolf commits. */
    public static final float NERVE_SECONDS = 7f;
    /** Latch renewed while packmates are present. */
    public static final float COMMIT_LATCH_SECONDS = 3f;

    // Velocity-law dials (a single radial spring + a tangential circling term).
    private static final float RING_TOLERANCE = 1f;     // dead band around STANDOFF
    private static final float TANGENTIAL_WEIGHT = 0.6f;
    private static final float SPRING_RATE = 0.5f;

    private WolfPack() {}

    /** Does this wolf drop the standoff and attack? True when any route holds. */
    public static boolean committed(int packmates, float latchRemaining, float nerve, boolean provoked) {
        return provoked
                || packmates >= COMMIT_PACKMATES
                || latchRemaining > 0f
                || nerve >= NERVE_SECONDS;
    }

    /** Nerve builds while stalking and cools otherwise, clamped to [0, NERVE_SECONDS]. */
    public static float nerveAfterUpdate(boolean stalking, float nerve, float tpf) {
        float next = stalking ? nerve + tpf : nerve - tpf;
        // For example, 6.9 + 0.2 clamps to 7.0, which is enough to commit. Cooling never goes
        // below 0.
        return Math.max(0f, Math.min(NERVE_SECONDS, next));
    }

    /** Tick the latch: renewed while packmates are present, otherwise it decays. */
    public static float latchAfterUpdate(int packmates, float latchRemaining, float tpf) {
        // Any packmate resets the latch to a full 3 s, so a wolf stays committed for 3 s after its
        // last packmate leaves.
        if (packmates >= COMMIT_PACKMATES) return COMMIT_LATCH_SECONDS;
        return Math.max(0f, latchRemaining - tpf);
    }

    /**
     * The standoff velocity. {@code (dx,dz)} is the wolf→target offset;
     * returns {x,z}. A spring pulls toward the ring outside its dead band, and a
     * tangential term circles in the direction of {@code bias}. The result is
     * scaled to exactly {@code speed}.
     */
    public static float[] standoffVelocity(float dx, float dz, float speed, float bias) {
        float distSq = dx * dx + dz * dz;
        // At the target itself, it moves along x at full speed in the bias direction, which avoids
        // dividing by zero.
        if (distSq < 1e-6f) return new float[]{bias >= 0 ? speed : -speed, 0f};
        float dist = (float) Math.sqrt(distSq);
        float ux = dx / dist, uz = dz / dist;            // unit vector toward the target

        float radial = 0f;
        // Band 11–13 gives pure circling. Distance 14 gives 0.5 inward, 20 gives 3.5 capped to 1,
        // and 10 gives −0.5 outward.
        if (dist > STANDOFF + RING_TOLERANCE)        radial = Math.min(1f, (dist - (STANDOFF + RING_TOLERANCE)) * SPRING_RATE);
        else if (dist < STANDOFF - RING_TOLERANCE)   radial = Math.max(-1f, (dist - (STANDOFF - RING_TOLERANCE)) * SPRING_RATE);

        // Tangential unit = radial unit rotated 90° about +y, signed by bias.
        float tSign = bias >= 0 ? 1f : -1f;
        // (−uz, ux) is the radial unit turned a quarter turn. It is perpendicular to the radial
        // unit, so the magnitude is sqrt(radial² + 0.36) and never falls below 0.6.
        float vx = ux * radial - uz * tSign * TANGENTIAL_WEIGHT;
        float vz = uz * radial + ux * tSign * TANGENTIAL_WEIGHT;

        // Rescale to exactly `speed`.
        float mag = (float) Math.sqrt(vx * vx + vz * vz);
        // Division is always defined here. At full pull, the radial share is 1/sqrt(1.36) ≈ 0.86
        // of speed.
        return new float[]{(vx / mag) * speed, (vz / mag) * speed};
    }
}
