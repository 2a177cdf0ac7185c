package mygame.signs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.blocks.SignBlock;
import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Chunk-bucketed index of every sign in the world.
 *
 * <p>Bucketing by owning chunk means generating a column touches only that
 * column's records.
 */
public class SignStore {

    /** {@code chunkKey -> (localIndex -> record)}. */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, SignRecord>> byChunk =
            new ConcurrentHashMap<>();

    private static long chunkKey(int bx, int bz) {
        // floorDiv keeps negative blocks in the right chunk: bx = -1 gives chunk -1, where plain
        // division gives 0.
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // cz is masked to 32 bits so a negative value cannot sign-extend over cx in the high half.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int localIndex(int bx, int by, int bz) {
        // floorMod maps -1 to local 15, matching the chunk chosen by floorDiv.
        return ChunkData.index(Math.floorMod(bx, ChunkData.CHUNK_SIZE), by,
                Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    /** The record at {@code (bx,by,bz)}, or null. */
    public SignRecord get(int bx, int by, int bz) {
        Map<Integer, SignRecord> c = byChunk.get(chunkKey(bx, bz));
        return c == null ? null : c.get(localIndex(bx, by, bz));
    }

    /** Index a sign at its own cell. */
    public void put(SignRecord r) {
        byChunk.computeIfAbsent(chunkKey(r.x, r.z), k -> new ConcurrentHashMap<>())
                .put(localIndex(r.x, r.y, r.z), r);
    }

    /**
     * Replay every record stored against column {@code (cx,cz)} back onto freshly
     * generated blocks, restoring each sign panel's facing.
     */
    public void replayOnto(ChunkData data, int cx, int cz) {
        // Must pack exactly as chunkKey does, but from chunk coordinates, or replay finds no
        // records.
        Map<Integer, SignRecord> records = byChunk.get(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        if (records == null) {
            return;
        }
        for (SignRecord r : records.values()) {
            int lx = Math.floorMod(r.x, ChunkData.CHUNK_SIZE);
            int lz = Math.floorMod(r.z, ChunkData.CHUNK_SIZE);
            // Only re-orient cells that still hold a sign.
            if (data.getBlock(lx, r.y, lz) instanceof SignBlock) {
                data.setBlock(lx, r.y, lz, SignBlock.forFacing(r.facing));
            }
        }
    }

    /** A sign was just broken: unindex it. */
    public void onSignRemoved(int bx, int by, int bz) {
        Map<Integer, SignRecord> c = byChunk.get(chunkKey(bx, bz));
        if (c != null) {
            c.remove(localIndex(bx, by, bz));
        }
    }

    /** Every record, in a canonical order by packed position. */
    public List<SignRecord> allSorted() {
        List<SignRecord> out = new ArrayList<>();
        for (Map<Integer, SignRecord> c : byChunk.values()) {
            out.addAll(c.values());
        }
        // Sorting by packed position fixes the order for saves and decides which signs make the
        // display cap.
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Everything as a flat list—the persisted form. */
    public List<SignRecord> export() {
        return allSorted();
    }

    /** Replace all signs with a saved set. */
    public void apply(List<SignRecord> records) {
        // Cleared first, so a null list leaves the store empty.
        byChunk.clear();
        if (records == null) {
            return;
        }
        for (SignRecord r : records) {
            if (r == null) {
                continue;
            }
            r.text = SignText.normalise(r.text);
            // Wraps any saved facing into 0–3: -1 becomes 3 and 5 becomes 1.
            r.facing = ((r.facing % 4) + 4) % 4;
            put(r);
        }
    }

    public int size() {
        int n = 0;
        for (Map<Integer, SignRecord> c : byChunk.values()) {
            n += c.size();
        }
        return n;
    }
}
