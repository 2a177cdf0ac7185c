package mygame.defence;

/** One spike's integrity record. Coordinates are the lower spike block. */
public class SpikeRecord {
    public int x, y, z;
    /**
     * Hits left before the spike breaks; SpikeManager removes it at 0.
     */
    public int integrity;
}
