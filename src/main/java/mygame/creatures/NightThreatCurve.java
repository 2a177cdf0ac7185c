package mygame.creatures;

/**
 * Predictable night threat escalation. Day D opens night N = D + 1. All values
 * are derived from the day count and the night flags, so a save/load can
 * rebuild the identical escalation without persisting any separate counter.
 *
 * <p>Everything scales by night, and all values are clamped regardless of
 * night.</p>
 */
public final class NightThreatCurve {
    /** Every Nth night is a Blood Moon night (n % 5 == 0). */
    public static final int BLOOD_MOON_INTERVAL = 5;
    /** Every Nth night is a raid night (n % 7 == 0). */
    public static final int RAID_INTERVAL = 7;
    /** Clamp on concurrent hostile mobs near the player. */
    public static final int MAX_HOSTILES = 10;
    /**
     * Used instead of MAX_HOSTILES on winter nights.
     */
    public static final int WINTER_MAX_HOSTILES = 14;
    /** Clamp on pack size. */
    public static final int MAX_PACK = 3;
    /** Wandering + night population caps. */
    public static final int POPULATION_CAP = 31;
    public static final int WINTER_POPULATION_CAP = 39;
    public static final int BLOOD_MOON_POPULATION_CAP = 43;

    private NightThreatCurve() {
    }

    /** The night being played: day 0 opens night 1. */
    public static int nightNumber(int dayCount) {
        // Negative day counts are treated as day 0, night 1.
        return Math.max(0, dayCount) + 1;
    }

    public static boolean isRaidNight(int dayCount) {
        // Nights 7, 14, 21… (dayCount 6, 13, 20…).
        return nightNumber(dayCount) % RAID_INTERVAL == 0;
    }

    /** Blood Moon nights never coincide with raid nights. */
    public static boolean isBloodMoonNight(int dayCount) {
        int night = nightNumber(dayCount);
        // Night 35 is both multiples, so it is a raid night only.
        return night % BLOOD_MOON_INTERVAL == 0 && night % RAID_INTERVAL != 0;
    }

    /** Spawn probability for night stragglers. */
    public static float spawnChance(int dayCount, boolean bloodMoon) {
        return spawnChance(dayCount, bloodMoon, false);
    }

    public static float spawnChance(int dayCount, boolean bloodMoon, boolean winterNight) {
        int night = nightNumber(dayCount);
        // Night 1: 0.24. Night 2: 0.30, then +0.10 per night to 0.80 at night 7. The winter ×1.2
        // and Blood Moon ×1.5 each cap at 0.95.
        float chance = night <= 1 ? 0.24f
                : Math.min(0.80f, 0.30f + 0.10f * (night - 2));
        if (winterNight) chance = Math.min(0.95f, chance * 1.2f);
        if (bloodMoon) chance = Math.min(0.95f, chance * 1.5f);
        return chance;
    }

    /** Max concurrent hostile mobs near the player; a Blood Moon doubles it. */
    public static int hostileCap(int dayCount, boolean bloodMoon) {
        return hostileCap(dayCount, bloodMoon, false);
    }

    public static int hostileCap(int dayCount, boolean bloodMoon, boolean winterNight) {
        int night = nightNumber(dayCount);
        int clamp = winterNight ? WINTER_MAX_HOSTILES : MAX_HOSTILES;
        // Integer division. Night 2 gives 2 + 8/3 = 4, and night 6 reaches 10. Winter's 14 is
        // reached at night 9. A Blood Moon doubles after the clamp, up to 20 or 28.
        int cap = night <= 1 ? 3 : Math.min(clamp, 2 + (night * 4) / 3);
        if (bloodMoon) cap = cap * 2;
        return cap;
    }

    /** Pack size for pack-capable mobs: 1 early, growing to MAX_PACK by night 7; a Blood Moon doubles it. */
    public static int packSize(int dayCount, boolean bloodMoon) {
        return packSize(dayCount, bloodMoon, false);
    }

    public static int packSize(int dayCount, boolean bloodMoon, boolean winterNight) {
        int night = nightNumber(dayCount);
        // Nights 1–3 give 1, nights 4–6 give 2, night 7 and later give 3. A Blood Moon doubles
        // this to at most 6.
        int size = Math.min(MAX_PACK, 1 + (night - 1) / 3);
        if (bloodMoon) size = size * 2;
        return size;
    }

    /** Stat multiplier for night mobs, growing per night and boosted on a Blood Moon. */
    public static float statScale(int dayCount, boolean bloodMoon) {
        return statScale(dayCount, bloodMoon, false);
    }

    public static float statScale(int dayCount, boolean bloodMoon, boolean winterNight) {
        int night = nightNumber(dayCount);
        // Flat 1.0 through night 2, then +0.07 per night. Night 30 gives 2.96, and night 31 clamps
        // to 3.0. A Blood Moon applies ×1.15, capped at 3.5.
        float scale = Math.min(3.0f, 1f + 0.07f * Math.max(0, night - 2));
        if (bloodMoon) scale = Math.min(3.5f, scale * 1.15f);
        return scale;
    }

    /** Fraction of hostile rolls that are wolves. */
    public static float wolfShare(int dayCount) {
        int night = nightNumber(dayCount);
        if (night <= 1) return 1.0f; // the first night is wolves only
        // Night 2 is 0.40, dropping 0.03 per night to the 0.20 floor from night 9.
        return Math.max(0.20f, 0.40f - 0.03f * (night - 2));
    }

    /** Fraction of non-wolf rolls that are Stalkers. */
    public static float stalkerShare(int dayCount) {
        return stalkerShare(dayCount, false);
    }

    public static float stalkerShare(int dayCount, boolean winterNight) {
        int night = nightNumber(dayCount);
        if (night < 3) return 0f; // no Stalkers before night 3
        // 0.15 at night 3 and 0.50 from night 10. The winter +0.05 is added after the clamp, so
        // the share can reach 0.55.
        float share = Math.min(0.50f, 0.15f + 0.05f * (night - 3));
        return winterNight ? share + 0.05f : share;
    }

    /** Total mob population cap. */
    public static int populationCap(boolean bloodMoon) {
        return populationCap(bloodMoon, false);
    }

    public static int populationCap(boolean bloodMoon, boolean winterNight) {
        // A winter Blood Moon has its own cap of 51.
        if (bloodMoon) return winterNight ? 51 : BLOOD_MOON_POPULATION_CAP;
        return winterNight ? WINTER_POPULATION_CAP : POPULATION_CAP;
    }
}
