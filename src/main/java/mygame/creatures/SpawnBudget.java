package mygame.creatures;

/**
 * Constants and pure predicates behind creature spawning, sweeping, boss
 * waking and raid placement. Everything is {@code public static} and free of
 * side effects.
 */
public final class SpawnBudget {

    private SpawnBudget() {}

    /** Farther than this from the player and anything wandering despawns. */
    public static final float DESPAWN_RADIUS = 96.0f;

    // ── Woodrot ──────────────────────────────────────────────────────────────
    /** First day on which woodrot may appear. */
    public static final int WOODROT_FIRST_DAY = 2;
    /** At most this many woodrot alive at once. */
    public static final int MAX_WOODROT = 1;

    // ── Bosses ───────────────────────────────────────────────────────────────
    /** A boss wakes when the player enters this radius. */
    public static final float BOSS_WAKE_RADIUS = 48.0f;
    /** Wake radius underground, where height difference also counts. */
    public static final float BOSS_WAKE_RADIUS_UNDERGROUND = 24.0f;
    /** A boss sleeps if the player backs off past this. */
    public static final float BOSS_SLEEP_RADIUS = 96.0f;
    public static final float BOSS_ENGAGE_RADIUS = 32.0f;
    /** Days until a killed boss returns. */
    public static final int BOSS_RETURN_DAYS = 7;

    // ── Raids ────────────────────────────────────────────────────────────────
    /** Raider spawn spread about the bearing to the fort (radians). */
    public static final float RAID_BEARING_SPREAD = 0.5235988f; // ~30°

    // ── pure predicates ──────────────────────────────────────────────────────

    /** Do a slot's flags count it toward the wandering fauna tally? */
    public static boolean countsAsAmbient(boolean alive, boolean hostile, boolean persistent,
                                          boolean stock, boolean bird, boolean bear) {
        // Stock is excluded here, so a living passive stock sheep is not ambient.
        return alive && !hostile && !persistent && !stock && !bird && !bear;
    }

    /** Does it count toward the living (non-stock) tally? */
    public static boolean countsAsLiving(boolean alive, boolean stock) {
        return alive && !stock;
    }

    /** Does it count toward the husbandry-stock cap? */
    public static boolean countsAsStock(boolean alive, boolean stock) {
        return alive && stock;
    }

    /** A distance at fraction {@code t} across the spawn band. The sqrt biases
     *  placement outward so creatures fill the band evenly by area. */
    public static float spawnDistance(float t, float min, float max) {
        float tt = clamp01(t);
        // Distance follows the square root of area. For example, min 10, max 20 and t 0.5 give
        // sqrt(100 + 0.5·300) ≈ 15.81, not 15. t is clamped to [0,1].
        return (float) Math.sqrt(min * min + tt * (max * max - min * min));
    }

    /** Woodrot may roll at night, from {@link #WOODROT_FIRST_DAY} on, while
     *  fewer than {@link #MAX_WOODROT} are alive. */
    public static boolean woodrotMayRoll(boolean isNight, int apparentDay, int aliveWoodrot) {
        // With MAX_WOODROT 1, a roll happens only while none are alive.
        return isNight && apparentDay >= WOODROT_FIRST_DAY && aliveWoodrot < MAX_WOODROT;
    }

    /** Does a boss whose return is due on {@code returnsOnDay} wake on
     *  {@code apparentDay}? {@code returnsOnDay < 0} means no death on record. */
    public static boolean bossMayWake(int apparentDay, int returnsOnDay) {
        // −1 means the boss has never died.
        return returnsOnDay < 0 || apparentDay >= returnsOnDay;
    }

    /** The day a boss killed on {@code today} returns. */
    public static int returnDayAfterDeath(int today) {
        return today + BOSS_RETURN_DAYS;
    }

    /** Is the offset {@code (dx,dy,dz)} within the wake radius? Height only
     *  counts underground, where the smaller radius applies. */
    public static boolean withinWakeRadius(float dx, float dy, float dz, boolean underground) {
        float d2 = dx * dx + dz * dz;
        if (underground) { d2 += dy * dy; }
        float max = underground ? BOSS_WAKE_RADIUS_UNDERGROUND : BOSS_WAKE_RADIUS;
        // Squared distances are compared, so no sqrt is needed. Above ground, dx = dz = 30 gives
        // 1800 ≤ 2304, which is within 48, whatever the height.
        return d2 <= max * max;
    }

