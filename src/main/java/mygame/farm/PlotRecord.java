package mygame.farm;

/**
 * One tilled cell's persisted state, anchored at the soil; the crop, if any,
 * stands in the cell above.
 */
public class PlotRecord {
    /**
     * PlotStore files the record under these, so moving them after put leaves it at the old key.
     */
    public int x, y, z;                       // the tilled cell

    /** 1 = fresh tilled; compost raises it to 3. From 2 up the soil is rich. */
    public int tilth;

    /** 0..3; a ripe harvest takes one, meal puts it back. */
    public int fertility;

    /** 0..1; above 0.10 damp, above 0.60 wet (TilledSoilBlock.forState). */
    public float moisture;

    /** CropSpec name, null = bare soil. */
    public String crop;

    /** Absolute game-seconds the crop went in; seeds the harvest roll. */
    public double sownAt;

    /** Progress from sowing to ripe, 0..1. */
    public float growth;

    /** Extra growth from a meal, e.g. 0.25; it lasts until the harvest. */
    public float boost;
    /** The item the boost came from, for the probe line; null with no boost. */
    public String boostFrom;

    /** Rain reaches the plot only when nothing overhead blocks the sky. */
    public boolean openToSky;

    /** Game-seconds the clock has advanced to. */
    public double resolvedAt;
}
