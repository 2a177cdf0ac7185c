/*
 * Keeps stook records in a two-level concurrent map: the outer key packs the chunk coordinates
 * derived from block x and z, and the inner key is the block's index within that chunk. Every
 * lookup, insert and removal recomputes both keys from the block position, so a record's x, y and
 * z must not change once it is stored. The listing methods copy the records and sort them by
 * PosKey.pack, so their order never depends on hash iteration. apply replaces the whole store,
 * clamping each loaded record before it is stored.
 */
package mygame.husbandry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * All stooks in the world, indexed by chunk and by local block index for
 * persistence.
 */
public class StookStore {
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, StookRecord>> byChunk = new ConcurrentHashMap<>();

    private static long chunkKey(int bx, int bz) {
        // floorDiv rounds toward negative infinity, so a block at x = -1 lands in chunk -1 rather
        // than chunk 0.
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // The mask keeps a negative cz from sign-extending over cx in the high 32 bits.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static int localIndex(int bx, int by, int bz) {
        // floorMod keeps local x and z within 0 to CHUNK_SIZE-1 for negative block coordinates
        // too.
        return ChunkData.index(Math.floorMod(bx, ChunkData.CHUNK_SIZE), by, Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public StookRecord get(int bx, int by, int bz) {
        Map<Integer, StookRecord> chunk = byChunk.get(chunkKey(bx, bz));
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    public void put(StookRecord r) {
        byChunk.computeIfAbsent(chunkKey(r.x, r.z), k -> new ConcurrentHashMap<>()).put(localIndex(r.x, r.y, r.z), r);
    }

    /** Fresh empty stook — its clock starts at the current instant so it
     * doesn't retroactively cure anything from before it existed. */
    public StookRecord create(int bx, int by, int bz, double nowAbsT) {
        StookRecord r = new StookRecord();
        r.x = bx; r.y = by; r.z = bz;
        r.openToSky = true;
        r.resolvedAt = HayMath.bucketFloor(nowAbsT);
        put(r);
        return r;
    }

    /** All stooks in deterministic key order. */
    public List<StookRecord> allSorted() {
        List<StookRecord> out = new ArrayList<>();
        for (Map<Integer, StookRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Stooks in one chunk, in deterministic key order. */
    public List<StookRecord> inChunk(int cx, int cz) {
        // Same packing as chunkKey, but it takes chunk coordinates directly, so it must stay in
        // step with chunkKey.
        Map<Integer, StookRecord> chunk = byChunk.get(((long) cx << 32) | (cz & 0xffffffffL));
        if (chunk == null || chunk.isEmpty()) return List.of();
        List<StookRecord> out = new ArrayList<>(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Stook removed — its record goes with it. */
    public void onStookRemoved(int bx, int by, int bz) {
        Map<Integer, StookRecord> chunk = byChunk.get(chunkKey(bx, bz));
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    public List<StookRecord> export() { return allSorted(); }

    public void apply(List<StookRecord> records) {
        // Clearing comes before the null check, so a null list leaves the store empty.
        byChunk.clear();
        if (records == null) return;
        for (StookRecord r : records) {
            if (r == null) continue;
            HayMath.clampAll(r);
            put(r);
        }
    }

    public int size() {
        int n = 0;
        for (Map<Integer, StookRecord> c : byChunk.values()) n += c.size();
        return n;
    }
}
