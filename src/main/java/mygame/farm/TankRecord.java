package mygame.farm;

/**
 * One water vessel's persisted state, anchored at the vessel block.
 */
public class TankRecord {
    /**
     * TankStore files the record under these, so moving them after put leaves it at the old key.
     */
    public int x, y, z;                       // the vessel block

    /** VesselKind name. */
    public String kind;

    /** Water held, 0..kind capacity. */
    public float litres;

    /** A well that found water under it when it was sunk; it refills from that. */
    public boolean groundwater;

    /** Game-seconds the refill clock has advanced to. */
    public double resolvedAt;
}
