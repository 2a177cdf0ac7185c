/*
 * Mutable brewery state at one block: fermentation start, -1 when idle, and uncollected beers.
 */
package mygame.brewing;

public final class BrewingRecord {
    public int x, y, z;
    public double startedAt = -1.0;
    public int ready;
    public BrewingRecord copy() { BrewingRecord r = new BrewingRecord(); r.x = x; r.y = y; r.z = z; r.startedAt = startedAt; r.ready = ready; return r; }
}
