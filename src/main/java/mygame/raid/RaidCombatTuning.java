package mygame.raid;

/** Shared raid combat constants for goblins, warchiefs and their fire projectiles. */
public final class RaidCombatTuning {
    public static final float GOBLIN_FUEL_DAMAGE = 2f;
    public static final float WARCHIEF_FUEL_DAMAGE = 8f;
    public static final float GOBLIN_STANDOFF_BEYOND_SAFE_RADIUS = 1.5f;
    public static final float GOBLIN_FIRE_ATTACK_COOLDOWN = 2.0f;
    public static final float WARCHIEF_FIRE_ATTACK_COOLDOWN = 1.8f;
    public static final float WARCHIEF_FIRE_MELEE_RANGE = 2.2f;
    /** Upper bound for {@link #warchiefStatScale(int)}. */
    public static final float MAX_WARCHIEF_STAT_SCALE = 2.5f;
    public static final float PROJECTILE_SPEED = 12.0f;
    public static final float PROJECTILE_LIFETIME = 4.0f;
    public static final float PROJECTILE_HIT_RADIUS = 0.6f;

    /** Warchief stat multiplier for a raid week: 1 for week 1 or lower, +0.3 per later week, capped. */
    public static float warchiefStatScale(int week) {
        // Week 3 gives 1 + 0.3 * 2 = 1.6. From week 6 on, 1 + 0.3 * 5 reaches the 2.5 cap and
        // stays there.
        int completedWeeks = week <= 1 ? 0 : week - 1;
        return Math.min(MAX_WARCHIEF_STAT_SCALE, 1f + 0.30f * completedWeeks);
    }

    /**
     * Holds constants and a static helper only, so it is never instantiated.
     */
    private RaidCombatTuning() {}
}
