package mygame.settings;

import java.util.Locale;

/**
 * The rules a world is played under: raids, upkeep speed and whether the
 * player can be hurt. {@link #CREATIVE} turns off damage, hunger, fire upkeep,
 * tool wear and raids.
 */
public enum WorldRules {

    /** Normal upkeep with seventh-night raids. */
    SURVIVAL("survival", "Survival", true, 1.0f, true,
             "Normal hunger and fire use. Seventh-night raids."),

    /** Half upkeep and no raids. */
    HOMESTEAD("homestead", "Homestead", false, 0.5f, true,
              "Half hunger and fire use. No raids; wildlife still poses a threat."),

    /** Faster upkeep with seventh-night raids. */
    HARSH("harsh", "Harsh", true, 1.5f, true,
          "Faster hunger and fire use. Seventh-night raids."),

    /** No upkeep, no damage and no raids. */
    CREATIVE("creative", "Creative", false, 0.0f, false,
             "Free supplies and flight. No damage, hunger, fire upkeep, tool wear or raids.");

    private final String id;
    private final String displayName;
    private final boolean raidsEnabled;
    /** Multiplies hunger decay and fire burn-rate alike—one "world speed" dial. */
    private final float upkeepMultiplier;
    private final boolean playerDamage;
    private final String description;

    WorldRules(String id, String displayName, boolean raidsEnabled, float upkeepMultiplier,
               boolean playerDamage, String description) {
        this.id = id;
        this.displayName = displayName;
        this.raidsEnabled = raidsEnabled;
        this.upkeepMultiplier = upkeepMultiplier;
        this.playerDamage = playerDamage;
        this.description = description;
    }

    public String id()          { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }

    /** Whether the seventh night brings a raid to resolve. */
    public boolean raidsEnabled()        { return raidsEnabled; }

    /** Hunger decay scale—the player gets hungry this many times faster/slower. */
    public float hungerMultiplier()      { return upkeepMultiplier; }

    /** Fire burn scale—fuel burns this many times faster/slower. */
    public float fuelBurnMultiplier()    { return upkeepMultiplier; }

    /** False when the world cannot hurt the player. */
    public boolean allowsPlayerDamage()  { return playerDamage; }

    /**
     * Identity check, so only CREATIVE counts as creative.
     */
    public boolean isCreative()          { return this == CREATIVE; }
    /**
     * Wear follows isCreative rather than a constructor flag. Adding a new non-creative constant
     * keeps tool wear on.
     */
    public boolean toolWearEnabled()     { return !isCreative(); }

    /**
     * The rules for a saved {@code rulesId}. Unknown or missing ids fall back to
     * {@link #SURVIVAL}.
     */
    public static WorldRules fromId(String rulesId) {
        if (rulesId == null) return SURVIVAL;
        // Trimming and lowercasing lets " Survival " match "survival". Locale.ROOT keeps the case
        // mapping the same on every machine; under a Turkish locale "I" would not lower to "i".
        String id = rulesId.trim().toLowerCase(Locale.ROOT);
        for (WorldRules rules : values()) {
            if (rules.id.equals(id)) return rules;
        }
        // Any id that matches no constant lands here, so a bad save still loads as SURVIVAL.
        return SURVIVAL;
    }
}
