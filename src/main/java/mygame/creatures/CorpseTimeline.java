package mygame.creatures;

/**
 * Pure timing for a dying creature's last moments: where it is in the
 * fall -&gt; lie -&gt; sink -&gt; gone sequence, and how far it has sunk.
 * Owns no scene-graph handles.
 */
public final class CorpseTimeline {

    /** Default length of the fall, used when none is given. */
    public static final float DEFAULT_FALL_SECONDS = 0.45f;
    /** Seconds the fallen body lies still before sinking. */
    public static final float LIE_SECONDS = 1.2f;
    /** Seconds the sink takes. */
    public static final float SINK_SECONDS = 0.8f;

    /** Where in the death sequence. */
    public enum Phase { FALLING, LYING, SINKING, GONE }

    private final float fallSeconds;
    private final float sinkDepth;
    private float elapsed;

    /**
     * @param fallSeconds length of the fall; non-positive values use {@link #DEFAULT_FALL_SECONDS}
     * @param sinkDepth   how many world units the body sinks by the end of the sink
     */
    public CorpseTimeline(float fallSeconds, float sinkDepth) {
        // Zero, negative and NaN all fail the test and fall back to the default.
        this.fallSeconds = fallSeconds > 0f ? fallSeconds : DEFAULT_FALL_SECONDS;
        this.sinkDepth = Math.max(0f, sinkDepth);
    }

    /** @param tpf frame time in seconds. Non-positive frames do not move the clock. */
    public void advance(float tpf) {
        // Zero, negative and NaN frames are ignored.
        if (tpf > 0f) elapsed += tpf;
    }

    /** Current beat. Boundaries are half-open: with the default fall, 0.45s is the start of LYING. */
    public Phase phase() {
        if (elapsed < fallSeconds) return Phase.FALLING;
        // With the default fall the phases are: falling 0 to 0.45 s, lying to 1.65 s, sinking to
        // 2.45 s, then gone.
        if (elapsed < fallSeconds + LIE_SECONDS) return Phase.LYING;
        if (elapsed < fallSeconds + LIE_SECONDS + SINK_SECONDS) return Phase.SINKING;
        return Phase.GONE;
    }

    /**
     * How far the body has sunk into the ground, 0 (on the surface) to the
     * constructor's sinkDepth (fully under). Eases in along t².
     */
    public float sinkOffset() {
        switch (phase()) {
            case FALLING, LYING -> { return 0f; }
            case SINKING -> {
                // Clamped so rounding cannot push t outside 0 to 1. Example: halfway through the
                // sink, t = 0.5 and the offset is a quarter of sinkDepth.
                float t = (elapsed - fallSeconds - LIE_SECONDS) / SINK_SECONDS;
                t = Math.min(1f, Math.max(0f, t));
                return sinkDepth * t * t;
            }
            // Once gone, the body stays at full depth.
            default -> { return sinkDepth; }
        }
    }

    /** True while the body is still falling. */
    public boolean settlesUnderGravity() {
        return phase() == Phase.FALLING;
    }

    /** True once the full sequence has run. */
    public boolean isFinished() {
        return phase() == Phase.GONE;
    }

    /** Seconds from death to gone. */
    public float totalSeconds() {
        return fallSeconds + LIE_SECONDS + SINK_SECONDS;
    }
}
