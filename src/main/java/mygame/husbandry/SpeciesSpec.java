package mygame.husbandry;

import mygame.environment.SeasonCurve;

/**
 * The static spec for each fenceable farm animal: pen space, feed, produce,
 * fleece, breeding and butchering loot. Pure, render-free data.
 */
public enum SpeciesSpec {

    /**
     * Sheep: eat hay or oats, give milk and wool, and breed in the autumn.
     */
    SHEEP(
            "Sheep", "ewe", "ram",
            /* cellsPerHead */        4,
            /* grazeCoverPerHead */   1.0f,
            /* feedItems */           new String[]{"hay", "oatGrain"},
            /* produceItem */         "milk",
            /* producePerHead */      1,
            /* fleeceItem */          "wool",
            /* fleecePerHead */       2,
            /* gestationDays */       12,
            /* youngMin */            1,
            /* youngMax */            2,
            /* breedSeason */         SeasonCurve.Season.AUTUMN,
            /* needsMale */           true,
            /* slaughterDrops */      new String[]{"mutton", "mutton"}),

    /**
     * Hens: the low-feed egg layers. They eat the least and breed in any
     * season but winter ({@code breedSeason} is null).
     */
    HEN(
            "Hens", "hen", "cockerel",
            /* cellsPerHead */        1,
            /* grazeCoverPerHead */   1.0f,
            /* feedItems */           new String[]{"barleyGrain", "oatGrain", "ryeGrain"},
            /* produceItem */         "egg",
            /* producePerHead */      1,
            /* fleeceItem */          null,           // no fleece
            /* fleecePerHead */       0,
            /* gestationDays */       3,
            /* youngMin */            2,
            /* youngMax */            3,
            /* breedSeason */         null, // any season except winter
            /* needsMale */           true,
            /* slaughterDrops */      new String[]{"rawChicken", "feather", "feather"}),

    /**
     * Pigs: accept every vegetable (turnip, beans, pumpkin) plus compost and
     * oats. They yield no produce and breed in any season but winter.
     */
    PIG(
            "Pigs", "sow", "boar",
            /* cellsPerHead */        3,
            /* grazeCoverPerHead */   0.0f,  // pigs don't graze a field
            /* feedItems */           new String[]{"turnip", "beans", "pumpkin", "compost", "oatGrain"},
            /* produceItem */         null,  // no produce item
            /* producePerHead */      0,
            /* fleeceItem */          null,
            /* fleecePerHead */       0,
            /* gestationDays */       6,
            /* youngMin */            2,
            /* youngMax */            3,
            /* breedSeason */         null, // any season except winter
            /* needsMale */           true,
            /* slaughterDrops */      new String[]{"rawBoarMeat", "rawBoarMeat", "rawBoarMeat"}),

    /**
     * Cattle: give milk, eat the most (more still in winter), and breed in
     * the summer.
     */
    COW(
            "Cattle", "cow", "bull",
            /* cellsPerHead */        8,   // big: a cow needs room to roam
            /* grazeCoverPerHead */   1.0f,
            /* feedItems */           new String[]{"hay", "oatGrain"},
            /* produceItem */         "milk",
            /* producePerHead */      3,
            /* fleeceItem */          null,
            /* fleecePerHead */       0,
            /* gestationDays */       18,
            /* youngMin */            1,    // cattle drop ONE calf
            /* youngMax */            1,
            /* breedSeason */         SeasonCurve.Season.SUMMER,
            /* needsMale */           true,
            /* slaughterDrops */      new String[]{"beef", "beef", "beef", "beef", "beef", "beef"})

    ;

    /**
     * feedItems and slaughterDrops are kept as the arrays passed in. Their getters hand out
     * clones, so callers can never alter the shared enum constants.
     */
    private final int cellsPerHead;
    private final float grazeCoverPerHead;
    private final String displayName;
    private final String femaleNoun;
    private final String maleNoun;
    private final String[] feedItems;
    private final String produceItem;
    private final int producePerHead;
    private final String fleeceItem;
    private final int fleecePerHead;
    private final int gestationDays;
    private final int youngMin;
    private final int youngMax;
    private final SeasonCurve.Season breedSeason;
    private final boolean needsMale;
    private final String[] slaughterDrops;

