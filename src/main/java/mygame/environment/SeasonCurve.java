package mygame.environment;

import com.jme3.math.FastMath;

import mygame.util.SmoothNoise;

/**
 * Seasons are a deterministic offset over the continuous day count: every caller that
 * needs "what season is day N" asks here.
 */
public final class SeasonCurve {

    public enum Season { SUMMER, AUTUMN, WINTER, SPRING }

    /** Sim-days per season. */
    public static final int SEASON_DAYS = 9;
    /** Cycle order. */
    private static final Season[] SEASONS = {Season.SUMMER, Season.AUTUMN, Season.WINTER, Season.SPRING};
    /** Noise channel for the season cold line. */
    private static final int CH_COLD = 91;
    /** Inverse noise zoom: {@code coldAt} = {@code cloudNoise.noise(absoluteSeconds * COLD_TIMESCALE, 0, CH_COLD)}. */
    private static final double COLD_TIMESCALE = 0.0005;
    /** Seconds per sim-day. */
    public static final int CYCLE_SECONDS = 400;
    /** Seconds into a day at which midnight falls. */
    private static final int MIDNIGHT_OFFSET = 300;

    private SeasonCurve() {
    }

    /** Season for the continuous day count. Negative days clamp to day 0. */
    public static Season seasonOf(int day) {
        // Example: day 0 maps to 3, which is summer; day 6 maps to 9, autumn; day 33 maps to 36,
        // summer again. The year wraps every 36 days.
        return SEASONS[((Math.max(0, day) + YEAR_OFFSET) / SEASON_DAYS) % SEASONS.length];
    }

    /** Day offset applied to the day count before it is mapped onto the year. */
    static final int YEAR_OFFSET = 3;
    /**
     * 9 × 4 = 36 days.
     */
    public static final int YEAR_DAYS = SEASON_DAYS * SEASONS.length;

    /** 0..1 progress through the current season, given the continuous day count and fraction through that day. */
    public static float seasonProgress(int day, float dayFraction) {
        int yearDay = Math.max(0, day) + YEAR_OFFSET;
        // Day 0 at fraction 0.5 gives (3 + 0.5) / 9 ≈ 0.39, because the offset puts day 0 three
        // days into summer. The result reaches 1.0 only at the end of a season's last day.
        return (yearDay % SEASON_DAYS + FastMath.clamp(dayFraction, 0f, 1f)) / SEASON_DAYS;
    }

    /** The day count's 0-based day within its season (0..SEASON_DAYS-1). */
    public static int dayOfSeason(int day) {
        // Uses the same offset as seasonOf, so season boundaries and day numbers agree.
        return (Math.max(0, day) + YEAR_OFFSET) % SEASON_DAYS;
    }

    /** True on each season's last day. */
    public static boolean isLastDayOfSeason(int day) {
        return dayOfSeason(day) == SEASON_DAYS - 1;
    }

    /** Display label. */
    public static String displayName(Season season) {
        return season.name();
    }

    /** Warps a 0..1 value by a season-dependent sine: summer compresses, winter stretches. */
    public static float warp(Season season, float w) {
        // sin(πw) is zero at 0 and 1, so the endpoints are fixed. At w = 0.5 summer gives 0.44 and
        // winter 0.58. With |amplitude|·π below 1 the warp stays increasing on 0..1.
        return w + amplitude(season) * FastMath.sin(FastMath.PI * w);
    }

    static float amplitude(Season season) {
        return switch (season) {
            case SUMMER -> -0.06f;
            case AUTUMN, SPRING -> 0f;
            case WINTER -> 0.08f;
        };
    }

    /** Peak sun tilt per season, in degrees: summer 18, spring/autumn 22, winter 32. */
    public static float sunTiltDegrees(Season season) {
        return switch (season) {
            case SUMMER -> 18f;
            case AUTUMN, SPRING -> 22f;
            case WINTER -> 32f;
        };
    }

    /** Cold-line value at an absolute instant; higher is colder. */
    public static double coldAt(SmoothNoise cloudNoise, double absoluteSeconds) {
        return cloudNoise.noise(absoluteSeconds * COLD_TIMESCALE, 0, CH_COLD);
    }

