package mygame.world;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.ChunkManager;
import mygame.blocks.Block;
import mygame.blocks.MudBlock;
import mygame.blocks.SandBlock;
import mygame.blocks.SoilBlock;
import mygame.items.Item;

/**
 * Live controller for the forage scatter.
 * <p>
 * Turns the spots produced by {@link ScatterGenerator} into ground items around
 * the player and keeps track of which of them exist right now.
 * </p>
 *
 * <ul>
 *   <li>A spot is marked taken ONLY when it is collected — never because it is
 *       far away.</li>
 *   <li>An un-collected cache simply despawns when it leaves range. It is a pure
 *       {@link GroundItemManager} entity, so dematerialising it is lossless, and it
 *       re-materialises exactly as it was because it is regenerated from the seed.</li>
 * </ul>
 *
 * <p>Because the only durable state is the "taken" bitmask, the in-memory
 * {@code spawned} list is fully reconstructible — which is also how a save is
 * restored.</p>
 */
public class ScatterManager {

    /** Chunks around the player in which caches may exist. */
    private static final int SPAWN_RADIUS = 3;
    /** Chunks beyond which a cache is dematerialised. Wider than {@link #SPAWN_RADIUS}
     *  so a cache spawned as a chunk arrives cannot pop in and out. */
    private static final int DESPAWN_RADIUS = SPAWN_RADIUS + 1;

    /** The surroundings are rescanned at most once per this many {@link #update} calls. */
    private static final int SCAN_INTERVAL = 20;

    private final ScatterGenerator generator;
    private final ChunkManager world;
    private final GroundItemManager groundItems;

    /** chunk key → the GroundItems currently spawned from it. */
    private final Map<Long, List<GroundItem>> spawned = new HashMap<>();

    /** chunk key → taken bitmask. The ONLY state that needs saving. */
    private final Map<Long, Integer> taken = new HashMap<>();

    /** Chunks already populated (with or without any items placed). */
    private final Set<Long> populated = new HashSet<>();

    private int scanCooldown;

    public ScatterManager(long seed, ChunkManager world, GroundItemManager groundItems) {
        this.generator = new ScatterGenerator(seed);
        this.world = world;
        this.groundItems = groundItems;
    }

    private static long key(int cx, int cz) {
        // cz is masked to its low 32 bits so a negative cz cannot sign-extend over cx; cx = 1, cz
        // = -1 packs to 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores a negative cx, and the int cast keeps only the low half, so
     * both unpack exactly what key() packed.
     */
    private static int keyX(long key) { return (int) (key >> 32); }
    private static int keyZ(long key) { return (int) key; }

    /** Materialise/dematerialise caches around the player. */
    public void update(Vector3f playerPos) {
        if (playerPos == null || world == null || groundItems == null) return;
        // The post-decrement lets the first call scan at once; after that a scan runs once every
        // SCAN_INTERVAL + 1 calls, because 20 calls are skipped in between.
        if (scanCooldown-- > 0) return;
        scanCooldown = SCAN_INTERVAL;

        // 16 blocks per chunk
        int cx0 = Math.floorDiv((int) Math.floor(playerPos.x), ChunkData.CHUNK_SIZE);
        int cz0 = Math.floorDiv((int) Math.floor(playerPos.z), ChunkData.CHUNK_SIZE);

        for (int cx = cx0 - SPAWN_RADIUS; cx <= cx0 + SPAWN_RADIUS; cx++) {
            for (int cz = cz0 - SPAWN_RADIUS; cz <= cz0 + SPAWN_RADIUS; cz++) {
                long k = key(cx, cz);
                if (populated.contains(k)) continue;
                // Only populate once the terrain is present, otherwise every spot
                // reads as "no ground".
                if (!world.isChunkLoaded(cx, cz)) continue;
                populate(cx, cz, k);
            }
        }

        // Dematerialise caches that have left range. They re-spawn identically on
        // return and cost no persistent data.
        Iterator<Map.Entry<Long, List<GroundItem>>> it = spawned.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<GroundItem>> entry = it.next();
            long k = entry.getKey();
            // Chebyshev distance in chunks. Caches are spawned within 3 chunks and removed only
            // beyond 4, so a player on a chunk border does not churn them.
            if (Math.abs(keyX(k) - cx0) > DESPAWN_RADIUS
                    || Math.abs(keyZ(k) - cz0) > DESPAWN_RADIUS) {
                groundItems.despawn(entry.getValue());
                // Without this, a chunk coming back into range would stay marked populated with no
                // items in it.
                populated.remove(k);   // re-derive it on the way back
                it.remove();
            }
        }
    }

