package mygame.husbandry;

/** Persisted state of one compost bin. */
public class CompostRecord {
    /**
     * CompostStore keys the record by these, so don't change them after insertion.
     */
    public int x, y, z;
    /** Inputs waiting to rot. */
    public int matter;
    public int muck;
    public int ash;
    /** Finished compost. */
    public int compost;
    /** Progress through the current batch's clock (0..1). */
    public float rot;
    /** Game-seconds the clocks have been resolved to. */
    public double resolvedAt;
}
