/*
 * Advances a plot's soil moisture and crop growth, and a tank's water, from its stored resolvedAt
 * up to a requested absolute time in fixed buckets. resolve walks each missed bucket through
 * stepBucket, which finds the day and season, wets or dries the soil through rainStrengthAt, then
 * adds growthPerSecond for the bucket when the soil is damp and the ground workable. resolve and
 * resolveTank both floor the target to a bucket boundary and only move resolvedAt forward, so a
 * repeat call for the same time changes nothing. harvest and clampAll keep record fields in their
 * ranges, and harvestRoll gives each sowing a fixed value.
 */
package mygame.farm;

import mygame.environment.SeasonCurve;
import mygame.util.SmoothNoise;

/**
 * The plot's clock: soil moisture and crop growth advance in TICK_SECONDS
 * buckets, so a fast-forward is just a loop over the missed buckets.
 *
 *   every bucket the soil dries a little, and rain on an open plot wets it;
 *   a crop grows only in damp or wet soil on workable ground, faster on
 *   wet, fed, rich soil and with a meal's boost;
 *   growth 1 is ripe.
 */
public final class FarmMath {

    /**
     * Every accrual step is a whole multiple of this, and resolvedAt is kept on multiples of it so
     * bucket indices divide exactly.
     */
    public static final int   TICK_SECONDS    = 10;
    /**
     * A 400-second day holds 40 buckets.
     */
    public static final int   BUCKETS_PER_DAY = 400 / TICK_SECONDS;

    /** Above this the soil is damp and a crop grows; at or below it, dry. */
    public static final float DAMP = 0.10f;
    /** Above this the soil is wet and a crop grows at full pace. */
    public static final float WET  = 0.60f;

    /**
     * Moisture lost per second: 0.6 a day, so a soaked plot turns dry in a day and a half.
     */
    public static final float DRY_RATE       = 0.0015f;
    /** Rich soil holds its water longer. */
    public static final float RICH_DRY_SCALE = 0.7f;
    /** Moisture gained per second under full rain. */
    public static final float RAIN_WET_RATE  = 0.004f;

    /**
     * clampAll holds tilth in 1..3 and fertility in 0..3; harvest floors tilth at 1, not 0.
     */
    public static final int   MAX_TILTH     = 3;
    public static final int   MAX_FERTILITY = 3;
    /** Growth scale by fertility 0..3; 2 is the soil as first tilled. */
    private static final float[] FERTILITY_SCALE = {0.4f, 0.7f, 1.0f, 1.2f};
    /** Growth scale on rich soil (tilth 2 or more). */
    public static final float RICH_SCALE = 1.2f;
    /** Growth scale on soil that is damp but not wet. */
    public static final float DAMP_SCALE = 0.75f;

    /** Litres a well draws up per second: 60 a day. */
    public static final float WELL_REFILL_RATE = 0.15f;

    /** WeatherManager's noise channel for the rain signal. */
    private static final int CH_RAIN = 0x4D;

    private FarmMath() {}

    /** 0 sprouting, 1 growing, 2 ripe; bare soil reads 0. */
    public static int stageOf(PlotRecord r) {
        if (r.crop == null) return 0;
        // For example growth 0.49 reads 0, 0.5 reads 1, and 1.0 reads 2.
        if (r.growth >= 1f) return 2;
        return r.growth >= 0.5f ? 1 : 0;
    }

    /** Deterministic 0..1 from the plot and its sowing: the same crop always rolls the same. */
    public static float harvestRoll(int x, int y, int z, double sownAt) {
        // The exact bit pattern of sownAt is used, so two sowings even a fraction of a second
        // apart get different salts; the high and low halves are folded into one int.
        long bits = Double.doubleToLongBits(sownAt);
        int salt = (int) (bits ^ (bits >>> 32));
        // Int products wrap on overflow, and that wrap is part of the mix.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791
              ^ salt * 40503;
        // These shifts and the multiply spread high bits into the low bits that the next line
        // reads.
        h ^= h >>> 13; h *= 0x5BD1E995; h ^= h >>> 15;
        // The low 23 bits over 2^23 give a value from 0 up to just below 1.
        return (h & 0x7FFFFF) / (float) 0x800000;
    }

    /**
     * The rain strength WeatherManager aims for at absolute time t: the same noise, channel and
     * season threshold, so a plot caught up while nobody watched got the rain that was shown.
     */
    public static float rainStrengthAt(SmoothNoise noise, double t, SeasonCurve.Season s) {
        double n = noise.noise(t * 0.002, 0.0, CH_RAIN);
        float threshold = SeasonCurve.rainThreshold(s);
        // For example, with a threshold of 0.5, n = 0.6 gives 0.3 and n = 0.9 gives 1.2, capped to
        // 1.0; at or below the threshold there is no rain.
        return n > threshold ? (float) Math.min(1.0, (n - threshold) * 3.0) : 0f;
    }

    // -- accrual -----------------------------------------------------------

    public static PlotRecord resolve(PlotRecord r, SmoothNoise noise, double toAbsT) {
        // The spec is null for bare soil, and stepBucket then changes only moisture.
        CropSpec spec = CropSpec.byName(r.crop);
        double target = bucketFloor(toAbsT);
        // From and to are bucket indices: resolvedAt 120 and toAbsT 157 give target 150, so
        // buckets 12, 13 and 14 are stepped at t = 120, 130 and 140; an earlier toAbsT runs no
        // buckets.
        long from = (long) (r.resolvedAt / TICK_SECONDS);
        long to   = (long) (target / TICK_SECONDS);
        for (long b = from; b < to; b++) {
            stepBucket(r, spec, noise, b);
        }
        // The clock never moves backward, for example when toAbsT is earlier than resolvedAt.
        if (target > r.resolvedAt) r.resolvedAt = target;
        clampAll(r);
        return r;
    }

