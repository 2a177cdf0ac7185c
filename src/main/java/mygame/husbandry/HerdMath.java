package mygame.husbandry;

import mygame.environment.SeasonCurve;

/**
 * The pen's clock: state advances in TICK_SECONDS buckets, so a
 * fast-forward is just a loop over the missed buckets.
 *
 * PROCREATION:
 *   gestation 0..1 -> at term the young become birthsPending.
 *   Births are capacity-clamped EARLY (mouths + pending), so young
 *   are never born into a full pen.
 */
public final class HerdMath {

    public static final int   TICK_SECONDS    = 10;
    public static final int   BUCKETS_PER_DAY = 400 / TICK_SECONDS;

    /**
     * This is 0.00833 per bucket, so an unfed herd at condition 1 reaches 0 in 1200 s, three
     * in-game days.
     */
    public static final float STARVE_RATE          = 0.00083333335f; // per second, while unfed
    /**
     * This is 0.0125 per bucket, so condition climbs from 0 to 1 in 800 s, two days.
     */
    public static final float RECOVER_RATE         = 0.00125f;       // per second, climb while fed
    public static final float SURVIVOR_CONDITION   = 0.35f;
    public static final float UNSHORN_SUMMER_DRAIN = 0.000625f;      // per second, summer

    public static final float WINTER_LAY_FLOOR = 0.25f;  // laying never drops below this

    /**
     * This is 1/10800 per second. With no head carried (over = 1), wear goes from 0 to 1 in 27
     * days.
     */
    public static final float TREAD_RATE = 9.259259e-05f;

    /** Manure per head per day. */
    public static final float MANURE_PER_HEAD_DAY = 0.25f;
    public static final float MANURE_CAP          = 24f;

    private HerdMath() {}

    /** The point of the day at which the season's warped clock reaches
     *  0.5, found by bisection; serves as the season's day length. */
    public static float daylightFraction(SeasonCurve.Season s) {
        float lo = 0f, hi = 1f;
        // 48 halvings outrun float precision, so lo and hi end at adjacent floats.
        for (int i = 0; i < 48; i++) {
            float mid = (lo + hi) * 0.5f;
            if (SeasonCurve.warp(s, mid) < 0.5f) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5f;
    }

    /**
     * Laying rate by season, from day length: WINTER_LAY_FLOOR on the
     * shortest day up to 1 on the longest. A roofed pen under a lamp
     * gets the longest day all year.
     */
    public static float layScale(SeasonCurve.Season s, boolean roofed, boolean lit) {
        float lo = daylightFraction(SeasonCurve.Season.WINTER);
        float hi = daylightFraction(SeasonCurve.Season.SUMMER);
        float d = (roofed && lit) ? hi : daylightFraction(s);
        float t = clamp01((d - lo) / (hi - lo));
        // Halfway between winter and summer day length gives 0.25 + 0.75 * 0.5 = 0.625.
        return WINTER_LAY_FLOOR + (1f - WINTER_LAY_FLOOR) * t;
    }

    public static float conditionFactor(float condition) {
        // Maps condition 0.25..0.75 onto 0..1. canBreed needs a factor of 0.5, which is condition
        // 0.5.
        return clamp01((condition - 0.25f) / 0.5f);
    }

    public static String conditionText(float condition) {
        if (condition >= 0.85f) return "thriving";
        if (condition >= 0.60f) return "well";
        if (condition >= 0.35f) return "poor";
        return "starving";
    }

    public static int mouths(PenRecord r) {
        return Math.max(0, r.head) + Math.max(0, r.rams);
    }

    /** Grazable cells left standing: the vegetation census minus what
     *  the hooves have worn off. */
    public static int standingCells(PenRecord r) {
        // For example, 20 cells at 0.3 wear leave round(14) = 14.
        return Math.max(0, Math.round(r.grazeCells
            * (1f - clamp01(r.pastureWear))));
    }

    /** Whole head the pasture CAN carry right now (wear-aware). */
    public static int pastureCarries(PenRecord r, SpeciesSpec s) {
        int per = s.cellsPerHead();
        return per <= 0 ? 0 : standingCells(r) / per;
    }

    /** Fodder units consumed per day at this herd size + season. */
    public static float demandPerDay(PenRecord r, SpeciesSpec s, SeasonCurve.Season season) {
        return mouths(r) * s.feedPerHeadDay(season);
    }

    /** Fodder units per day the pasture covers right now. */
    public static float grazeSupplyPerDay(PenRecord r, SpeciesSpec s, SeasonCurve.Season season) {
        if (s.grazeCoverPerHead() <= 0f || r.grazeCells <= 0) return 0f;
        int per = s.cellsPerHead();
        int grazing = Math.min(mouths(r), standingCells(r) / per);
        return grazing * s.grazeCoverPerHead() * SpeciesSpec.grazeSeasonScale(season);
    }

    public static float feedDaysRemaining(PenRecord r, SpeciesSpec s, SeasonCurve.Season season) {
        float lack = demandPerDay(r, s, season) - grazeSupplyPerDay(r, s, season);
        // Pasture covers the whole demand, so the trough never runs down.
        if (lack <= 0f) return Float.POSITIVE_INFINITY;
        return Math.max(0f, r.feed) / lack;
    }

    /** Head a fence around enclosedCells can hold. */
    public static int capacityFor(int enclosedCells, SpeciesSpec s) {
        return Math.max(0, enclosedCells / s.cellsPerHead());
    }

    public static int roomLeft(PenRecord r) {
        // Young waiting to spawn hold berths too.
        return Math.max(0, r.capacity - mouths(r) - Math.max(0, r.birthsPending));
    }

    // -- accrual -----------------------------------------------------------

    public static PenRecord resolve(PenRecord r, double toAbsT) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        double target = bucketFloor(toAbsT);
        if (spec == null || r.species == null) {
            // With an unknown or unset species the clock still advances, so no backlog builds up.
            if (target > r.resolvedAt) r.resolvedAt = target;
            return r;
        }

        long from = (long) (r.resolvedAt / TICK_SECONDS);
        long to   = (long) (target / TICK_SECONDS);
        for (long b = from; b < to; b++) {
            if (!stepBucket(r, spec, b)) break;   // the pen is empty: clock keeps moving
        }
        // This is also reached after an early break, so an emptied pen's clock jumps straight to
        // target.
        if (target > r.resolvedAt) r.resolvedAt = target;
        clampAll(r);
        return r;
    }

