/*
 * Schedules tree regrowth near the player. Each update call visits one cell of a 7x7 window of
 * 12-block cells around the player's cell. candidate turns the world seed into a fixed site and
 * growth stage for that cell, and sites that pass canSeed go to TreeGrowth.build. A cell enters
 * the checked set once its chunk data is found. The set is cleared each new day and pruned when
 * the player changes cell. Sites skipped for unloaded chunks or for being near the player stay
 * unchecked and come up again on a later pass.
 */
package mygame.world;

import com.jme3.math.Vector3f;

import java.util.HashSet;
import java.util.Set;

import mygame.ChunkManager;
import mygame.Main;
import mygame.WorldState;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;

/**
 * Procedural woodland return. Divide the plane into 12m cells and test one
 * seeded site each; a site only grows near an unedited trunk with leaves.
 */
public final class WoodlandRegrowth {
    private static final int CELL = 12;
    /**
     * Window half-width in cells, which gives the 7x7 window of 49 cells that the cursor walks.
     */
    private static final int RADIUS = 3;

    public interface World {
        Block block(int x, int y, int z);
        boolean edited(int x, int y, int z);
        boolean loaded(int x, int z);
    }

    /** Seeded site for one cell: position and growth stage. */
    public record Candidate(int x, int z, int stage) {}

    private final Set<Long> checked = new HashSet<>();
    private final long seed;
    private final Main main;
    private final ChunkManager chunks;
    private final World world;
    /**
     * day starts at -1 and centerX at Integer.MIN_VALUE, so the first update always resets the day
     * and recentres with the cursor at 0.
     */
    private int day = -1;
    private int centerX = Integer.MIN_VALUE;
    private int centerZ;
    private int cursor;

    public WoodlandRegrowth(Main main, ChunkManager chunks) {
        this.main = main;
        this.chunks = chunks;
        // The seed is read once here, so every later call derives its sites from this value.
        this.seed = WorldState.getCurrentSeed();
        this.world = new World() {
            @Override public Block block(int x, int y, int z) {
                return chunks.getBlockAt(x, y, z);
            }
            @Override public boolean edited(int x, int y, int z) {
                return chunks.wasEditedAt(x, y, z);
            }
            @Override public boolean loaded(int x, int z) {
                return chunks.isChunkLoaded(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
            }
        };
    }

    /** Checks one cell of the 7x7 window around the player per call. */
    public void update(TreeGrowth growth) {
        if (main.getPlayer() == null) return;
        Vector3f p = main.getPlayer().getPosition();
        int cx = (int) Math.floor(p.x / CELL);
        int cz = (int) Math.floor(p.z / CELL);
        if (day != main.getDayCount()) { checked.clear(); day = main.getDayCount(); }
        if (cx != centerX || cz != centerZ) {
            centerX = cx; centerZ = cz; cursor = 0;
            checked.removeIf(k -> Math.abs(ChunkKey.x(k) - cx) > RADIUS
                    || Math.abs(ChunkKey.z(k) - cz) > RADIUS);
        }
        int index = cursor;
        // Index 0 maps to offsets (-3,-3), index 24 to the player's own cell and index 48 to
        // (+3,+3); the cursor restarts at 0 whenever the centre moves.
        cursor = (cursor + 1) % 49;
        int gx = cx + index % 7 - RADIUS;
        int gz = cz + index / 7 - RADIUS;
        long key = ChunkKey.of(gx, gz);
        if (checked.contains(key)) return;
        Candidate c = candidate(seed, gx, gz);
        int x = c.x, z = c.z;
        // Only the two corners 8 blocks out are tested here; canSeed still checks each column it
        // reads.
        if (!world.loaded(x - 8, z - 8) || !world.loaded(x + 8, z + 8)) return;
        float dx = x - p.x, dz = z - p.z;
        // A site within 12 blocks of the player is not marked checked, so it is tried again once
        // the player moves away.
        if (dx * dx + dz * dz < 144f) return; // no grove beside a person
        Block top = null;
        int topY = 0;
        var data = chunks.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        if (data == null) return;
        // The cell is marked before the scan, so a failed column or site is not retried until the
        // day changes or the cell leaves the window.
        checked.add(key);
        // The scan passes through leaves and ground cover, takes the first soil as ground, and
        // stops without a site at any other block.
        for (int y = Math.min(248, data.getMaxY()); y >= 1; y--) {
            Block b = world.block(x, y, z);
            if (b == Blocks.SOIL) { top = b; topY = y; break; }
            if (b != null && !(b instanceof LeafBlock)
                    && !b.isGroundCover()) break;
        }
        if (top == null || !canSeed(world, x, topY + 1, z)) return;
        growth.build(c.stage, x, topY + 1, z);
    }

    public static Candidate candidate(long seed, int gx, int gz) {
        // The hash depends only on the seed and the cell indices, so the same cell always yields
        // the same site.
        long h = seed ^ gx * 0x9E3779B97F4A7C15L ^ gz * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // 2 plus a value from 0 to 7 keeps the site 2 to 9 blocks into its cell; for example gx =
        // -1 gives x from -10 to -3. The unsigned shift keeps the stage in 0..2.
        return new Candidate(gx * CELL + 2 + (int) (h & 7),
                gz * CELL + 2 + (int) ((h >>> 3) & 7), (int) ((h >>> 6) % 3));
    }

    /**
     * A site needs soil below, a clear unedited 5x5 area with only grass or
     * flowers, and an unedited log with leaves above it within 8 blocks.
     */
    public static boolean canSeed(World world, int x, int y, int z) {
        if (world.block(x, y - 1, z) != Blocks.SOIL) return false;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Any unloaded column in the 5x5 area rejects the site, unlike the log search
                // below, which skips unloaded columns.
                if (!world.loaded(x + dx, z + dz)) return false;
                for (int dy = -1; dy <= 5; dy++) {
                    // At dy = -1 the soil layer must also be unedited, while occupants are checked
                    // only from the site level up to five above it.
                    if (world.edited(x + dx, y + dy, z + dz)) return false;
                    Block occupant = world.block(x + dx, y + dy, z + dz);
                    if (dy >= 0 && occupant != null
                            && occupant != Blocks.SHORT_GRASS
                            && occupant != Blocks.TALL_GRASS
                            && occupant != Blocks.RED_FLOWER
                            && occupant != Blocks.YELLOW_FLOWER) return false;
                }
            }
        }
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                if (!world.loaded(x + dx, z + dz)) continue;
                Block log = world.block(x + dx, y, z + dz);
                // The log must sit at exactly the site's height, somewhere in the 17x17 square
                // centred on the site.
                if (!(log instanceof LogBlock) || world.edited(x + dx, y, z + dz)) continue;
                // Leaves up to 14 blocks above the log count, bounded by the world height; the
                // leaves themselves may be edited.
                for (int dy = 1; dy <= 14 && y + dy < ChunkData.HEIGHT; dy++) {
                    Block high = world.block(x + dx, y + dy, z + dz);
                    if (high instanceof LeafBlock) return true;
                }
            }
        }
        return false;
    }
}