    /**
     * Moisture is updated before the growth check, so rain in this bucket can make the soil damp
     * enough to grow in the same bucket, and growthPerSecond sees the new moisture.
     */
    public static void stepBucket(PlotRecord r, CropSpec spec, SmoothNoise noise, long bucket) {
        double t = bucket * (double) TICK_SECONDS;
        // A day is 400 seconds, so bucket 85 gives t = 850 and day 2.
        int day = (int) Math.floorDiv((long) t, 400L);
        SeasonCurve.Season s = SeasonCurve.seasonOf(day);

        float rain = r.openToSky ? rainStrengthAt(noise, t, s) : 0f;
        float dry  = DRY_RATE * (r.tilth >= 2 ? RICH_DRY_SCALE : 1f);
        // With no rain, plain soil loses 0.015 a bucket and rich soil 0.0105; full rain on plain
        // soil gains (0.004 - 0.0015) * 10 = 0.025.
        r.moisture = clamp01(r.moisture + (rain * RAIN_WET_RATE - dry) * TICK_SECONDS);

        // Dry soil, frozen ground and winter all hold the crop where it is.
        if (spec != null && r.growth < 1f && r.moisture > DAMP
                && SeasonCurve.groundWorkable(noise, day, t)) {
            r.growth = Math.min(1f, r.growth + growthPerSecond(r, spec) * TICK_SECONDS);
        }
    }

    /** Growth per second on this plot as it stands: 1 / (growDays * 400) on wet, plain soil at fertility 2. */
    public static float growthPerSecond(PlotRecord r, CropSpec spec) {
        // Indexing with clamped fertility means an out-of-range value still reads the table.
        float rate = 1f / (spec.growDays() * 400f);
        rate *= FERTILITY_SCALE[Math.max(0, Math.min(MAX_FERTILITY, r.fertility))];
        if (r.tilth >= 2) rate *= RICH_SCALE;
        // Moisture of exactly 0.60 counts as damp, not wet.
        if (r.moisture <= WET) rate *= DAMP_SCALE;
        // A negative boost is ignored. For growDays 2, fertility 3, rich, damp soil and boost
        // 0.25: 0.00125 * 1.2 * 1.2 * 0.75 * 1.25 = 0.0016875 a second, 0.016875 a bucket, so ripe
        // in 60 buckets.
        return rate * (1f + Math.max(0f, r.boost));
    }

    /**
     * The crop leaves the plot. A ripe one takes a point of fertility and of tilth with it and
     * ends the meal's boost; a pulled one takes nothing.
     */
    public static void harvest(PlotRecord r, boolean ripe) {
        if (ripe) {
            r.fertility = Math.max(0, r.fertility - 1);
            r.tilth     = Math.max(1, r.tilth - 1);
            r.boost     = 0f;
            r.boostFrom = null;
        }
        // Ripe or not, the crop, its growth and its sowing time are cleared; resolvedAt is left
        // alone.
        r.crop   = null;
        r.growth = 0f;
        r.sownAt = 0;
    }

    /** A well with water under it fills toward capacity; every vessel's clock moves on. */
    public static TankRecord resolveTank(TankRecord t, double toAbsT) {
        VesselKind kind = VesselKind.byName(t.kind);
        double target = bucketFloor(toAbsT);
        // The refill rate is constant, so the whole span is added in one step: resolvedAt 100 and
        // toAbsT 247 add 0.15 * 140 = 21 litres, capped at capacity. An unknown kind or a dry
        // vessel only has its clock moved.
        if (kind != null && t.groundwater && target > t.resolvedAt) {
            t.litres = Math.min(kind.capacity(),
                    t.litres + WELL_REFILL_RATE * (float) (target - t.resolvedAt));
        }
        if (target > t.resolvedAt) t.resolvedAt = target;
        return t;
    }

    /** Never let stored values wander out of their ranges. */
    public static void clampAll(PlotRecord r) {
        if (r.tilth < 1) r.tilth = 1; else if (r.tilth > MAX_TILTH) r.tilth = MAX_TILTH;
        if (r.fertility < 0) r.fertility = 0; else if (r.fertility > MAX_FERTILITY) r.fertility = MAX_FERTILITY;
        r.moisture = clamp01(r.moisture);
        r.growth   = clamp01(r.growth);
        // The negated test also catches NaN, and clearing boostFrom keeps it null whenever there
        // is no boost.
        if (!(r.boost > 0f)) { r.boost = 0f; r.boostFrom = null; }
        if (r.resolvedAt < 0) r.resolvedAt = 0;
    }

    public static void clampAll(TankRecord t, VesselKind kind) {
        // Written as a negated test so NaN litres become 0.
        if (!(t.litres > 0f)) t.litres = 0f;
        else if (t.litres > kind.capacity()) t.litres = kind.capacity();
        if (t.resolvedAt < 0) t.resolvedAt = 0;
    }

    public static double bucketFloor(double absT) {
        // For example 157 becomes 150, and -5 becomes -10 because floor rounds down.
        return Math.floor(absT / TICK_SECONDS) * TICK_SECONDS;
    }

    static float clamp01(float v) {
        // NaN reads as 0.
        return v > 0f ? Math.min(1f, v) : 0f;
    }
}