    /** Is the straight-line offset past {@link #BOSS_SLEEP_RADIUS}? */
    public static boolean beyondSleepRadius(float dx, float dy, float dz) {
        // Sleep always uses full 3D distance. The gap between waking at 48 and sleeping at 96
        // keeps a boss from toggling at one edge.
        return dx * dx + dy * dy + dz * dz > BOSS_SLEEP_RADIUS * BOSS_SLEEP_RADIUS;
    }

    /** Living tally excluding stock and boss adds. */
    public static boolean countsAsLiving(boolean alive, boolean stock, boolean bossAdd) {
        return alive && !stock && !bossAdd;
    }

    /** Is it a living boss add? */
    public static boolean countsAsBossAdd(boolean alive, boolean bossAdd) {
        return alive && bossAdd;
    }

    /** A crowd add is a living boss add that is not part of a garrison. */
    public static boolean countsAsCrowdAdd(boolean alive, boolean bossAdd, boolean placedGarrison) {
        return countsAsBossAdd(alive, bossAdd) && !placedGarrison;
    }

    /** A living cave goblin that neither despawns at dawn, came from a raid,
     *  nor is a boss add. */
    public static boolean countsAsCaveGoblin(boolean alive, boolean goblin, boolean despawnAtDawn,
                                             boolean raidSpawned, boolean bossAdd) {
        return alive && goblin && !despawnAtDawn && !raidSpawned && !bossAdd;
    }

    /** A raid spawn bearing: toward the fort, fanned across
     *  {@code u∈[0,1]} by {@link #RAID_BEARING_SPREAD}. */
    public static float raidBearing(float originX, float originZ, float fortX, float fortZ, float u) {
        return raidBearing(originX, originZ, fortX, fortZ, u, RAID_BEARING_SPREAD);
    }

    /** A raid spawn bearing toward the fort, fanned across {@code u∈[0,1]}
     *  by {@code spread} either side. */
    public static float raidBearing(float originX, float originZ, float fortX, float fortZ,
                                    float u, float spread) {
        float base = (float) Math.atan2(fortZ - originZ, fortX - originX);
        // atan2 measures the angle in the x–z plane. u 0 gives base − spread, u 0.5 gives base,
        // and u 1 gives base + spread. With the default, u 0.75 is about 15° off the bearing.
        return base + (clamp01(u) - 0.5f) * 2f * spread;
    }

    /** Spread for the {@code drivenWaves}-th wave: widens with each wave,
     *  capped at a half turn. */
    public static float raidSpread(int drivenWaves) {
        // Uses float division. Wave 0 gives about 0.524 rad, wave 4 about 1.047, and by wave 20 it
        // reaches π.
        return Math.min((float) Math.PI,
                RAID_BEARING_SPREAD * (1f + drivenWaves / 4f));
    }

    // ── Yard geometry ────────────────────────────────────────────────────────

    /** Strictly inside a {@code half}-radius square yard at yard-relative cell
     *  {@code (dx,dz)}, walls excluded. */
    public static boolean inYard(int dx, int dz, int half) {
        return Math.abs(dx) < half && Math.abs(dz) < half;
    }

    /** A cell one row in from the wall line. */
    public static boolean onWallWalk(int dx, int dz, int half) {
        return Math.max(Math.abs(dx), Math.abs(dz)) == half - 1;
    }

    /** A yard cell is spawnable when it is inside and not on the wall walk. */
    public static boolean spawnableYardCell(int dx, int dz, int half) {
        // For half 5, cells with |d| ≤ 4 are inside, the ring at 4 is the wall walk, and |d| ≤ 3
        // is spawnable.
        return inYard(dx, dz, half) && !onWallWalk(dx, dz, half);
    }

    private static float clamp01(float x) { return x < 0f ? 0f : x > 1f ? 1f : x; }

    /** Swept once past {@link #DESPAWN_RADIUS}, unless persistent or a boss add. */
    public static boolean sweptByDistance(boolean persistent, boolean bossAdd, float distance) {
        // Strictly greater, so a creature at exactly 96 stays.
        return !persistent && !bossAdd && distance > DESPAWN_RADIUS;
    }

    /** Is a boss add orphaned? With a known owner, when that owner no longer
     *  stands; otherwise, when no boss stands at all. */
    public static boolean orphanedAdd(boolean bossAdd, boolean ownerKnown,
                                      boolean ownerStanding, boolean anyBossStanding) {
        if (!bossAdd) return false;
        // When the owner is known, other standing bosses do not save the add.
        return ownerKnown ? !ownerStanding : !anyBossStanding;
    }
}