    /**
     * Arguments follow the labelled order in each constant above. In every shown constant, a null
     * produceItem or fleeceItem comes with a per-head count of 0, and youngMin never exceeds
     * youngMax.
     */
    SpeciesSpec(String displayName,
                String femaleNoun,
                String maleNoun,
                int cellsPerHead,
                float grazeCoverPerHead,
                String[] feedItems,
                String produceItem,
                int producePerHead,
                String fleeceItem,
                int fleecePerHead,
                int gestationDays,
                int youngMin,
                int youngMax,
                SeasonCurve.Season breedSeason,
                boolean needsMale,
                String[] slaughterDrops) {
        this.displayName = displayName;
        this.femaleNoun = femaleNoun;
        this.maleNoun = maleNoun;
        this.cellsPerHead = cellsPerHead;
        this.grazeCoverPerHead = grazeCoverPerHead;
        this.feedItems = feedItems;
        this.produceItem = produceItem;
        this.producePerHead = producePerHead;
        this.fleeceItem = fleeceItem;
        this.fleecePerHead = fleecePerHead;
        this.gestationDays = gestationDays;
        this.youngMin = youngMin;
        this.youngMax = youngMax;
        this.breedSeason = breedSeason;
        this.needsMale = needsMale;
        this.slaughterDrops = slaughterDrops;
    }

    // ---------------------------------------------------------------- identity

    /** Plural display name, e.g. {@code "Sheep"}. */
    public String displayName() { return displayName; }

    /** Female noun, e.g. {@code "ewe"}, {@code "hen"}. */
    public String femaleNoun() { return femaleNoun; }

    /** Male noun, e.g. {@code "ram"}, {@code "bull"}. */
    public String maleNoun() { return maleNoun; }

    /** Grid cells one head needs. */
    public int cellsPerHead() { return cellsPerHead; }

    /** The item ids this species eats as feed, as a defensive copy. */
    public String[] feedItems() { return feedItems.clone(); }

    /** True if {@code itemName} is something this species will eat as feed. */
    public boolean acceptsFeed(String itemName) {
        // Every entry is non-null, so a null itemName matches nothing and the method returns
        // false. Matching is exact and case-sensitive.
        for (String f : feedItems) if (f.equals(itemName)) return true;
        return false;
    }

    /**
     * Feed units one head eats per in-game day. Only cattle vary by season,
     * eating more in winter.
     */
    public float feedPerHeadDay(SeasonCurve.Season s) {
        // This switch expression has no default. A new constant will not compile until it gets a
        // case here, and likewise in produceDays, restDays and breedWindowText. Only COW reads s,
        // and a null s gives it the non-winter 2.0.
        return switch (this) {
            case SHEEP -> 1.0f;
            case HEN -> 0.15f;
            case PIG -> 1.0f;
            case COW -> s == SeasonCurve.Season.WINTER ? 3.0f : 2.0f;
        };
    }

    /** Pasture cover one head grazes (0 = doesn't graze a field). */
    public float grazeCoverPerHead() { return grazeCoverPerHead; }

    /**
     * Seasonal scale on grazing: full in spring and summer, reduced in autumn,
     * none in winter.
     */
    public static float grazeSeasonScale(SeasonCurve.Season s) {
        // Switching on a null season throws NullPointerException. At 0.6 in autumn, a sheep's 1.0
        // cover grazes as 0.6.
        return switch (s) {
            case SPRING, SUMMER -> 1.0f;
            case AUTUMN -> 0.6f;
            case WINTER -> 0.0f;     // the trough is the only ration
        };
    }

    // ---------------------------------------------------------------- produce

    /** The item this species yields, or null (none). */
    public String produceItem() { return produceItem; }

    /** Units of {@link #produceItem} collected per yielding head. */
    public int producePerHead() { return producePerHead; }

    /** True if this species yields a produce item. */
    public boolean produces() { return produceItem != null; }

