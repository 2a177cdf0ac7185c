package mygame.creatures;

/**
 * The lynx's ambush rhythm: stalk at a distance, burst for the player when
 * in range, then settle into a recovery before coming again. Pure functions —
 * {@link Lynx} drives velocity while in POUNCE (ballistic motion) and this class
 * decides when to switch.
 */
public final class LynxAmbush {

    /** How close the lynx closes before committing to a pounce, metres. */
    public static final float POUNCE_RANGE = 6f;
    /** Horizontal speed of the ballistic pounce leap, m/s. */
    public static final float POUNCE_SPEED = 9f;
    /** Vertical kick of the ballistic pounce leap, m/s. */
    public static final float POUNCE_VERTICAL = 6.5f;
    /** Maximum pounce duration before the lynx settles into recovery, seconds. */
    public static final float POUNCE_SECONDS = 0.8f;
    /** Distance to the player at which a pounce ends early on contact. */
    public static final float POUNCE_ARRIVAL = 1.2f;
    /** Recovery duration after a pounce before stalking resumes, seconds. */
    public static final float RECOVER_SECONDS = 3.5f;
    /** Standoff distance the lynx backs off to during recovery. */
    public static final float RECOVER_STANDOFF = 10f;
    /** Approach-speed factor while stalking — the slow deliberate creep. */
    public static final float STALK_FACTOR = 0.45f;

    /**
     * Phases cycle STALK → POUNCE → RECOVER → STALK, with no other transitions.
     */
    public enum State {
        /** Slow creeping approach toward the player. */
        STALK,
        /** Committed ballistic leap at the player's position. */
        POUNCE,
        /** Backed-off recovery after a pounce before stalking again. */
        RECOVER
    }

    /**
     * Static helpers only.
     */
    private LynxAmbush() {
    }

    /**
     * Next state. STALK commits to a pounce when the lynx is grounded and the
     * player is within POUNCE_RANGE; POUNCE resolves on time out or arrival and
     * then recovers; RECOVER times out into stalking.
     */
    public static State next(State state, float distanceToPlayer, float secondsInState, boolean grounded) {
        return switch (state) {
            // Requiring grounded stops a new pounce from starting mid-air.
            case STALK -> (distanceToPlayer <= POUNCE_RANGE && grounded) ? State.POUNCE : State.STALK;
            // Whichever comes first wins. A player within 1.2 m ends the pounce at once, even with
            // zero seconds elapsed.
            case POUNCE -> (secondsInState >= POUNCE_SECONDS
                    || distanceToPlayer <= POUNCE_ARRIVAL) ? State.RECOVER : State.POUNCE;
            // Recovery ignores distance and always lasts 3.5 s.
            case RECOVER -> (secondsInState >= RECOVER_SECONDS) ? State.STALK : State.RECOVER;
        };
    }

    /** Approach-speed factor for a state (applied to the lynx's movementSpeed). */
    public static float speedFactor(State state) {
        return switch (state) {
            case STALK -> STALK_FACTOR;
            case POUNCE -> 0f; // velocity is ballistic, owned by the launch
            // For the lynx this is 0.9 × 3.0 = 2.7 m/s of retreat.
            case RECOVER -> 0.9f;
        };
    }
}
