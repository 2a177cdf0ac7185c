/*
 * Holds the Woodrot boss's tuning as constants that Woodrot reads for its body, ranges, cooldowns
 * and damage, plus two helpers that derive lunge reach and the enraged, escalated root cooldown
 * through BossFight. HEALTH is both the starting max health and the baseline for escalation.
 */
package mygame.creatures;

/**
 * The Woodrot fight's numbers.
 */
public final class WoodrotRules {
    private WoodrotRules() {}

    // ---- the body ----
    public static final int HEALTH = 380;
    public static final float MELEE_DAMAGE = 14f;
    public static final float MOVE_SPEED = 3.0f;
    public static final float ATTACK_RANGE = 4.4f;
    public static final float RADIUS = 1.6f;
    public static final float HEIGHT = 6.4f;
    public static final float MODEL_SCALE = 1.7f;
    public static final float KNOCKBACK_SHRUG = 0.3f;

    // ---- the repertoire ----
    public static final float SEED_COOLDOWN = 3f;
    /**
     * Below 2, Woodrot.spit fires one seed straight at the player; with 3, fan offsets are -0.5, 0
     * and +0.5 of a side vector sized distance × VOLLEY_SPREAD, so at 10 units the outer seeds
     * land 1.75 to either side.
     */
    public static final int VOLLEY = 1;
    public static final int VOLLEY_ENRAGED = 3;
    public static final float VOLLEY_SPREAD = 0.35f;

    /**
     * Health fractions: each one a hit crosses queues one sprout of SAPLINGS_PER_SPROUT summon
     * attempts, capped at MAX_SAPLINGS on the field.
     */
    public static final float[] SPROUT_AT = { 0.66f, 0.33f };
    public static final int SAPLINGS_PER_SPROUT = 3;
    public static final int MAX_SAPLINGS = 5;
    public static final int SAPLING_HEALTH = 45;
    public static final float SAPLING_DAMAGE = 6f;
    public static final float SAPLING_SPEED = 4.2f;
    public static final String SPROUT_LINE = "the trunk splits, and the splinters stand up";

    /**
     * A lunge starts only between ATTACK_RANGE and LUNGE_RANGE, a 4.4 to 10 unit band.
     */
    public static final float LUNGE_COOLDOWN = 4.5f;
    public static final float LUNGE_RANGE = 10.0f;
    public static final float LUNGE_SECONDS = 0.7f;
    public static final float LUNGE_SPEED = 10.0f;
    public static final float LUNGE_DAMAGE = 22f;
    public static final float LUNGE_HIT_RANGE = 3.2f;
    public static final float LUNGE_KNOCKBACK = 9.0f;

    public static final float ROOT_COOLDOWN = 6.5f;
    public static final float ROOT_RANGE = 14.0f;
    public static final float ROOT_SPEED = 9f;
    public static final float ROOT_SECONDS = 1.2f;
    /**
     * Standing within this horizontal distance for the patch's 3.4 seconds requests 7 × 3.4 = 23.8
     * health.
     */
    public static final float PATCH_RADIUS = 5f;
    public static final float PATCH_SECONDS = 3.4f;
    public static final float PATCH_HEAL_PER_SECOND = 7f;
    public static final String ROOT_LINE = "the roots bind you — stunned briefly, then break free";

    /** How far a lunge reaches: its hit range plus the ground it covers. */
    public static float reach() {
        return LUNGE_HIT_RANGE + BossFight.ground(LUNGE_SPEED, LUNGE_SECONDS);
    }

    /** The shortest root cooldown: enraged and escalated. */
    public static float shortestRootCooldown() {
        return BossFight.cooldown(ROOT_COOLDOWN, true, BossFight.escalation(2));
    }
}