    public static boolean stepBucket(PenRecord r, SpeciesSpec spec, long bucket) {
        if (mouths(r) <= 0) return false;
        double t = bucket * (double) TICK_SECONDS;
        int day = (int) Math.floorDiv((long) t, 400L);
        SeasonCurve.Season season = SeasonCurve.seasonOf(day);

        // --- hunger: pasture first, trough for the rest ---
        float demand = demandPerDay(r, spec, season) / BUCKETS_PER_DAY;
        float graze  = Math.min(demand, grazeSupplyPerDay(r, spec, season) / BUCKETS_PER_DAY);
        float owed   = demand - graze;
        float drawn  = Math.min(Math.max(0f, r.feed), owed);
        // Fodder drawn here is trough food the pasture couldn't cover.
        r.feed = Math.max(0f, r.feed - drawn);
        // The 1e-6 slack keeps float rounding on an exact draw from counting as hunger.
        boolean shortfall = !(drawn >= owed - 1e-6f);

        if (shortfall) {
            r.condition -= STARVE_RATE * TICK_SECONDS;
            if (r.condition <= 0f) {
                // Females die first. Once none remain, a ram dies in the same step, so the last
                // female and a ram can go together.
                r.head = Math.max(0, r.head - 1);      // one head starves
                if (r.head == 0 && r.rams > 0) r.rams--;
                // Survivors restart at 0.35, so the next death comes about 42 unfed buckets later.
                r.condition = SURVIVOR_CONDITION;
                if (mouths(r) <= 0) {
                    r.condition = 0f;
                    return false;                      // the pen is empty
                }
            }
        } else {
            r.condition = Math.min(1f, r.condition + RECOVER_RATE * TICK_SECONDS);
            // A full, unshorn fleece costs condition in summer,
            // down to a floor of 0.3.
            if (spec.bearsFleece() && r.fleece >= 1f
                    && season == SeasonCurve.Season.SUMMER) {
                // This drain applies only on fed buckets.
                r.condition = Math.max(0.3f,
                    r.condition - UNSHORN_SUMMER_DRAIN * TICK_SECONDS);
            }
        }

        float cond = conditionFactor(r.condition);

        // The flock eats the field: every head past the pasture's
        // carrying capacity wears the cover away while grass grows.
        int carries = pastureCarries(r, spec);
        if (r.grazeCells > 0 && mouths(r) > carries
                && SpeciesSpec.grazeSeasonScale(season) > 0f) {
            // This is the share of the herd beyond what the pasture carries. For example, 10
            // mouths on pasture for 6 gives 0.4.
            float over = (float)(mouths(r) - carries)
                / Math.max(1, mouths(r));
            r.pastureWear = Math.min(1f, r.pastureWear
                + TREAD_RATE * over * TICK_SECONDS);
        }

        // Manure piles up in the pen while animals stand in it,
        // up to MANURE_CAP.
        if (r.manure < MANURE_CAP) {
            // 0.25 per head per day is spread over 40 buckets.
            r.manure = Math.min(MANURE_CAP,
                r.manure + MANURE_PER_HEAD_DAY * mouths(r) / BUCKETS_PER_DAY);
        }

        // Produce on the body clock. Daylight-bound layers read the
        // season and the lamps.
        if (spec.produces() && r.produce < 1f) {
            float lay = spec.needsDaylight()
                ? layScale(season, r.roofed, r.lit) : 1f;
            r.produce = Math.min(1f, r.produce
                + spec.produceRate(season, cond, lay) * TICK_SECONDS);
        }
        if (spec.bearsFleece() && r.fleece < 1f) {
            r.fleece = Math.min(1f, r.fleece
                + spec.fleeceRate() * TICK_SECONDS);
        }

        // --- gestation: breeding season, then days --------------------------
        if (r.gestation <= 0f && canBreed(r, spec, season, day)) {
            r.gestation = 0.0001f;                 // a stake in the ground
            r.servicedOnDay = day;                 // seeds the litter size
        }
        if (r.gestation > 0f) {
            // A gestationDays of 5 gives 10 / 2000 = 0.005 per bucket, so 200 buckets to term.
            float gain = (1f / (spec.gestationDays() * 400f))
                       * TICK_SECONDS;
            r.gestation += gain;
            if (r.gestation >= 1f) {
                r.gestation = 0f;
                // roomLeft already counts pending births, so a full pen ends the pregnancy with no
                // young but still starts the rest below.
                int young = Math.min(youngCount(r, spec), roomLeft(r));
                if (young > 0) {
                    r.birthsPending += young;
                }
                r.nextBreedDay = day + spec.restDays();
            }
        }
        return true;
    }

