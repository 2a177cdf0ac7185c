package mygame.husbandry;

/**
 * One animal pen's persisted state, anchored at its trough position.
 */
public class PenRecord {
    /**
     * PenStore files the record under these, so moving them after put leaves it at the old key.
     */
    public int x, y, z;                       // the pen's key

    /** SpeciesSpec name, null = never stocked. */
    public String species;

    /**
     * Breeding needs head > 0; mouths() counts head plus rams.
     */
    public int head;                          // females / breeders
    public int rams;                          // males

    /** Fodder units in the trough; drained per tick. */
    public float feed;

    /** 0..1 body condition. */
    public float condition;
    public float produce;                     // produce unit progress, 0..1
    public float fleece;                      // fleece growth, 0..1; shorn at 1

    /** Progress through the current pregnancy, 0..1; 0 = not in young. */
    public float gestation;

    /** Young born and waiting to be spawned. Capacity-clamped EARLY,
     *  so they always have room. */
    public int birthsPending;

    /** Manure accumulated in the pen, up to HerdMath.MANURE_CAP. */
    public float manure;

    /** Game-seconds the accrual clock has advanced to. */
    public double resolvedAt;

    /** The absolute day the CURRENT litter was serviced: litter size
     *  derives from (tile, day), so a cold load mid-gestation can
     *  re-derive how many young to deliver. */
    public int servicedOnDay;

    /** No breeding before this day. */
    public int nextBreedDay;

    /** Cached fence judgment. */
    public boolean enclosed;
    /**
     * While this is 0, clampAll skips its cull and PenStore.apply marks the pen enclosed.
     */
    public int capacity;                      // mouths the fence holds; 0 = unjudged

    /** Grazable cell count inside the fence. */
    public int grazeCells;

    /** Hoof-worn fraction of the pasture, 0..1. */
    public float pastureWear;

    /** Whether the pen is roofed and lit; a roofed, lit pen gets full
     *  daylight for laying. */
    public boolean roofed;
    /**
     * This counts only together with roofed.
     */
    public boolean lit;
}
