package mygame.husbandry;

import mygame.environment.SeasonCurve;
import mygame.farm.FarmMath;
import mygame.util.SmoothNoise;

/**
 * Hay: green grass on a stook, resolved a bucket per 10s.
 *
 *   each dry bucket fills the cure bar, a wet bucket sets it back;
 *   a full cure converts one unit of green into 1 HAY and the bar
 *   starts over.
 */
public final class HayMath {

    public static final int   TICK_SECONDS   = 10;
    /**
     * A 400-second day holds 40 buckets.
     */
    public static final int   BUCKETS_PER_DAY = 400 / TICK_SECONDS;

    /** A stook cures in two dry in-game days. */
    public static final float CURE_DAYS   = 2f;
    /** Cure gained per second while dry. */
    public static final float CURE_RATE   = 0.00125f;

    /** Wet spells lose half what a dry spell gains. */
    public static final float SETBACK_RATE = CURE_RATE * 0.5f;

    /** At or above this rain strength a stook counts as wet. */
    public static final float WET_RAIN = 0.15f;

    private HayMath() {}

    public static float rainAt(SmoothNoise noise, long bucket, boolean openToSky) {
        if (!openToSky || noise == null) return 0f;
        double t = bucket * (double) TICK_SECONDS;
        // floorDiv keeps day numbering right for negative time.
        int day = (int) Math.floorDiv((long) t, 400L);
        SeasonCurve.Season s = SeasonCurve.seasonOf(day);
        return FarmMath.rainStrengthAt(noise, t, s);
    }

    public static StookRecord resolve(StookRecord r, SmoothNoise noise, double toAbsT) {
        double target = bucketFloor(toAbsT);
        long from = (long) (r.resolvedAt / TICK_SECONDS);
        long to   = (long) (target / TICK_SECONDS);
        for (long b = from; b < to; b++) {
            // Once the green is gone no bucket changes anything, so the loop stops, but resolvedAt
            // still jumps to target below.
            if (!stepBucket(r, noise, b)) break;
        }
        // The clock never moves backward, for example when toAbsT is earlier than resolvedAt.
        if (target > r.resolvedAt) r.resolvedAt = target;
        clampAll(r);
        return r;
    }

    public static boolean stepBucket(StookRecord r, SmoothNoise noise, long bucket) {
        if (r.green <= 0f) return false;

        float rain = rainAt(noise, bucket, r.openToSky);
        if (rain < WET_RAIN) {
            r.cure += CURE_RATE * TICK_SECONDS;
        } else {
            r.cure = Math.max(0f, r.cure - SETBACK_RATE * TICK_SECONDS);
        }

        if (r.cure >= 1f) {
            // The last part-unit of green converts whole, so 0.4 green becomes 0.4 hay.
            float unit = Math.min(1f, r.green);
            r.green -= unit;
            r.hay   += unit;
            r.cure   = 0f;
        }
        return true;
    }

    public static void clampAll(StookRecord r) {
        if (r.green < 0f) r.green = 0f;
        if (r.hay < 0f)   r.hay = 0f;
        if (r.cure < 0f)  r.cure = 0f; else if (r.cure > 1f) r.cure = 1f;
        if (r.resolvedAt < 0) r.resolvedAt = 0;
    }

    public static double bucketFloor(double absT) {
        return Math.floor(absT / TICK_SECONDS) * TICK_SECONDS;
    }
}
