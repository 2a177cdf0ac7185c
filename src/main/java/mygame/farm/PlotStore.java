/*
 * Holds plot records in a two-level concurrent map, chunk key then index within the chunk, so a
 * lookup, a chunk listing or a replay touches only one inner map. create and put file a record
 * under its own coordinates; onTilledRemoved drops it, and onCropCellChanged clears the crop
 * fields of the plot one cell below. export and apply round-trip the whole set, with apply
 * clearing first and clamping each record. Listings sort by PosKey.pack, so their order never
 * depends on map iteration.
 */
package mygame.farm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.blocks.Block;
import mygame.blocks.CropBlock;
import mygame.blocks.TilledSoilBlock;
import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Plot records, grouped by the 16x16 chunk they sit in.
 *
 * <p>Soil moisture and crops are set with ChunkManager.setFarmBlock and are
 * never written to the block-modification map, so replaying these records is
 * what puts them back on a regenerated chunk.
 */
public class PlotStore {

    /** chunkKey -> (localIndex -> record). */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, PlotRecord>>
        byChunk = new ConcurrentHashMap<>();

    /**
     * floorDiv puts bx = -1 in chunk -1, not 0. cz is masked to 32 bits so its sign can't
     * overwrite cx in the high half.
     */
    private static long chunkKey(int bx, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        // For example cx = 1 and cz = -1 pack to 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * floorMod keeps local coords in 0..15 for negatives, so -1 maps to 15.
     */
    private static int localIndex(int bx, int by, int bz) {
        // The y coordinate goes to ChunkData.index unchanged.
        return ChunkData.index(
            Math.floorMod(bx, ChunkData.CHUNK_SIZE), by,
            Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public PlotRecord get(int bx, int by, int bz) {
        Map<Integer, PlotRecord> chunk = byChunk.get(chunkKey(bx, bz));
        // Null when the chunk has no map or the cell has no record.
        return chunk == null ? null : chunk.get(localIndex(bx, by, bz));
    }

    /**
     * The record is keyed by its own coordinates, and a record already at that position is
     * replaced.
     */
    public void put(PlotRecord r) {
        // computeIfAbsent creates a chunk's inner map once even under concurrent puts; emptied
        // inner maps stay, and inChunk treats an empty one like a missing one.
        byChunk.computeIfAbsent(chunkKey(r.x, r.z),
                k -> new ConcurrentHashMap<>())
            .put(localIndex(r.x, r.y, r.z), r);
    }

    /** Fresh tilled soil: poor, dry, at the fertility the ground had, bare. */
    public PlotRecord create(int bx, int by, int bz, double nowAbsT) {
        PlotRecord r = new PlotRecord();
        r.x = bx; r.y = by; r.z = bz;
        r.tilth = 1;
        // Fertility 2 reads FERTILITY_SCALE 1.0, the plain growth rate; moisture, growth and crop
        // keep their field defaults of 0, 0 and null.
        r.fertility = 2;
        r.openToSky = true;           // open until judged
        // The clock is aligned to a bucket boundary so resolve counts only whole buckets.
        r.resolvedAt = FarmMath.bucketFloor(nowAbsT);
        // put replaces any record already at this cell.
        put(r);
        return r;
    }

    /** Snapshot in stable key order. */
    public List<PlotRecord> allSorted() {
        List<PlotRecord> out = new ArrayList<>();
        // The lists hold the live records, not copies, so changes callers make to them show in the
        // store.
        for (Map<Integer, PlotRecord> chunk : byChunk.values()) out.addAll(chunk.values());
        // Sorting by packed position gives the same order whatever the map's iteration order.
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /** Plots in chunk (cx, cz), in key order. */
    public List<PlotRecord> inChunk(int cx, int cz) {
        // This uses the same key layout as chunkKey, but takes chunk coordinates directly.
        Map<Integer, PlotRecord> chunk = byChunk.get(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        // List.of() is immutable, so callers must not add to the result.
        if (chunk == null || chunk.isEmpty()) return List.of();
        // The map's values are copied so sorting leaves the map untouched.
        List<PlotRecord> out = new ArrayList<>(chunk.values());
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z),
                                        PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    /**
     * Replay every record stored against column (cx, cz) onto freshly generated blocks: the
     * tilled soil gets its tilth and moisture back, and an empty cell above a sown plot gets
     * the crop at its stage. Runs on the chunk worker.
     */
    public void replayOnto(ChunkData data, int cx, int cz) {
        Map<Integer, PlotRecord> records = byChunk.get(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        if (records == null) {
            return;
        }
        for (PlotRecord r : records.values()) {
            int lx = Math.floorMod(r.x, ChunkData.CHUNK_SIZE);
            int lz = Math.floorMod(r.z, ChunkData.CHUNK_SIZE);
            // Only cells that still hold tilled soil (from the modification map) are touched.
            if (!(data.getBlock(lx, r.y, lz) instanceof TilledSoilBlock)) {
                continue;
            }
            // The regenerated soil block is replaced with one built from the record's tilth and
            // moisture.
            data.setBlock(lx, r.y, lz, TilledSoilBlock.forState(r.tilth, r.moisture));
            CropSpec spec = CropSpec.byName(r.crop);
            if (spec == null) {
                continue;
            }
            Block above = data.getBlock(lx, r.y + 1, lz);
            // Only an empty cell or an existing crop is overwritten; anything else built above is
            // left, and a plot at growth 0.7 gets the stage-1 block.
            if (above == null || above instanceof CropBlock) {
                data.setBlock(lx, r.y + 1, lz, CropBlock.stageBlock(spec, FarmMath.stageOf(r)));
            }
        }
    }

    /** The tilled soil was removed: its plot record goes with it. */
    public void onTilledRemoved(int bx, int by, int bz) {
        Map<Integer, PlotRecord> chunk = byChunk.get(chunkKey(bx, bz));
        // A missing chunk or record makes this a no-op.
        if (chunk != null) chunk.remove(localIndex(bx, by, bz));
    }

    /**
     * The crop cell (bx, by, bz) was broken or built over: the plot under it is bare again.
     * Fertility, tilth and a meal's boost stay as they are.
     */
    public void onCropCellChanged(int bx, int by, int bz) {
        // The record lives at the soil cell, one below the crop cell.
        PlotRecord r = get(bx, by - 1, bz);
        if (r == null) return;
        r.crop = null;
        r.growth = 0f;
        r.sownAt = 0;
    }

    /** Snapshot for persistence (flat, key order). */
    public List<PlotRecord> export() {
        return allSorted();
    }

    /** Replace every record with a loaded snapshot. */
    public void apply(List<PlotRecord> records) {
        // Clearing first means a null list leaves the store empty.
        byChunk.clear();
        if (records == null) return;
        for (PlotRecord r : records) {
            if (r == null) continue;
            // A crop that is no longer known leaves the plot bare rather than dropping the plot.
            if (r.crop != null && CropSpec.byName(r.crop) == null) {
                // sownAt is kept here; only crop and growth are reset.
                r.crop = null;
                r.growth = 0f;
            }
            // Values are clamped before filing, so a loaded record always starts in range.
            FarmMath.clampAll(r);
            put(r);
        }
    }
}
