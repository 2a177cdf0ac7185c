/*
 * Keeps one BrewingRecord per brewery block in a concurrent map keyed by coordinates. get and
 * getOrCreate hand out the live records that Brewing.interact mutates in place. export returns
 * sorted copies for saving, and apply replaces the whole map with validated copies.
 */
package mygame.brewing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;

/** Brewery records keyed by block coordinate, with export and import for saves. */
public final class BrewingStore {
    private record Cell(int x, int y, int z) {}
    private final Map<Cell, BrewingRecord> vessels = new ConcurrentHashMap<>();

    /**
     * Returns null when no record exists and does not create one.
     */
    public BrewingRecord get(int x, int y, int z) { return vessels.get(new Cell(x, y, z)); }
    public BrewingRecord getOrCreate(int x, int y, int z) {
        // computeIfAbsent keeps one record per cell even when callers race.
        return vessels.computeIfAbsent(new Cell(x, y, z), ignored -> { BrewingRecord r = new BrewingRecord(); r.x = x; r.y = y; r.z = z; return r; });
    }
    public void remove(int x, int y, int z) {
        vessels.remove(new Cell(x, y, z));
    }

    public List<BrewingRecord> export() {
        List<BrewingRecord> result = new ArrayList<>();
        for (BrewingRecord record : vessels.values()) result.add(record.copy());
        // Sorting gives saves a fixed order regardless of hash map iteration.
        result.sort(Comparator.comparingInt((BrewingRecord r) -> r.x).thenComparingInt(r -> r.y).thenComparingInt(r -> r.z));
        return result;
    }

    /** Replaces all records; entries with invalid timing, height or beer count are skipped. */
    public void apply(List<BrewingRecord> records) {
        // Clearing first drops every record not in the list; a null list leaves the store empty.
        vessels.clear();
        if (records == null) return;
        for (BrewingRecord record : records) {
            // Accepted records are idle (-1) or have a finite start of at least 0; fermenting ones
            // must have ready 0, ready stays within 0..3, and y within the chunk height.
            if (record == null || !Double.isFinite(record.startedAt)
                    || (record.startedAt < 0.0 && record.startedAt != -1.0)
                    || record.y < 0 || record.y >= ChunkData.HEIGHT || record.ready < 0
                    || record.ready > Brewing.BEERS_PER_BATCH
                    || (record.startedAt >= 0.0 && record.ready != 0)) continue;
            // For duplicate coordinates, the first entry in the list wins.
            vessels.putIfAbsent(new Cell(record.x, record.y, record.z), record.copy());
        }
    }
}
