package mygame.creatures;

import mygame.Player;

/**
 * Rules shared by the boss fights, kept pure (no engine, no state) so tests
 * can reach them.
 */
public final class BossFight {

    /** At or below this fraction of max health, the boss is enraged. */
    public static final float ENRAGE_AT = 0.5f;

    /** The cooldown multiplier once enraged. */
    public static final float ENRAGE_HASTE = 0.7f;

    /** The damage multiplier once enraged. */
    public static final float ENRAGE_DAMAGE = 1.25f;

    /** The fraction of a pattern's cooldown counted as already spent when the
     *  fight opens. */
    public static final float FIRST_USE = 0.6f;

    /** A planted visible beat before the first pattern lands. */
    public static final float WIND_UP = 1.1f;

    /** The shortest planted beat once the boss has enraged. */
    public static final float WIND_UP_FLOOR = 0.8f;

    /** The factor applied to the boss's speed while it rears. */
    public static final float WIND_UP_CREEP = 0.85f;

    
    
    /**
     * The sword's reach, measured from the boss's edge: the boss's radius is
     * added on top.
     */
    public static final float PLAYER_REACH = 5.0f;
    
    /**
     * The player's walking speed.
     */
    public static final float PLAYER_WALK = 3.5f;
    
    /**
     * Added escalation per head returned.
     */
    public static final float ESCALATION_PER_HEAD = 0.15f;
    
    
    /**
     * Never instantiated; the class only holds static rules.
     */
    private BossFight() {
    }

    /**
     * At or under half health? A dead boss, or one without a positive max
     * health, is never enraged; NaN health fails the comparison.
     */
    public static boolean enraged(float health, float maxHealth) {
        // With max 200, health 100 is enraged and 101 is not. Health 0 is never enraged.
        return maxHealth > 0f && health > 0f
                && health <= maxHealth * ENRAGE_AT;
    }

    /**
     * Did health cross a fraction of max going down? NaN fails every
     * comparison, so it never counts as a crossing.
     */
    public static boolean crossed(
            float before,
            float after,
            float maxHealth,
            float fraction) {
        if (maxHealth <= 0f) return false;
        float line = maxHealth * fraction;
        // Only the step that goes from above the line to at or below it counts. With max 200 and
        // fraction 0.5, 101→100 is a crossing, but 100→90 is not.
        return before > line && after <= line;
    }

    /** The cooldown cut applied once enraged. */
    public static float cooldown(float base, boolean enraged) {
        return enraged ? base * ENRAGE_HASTE : base;
    }

    
    /**
     * A cooldown cut by both the enrage and the boss's escalation, which
     * divides it as a haste.
     */
    public static float cooldown(float base, boolean enraged, float escalation) {
        // For example, base 4, enraged, with escalation 1.3 gives 4 × 0.7 / 1.3 ≈ 2.15.
        return cooldown(base, enraged) / hasteFromHeads(escalation);
    }
    
    
    /**
     * An escalation as a haste a cooldown may divide by: at least 1, capped at
     * two heads' worth. Non-finite escalation counts as 1.
     */
    public static float hasteFromHeads(float escalation) {
        if (!Float.isFinite(escalation)) return 1f;
        // The cap is escalation(2) = 1.3, so three heads (1.45) still hastes by only 1.3.
        return Math.max(1f, Math.min(escalation, escalation(2)));
    }

    
    /**
     * The escalation read from health: the ratio of max health to base health,
     * never below 1. Non-positive or non-finite inputs read 1.
     */
    public static float escalationOf(float maxHealth, float baseHealth) {
        if (baseHealth <= 0f
            || maxHealth <= 0f
            || !Float.isFinite(maxHealth)
            || !Float.isFinite(baseHealth)) return 1f;
        // For example, max 300 over base 200 reads 1.5. Max below base reads 1, not less.
        return Math.max(1f, maxHealth / baseHealth);
    }
    
    
    /** A fresh fight's first use: the pattern's cooldown with FIRST_USE of it
     *  already spent. */
    public static float firstUse(float base) {
        return firstUse(base, FIRST_USE);
    }
    
    
    /**
     * How long before a pattern's first use: the remaining part of its cooldown
     * once the given fraction has been spent. The fraction is clamped to [0, 1].
     */
    public static float firstUse(float base, float spent) {
        // A non-finite fraction counts as nothing spent.
        float clamped = Float.isFinite(spent)
                ? Math.max(0f, Math.min(1f, spent)) : 0f;
        // For example, base 5 with 0.6 spent leaves 2.0. A negative base leaves 0.
        return Math.max(0f, base) * (1f - clamped);
    }
    
    
    /**
     * When the first thing actually lands: the first use plus the WIND_UP beat.
     */
    public static float firstLand(float cooldown) {
        // This always adds the un-enraged WIND_UP. For example, firstLand(5) = 2.0 + 1.1 = 3.1.
        return firstUse(cooldown) + WIND_UP;
    }
    
    
    /** The damage it lands: the enrage multiplier once enraged. */
    public static float damage(float base, boolean enraged) {
        return enraged ? base * ENRAGE_DAMAGE : base;
    }
    
    
    /**
     * How many of a wave may appear now so the hall never holds more than
     * {@code cap} live. Clamped at zero so a hall already past the cap owes no
     * negative burst.
     */
    public static int waveSize(int alive, int cap, int perWave) {
        // For example, 5 alive, cap 6 and 3 per wave allow 1. With 8 alive, it allows 0.
        return Math.max(0, Math.min(perWave, cap - alive));
    }
    
    
    /**
     * How many seconds a boss plants before its first strike, shorter once
     * enraged but never below WIND_UP_FLOOR.
     */
    public static float windUp(boolean enraged) {
        // The enraged beat is the wind-up cut by the enrage haste, floored.
        return enraged ? Math.max(WIND_UP_FLOOR, WIND_UP * ENRAGE_HASTE)
                         : WIND_UP;
    }
    
    
    
