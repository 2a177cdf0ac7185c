package mygame.creatures;

/**
 * Balance for the Coldmouth.
 *
 * <h3>How it plays</h3>
 * <ol>
 *   <li><b>It breaks off pieces of itself.</b> Every {@link #SHARD_SECONDS} it tries to summon
 *       {@link #SHARDS} shards, or {@link #SHARDS_IN_THE_DARK} when the player is out of the
 *       light, up to {@link #MAX_SHARDS}.</li>
 *   <li><b>It puts out nearby fires.</b> A {@linkplain #PULSE_SECONDS cold pulse} douses fires
 *       inside {@link #DOUSE_RADIUS} and gutters those inside {@link #GUTTER_RADIUS} for
 *       {@link #GUTTER_SECONDS}.</li>
 *   <li><b>It feeds on lit hearths.</b> With a lit hearth inside {@link #FEED_RADIUS} it steals
 *       fuel and heals from it.</li>
 *   <li><b>Light matters.</b> While the player stands out of the light it takes only
 *       {@link #DARK_DAMAGE_TAKEN_SCALE} of the damage dealt to it; while the player stands in
 *       light it deals only {@link #LIT_DAMAGE_DEALT_SCALE} of its damage.</li>
 * </ol>
 */
public final class ColdmouthRules {
    /**
     * Holds constants and pure functions only; never instantiated.
     */
    private ColdmouthRules() {}

    // --- Its body. --------------------------------------------------------------------------
    public static final float HEALTH = 900f;
    public static final float MELEE_DAMAGE = 30f;
    public static final float MOVE_SPEED = 2.4f;
    /**
     * Returned by pursuitSpeed while it chases, in place of MOVE_SPEED.
     */
    public static final float CHASE_SPEED = 4.4f;
    /**
     * Grasp fires only beyond this distance, so this must stay below GRASP_RANGE or grasp never
     * fires.
     */
    public static final float ATTACK_RANGE = 4.2f;
    public static final float RADIUS = 1.2f;

    // --- Its pieces. ------------------------------------------------------------------------
    /** How often it breaks shards off, and how many in light and in the dark. */
    public static final float SHARD_SECONDS = 7f;
    public static final int SHARDS = 3;
    public static final int SHARDS_IN_THE_DARK = 5;
    /** Cap on summoned shards, passed to the boss-add summoning. */
    public static final int MAX_SHARDS = 8;
    public static final int SHARD_HEALTH = 70;
    public static final float SHARD_DAMAGE = 11f;
    public static final float SHARD_SPEED = 4.3f;
    public static final float SHARD_CHASE_SPEED = 4.8f;
    public static final String SHARD_LINE = "it breaks pieces off itself, and they walk";
    public static final float SHARD_BURST_RADIUS = 6f;

    // --- The cold pulse. --------------------------------------------------------------------
    public static final float PULSE_SECONDS = 8f;
    /** Fires this close are doused. */
    public static final float DOUSE_RADIUS = 12f;
    /** Fires in this range gutter down for a while. */
    public static final float GUTTER_RADIUS = 16f;
    public static final float GUTTER_FACTOR = 0.3f;
    public static final float GUTTER_SECONDS = 12f;

    // --- Light. -----------------------------------------------------------------------------
    /** How close a lit hearth must be to the player for the player to count as in light. */
    public static final float LIGHT_RADIUS = 8f;
    /** Damage scales by whether the player is in light: in the dark it takes less damage,
     * in light it deals less. */
    public static final float DARK_DAMAGE_TAKEN_SCALE = 0.35f;
    /**
     * Example: 30 melee damage lands as 18 in light.
     */
    public static final float LIT_DAMAGE_DEALT_SCALE = 0.6f;

    // --- It takes fire back from nearby hearths. ---------------------------------------------
    /** A lit hearth this close lets it feed, at most once per {@link #FEED_SECONDS}. */
    public static final float FEED_RADIUS = 14f;
    /**
     * Also the divisor in healRate.
     */
    public static final float FEED_SECONDS = 14f;
    /** Most fuel it steals in one feed. */
    public static final float FEED_TAKEN = 2100f;
    public static final float FEED_HEAL_PER_SECOND = 0.02f;
    /** Heal cap for one feed, as a share of its maximum health. */
    public static final float FEED_HEAL_CAP = 0.045f;
    public static final String FEED_LINE = "it swallows the light, and the cold comes back up";

    // --- It grapples: players out of melee reach are dragged in. -----------------------------
    /** How far it can grab a player from, and how hard it pulls them in. */
    public static final float GRASP_RANGE = 13f;
    public static final float GRASP_DAMAGE = 20f;
    public static final float GRASP_PULL = 20f;
    public static final float GRASP_COOLDOWN = 7f;

    /**
     * How hard it hits, given whether the player is standing in light.
     * @return the dealt scale in (0, 1].
     */
    public static float damageDealtScale(boolean playerInLight) {
        // The result stays in (0, 1] only while LIT_DAMAGE_DEALT_SCALE does.
        return playerInLight ? LIT_DAMAGE_DEALT_SCALE : 1f;
    }

    /**
     * How much of what it is dealt lands, given whether the player is standing in light.
     * @return the taken scale in (0, 1].
     */
    public static float damageTakenScale(boolean playerInLight) {
        // The result stays in (0, 1] only while DARK_DAMAGE_TAKEN_SCALE does.
        return playerInLight ? 1f : DARK_DAMAGE_TAKEN_SCALE;
    }

    /** Whether the pulse is due. */
    public static boolean pulseDue(float secondsUntil) {
        // Zero counts as due.
        return secondsUntil <= 0f;
    }

    /** The farthest it can hurt the player from: grasp or melee, whichever is longer. */
    public static float reach() {
        // At present 13, the grasp range.
        return Math.max(GRASP_RANGE, ATTACK_RANGE);
    }

    // --- Worked balance figures. ---------------------------------------------------------------
    /** Largest heal per second that feeding can give it. */
    public static float healRate() {
        // This assumes every feed reaches the cap. Example: 0.045 * 900 = 40.5 health per feed,
        // over 14 s, is about 2.89 per second.
        return FEED_HEAL_CAP * HEALTH / FEED_SECONDS;
    }

    /**
     * Whether a player's damage per second in light, less the feed heal rate, beats the same
     * damage dealt in the dark.
     *
     * @return {@code true} if fighting in light comes out ahead.
     */
    public static boolean lightBeatsDark(float playerDps) {
        // 0.35 is the same value as DARK_DAMAGE_TAKEN_SCALE and must change with it. Light wins
        // when dps * 0.65 > about 2.89, that is above about 4.45 dps. Example: at 10 dps, 7.11 >
        // 3.5.
        return playerDps - healRate() > playerDps * 0.35f;
    }
}
