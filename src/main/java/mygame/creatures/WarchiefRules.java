package mygame.creatures;

/**
 * Tuning for the Iron Warchief boss: core stats, summon waves, ground slam
 * and smash, and the lines spoken with them.
 */
public final class WarchiefRules {

    private WarchiefRules() {}

    // ── core stats ──
    public static final int HEALTH = 420;
    public static final float MELEE_DAMAGE = 20f;
    public static final float MOVE_SPEED = 3.4f;
    public static final float ATTACK_RANGE = 2.8f;
    public static final float RADIUS = 1.0f;
    // ── summon waves ──
    public static final float WAVE_SECONDS = 7f;
    public static final int   WAVE_SIZE = 3;
    /**
     * With WAVE_SIZE 3, two full waves reach CAP and a third overshoots it unless trimmed.
     */
    public static final int   CAP = 6;
    public static final int   CAP_ENRAGED = 8;
    public static final int   HORN_WAVE = 4;

    // ── ground slam ──
    public static final float SLAM_COOLDOWN = 4.5f;
    public static final float SLAM_RANGE = 7.5f;
    public static final float SLAM_DAMAGE = 28f;
    public static final float SLAM_KNOCKBACK = 14f;
    /** Spoken when the horn wave is summoned. */
    public static final String HORN_LINE = "the iron voice winds its horn, and the yard answers";
    // ── smash ──
    public static final float SMASH_COOLDOWN = 7f;
    public static final float SMASH_DRY_COOLDOWN = 15f;
    public static final float SMASH_RADIUS = 14f;
    public static final float SMASH_SECONDS = 1800f;
    public static final float SMASH_HEAL_PER_SECOND = 0.02f;
    /**
     * At 0.02 per second, the heal reaches this 0.08 cap after 4 seconds.
     */
    public static final float SMASH_HEAL_CAP = 0.08f;
    /** Spoken with the smash. */
    public static final String SMASH_LINE = "he puts your fire out and stands taller for it";

    /** The larger of 7.5 and {@link #ATTACK_RANGE}. */
    public static float reach() {
        // With ATTACK_RANGE at 2.8 this yields 7.5, the same value as SLAM_RANGE.
        return Math.max(7.5f, ATTACK_RANGE);
    }
}
