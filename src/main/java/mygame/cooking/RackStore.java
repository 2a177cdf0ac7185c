/*
 * Keeps rack records in a two-level concurrent map. chunkKey picks the chunk column from x and z,
 * localIndex picks the cell inside it, and get, put and onRackRemoved all go through both. A
 * lookup in an unseen chunk returns null without creating anything, and only put creates an inner
 * map. allSorted flattens every chunk into one list ordered by packed position. export and apply
 * are the save and load pair, and apply clears the store before refiling each record.
 */
package mygame.cooking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Cooking rack records, grouped by the 16x16 chunk column that holds them
 * and keyed by the rack cell's local index inside that chunk.
 */
public class RackStore {

    /**
     * Outer key is the chunk column; inner key is the rack cell's local index inside it.
     */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, RackRecord>> byChunk = new ConcurrentHashMap<>();

    private static long chunkKey(int bx, int bz) {
        // With 16-wide chunks, bx = -1 and bz = 17 give cx = -1 and cz = 1.
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // cx takes the high 32 bits and cz the low 32. Masking cz stops a negative cz from
        // sign-extending over cx.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static int localIndex(int bx, int by, int bz) {
        // floorMod keeps local x and z in 0..15 for negative world coordinates, e.g. bx = -1 is
        // chunk -1, local 15.
        return ChunkData.index(Math.floorMod(bx, ChunkData.CHUNK_SIZE), by, Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    /** The rack whose cell is (bx, by, bz), or null. */
    public RackRecord get(int bx, int by, int bz) {
        Map<Integer, RackRecord> chunk = byChunk.get(chunkKey(bx, bz));
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    /** Files the record under its own cell, replacing any rack already there. */
    public void put(RackRecord r) {
        // ConcurrentHashMap.computeIfAbsent creates a chunk's inner map at most once, even when
        // two puts for one chunk race.
        byChunk.computeIfAbsent(chunkKey(r.x, r.z), k -> new ConcurrentHashMap<>())
                .put(localIndex(r.x, r.y, r.z), r);
    }

    /** A rack came down: its record, and the food on it, goes with it. */
    public void onRackRemoved(int bx, int by, int bz) {
        Map<Integer, RackRecord> chunk = byChunk.get(chunkKey(bx, bz));
        // Removing a cell with no rack does nothing, and an inner map stays in place even when it
        // becomes empty.
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    public List<RackRecord> allSorted() {
        List<RackRecord> out = new ArrayList<>();
        for (Map<Integer, RackRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        // Sorting by packed position makes the output order independent of hash map iteration.
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    public List<RackRecord> export() {
        // The list is new on every call, but the records in it are the stored objects themselves,
        // so editing one edits the store.
        return allSorted();
    }

    /**
     * Replaces all racks. A null list leaves the store empty. A null slot list becomes an empty
     * one, and slots naming an unknown food or a hook outside 0..HOOKS-1 are dropped; the rack
     * itself is kept.
     */
    public void apply(List<RackRecord> records) {
        // Clearing first means a rack missing from records does not survive the load.
        byChunk.clear();
        if (records == null) return;
        for (RackRecord r : records) {
            if (r == null) continue;
            if (r.slots == null) r.slots = new ArrayList<>();
            // removeIf edits the incoming record's own slot list in place before the record is
            // filed.
            r.slots.removeIf(s -> s == null || CookSpec.byName(s.spec) == null
                    || s.hook < 0 || s.hook >= RackMath.HOOKS);
            put(r);
        }
    }
}
