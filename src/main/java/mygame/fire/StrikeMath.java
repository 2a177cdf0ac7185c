package mygame.fire;

/**
 * How long a fire takes to catch, given rain and shelter.
 *
 * Pure arithmetic with no engine dependencies.
 */
public final class StrikeMath {

    /** At or below this, rain does not slow catching. */
    public static final float LIGHT_RAIN = 0.35f;

    /** At or above this, the flame cannot catch. */
    public static final float DROWNING_RAIN = 0.75f;

    /** Time to catch when dry. */
    public static final float DRY_SECONDS = 1f;

    private static final float WET_MULTIPLIER = 3f;

    private StrikeMath() {}

    /**
     * How many seconds catching takes.
     *
     * @param roofed whether the spot is sheltered from rain
     * @param rain   0 for a clear sky
     * @return {@code POSITIVE_INFINITY} when the flame cannot catch
     */
    public static float secondsToCatch(boolean roofed, float rain) {
        // A roof wins over any rain, even rain at or above DROWNING_RAIN.
        if (roofed || rain <= 0f) return DRY_SECONDS;
        if (rain >= DROWNING_RAIN) return Float.POSITIVE_INFINITY;
        if (rain <= LIGHT_RAIN)   return DRY_SECONDS;
        // Linear from DRY_SECONDS at LIGHT_RAIN up to WET_MULTIPLIER times that at DROWNING_RAIN.
        float t = (rain - LIGHT_RAIN) / (DROWNING_RAIN - LIGHT_RAIN);
        // Example: rain 0.55 gives t 0.5 and 2 seconds. Just below 0.75 this nears 3 seconds, then
        // it jumps to infinity.
        return DRY_SECONDS * (1f + (WET_MULTIPLIER - 1f) * t);
    }

    /** Whether the flame can catch at all at this moment. */
    public static boolean canCatch(boolean roofed, float rain) {
        // Only an infinite time counts as unable to catch.
        return !Float.isInfinite(secondsToCatch(roofed, rain));
    }
}