    /** Cold-line threshold above which it freezes: summer +Inf (never), autumn 0.55,
     *  winter 0.05, spring 0.50. */
    public static double frostThreshold(Season season) {
        return switch (season) {
            // A summer threshold of +Inf means hardFrost is false for any finite cold value.
            case SUMMER -> Double.POSITIVE_INFINITY;
            case AUTUMN -> 0.55;
            case WINTER -> 0.05;
            case SPRING -> 0.50;
        };
    }

    /** Hard-frost evaluation instant for a night: its midnight, in absolute seconds. */
    public static double midnightOf(int night) {
        // Night n's midnight is n × 400 + 300 s, e.g. night 2 is 1100 s.
        return Math.max(0, night) * (double) CYCLE_SECONDS + MIDNIGHT_OFFSET;
    }

    /** True when the cold line at this night's midnight is above the season's frost threshold. */
    public static boolean hardFrost(SmoothNoise cloudNoise, int night) {
        // The night index is taken as a day count when choosing the season.
        return coldAt(cloudNoise, midnightOf(night)) > frostThreshold(seasonOf(night));
    }

    /** Counts hard-frost nights in [firstNight, applyNight). */
    public static int frostNightsBetween(SmoothNoise cloudNoise, int firstNight, int applyNight) {
        int frost = 0;
        // A negative start clamps to night 0. The count is 0 when applyNight is at or below the
        // start.
        for (int n = Math.max(0, firstNight); n < applyNight; n++) {
            if (hardFrost(cloudNoise, n)) frost++;
        }
        return frost;
    }

    /** Ground is never workable in winter; otherwise only while the cold line is at or
     *  below the season's frost threshold. */
    public static boolean groundWorkable(SmoothNoise cloudNoise, int dayCount, double absoluteSeconds) {
        Season season = seasonOf(dayCount);
        // Winter returns before the noise is sampled.
        if (season == Season.WINTER) return false;
        return coldAt(cloudNoise, absoluteSeconds) <= frostThreshold(season);
    }

    /** Rain threshold per season. */
    public static float rainThreshold(Season season) {
        return switch (season) {
            case SUMMER -> 0.28f;
            case AUTUMN -> 0.16f;
            case SPRING -> 0.14f;
            case WINTER -> 0.12f;
        };
    }

    /** Season of an absolute game instant, counting {@link #CYCLE_SECONDS} per day. */
    public static Season seasonOfAbsolute(double absoluteSeconds) {
        // Example: 3700 s is day 9, mapped to 12, which is autumn. Negative instants end up on day
        // 0 through seasonOf's clamp.
        return seasonOf((int) Math.floorDiv((long) absoluteSeconds,
                (long) CYCLE_SECONDS));
    }

    /** Ambient spawn roll scale per season: summer/autumn full, spring half, winter 15%. */
    public static float ambientSpawnScale(Season season) {
        return switch (season) {
            case SUMMER, AUTUMN -> 1f;
            case SPRING -> 0.5f;
            case WINTER -> 0.15f;
        };
    }

    /** Grass re-seed scale per season; winter stops new seeding. */
    public static float grassSeedScale(Season season) {
        return switch (season) {
            case SUMMER, AUTUMN -> 1f;
            case SPRING -> 0.6f;
            case WINTER -> 0f;
        };
    }

    /** Fruit scale per season: only summer and autumn bear fruit. */
    public static float fruitScale(Season season) {
        return switch (season) {
            case SUMMER, AUTUMN -> 1f;
            case WINTER, SPRING -> 0f;
        };
    }

    /** 0..0.7 foliage browning: summer green, autumn browns over the first half of the
     *  season, winter stays brown, spring clears over its first half. */
    public static float foliageBrowning(int day, float dayFraction) {
        float p = seasonProgress(day, dayFraction);
        return switch (seasonOf(day)) {
            case SUMMER -> 0f;
            // Autumn reaches full 0.7 browning at mid-season (p = 0.5) and holds it.
            case AUTUMN -> Math.min(1f, p * 2f) * 0.7f;
            case WINTER -> 0.7f;
            // Spring falls from 0.7 to 0 by mid-season.
            case SPRING -> Math.max(0f, 1f - p * 2f) * 0.7f;
        };
    }
}
