/*
 * Keeps water vessel records in a two-level concurrent map: an outer key built from the
 * floor-divided block x and z, and an inner key built from the chunk-local x and z plus y through
 * ChunkData.index. put and create file a record under its own coordinates, and get and
 * onVesselRemoved compute the same two keys to find it. allSorted, inChunk and export return fresh
 * lists sorted by PosKey.pack. apply empties the store, then re-files the loaded records after
 * dropping nulls and unknown kinds and clamping the rest. A per-chunk map is made on its first
 * vessel and is cleared only by apply.
 */
package mygame.farm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Water vessel records, grouped by the 16x16 chunk they sit in. The vessel
 * blocks themselves are ordinary block edits; only the water is kept here.
 */
public class TankStore {

    /** chunkKey -> (localIndex -> record). */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, TankRecord>>
        byChunk = new ConcurrentHashMap<>();

    /**
     * floorDiv puts bx = -1 in chunk -1, not 0. cz is masked to 32 bits so its sign can't
     * overwrite cx in the high half.
     */
    private static long chunkKey(int bx, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // Example, with CHUNK_SIZE 16: bx = -1 and bz = 20 give cx = -1 and cz = 1, so the key is
        // 0xFFFFFFFF00000001.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * floorMod keeps local coords in 0..15 for negatives, so -1 maps to 15.
     */
    private static int localIndex(int bx, int by, int bz) {
        // With CHUNK_SIZE 16, bx = -17 falls in chunk -2 at local x 15; y is passed through
        // unchanged.
        return ChunkData.index(
            Math.floorMod(bx, ChunkData.CHUNK_SIZE), by,
            Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public TankRecord get(int bx, int by, int bz) {
        Map<Integer, TankRecord> chunk = byChunk.get(chunkKey(bx, bz));
        // Null means either no vessel in that chunk at all or none at this cell.
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    /**
     * The record is keyed by its own coordinates, and a record already at that position is
     * replaced.
     */
    public void put(TankRecord r) {
        // computeIfAbsent creates the chunk's map atomically when the chunk gets its first vessel.
        byChunk.computeIfAbsent(chunkKey(r.x, r.z),
                k -> new ConcurrentHashMap<>())
            .put(localIndex(r.x, r.y, r.z), r);
    }

    /** A fresh, empty vessel; its refill clock starts now. */
    public TankRecord create(int bx, int by, int bz, VesselKind kind, boolean groundwater,
                             double nowAbsT) {
        TankRecord r = new TankRecord();
        r.x = bx; r.y = by; r.z = bz;
        r.kind = kind.name();
        r.groundwater = groundwater;
        // The refill clock starts at the bucket floor of now rather than at now itself; litres
        // stays at its default of 0.
        r.resolvedAt = FarmMath.bucketFloor(nowAbsT);
        put(r);
        return r;
    }

    /** Snapshot in stable key order. */
    public List<TankRecord> allSorted() {
        List<TankRecord> out = new ArrayList<>();
        // The iteration over the live concurrent maps is weakly consistent, so records put during
        // the copy may or may not appear.
        for (Map<Integer, TankRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Vessels in chunk (cx, cz), in key order. */
    public List<TankRecord> inChunk(int cx, int cz) {
        // This packs the key the same way chunkKey does, but from chunk coordinates, so callers
        // pass cx and cz rather than block coordinates.
        Map<Integer, TankRecord> chunk = byChunk.get(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        // The empty answer is immutable, while a non-empty one is a new ArrayList.
        if (chunk == null || chunk.isEmpty()) return List.of();
        List<TankRecord> out = new ArrayList<>(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** A vessel was removed: its water goes with it. */
    public void onVesselRemoved(int bx, int by, int bz) {
        Map<Integer, TankRecord> chunk = byChunk.get(chunkKey(bx, bz));
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    /** Snapshot for persistence (flat, key order). */
    public List<TankRecord> export() {
        return allSorted();
    }

    /** Replace every record with a loaded snapshot. */
    public void apply(List<TankRecord> records) {
        // The store is cleared before the null check, so apply(null) leaves it empty.
        byChunk.clear();
        if (records == null) return;
        for (TankRecord r : records) {
            if (r == null) continue;
            // A record naming an unknown kind has no capacity to hold it to, so it is dropped.
            VesselKind kind = VesselKind.byName(r.kind);
            if (kind == null) continue;
            // The loaded object itself is clamped and stored, not a copy.
            FarmMath.clampAll(r, kind);
            put(r);
        }
    }
}