    /**
     * The litter size, decided once per service and recoverable from
     * persisted fields -- so it survives a cold load mid-gestation.
     */
    public static int youngCount(PenRecord r, SpeciesSpec s) {
        int span = Math.max(1, s.youngMax() - s.youngMin() + 1);
        float roll = roll(r.x, r.y, r.z, r.servicedOnDay);
        // For example, youngMin 1 and youngMax 3 give span 3, and roll 0.7 gives 1 + 2 = 3 young.
        // The min keeps the pick inside the span.
        return s.youngMin() + Math.min(span - 1, (int)(roll * span));
    }

    /** Deterministic 0..1 from tile + salt: same stake, same litter. */
    public static float roll(int x, int y, int z, int salt) {
        // Int products wrap on overflow, and that wrap is part of the mix, so changing the types
        // changes every litter.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791
              ^ salt * 40503;
        h ^= h >>> 13; h *= 0x5BD1E995; h ^= h >>> 15;
        // The low 23 bits over 2^23 give a value from 0 up to just below 1.
        return (h & 0x7FFFFF) / (float)0x800000;
    }

    /** Never let stored values wander out of their ranges. */
    public static void clampAll(PenRecord r) {
        if (r.head < 0) r.head = 0;
        if (r.rams < 0) r.rams = 0;
        if (r.birthsPending < 0) r.birthsPending = 0;
        // Capacity 0 means unjudged and skips the cull. Only females are cut, and rams are kept
        // even if they alone exceed capacity.
        if (r.capacity > 0 && mouths(r) > r.capacity) {
            // the fence shrank under its herd: cull down to capacity
            r.head = Math.max(0, r.capacity - r.rams);
        }
        r.condition = clamp01(r.condition);
        r.produce   = clamp01(r.produce);
        r.fleece    = clamp01(r.fleece);
        r.gestation = clamp01(r.gestation);
        r.pastureWear = clamp01(r.pastureWear);
        if (r.feed < 0f) r.feed = 0f;
        if (r.manure < 0f) r.manure = 0f;
        else if (r.manure > MANURE_CAP) r.manure = MANURE_CAP;
    }

    /** Could the pen start a pregnancy today? */
    public static boolean canBreed(PenRecord r, SpeciesSpec spec,
                                    SeasonCurve.Season season, int day) {
        return r.head > 0
            && (!spec.needsMale() || r.rams > 0)
            && r.gestation <= 0f
            && day >= r.nextBreedDay
            && spec.canBreedIn(season)
            && conditionFactor(r.condition) >= 0.5f
            && roomLeft(r) > 0;                    // unborn young hold a berth
    }

    /** Human words for why breeding is (not) happening. */
    public static String breedingBlocker(PenRecord r, SpeciesSpec spec,
                                          SeasonCurve.Season season, int day) {
        // The checks run in this order, so the first failing one is the reason shown. null means
        // there is no reason to show.
        if (r.gestation > 0f) return null;         // already in young
        if (r.head <= 0) return null;
        if (spec.needsMale() && r.rams <= 0) return "no " + spec.maleNoun();
        if (!spec.canBreedIn(season)) return "not until " + spec.breedWindowText();
        if (roomLeft(r) <= 0) return "pen is full";
        if (conditionFactor(r.condition) < 0.5f) return "too thin to breed";
        if (day < r.nextBreedDay) return "resting, " + (r.nextBreedDay - day) + "d";
        return null;
    }

    static double bucketFloor(double absT) {
        // For example, 123.4 becomes 120.
        return Math.floor(absT / TICK_SECONDS) * TICK_SECONDS;
    }

    static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
