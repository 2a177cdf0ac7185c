package mygame.husbandry;

public class StookRecord {
    public int x, y, z;       // stook block position
    public float green;       // green (uncured) store
    public float hay;        // cured hay sitting in the stook
    public float cure;       // accumulating toward the next +1 hay
    /**
     * Counters catch up from this time; create() floors it to a bucket.
     */
    public double resolvedAt; // absolute time the counters are current as of
    public boolean openToSky; // false = covered
}
