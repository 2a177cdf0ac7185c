/*
 * Finds the water surface height at a point for collision and buoyancy, reading blocks straight
 * from chunk data. heightAt takes each corner's height from the water cells around it, then
 * interpolates across two triangles. contains compares a point with that surface, and
 * columnHeightAt first climbs to the top of a stack of water.
 */
package mygame.water;

import mygame.blocks.Block;
import mygame.blocks.WaterBlock;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;

public final class WaterSurface {
    private WaterSurface() {}

    public static boolean contains(BodyCollision.ColumnSource world, float x, float y, float z) {
        if(world == null || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
        float surface = heightAt(world, x, (int)Math.floor(y), z);
        // A NaN surface makes this comparison false, so a point outside water is never reported as
        // inside.
        return y < surface;
    }

    public static float heightAt(BodyCollision.ColumnSource world, float x, int cellY, float z) {
        if(world == null || !Float.isFinite(x) || !Float.isFinite(z)) return Float.NaN;
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z);
        if(!(block(world, bx, cellY, bz) instanceof WaterBlock current)) return Float.NaN;
        // Falling water, or water covered by water or an occluding block, fills its whole cell.
        if(current.isFalling() || covered(block(world, bx, cellY+1, bz))) return cellY + 1f;

        float h00 = cornerHeight(world, bx, cellY, bz);
        float h10 = cornerHeight(world, bx+1, cellY, bz);
        float h01 = cornerHeight(world, bx, cellY, bz+1);
        float h11 = cornerHeight(world, bx+1, cellY, bz+1);
        float fx = x - bx, fz = z - bz, height;
        // The cell is split along the diagonal from (1,0) to (0,1). At fx = fz = .25 this gives
        // h00·.5 + h10·.25 + h01·.25, and at (1,1) the other branch gives h11.
        if(fx + fz <= 1f) height = h00*(1f-fx-fz) + h10*fx + h01*fz;
        else height = h01*(1-fx) + h11*(fx+fz-1f) + h10*(1f-fz);
        return cellY + height;
    }

    public static float columnHeightAt(BodyCollision.ColumnSource world, float x, int cellY, float z) {
        if(world == null || !Float.isFinite(x) || !Float.isFinite(z)) return Float.NaN;
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z);
        if(!(block(world, bx, cellY, bz) instanceof WaterBlock)) return Float.NaN;
        int top = cellY;
        while(block(world, bx, top+1, bz) instanceof WaterBlock) top++;
        return heightAt(world, x, top, z);
    }

    private static float cornerHeight(BodyCollision.ColumnSource world, int x, int y, int z) {
        float total = 0f;
        int count = 0;
        for(int dz = -1; dz <= 0; dz++) {
            for(int dx = -1; dx <= 0; dx++) {
                if(!(block(world, x+dx, y, z+dz) instanceof WaterBlock neighbour)) continue;
                // A falling or covered neighbour makes the whole corner full height.
                if(neighbour.isFalling() || covered(block(world, x+dx, y+1, z+dz))) return 1f;
                total += neighbour.getSurfaceHeight();
                count++;
            }
        }
        return count == 0 ? 0f : total / count;
    }

    private static boolean covered(Block above) {
        return above instanceof WaterBlock || above != null && above.isOccluding();
    }

    private static Block block(BodyCollision.ColumnSource world, int x, int y, int z) {
        if(y < 0 || y >= ChunkData.HEIGHT) return null;
        // floorDiv and floorMod map negative coordinates correctly: x = -1 falls in chunk -1 at
        // local CHUNK_SIZE-1. An unloaded chunk gives null.
        ChunkData data = world.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE),
                Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        return data == null ? null : data.getBlock(Math.floorMod(x, ChunkData.CHUNK_SIZE), y,
                Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }
}
