package mygame.items;

import com.jme3.math.ColorRGBA;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.TilledSoilBlock;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;

/**
 * Places Blocks.SAPLING, but only on rootable ground and into an empty or ground-cover cell.
 */
public class SaplingItem extends Item {
    public SaplingItem() { super("sapling", Blocks.SAPLING); }

    /** Saplings need soil underneath (see {@link #isRootable}). */
    @Override
    public boolean canPlaceAt(BodyCollision.ColumnSource world, int x, int y, int z) {
        Block ground = blockAt(world, x, y - 1, z);
        if (!isRootable(ground)) return false;
        // The sapling cell must be empty or a ground-cover tuft.
        Block here = blockAt(world, x, y, z);
        return here == null || here.isGroundCover();
    }

    private static Block blockAt(BodyCollision.ColumnSource world, int x, int y, int z) {
        // Heights outside 0..255 read as empty, so nothing at y 0 has ground to root in.
        if (y < 0 || y >= ChunkData.HEIGHT) return null;
        // Chunks are 16 cells wide. floorDiv and floorMod keep negative coordinates right: x -1 is
        // chunk -1, local 15.
        ChunkData data = world.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE),
                                       Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        // An unloaded chunk reads as empty. Unloaded ground therefore fails the rootable check.
        if (data == null) return null;
        return data.getBlock(Math.floorMod(x, ChunkData.CHUNK_SIZE), y,
                             Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }

    /** Soil, trodden soil, mud or tilled soil can take a sapling. */
    private static boolean isRootable(Block b) {
        // Tilled soil is matched by type, so any TilledSoilBlock variant counts.
        return b == Blocks.SOIL || b == Blocks.TRODDEN_SOIL || b == Blocks.MUD || b instanceof TilledSoilBlock;
    }

    /** Held fallback: the stick, tinted sapling-green. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/stick.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.40f, 0.62f, 0.26f, 1f); }
}
