package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.CropBlock;
import mygame.blocks.TilledSoilBlock;
import mygame.blocks.WaterBlock;
import mygame.blocks.WaterVesselBlock;
import mygame.farm.FarmManager;
import mygame.farm.TankRecord;
import mygame.farm.VesselKind;
import mygame.inventory.Inventory;
import mygame.world.BlockTargeting;
import mygame.world.ChunkData;

/**
 * The wooden bucket: dipped at a water source it becomes the water bucket;
 * the water bucket pours 20 L into a vessel, soaks tilled soil or a crop, or
 * places a water source on terrain. The held item swaps between the empty
 * and the full bucket as it is used.
 */
public class BucketItem extends Item {
    /** Litres a full bucket pours into a vessel. */
    public static final float LITRES = 20f;

    /**
     * Fixed per instance. Filling or emptying replaces the held item rather than flipping this
     * flag.
     */
    private final boolean full;

    public BucketItem(String id, boolean full) {
        super(id, null);
        this.full = full;
    }

    /** True for the water bucket: it pours rather than dips. */
    public boolean isFull() { return full; }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        if (app == null || blockPos == null) return false;
        return full ? pour(app, blockPos) : dip(app, blockPos);
    }

    private boolean dip(Main app, Vector3f blockPos) {
        if (app.getChunkManager() == null
                || !(app.getChunkManager().getBlockAt(blockPos) instanceof WaterBlock water)
                || !water.isSource()) return false;
        // Swaps first, so the source is removed only once the player holds the water bucket. If
        // the swap fails, the world is left untouched.
        if (!swapHeldFor(app, Items.WATER_BUCKET)) return false;
        // Renewable sources stay in place.
        if (!water.isRenewable()) app.getChunkManager().removeBlockAt(blockPos);
        app.playSfx("water_pour", blockPos, 0.5f);
        return true;
    }

    /**
     * Uses the bucket on a block face: solid terrain gets a water source in
     * the adjacent cell, while vessels, tilled soil and crops are watered
     * directly.
     */
    public boolean useOnBlockFace(Main app, Vector3f blockPos, Vector3f faceNormal) {
        // An empty bucket ignores the face and dips at the block itself.
        if (!full) return useOnBlock(app, blockPos);
        if (app == null || app.getChunkManager() == null || blockPos == null || faceNormal == null) return false;
        Block target = app.getChunkManager().getBlockAt(blockPos);
        if (target instanceof WaterVesselBlock || target instanceof TilledSoilBlock || target instanceof CropBlock) {
            return pour(app, blockPos);
        }
        // Air, water and other non-solid targets cannot take a poured source.
        if (target == null || !target.isSolidObstacle()) return false;
        // The source goes in the cell beyond the clicked face. For example, the top face (0,1,0)
        // of block (3,4,5) targets (3,5,5).
        return pourIntoTerrain(app, blockPos.add(faceNormal));
    }

    /**
     * Places one water source at the given position and swaps the held
     * bucket for an empty one.
     */
    public boolean pourIntoTerrain(Main app, Vector3f position) {
        // Both placement and the swap are checked before anything changes, so a refusal here
        // leaves the world and inventory as they were.
        if (!full || app == null || position == null || app.getChunkManager() == null
                || !app.getChunkManager().canPlaceWaterSource(position)
                || !canSwapHeldFor(app, Items.BUCKET)) return false;
        if (!app.getChunkManager().placeWaterSource(position)) return false;
        if (!swapHeldFor(app, Items.BUCKET)) return false;
        app.playSfx("water_pour", position, 0.5f);
        return true;
    }

    /** Empty bucket: finds water along the view ray and fills from it. */
    public boolean dipAlongRay(Main app, Vector3f origin, Vector3f direction, float reach) {
        if (full || app == null) return false;
        Vector3f position = findWaterOnRay(app.getChunkManager(), origin, direction, reach);
        return position != null && dip(app, position);
    }

    /** HUD text: what the bucket would do right now and why it may not. */
    public String probeText(Main app, Vector3f origin, Vector3f direction, float reach) {
        if (full) return "Water bucket  |  Right-click crops or tilled soil to water; ground to pour a source";
        if (app == null || app.getChunkManager() == null) return null;
        Vector3f p = findWaterOnRay(app.getChunkManager(), origin, direction, reach);
        if (p == null) return "Empty bucket  |  Aim at a lake or water source to fill";
        // This cast holds because findWaterOnRay only returns cells that hold a WaterBlock.
        WaterBlock water = (WaterBlock) app.getChunkManager().getBlockAt(p);
        if (!water.isSource()) return "Flowing water  |  Fill your bucket at its source";
        return water.isRenewable() ? "Lake water  |  Right-click to fill bucket"
                                   : "Water source  |  Right-click to pick up";
    }

    /**
     * Steps through the cells along the ray (DDA) and returns the first water
     * block whose water volume the ray crosses. The search stops short of the
     * first solid hit and at any unloaded chunk.
     */
    public static Vector3f findWaterOnRay(ChunkManager world, Vector3f origin, Vector3f direction, float reach) {
        // Rejects input the stepping loop cannot use: nulls, NaN or infinite values, negative
        // reach, or a near-zero direction.
        if (world == null || origin == null || direction == null
                || !Float.isFinite(reach) || reach < 0f
                || !Vector3f.isValidVector(origin) || !Vector3f.isValidVector(direction)
                || direction.lengthSquared() < 1e-10f) return null;
        Vector3f d = direction.normalize();
        BlockTargeting.Hit obstruction = new BlockTargeting.Hit();
        // Water behind a closer solid block is not selectable.
        if (BlockTargeting.trace(world, origin.x, origin.y, origin.z, d.x, d.y, d.z, reach, obstruction)) {
            // The small epsilon keeps the solid block's own cell out of the search.
            reach = Math.min(reach, obstruction.distance - 0.0001f);
        }

        int x = (int) Math.floor(origin.x);
        int y = (int) Math.floor(origin.y);
        int z = (int) Math.floor(origin.z);
        int sx = d.x >= 0f ? 1 : -1;
        int sy = d.y >= 0f ? 1 : -1;
        int sz = d.z >= 0f ? 1 : -1;
        // Ray distance needed to cross one whole cell along each axis; for example, d.x = 0.5
        // gives dx = 2. An axis the ray runs parallel to becomes infinite and is never stepped.
        float dx = d.x == 0f ? Float.POSITIVE_INFINITY : Math.abs(1f / d.x);
        float dy = d.y == 0f ? Float.POSITIVE_INFINITY : Math.abs(1f / d.y);
        float dz = d.z == 0f ? Float.POSITIVE_INFINITY : Math.abs(1f / d.z);
        // Distance to the first boundary on each axis. For example, origin.x = 3.25 with d.x = 0.5
        // gives (4 - 3.25) * 2 = 1.5.
        float tx = d.x == 0f ? Float.POSITIVE_INFINITY
                : (d.x > 0f ? x + 1f - origin.x : origin.x - x) * dx;
        float ty = d.y == 0f ? Float.POSITIVE_INFINITY
                : (d.y > 0f ? y + 1f - origin.y : origin.y - y) * dy;
        float tz = d.z == 0f ? Float.POSITIVE_INFINITY
                : (d.z > 0f ? z + 1f - origin.z : origin.z - z) * dz;
        float traversed = 0f;
        while (traversed <= reach) {
            // A cell in an unloaded chunk ends the search with no result. Chunks are 16 wide, and
            // floorDiv maps x = -1 to chunk -1.
            if (!world.isChunkLoaded(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE))) return null;
            // Distance at which the ray leaves the current cell, capped at reach.
            float segmentEnd = Math.min(reach, Math.min(tx, Math.min(ty, tz)));
            if (world.getBlockAt(x, y, z) instanceof WaterBlock water) {
                float entry = traversed;
                float exit = segmentEnd;
                // A level ray hits only if its height lies within the water column of this cell.
                if (d.y == 0f) {
                    if (origin.y >= y && origin.y <= y + water.getSurfaceHeight()) return new Vector3f(x, y, z);
                } else {
                    // Distances along the ray where it crosses the cell floor and the water
                    // surface. For example, with y = 10, surface 0.5, origin.y = 12 and d.y = -1,
                    // the water spans t from 1.5 to 2. That span must overlap the ray's time in
                    // this cell.
                    float floorHit = (y - origin.y) / d.y;
                    float surfaceHit = ((y + water.getSurfaceHeight()) - origin.y) / d.y;
                    entry = Math.max(entry, Math.min(floorHit, surfaceHit));
                    exit = Math.min(exit, Math.max(floorHit, surfaceHit));
                    if (entry <= exit) return new Vector3f(x, y, z);
                }
            }
            // Steps across the nearest boundary; ties go to x, then y.
            if (tx <= ty && tx <= tz) {
                x += sx;
                traversed = tx;
                tx += dx;
            } else if (ty <= tz) {
                y += sy;
                traversed = ty;
                ty += dy;
            } else {
                z += sz;
                traversed = tz;
                tz += dz;
            }
        }
        return null;
    }

    private boolean pour(Main app, Vector3f blockPos) {
        FarmManager farm = app.getFarmManager();
        if (farm == null || app.getChunkManager() == null || !canSwapHeldFor(app, Items.BUCKET)) {
            return false;
        }
        Block target = app.getChunkManager().getBlockAt(blockPos);
        if (target instanceof WaterVesselBlock vessel) {
            TankRecord t = farm.vesselAt(blockPos);
            if (t == null) return false;
            VesselKind kind = vessel.kind();
            // The 0.01 tolerance stops float rounding from letting a full vessel take another
            // bucket.
            if (t.litres >= kind.capacity() - 0.01f) return false;   // already brimming
            farm.pourInto(t, LITRES);
            app.playSfx("water_pour", blockPos, 0.5f);
            // canSwapHeldFor passed at the top of this method, so this swap normally succeeds.
            return swapHeldFor(app, Items.BUCKET);
        }
        if (target instanceof TilledSoilBlock || target instanceof CropBlock) {
            // soak() decides whether this block accepts water; a refusal leaves the bucket full.
            if (!farm.soak(blockPos)) return false;
            app.playSfx("water_pour", blockPos, 0.5f);
            return swapHeldFor(app, Items.BUCKET);
        }
        return false;
    }

    private boolean canSwapHeldFor(Main app, Item become) {
        // Only this instance, when it sits in the selected slot, may be swapped.
        if (app.getPlayer() == null || app.getPlayer().getSelectedItem() != this) return false;
        Inventory inv = app.getPlayer().getInventory();
        // Asks the inventory whether the selected slot can give up 1 item in exchange for the
        // other bucket.
        return inv.canExchangeSlot(app.getSelectedHotbarIndex(), 1, List.of(become));
    }

    private boolean swapHeldFor(Main app, Item become) {
        // Re-checks here so callers may swap without checking first.
        if (!canSwapHeldFor(app, become)) return false;
        Inventory inv = app.getPlayer().getInventory();
        return inv.exchangeSlot(app.getSelectedHotbarIndex(), 1, List.of(become));
    }

    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
