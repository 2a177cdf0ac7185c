/*
 * Stores foundry and casting records in two ConcurrentHashMaps, keyed first by chunk column and
 * then by the block's index inside that chunk. Lookups derive both keys from world coordinates.
 * getOrCreate makes a record stamped with its position, and removal drops chunk maps that become
 * empty. Export returns the records sorted by packed position. Apply replaces a whole store from a
 * list: it skips positions outside the height range or seen before, and normalizes each record so
 * its fields fit FoundryMath's rules.
 */
package mygame.foundry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mygame.items.Item;
import mygame.world.ChunkData;
import mygame.world.PosKey;

public class FoundryStore {
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, FoundryRecord>> foundries =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, CastingRecord>> castings =
            new ConcurrentHashMap<>();

    /**
     * floorDiv rounds toward negative infinity, so bx = -1 falls in chunk -1 rather than 0. The cz
     * value is masked so its sign bits do not overwrite cx in the high 32 bits.
     */
    private static long chunkKey(int bx, int bz) {
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    /**
     * floorMod keeps the local x and z within 0 to CHUNK_SIZE - 1 for negative coordinates. y is
     * passed through unchanged.
     */
    private static int localIndex(int bx, int by, int bz) {
        return ChunkData.index(Math.floorMod(bx, ChunkData.CHUNK_SIZE), by,
                Math.floorMod(bz, ChunkData.CHUNK_SIZE));
    }

    public FoundryRecord getFoundry(int x, int y, int z) {
        Map<Integer, FoundryRecord> chunk = foundries.get(chunkKey(x, z));
        return chunk == null ? null : chunk.get(localIndex(x, y, z));
    }

    public CastingRecord getCasting(int x, int y, int z) {
        Map<Integer, CastingRecord> chunk = castings.get(chunkKey(x, z));
        return chunk == null ? null : chunk.get(localIndex(x, y, z));
    }

    /**
     * computeIfAbsent at both levels makes concurrent callers for the same position get the same
     * record. A record that already exists is returned unchanged.
     */
    public FoundryRecord getOrCreateFoundry(int x, int y, int z) {
        return foundries.computeIfAbsent(chunkKey(x, z), ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(localIndex(x, y, z), ignored -> {
                    FoundryRecord record = new FoundryRecord();
                    record.x = x;
                    record.y = y;
                    record.z = z;
                    return record;
                });
    }

    public CastingRecord getOrCreateCasting(int x, int y, int z) {
        return castings.computeIfAbsent(chunkKey(x, z), ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(localIndex(x, y, z), ignored -> {
                    CastingRecord record = new CastingRecord();
                    record.x = x;
                    record.y = y;
                    record.z = z;
                    return record;
                });
    }

    /**
     * The position comes from the record's own fields, and any record already at that position is
     * replaced.
     */
    public void putFoundry(FoundryRecord record) {
        if (record == null) return;
        foundries.computeIfAbsent(chunkKey(record.x, record.z), ignored -> new ConcurrentHashMap<>())
                .put(localIndex(record.x, record.y, record.z), record);
    }

    public void putCasting(CastingRecord record) {
        if (record == null) return;
        castings.computeIfAbsent(chunkKey(record.x, record.z), ignored -> new ConcurrentHashMap<>())
                .put(localIndex(record.x, record.y, record.z), record);
    }

    public void onSmelterRemoved(int x, int y, int z) { remove(foundries, x, y, z); }

    public void onCastingTableRemoved(int x, int y, int z) { remove(castings, x, y, z); }

    /**
     * Removing the chunk map once it is empty keeps flatten and the counts from walking empty
     * maps.
     */
    private static <T> void remove(ConcurrentHashMap<Long, ConcurrentHashMap<Integer, T>> store,
                                   int x, int y, int z) {
        long chunkKey = chunkKey(x, z);
        Map<Integer, T> chunk = store.get(chunkKey);
        if (chunk == null) return;
        chunk.remove(localIndex(x, y, z));
        if (chunk.isEmpty()) store.remove(chunkKey);
    }

    /**
     * Sorting by packed position gives an order that does not depend on how the hash maps iterate.
     */
    public List<FoundryRecord> allFoundriesSorted() {
        List<FoundryRecord> out = flatten(foundries);
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    public List<CastingRecord> allCastingsSorted() {
        List<CastingRecord> out = flatten(castings);
        out.sort((a, b) -> Long.compare(PosKey.pack(a.x, a.y, a.z), PosKey.pack(b.x, b.y, b.z)));
        return out;
    }

    private static <T> List<T> flatten(ConcurrentHashMap<Long, ConcurrentHashMap<Integer, T>> store) {
        List<T> out = new ArrayList<>();
        for (Map<Integer, T> chunk : store.values()) out.addAll(chunk.values());
        return out;
    }

    public List<FoundryRecord> exportFoundries() { return allFoundriesSorted(); }

    public List<CastingRecord> exportCastings() { return allCastingsSorted(); }

    /**
     * The store is cleared first, so a null list leaves it empty. When a position repeats, the
     * first record wins and later ones are skipped.
     */
    public void applyFoundries(List<FoundryRecord> records) {
        foundries.clear();
        if (records == null) return;
        Set<Long> positions = ConcurrentHashMap.newKeySet();
        for (FoundryRecord record : records) {
            if (!validPosition(record) || !positions.add(PosKey.pack(record.x, record.y, record.z))) continue;
            normalize(record);
            putFoundry(record);
        }
    }

    public void applyCastings(List<CastingRecord> records) {
        castings.clear();
        if (records == null) return;
        Set<Long> positions = ConcurrentHashMap.newKeySet();
        for (CastingRecord record : records) {
            if (!validPosition(record) || !positions.add(PosKey.pack(record.x, record.y, record.z))) continue;
            normalize(record);
            putCasting(record);
        }
    }

    /**
     * Only y is range-checked; x and z can be any value.
     */
    private static boolean validPosition(FoundryRecord record) {
        return record != null && record.y >= 0 && record.y < ChunkData.HEIGHT;
    }

    private static boolean validPosition(CastingRecord record) {
        return record != null && record.y >= 0 && record.y < ChunkData.HEIGHT;
    }

    /**
     * Clamps molten units to 0 to capacity and empties the tank when the metal is unknown. A
     * running batch is kept only if its recipe exists, its pending metal matches that recipe, and
     * its pending units are positive and fit the room left. Example: 10 molten and 3 pending fails
     * because 3 > 2, so the batch is cleared.
     */
    private static void normalize(FoundryRecord record) {
        record.moltenUnits = Math.max(0, Math.min(FoundryMath.TANK_CAPACITY, record.moltenUnits));
        MetalSpec molten = MetalSpec.byId(record.moltenMetalId);
        if (molten == null || record.moltenUnits == 0) {
            record.moltenMetalId = null;
            record.moltenUnits = 0;
        }
        FoundryRecipe recipe = FoundryRecipe.byId(record.activeRecipeId);
        MetalSpec pending = MetalSpec.byId(record.pendingMetalId);
        if (recipe == null || pending == null || recipe.metal() != pending
                || record.pendingUnits <= 0
                || record.pendingUnits > FoundryMath.TANK_CAPACITY - record.moltenUnits) {
            record.activeRecipeId = null;
            record.meltSecondsRemaining = 0f;
            record.pendingMetalId = null;
            record.pendingUnits = 0;
            record.batchInputs = new ArrayList<>();
            return;
        }
        // The timer is clamped to at most the recipe's time and at least 0.001, so a kept batch
        // still counts as melting and any later positive step can finish it.
        record.meltSecondsRemaining = Math.max(0.001f,
                Math.min(recipe.seconds(), record.meltSecondsRemaining));
        if (record.batchInputs == null) record.batchInputs = new ArrayList<>();
        // Drops inputs with a null entry, a non-positive amount or an item name that does not
        // resolve.
        record.batchInputs.removeIf(stack -> stack == null || stack.amount <= 0
                || Item.getByName(stack.itemName) == null);
    }

    /**
     * An unknown phase or an invalid cast empties the table. Damage is clamped to the cast's
     * durability, and EMPTY with a valid cast becomes READY.
     */
    private static void normalize(CastingRecord record) {
        if (record.phase == null) record.phase = "EMPTY";
        boolean knownPhase = Set.of("EMPTY", "READY", "POURING", "COOLING", "SOLID").contains(record.phase);
        if (!knownPhase || record.castItemName == null || !CastSpec.isCast(record.castItemName)
                || Item.getByName(record.castItemName) == null) {
            clearCasting(record);
            return;
        }
        Item cast = Item.getByName(record.castItemName);
        record.castDamage = Math.max(0, Math.min(Math.max(0, cast.getMaxDurability()), record.castDamage));
        if ("EMPTY".equals(record.phase)) record.phase = "READY";
        if ("READY".equals(record.phase)) {
            clearResult(record);
            return;
        }
        MetalSpec metal = MetalSpec.byId(record.metalId);
        CastSpec.PourPlan plan = CastSpec.plan(record.castItemName, record.metalId);
        // A stored result must match the plan for this cast and metal. Otherwise the in-progress
        // pour is dropped and the table goes back to READY.
        if (metal == null || plan == null || !plan.resultItemName().equals(record.resultItemName)
                || Item.getByName(record.resultItemName) == null) {
            clearResult(record);
            record.phase = "READY";
            return;
        }
        // Reserved units are recomputed from the plan rather than trusted from the list.
        record.unitsReserved = plan.units();
        if ("POURING".equals(record.phase)) {
            // Timers are clamped to at most the phase's full length and at least 0.001, so
            // advanceCasting can still finish the phase.
            record.secondsRemaining = Math.max(0.001f,
                    Math.min(FoundryMath.POUR_SECONDS, record.secondsRemaining));
        } else if ("COOLING".equals(record.phase)) {
            record.secondsRemaining = Math.max(0.001f,
                    Math.min(metal.coolingSeconds(), record.secondsRemaining));
        } else {
            record.secondsRemaining = 0f;
        }
        // Recomputed from the clamped damage; the stored source smelter coordinates are kept as
        // they are.
        record.breakAfterExtraction = record.castDamage >= cast.getMaxDurability();
    }

    /**
     * Removes the cast and its wear as well as any result.
     */
    private static void clearCasting(CastingRecord record) {
        record.castItemName = null;
        record.castDamage = 0;
        record.phase = "EMPTY";
        clearResult(record);
    }

    private static void clearResult(CastingRecord record) {
        record.metalId = null;
        record.unitsReserved = 0;
        record.resultItemName = null;
        record.secondsRemaining = 0f;
        record.sourceSmelterX = 0;
        record.sourceSmelterY = 0;
        record.sourceSmelterZ = 0;
        record.breakAfterExtraction = false;
    }

    /**
     * Builds and sorts the full list on each call just to count it.
     */
    public int foundryCount() { return allFoundriesSorted().size(); }

    public int castingCount() { return allCastingsSorted().size(); }
}
