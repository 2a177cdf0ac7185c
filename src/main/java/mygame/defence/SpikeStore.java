/*
 * Stores spike integrity records in a two-level concurrent map. The outer key packs a chunk
 * column's coordinates, and the inner key is the block's local index in that chunk. get, put and
 * remove derive both keys from block coordinates. allSorted flattens the maps into one
 * position-ordered list, and apply replaces all contents.
 */
package mygame.defence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Per-spike integrity records, grouped by the 16x16 chunk column that holds them
 * and keyed by the block's local index inside that chunk.
 */
public class SpikeStore {

    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, SpikeRecord>> byChunk = new ConcurrentHashMap<>();

    private static long chunkKey(int bx, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // cx fills the high 32 bits and cz the low 32; masking cz stops a negative value
        // sign-extending over cx, so (-1, 2) and (0, 2) stay distinct.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static int localIndex(int bx, int by, int bz) {
        // floorMod keeps local coordinates non-negative, so block x = -1 maps to local 15 in a
        // 16-wide chunk.
        return ChunkData.index(Math.floorMod(bx, ChunkData.CHUNK_SIZE), by, Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public SpikeRecord get(int bx, int by, int bz) {
        Map<Integer, SpikeRecord> chunk = byChunk.get(chunkKey(bx, bz));
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    public void put(SpikeRecord r) {
        byChunk.computeIfAbsent(chunkKey(r.x, r.z), k -> new ConcurrentHashMap<>())
                .put(localIndex(r.x, r.y, r.z), r);
    }

    public void remove(int bx, int by, int bz) {
        Map<Integer, SpikeRecord> chunk = byChunk.get(chunkKey(bx, bz));
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    public List<SpikeRecord> allSorted() {
        List<SpikeRecord> out = new ArrayList<>();
        for (Map<Integer, SpikeRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        // Sorting by packed position gives a stable order, independent of hash-map iteration.
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    public List<SpikeRecord> export() {
        return allSorted();
    }

    public void apply(List<SpikeRecord> records) {
        // Clearing first makes apply a full replacement; a null list leaves the store empty.
        byChunk.clear();
        if (records == null) return;
        for (SpikeRecord r : records) {
            // Exhausted or null records are skipped, so a loaded spike at zero integrity gets a
            // fresh full record on its next hit.
            if (r == null || r.integrity <= 0) continue;
            put(r);
        }
    }

    public int size() {
        int n = 0;
        for (Map<Integer, SpikeRecord> c : byChunk.values()) n += c.size();
        return n;
    }
}
