package mygame.farm;

import mygame.environment.SeasonCurve;

/**
 * The static spec for each crop: what is sown, what the ripe plant gives and
 * how long it takes. Pure, render-free data.
 *
 * <p>The order of the constants fixes the crop blocks' ids (see Blocks), so
 * new crops go at the end.
 */
public enum CropSpec {

    /** Wheat: grain and straw, a slow summer crop. */
    WHEAT(
            /* seedItem */        "wheatSeeds",
            /* yieldItem */       "wheatGrain",
            /* yieldAmount */     2,
            /* byproductItem */   "straw",
            /* byproductAmount */ 1,
            /* growDays */        4f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SUMMER}),

    /** Barley: grain for the brewery and the hens. */
    BARLEY(
            /* seedItem */        "barleySeeds",
            /* yieldItem */       "barleyGrain",
            /* yieldAmount */     2,
            /* byproductItem */   "straw",
            /* byproductAmount */ 1,
            /* growDays */        3f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SPRING}),

    /** Oats: fodder grain every animal takes. */
    OATS(
            /* seedItem */        "oatSeeds",
            /* yieldItem */       "oatGrain",
            /* yieldAmount */     2,
            /* byproductItem */   "straw",
            /* byproductAmount */ 1,
            /* growDays */        3f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SPRING}),

    /** Turnips: a late root, with its tops for green fodder. */
    TURNIP(
            /* seedItem */        "turnipSeeds",
            /* yieldItem */       "turnip",
            /* yieldAmount */     2,
            /* byproductItem */   "greenFodder",
            /* byproductAmount */ 1,
            /* growDays */        3f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.AUTUMN}),

    /** Rye: the hardy grain, long in the straw. */
    RYE(
            /* seedItem */        "ryeSeeds",
            /* yieldItem */       "ryeGrain",
            /* yieldAmount */     2,
            /* byproductItem */   "straw",
            /* byproductAmount */ 2,
            /* growDays */        4f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SPRING,
                                                           SeasonCurve.Season.AUTUMN}),

    /** Beans: three to a plant, and nothing else to take. */
    BEANS(
            /* seedItem */        "beanSeeds",
            /* yieldItem */       "beans",
            /* yieldAmount */     3,
            /* byproductItem */   null,
            /* byproductAmount */ 0,
            /* growDays */        3f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SPRING,
                                                           SeasonCurve.Season.SUMMER}),

    /** Pumpkins: one big fruit after a long summer. */
    PUMPKIN(
            /* seedItem */        "pumpkinSeeds",
            /* yieldItem */       "pumpkin",
            /* yieldAmount */     1,
            /* byproductItem */   null,
            /* byproductAmount */ 0,
            /* growDays */        5f,
            /* wildSeasons */     new SeasonCurve.Season[]{SeasonCurve.Season.SUMMER});

    private final String seedItem;
    private final String yieldItem;
    private final int yieldAmount;
    private final String byproductItem;
    private final int byproductAmount;
    private final float growDays;
    private final SeasonCurve.Season[] wildSeasons;

    CropSpec(String seedItem,
             String yieldItem,
             int yieldAmount,
             String byproductItem,
             int byproductAmount,
             float growDays,
             SeasonCurve.Season[] wildSeasons) {
        this.seedItem = seedItem;
        this.yieldItem = yieldItem;
        this.yieldAmount = yieldAmount;
        this.byproductItem = byproductItem;
        this.byproductAmount = byproductAmount;
        this.growDays = growDays;
        this.wildSeasons = wildSeasons;
    }

    /** The item that sows this crop; the break of any stage gives it back. */
    public String seedItem() { return seedItem; }

    /** The item a ripe plant gives. */
    public String yieldItem() { return yieldItem; }

    /** Units of {@link #yieldItem} a ripe plant gives before the harvest roll. */
    public int yieldAmount() { return yieldAmount; }

    /** The second thing a ripe plant gives, or null (none). */
    public String byproductItem() { return byproductItem; }

    /** Units of {@link #byproductItem} per ripe plant (0 with none). */
    public int byproductAmount() { return byproductAmount; }

    /** In-game days from sowing to ripe on wet, fed, plain soil. */
    public float growDays() { return growDays; }

    /** True if tall grass can give a wild seed of this crop in {@code s}. */
    public boolean wildSeedIn(SeasonCurve.Season s) {
        for (SeasonCurve.Season w : wildSeasons) if (w == s) return true;
        return false;
    }

    /**
     * Restore a saved crop from its enum name, or null if unknown.
     */
    public static CropSpec byName(String name) {
        // Like SpeciesSpec.byName: exact match, and null or unknown names give null.
        if (name == null) return null;
        for (CropSpec c : values()) {
            if (c.name().equals(name)) return c;
        }
        return null;
    }
}