    /**
     * The planted beat before a first strike: a countdown that reports the tick
     * it runs out.
     */
    public static final class Telegraph {

        /**
         * Zero means idle. The countdown never rests below zero.
         */
        private float remaining = 0f;

        public boolean winding() { return remaining > 0f; }

        public float remaining() { return remaining; }

        /**
         * Start winding. Never restarts one in flight; non-positive or
         * non-finite seconds start nothing.
         */
        public boolean begin(float seconds) {
            // A beat already in flight keeps its remaining time and reports false.
            if (remaining > 0f) return false;
            if (!(seconds > 0f) || !Float.isFinite(seconds)) return false;
            remaining = seconds;
            return true;
        }

        /** Count down by one tick; true on the tick the beat runs out, when the first
         *  strike should release. Clears itself. */
        public boolean release(float tpf) {
            if (remaining <= 0f) return false;
            // A negative tpf counts as zero, so a tick never lengthens the beat.
            remaining -= Math.max(0f, tpf);
            if (remaining > 0f) return false;
            // An overshoot is clamped so winding() reads false right after the release.
            remaining = 0f;
            return true;
        }

        /**
         * Abandon the beat.
         */
        public void cancel() { remaining = 0f; }

    }
    
    
    /**
     * The sword's reach to the boss: PLAYER_REACH past the boss's radius.
     */
    public static float swordReach(float bossRadius) {
        // For example, a radius of 0.5 gives 5.5. A negative radius counts as 0.
        return PLAYER_REACH + Math.max(0f, bossRadius);
    }
    
    
    /**
     * Does this reach get at least as far as the sword's reach to the boss?
     */
    public static boolean canBeLost(float reach, float bossRadius) {
        // For example, a reach of 6 against a radius of 0.5 is at least 5.5, so it is true.
        return reach >= swordReach(bossRadius);
    }
    
    
    /**
     * The distance a move actually covers against the boss: its range, plus what
     * it gains over walking speed, minus what the player loses while the boss
     * rears.
     */
    public static float effectiveReach(
            float moveRange,
            float moveSpeed, float moveSeconds,
            float bossSpeed,
            boolean enraged) {
        float rear = windUp(enraged);
        // While the boss rears, the gap closes only by how much the player outwalks it.
        float lostWhileRearing = Math.max(0f, PLAYER_WALK - bossSpeed * WIND_UP_CREEP) * rear;
        // This takes move 4, speed 6 for 1 s, boss speed 2, not enraged. The player loses (3.5 −
        // 1.7) × 1.1 = 1.98 while the boss rears and gains 2.5 from the move. The result is 4.52,
        // and it can go negative.
        float gained = Math.max(0f, moveSpeed - PLAYER_WALK) * Math.max(0f, moveSeconds);
        return moveRange + gained - lostWhileRearing;
    }
    
    
    /** Ground covered: speed times seconds, each floored at zero. */
    public static float ground(float speed, float seconds) {
        return Math.max(0f, speed) * Math.max(0f, seconds);
    }
    
    
    /**
     * Steer toward the player, damp the speed, and bite on a cooldown. The
     * attack timer ticks down every tick, with or without a player.
     */
    static boolean holdAndBite(
            Creature creature, float tpf, Player player) {
        // This always returns true, with or without a target.
        if (player == null || player.isDead()) {
            // No target: stand still, but keep the timer ticking.
            creature.velocity.x = 0;
            creature.velocity.z = 0;
            creature.attackTimer -= tpf;
            return true;
        }
        creature.moveTowardsPlayer(tpf, player.getPosition());
        // The damping runs after steering, cutting horizontal speed to 85% each tick.
        creature.velocity.x *= 0.85f;
        creature.velocity.z *= 0.85f;
        creature.attackTimer -= tpf;
        if (creature.inMeleeRange(player)
                && creature.attackTimer <= 0
                && creature.attackPlayer(player)) {
            // The timer resets only when attackPlayer reports a hit. Otherwise it stays at or
            // below zero, so the next tick in range tries again.
            creature.attackTimer = creature.attackCooldown;
        }
        return true;
    }    
    
 
    
    /**
     * The health a fire heals: seconds times rate, floored at zero and capped
     * at the given fraction of max health. Nothing for non-positive or
     * non-finite seconds, or a non-positive max health.
     */
    public static float fireHeal(
            float secondsTaken, float perSecond, float cap, float maxHealth) {
        if (secondsTaken <= 0f || !Float.isFinite(secondsTaken)) {
            return 0f;
        }
        // For example, 10 s at 2 per second, with cap 0.25 of max 40, heals min(20, 10) = 10.
        if (maxHealth <= 0f) return 0f;

        return Math.min(
            Math.max(0f, secondsTaken * perSecond),
            Math.max(0f, maxHealth * cap));
    }
    
    
    /**
     * Apply a heal: negative amounts contribute nothing, and the result never
     * exceeds max health.
     */
    public static float healed(float health, float amount, float maxHealth) {
        // Health already above max is cut to max even by a zero heal.
        return Math.min(maxHealth, health + Math.max(0f, amount));
    }    
    
    
    /**
     * The escalation earned from heads returned: 1 with none, plus
     * ESCALATION_PER_HEAD per head. Negative counts count as none.
     */
    public static float escalation(int headsReturned) {
        // For example, two heads give 1 + 0.15 × 2 = 1.3.
        return 1f + ESCALATION_PER_HEAD * Math.max(0, headsReturned);
    }
}
