package mygame.creatures;

/**
 * The Colossus — a hill that walks. It hits a whole ring with its slam, calls adds to its feet,
 * and once, at half health, plants itself and heals.
 */
public final class ColossusRules {
    private ColossusRules() {}

    /** Health. The largest of these bosses. */
    public static final int HEALTH = 2400;

    public static final float MELEE_DAMAGE = 40f;
    /** Plodding. */
    public static final float MOVE_SPEED = 2.6f;
    public static final float ATTACK_RANGE = 5.0f;
    public static final float RADIUS = 2.2f;
    /**
     * The fallback box uses half-extents 2.2 x 4 x 2.2, which matches RADIUS and HEIGHT.
     */
    public static final float HEIGHT = 8.0f;
    /** Scale of the colossus model. */
    public static final float MODEL_SCALE = 1.0f;

    // --- Slam: a ring that ruins whatever it finds in it. ---
    /** The slam hits hardest at the centre, falling to half at its edge. */
    public static final float SLAM_DAMAGE = 55f;
    /**
     * Example: 55 at the centre, 27.5 at the 9-unit edge.
     */
    public static final float SLAM_RANGE = 9.0f;
    /** Knockback of the slam itself. */
    public static final float SLAM_KNOCKBACK = 12f;
    public static final float SLAM_COOLDOWN = 9.0f;
    /** Slams only when the player is this close. */
    public static final float SLAM_TRIGGER_RANGE = 10.5f;
    public static final String SLAM_LINE = "the ground comes up to meet you";

    // --- Call: up to three lesser dark at its feet. ---
    public static final float CALL_COOLDOWN = 20f;
    /**
     * With MAX_ADDS at 6, two full calls fill the cap.
     */
    public static final int CALL_SIZE = 3;
    /** Cap on adds, passed to the boss-add summoning. */
    public static final int MAX_ADDS = 6;
    /** Movement speed given to the summoned adds. */
    public static final float CALL_SPEED = 4.0f;
    public static final String CALL_LINE = "it calls, and the dark answers";

    // --- Root: once, at half, it plants itself and heals. ---
    /** When health first drops past this share, the Colossus stops walking and at once
     * heals fifteen percent of its maximum health. */
    public static final float ROOT_AT = 0.5f;
    /**
     * Example: 0.15 * 2400 = 360 health.
     */
    public static final float ROOT_HEAL = 0.15f;
    /** How long it stays planted. */
    public static final float ROOT_SECONDS = 4f;
    public static final String ROOT_LINE = "it plants itself and drinks the ground";

    /** Knockback shrug: a landslide does not skid because you shoved it. */
    public static final float KNOCKBACK_SHRUG = 0.1f;

    /** Coins dropped alongside the head. */
    public static final int LOOT_COINS = 40;
}
