/*
 * Compost bins live in one concurrent map keyed by a long packed from x, y and z. getOrCreate
 * builds and stamps a record the first time a position is asked for, and export and apply copy the
 * whole set out for saving and back in on load.
 */
package mygame.husbandry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compost bins keyed by packed world position.
 */
public class CompostStore {

    private final Map<Long, CompostRecord> bins = new ConcurrentHashMap<>();

    /**
     * x and z keep their low 26 bits and y its low 12, so y runs 0..4095 before keys repeat.
     */
    private static long pack(int x, int y, int z) {
        return ((long)(x & ((1 << 26) - 1))) << 38
             | ((long)(z & ((1 << 26) - 1))) << 12
             | (y & 0xFFF);
    }

    public CompostRecord getOrCreate(int x, int y, int z) {
        return bins.computeIfAbsent(pack(x, y, z), k -> {
            CompostRecord r = new CompostRecord();
            r.x = x; r.y = y; r.z = z;
            return r;
        });
    }

    public CompostRecord get(int x, int y, int z) {
        return bins.get(pack(x, y, z));
    }

    public CompostRecord remove(int x, int y, int z) {
        return bins.remove(pack(x, y, z));
    }

    public List<CompostRecord> export() {
        return new ArrayList<>(bins.values());
    }

    public void apply(List<CompostRecord> records) {
        // Clearing first means a null list leaves the store empty; null entries are skipped.
        bins.clear();
        if (records == null) return;
        for (CompostRecord r : records) {
            if (r == null) continue;
            bins.put(pack(r.x, r.y, r.z), r);
        }
    }
}
