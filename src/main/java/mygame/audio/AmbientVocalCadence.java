/*
 * Produces a repeating cooldown whose length is drawn uniformly from [minimum, maximum] by a
 * per-instance seeded generator, so equal seeds give equal sequences. The caller feeds frame times
 * to update, which counts down and, on expiry, draws the next interval.
 */
package mygame.audio;

/** Deterministic jittered cooldown for an ambient vocal. */
public final class AmbientVocalCadence {
    private final float minimumSeconds;
    private final float maximumSeconds;
    private long randomState;
    private float secondsUntilNext;

    public AmbientVocalCadence(long seed, float minimumSeconds, float maximumSeconds) {
        // The minimum must be positive and finite, and the maximum must be at least the minimum;
        // equal bounds give a fixed interval.
        if (!Float.isFinite(minimumSeconds) || !Float.isFinite(maximumSeconds)
                || minimumSeconds <= 0f || maximumSeconds < minimumSeconds) {
            throw new IllegalArgumentException("Invalid vocal cooldown range");
        }
        this.minimumSeconds = minimumSeconds;
        this.maximumSeconds = maximumSeconds;
        this.randomState = seed;
        this.secondsUntilNext = nextInterval();
    }

    /**
     * Advances one frame and returns whether one vocal should start. Expiry
     * schedules the next interval regardless of whether the caller is
     * currently eligible.
     */
    public boolean update(float elapsedSeconds, boolean eligible) {
        // Zero, negative or NaN frame times neither count down nor fire.
        if (!Float.isFinite(elapsedSeconds) || elapsedSeconds <= 0f) {
            return false;
        }
        secondsUntilNext -= elapsedSeconds;
        if (secondsUntilNext > 0f) {
            return false;
        }
        // Any overshoot is dropped rather than carried over: with 0.5 s left and a 2 s frame, the
        // vocal fires once and the full new interval starts, so a single call fires at most once.
        secondsUntilNext = nextInterval();
        return eligible;
    }

    private float nextInterval() {
        if (minimumSeconds == maximumSeconds) {
            return minimumSeconds;
        }
        return minimumSeconds + nextUnitFloat() * (maximumSeconds - minimumSeconds);
    }

    private float nextUnitFloat() {
        randomState += 0x9e3779b97f4a7c15L;
        long z = randomState;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z ^= (z >>> 31);
        // Keeps the top 24 bits and scales them by 2^-24, which gives a value in [0, 1), so the
        // maximum is never quite reached.
        return (z >>> 40) * 0x1.0p-24f;
    }
}
