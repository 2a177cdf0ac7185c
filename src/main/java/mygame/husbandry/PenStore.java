/*
 * Pen records sit in a two-level concurrent map: the outer key packs the chunk coordinates of x
 * and z, and the inner key is the block's index inside that chunk from ChunkData.index. create,
 * put and apply add records, while get and onTroughRemoved use the same two keys. allSorted,
 * inChunk and export return new lists ordered by PosKey.pack of each position.
 */
package mygame.husbandry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Pen records, grouped by the 16x16 chunk they sit in.
 */
public class PenStore {

    /** chunkKey -> (localIndex -> record). */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, PenRecord>>
        byChunk = new ConcurrentHashMap<>();

    /**
     * floorDiv keeps negative coordinates in the right chunk, so bx = -1 lands in chunk -1, not 0;
     * masking cz to 32 bits stops its sign bits from overwriting cx in the high half.
     */
    private static long chunkKey(int bx, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * floorMod gives a local coordinate in 0..CHUNK_SIZE-1 even for negative blocks, matching the
     * chunk chosen by chunkKey.
     */
    private static int localIndex(int bx, int by, int bz) {
        return ChunkData.index(
            Math.floorMod(bx, ChunkData.CHUNK_SIZE), by,
            Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public PenRecord get(int bx, int by, int bz) {
        Map<Integer, PenRecord> chunk = byChunk.get(chunkKey(bx, bz));
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    /**
     * A record already stored at the same position is replaced.
     */
    public void put(PenRecord r) {
        byChunk.computeIfAbsent(chunkKey(r.x, r.z),
                k -> new ConcurrentHashMap<>())
            .put(localIndex(r.x, r.y, r.z), r);
    }

    public PenRecord create(int bx, int by, int bz, double nowAbsT) {
        PenRecord r = new PenRecord();
        r.x = bx; r.y = by; r.z = bz;
        r.condition = 1f;
        r.enclosed = true;            // enclosed until judged
        // Snapping to a bucket boundary lets HerdMath.resolve count whole buckets from here.
        r.resolvedAt = HerdMath.bucketFloor(nowAbsT);
        put(r);
        return r;
    }

    /** Snapshot in stable key order. */
    public List<PenRecord> allSorted() {
        List<PenRecord> out = new ArrayList<>();
        for (Map<Integer, PenRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Pens in chunk (cx, cz), in key order. */
    public List<PenRecord> inChunk(int cx, int cz) {
        // Builds the same key as chunkKey, but from chunk coordinates directly.
        Map<Integer, PenRecord> chunk = byChunk.get(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        if (chunk == null || chunk.isEmpty()) return List.of();
        List<PenRecord> out = new ArrayList<>(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** A trough was removed: its pen record goes with it. */
    public void onTroughRemoved(int bx, int by, int bz) {
        Map<Integer, PenRecord> chunk = byChunk.get(chunkKey(bx, bz));
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    /** Snapshot for persistence (flat, key order). */
    public List<PenRecord> export() {
        return allSorted();
    }

    /** Replace every record with a loaded snapshot. */
    public void apply(List<PenRecord> records) {
        byChunk.clear();
        if (records == null) return;
        for (PenRecord r : records) {
            if (r == null) continue;
            // A record naming a species SpeciesSpec does not know is dropped, while a null
            // species, meaning never stocked, is kept.
            if (r.species != null && SpeciesSpec.byName(r.species) == null) continue;
            if (r.capacity <= 0) r.enclosed = true;   // unjudged counts as enclosed
            // Loaded values are clamped into their ranges before the record is stored.
            HerdMath.clampAll(r);
            put(r);
        }
    }

    /** Total pens. */
    public int size() {
        int n = 0;
        for (Map<Integer, PenRecord> c : byChunk.values()) n += c.size();
        return n;
    }

    /** How many living head are penned. */
    public int totalHead() {
        int n = 0;
        for (Map<Integer, PenRecord> c : byChunk.values()) {
            for (PenRecord r : c.values()) n += HerdMath.mouths(r);
        }
        return n;
    }
}