    /**
     * In-game days per produce item per head, scaled by the season for sheep
     * and cattle; 0 for species with no produce.
     */
    public float produceDays(SeasonCurve.Season s) {
        // Hens ignore the season. PIG returns 0 to match its null produceItem, and produceRate
        // never reaches that case because produces() is checked first.
        return switch (this) {
            case HEN -> 5.0f / 3.0f;                     // ~1 egg / 1.67 days
            case SHEEP -> switch (s) {
                case SPRING, SUMMER -> 1.0f;
                case AUTUMN -> 1.25f;
                case WINTER -> 2.5f;
            };
            case COW -> switch (s) {
                case SPRING, SUMMER -> 1.0f;
                case AUTUMN -> 1.25f;
                case WINTER -> 2.0f;
            };
            case PIG -> 0f;                              // no produce item
        };
    }

    /** True if the produce rate is scaled by daylight (hens only). */
    public boolean needsDaylight() { return this == HEN; }

    /**
     * Fraction of a produce item one head gains per tick second:
     * 1 / (produceDays * 400), scaled by {@code layScale} for daylight-bound
     * species and by {@code conditionFactor}. Returns 0 for non-producers.
     */
    public float produceRate(SeasonCurve.Season s, float conditionFactor, float layScale) {
        // Non-producers return before produceDays is read.
        if (!produces()) return 0f;
        float days = produceDays(s);
        // This guard keeps a zero or negative day count from dividing by zero.
        if (days <= 0f) return 0f;
        // For sheep in winter, 2.5 days gives 1 / 1000 = 0.001 per second, so one item takes 1000
        // seconds at conditionFactor 1. For hens, 5/3 days gives 1 / 666.67 = 0.0015 before
        // layScale.
        float rate = 1.0f / (days * 400.0f);
        // layScale is ignored for every species except hens.
        if (needsDaylight()) rate *= layScale;
        return rate * conditionFactor;
    }

    /** The item this species sheds as fleece, or null (none). */
    public String fleeceItem() { return fleeceItem; }

    /** Units of {@link #fleeceItem} shed per ready head (0 = no fleece). */
    public int fleecePerHead() { return fleecePerHead; }

    /** True if this species sheds a fleece at all. */
    public boolean bearsFleece() { return fleeceItem != null; }

    /** Fleece growth per tick second (1/14400); 0 for non-bearers. */
    public float fleeceRate() { return bearsFleece() ? 6.9444446e-05f : 0f; }

    // ---------------------------------------------------------------- breeding

    /** Gestation, in in-game days, from service to dropping the young. */
    public int gestationDays() { return gestationDays; }

    /** Minimum young dropped per birth. */
    public int youngMin() { return youngMin; }

    /** Maximum young dropped per birth (inclusive). */
    public int youngMax() { return youngMax; }

    /** True if births need a resident male. */
    public boolean needsMale() { return needsMale; }

    /**
     * The only season this species breeds in, or null for "any season but
     * winter".
     */
    public SeasonCurve.Season breedSeason() { return breedSeason; }

    /** True if this species breeds during {@code s}. */
    public boolean canBreedIn(SeasonCurve.Season s) {
        // Hens and pigs breed in every season except winter. A null s counts as breedable for
        // them, but never matches a fixed season for sheep or cattle.
        return breedSeason == null ? s != SeasonCurve.Season.WINTER : s == breedSeason;
    }

    /**
     * In-game days a female rests after dropping young before she can
     * conceive again.
     */
    public int restDays() {
        // Sheep need no rest because canBreedIn already confines them to autumn.
        return switch (this) {
            case SHEEP -> 0;    // breeding is already limited to the autumn
            case HEN -> 4;
            case PIG -> 12;
            case COW -> 6;
        };
    }

    /** Human-readable breeding window for this species. */
    public String breedWindowText() {
        // This text is written out by hand and must be kept in step with each constant's
        // breedSeason.
        return switch (this) {
            case SHEEP -> "autumn";
            case HEN, PIG -> "any season but winter";
            case COW -> "summer";
        };
    }

    // ---------------------------------------------------------------- butchering

    /** The loot a head drops when butchered or slain. Defensive copy. */
    public String[] slaughterDrops() { return slaughterDrops.clone(); }

    /**
     * Restore a saved species from its enum name, or null if unknown.
     */
    public static SpeciesSpec byName(String name) {
        // This does an exact, case-sensitive match on the constant name. Unlike valueOf it never
        // throws: null and unknown names return null.
        if (name == null) return null;
        for (SpeciesSpec s : values()) {
            if (s.name().equals(name)) return s;
        }
        return null;
    }
}
