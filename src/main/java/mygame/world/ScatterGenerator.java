package mygame.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Deterministic, stateless placement of loose stick and gravel pickups. A spot is a pure
 * function of {@code (seed, chunkX, chunkZ)}, so revisiting a chunk regenerates the identical
 * set; only the picked-up bitmask needs to be stored.
 */
public final class ScatterGenerator {
    public static final int CHUNK_SIZE = ChunkData.CHUNK_SIZE;
    /** Bit {@code i} of the pickup mask marks spot {@code i} taken (16 bits used). */
    public static final int MAX_PER_CHUNK = 16;

    public enum Kind {
        STICK("stick"),
        GRAVEL("gravel");

        private final String itemName;

        Kind(String itemName) {
            this.itemName = itemName;
        }

        public String itemName() {
            return itemName;
        }
    }

    /** A pickup location. {@code index} is the stable spot id within its chunk. */
    public record Spot(int index, int worldX, int worldZ, Kind kind, float yaw) {
    }

    private final long seed;

    public ScatterGenerator(long seed) {
        this.seed = seed;
    }

    /**
     * All spots for one chunk, taken or not; callers filter through the mask. Each chunk gets
     * two to five rolls, each kept with a 65% chance: rolls below 30 are sticks, the rest gravel.
     * No biome or water filtering is done.
     */
    public List<Spot> spotsIn(int chunkX, int chunkZ) {
        // The long constants promote the products, so large chunk coordinates do not overflow int.
        Random rand = new Random(seed + chunkX * 738295913L + chunkZ * 154763471L);
        int count = 2 + rand.nextInt(4);
        List<Spot> spots = new ArrayList<>(count);
        // The cap keeps every index inside the 16-bit mask.
        for (int i = 0; i < count && i < MAX_PER_CHUNK; i++) {
            int lx = rand.nextInt(CHUNK_SIZE);
            int lz = rand.nextInt(CHUNK_SIZE);
            // All four values are drawn even for dropped rolls. Each index therefore keeps its
            // position and kind regardless of earlier rolls, and kept indices can have gaps.
            int kindRoll = rand.nextInt(100);
            Kind kind = kindRoll < 30 ? Kind.STICK : Kind.GRAVEL;
            float yaw = rand.nextFloat() * 6.2831855f;
            // Rolls 0–29 give sticks, 30–64 gravel, and 65–99 nothing.
            if (kindRoll < 65) {
                spots.add(new Spot(i, chunkX * CHUNK_SIZE + lx, chunkZ * CHUNK_SIZE + lz, kind, yaw));
            }
        }
        return spots;
    }

    /** True when spot {@code index} has already been picked up under {@code mask}. */
    public static boolean isTaken(int mask, int index) {
        // Indices outside 0..15 are never taken, and markTaken leaves the mask unchanged for them.
        return index >= 0 && index < MAX_PER_CHUNK && (mask & (1 << index)) != 0;
    }

    public static int markTaken(int mask, int index) {
        return index >= 0 && index < MAX_PER_CHUNK ? mask | (1 << index) : mask;
    }

    public static String encode(int chunkX, int chunkZ, int mask) {
        // encode(-3, 7, 5) gives "-3,7:5".
        return chunkX + "," + chunkZ + ":" + mask;
    }

    /** Parses an {@link #encode} entry into {@code {chunkX, chunkZ, mask}}, or null when malformed. */
    public static int[] decode(String entry) {
        if (entry == null) {
            return null;
        }
        int colon = entry.indexOf(':');
        int comma = entry.indexOf(',');
        // The first comma must come before the colon. Extra separators make parsing fail, giving
        // null.
        if (colon < 0 || comma < 0 || comma > colon) {
            return null;
        }
        try {
            return new int[]{
                    Integer.parseInt(entry.substring(0, comma)),
                    Integer.parseInt(entry.substring(comma + 1, colon)),
                    Integer.parseInt(entry.substring(colon + 1))
            };
        } catch (NumberFormatException malformed) {
            return null;
        }
    }
}