    private void populate(int cx, int cz, long k) {
        // A chunk is marked before placement so it is not searched again on the next scan, even if
        // no spot survives.
        populated.add(k);
        // Collected spots are never placed again.
        int mask = taken.getOrDefault(k, 0);
        List<GroundItem> placed = new ArrayList<>();

        for (ScatterGenerator.Spot spot : generator.spotsIn(cx, cz)) {
            if (ScatterGenerator.isTaken(mask, spot.index())) continue;

            int surfaceY = world.getHighestBlockY(spot.worldX() + 0.5f, spot.worldZ() + 0.5f);
            // A height below 1 is read as a column with no ground, and the spot is skipped.
            if (surfaceY < 1) continue;

            // Only ever lie on soil, mud or sand.
            if (!liesOn(world.getBlockAt(spot.worldX(), surfaceY, spot.worldZ()))) continue;

            Item item = Item.getByName(spot.kind().itemName());
            if (item == null) continue;

            GroundItem gi = groundItems.spawn(
                    item,
                    new Vector3f(spot.worldX() + 0.5f, surfaceY + 1.05f, spot.worldZ() + 0.5f),
                    spot.yaw(),
                    new GroundItem.Origin(cx, cz, spot.index()));
            if (gi != null) placed.add(gi);
        }

        // This stores empty lists too, so the range check also finds chunks where nothing was
        // placed and clears their populated mark.
        spawned.put(k, placed);
    }

    private static boolean liesOn(Block surface) {
        return surface instanceof SoilBlock
            || surface instanceof MudBlock
            || surface instanceof SandBlock;
    }

    /**
     * A cache was collected: record it so it never lies there again.
     * No-op for any GroundItem that was not forage.
     */
    public void onCollected(GroundItem.Origin origin) {
        if (origin == null) return;
        long k = key(origin.chunkX(), origin.chunkZ());
        // OR-merge keeps spots collected earlier; the first collection in a chunk inserts a mask
        // with a single bit set.
        taken.merge(k, ScatterGenerator.markTaken(0, origin.index()), (a, b) -> a | b);

        List<GroundItem> live = spawned.get(k);
        if (live != null) {
            // Only the live list is changed here. Dropping the item from it means a later range
            // despawn does not act on it again.
            live.removeIf(gi -> origin.equals(gi.getOrigin()));
        }
    }

    // ---- persistence ------------------------------------------------------

    /** Persistable form of the taken bitmasks. */
    public List<String> export() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : taken.entrySet()) {
            // Empty masks carry no state and are left out of the save.
            if (entry.getValue() != 0) {
                out.add(ScatterGenerator.encode(keyX(entry.getKey()), keyZ(entry.getKey()), entry.getValue()));
            }
        }
        return out;
    }

    /** Re-apply collected spots from a save. */
    public void restore(List<String> saved) {
        if (saved == null) return;
        for (String entry : saved) {
            int[] parsed = ScatterGenerator.decode(entry);
            if (parsed != null) {
                // put replaces any mask already held for that chunk. A chunk that is already
                // populated keeps its current items until it is next populated.
                taken.put(key(parsed[0], parsed[1]), parsed[2]);
            }
        }
    }

    /** Remove every scattered cache from the world. */
    public void clear() {
        // taken is left untouched, so the next update respawns only spots that were never
        // collected.
        for (List<GroundItem> live : spawned.values()) {
            groundItems.despawn(live);
        }
        spawned.clear();
        populated.clear();
    }
}
