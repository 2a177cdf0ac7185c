package mygame.items;

import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CampfireBlock;
import mygame.blocks.RackBlock;

/** Raises a cooking rack over an existing campfire: two posts, two courses
 *  high, either side of the fire and a bar above it. One per fire; it cannot
 *  be placed on its own. */
public class CookingRackItem extends Item {
    public CookingRackItem() { super("cookingRack", Blocks.COOKING_RACK); }

    @Override public Vector3f heldGripPoint() { return new Vector3f(0.135f, -0.03f, 0f); }
    /**
     * Always refused as an ordinary placement; racks go up through useOnBlock on a campfire.
     */
    @Override public boolean canPlaceAt(Main app, Vector3f pos) { return false; }

    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        ChunkManager world = app.getChunkManager();
        if (world == null) return false;
        int fx = (int) Math.floor(blockPos.x), fy = (int) Math.floor(blockPos.y),
            fz = (int) Math.floor(blockPos.z);
        // Only a non-fire target returns false; the spoken refusals below return true.
        if (!(world.getBlockAt(fx, fy, fz) instanceof CampfireBlock)) return false;
        // A rack block in the cell above the fire means one is already raised.
        if (world.getBlockAt(fx, fy + 1, fz) instanceof RackBlock) {
            speak(app, "there is already a rack over this fire");
            return true;        // refusal is spoken; the item is kept
        }
        // X is tried before Z, so a fire clear both ways gets posts along X.
        int[] axis = clearAxis(world, fx, fy, fz);
        if (axis == null) {
            speak(app, "the rack needs a clear block either side of the fire");
            return true;
        }
        int dx = axis[0], dz = axis[1];
        // All five cells share the fire cell's placement offset.
        float offset = world.placementOffset(fx, fy, fz);
        world.placeBlockAt(new Vector3f(fx - dx, fy, fz - dz), Blocks.COOKING_RACK, offset);
        world.placeBlockAt(new Vector3f(fx + dx, fy, fz + dz), Blocks.COOKING_RACK, offset);
        world.placeBlockAt(new Vector3f(fx - dx, fy + 1, fz - dz), Blocks.COOKING_RACK, offset);
        world.placeBlockAt(new Vector3f(fx + dx, fy + 1, fz + dz), Blocks.COOKING_RACK, offset);
        world.placeBlockAt(new Vector3f(fx, fy + 1, fz), Blocks.COOKING_RACK, offset);
        // dx != 0 tells the manager the bar runs along X.
        if (app.getRackManager() != null)
            app.getRackManager().onRackRaised(new Vector3f(fx, fy + 1, fz), dx != 0);
        // One item is spent only after all five blocks are placed.
        if (app.getPlayer() != null) app.getPlayer().getInventory().removeItem(getName(), 1);
        app.playSfx("block_place", blockPos, 0.6f);
        return true;
    }

    /** Posts stand one cell along X or Z of the fire; returns the first axis
     *  whose post cells (at the fire and one course up) and the cell above
     *  the fire are clear. Ground cover counts as clear. */
    private static int[] clearAxis(ChunkManager world, int fx, int fy, int fz) {
        float offset = world.placementOffset(fx, fy, fz);
        for (int[] a : new int[][]{{1, 0}, {0, 1}}) {
            if (free(world, fx - a[0], fy, fz - a[1], offset)
                    && free(world, fx + a[0], fy, fz + a[1], offset)
                    && free(world, fx - a[0], fy + 1, fz - a[1], offset)
                    && free(world, fx + a[0], fy + 1, fz + a[1], offset)
                    && free(world, fx, fy + 1, fz, offset)) return a;
        }
        return null;
    }
    private static boolean free(ChunkManager world, int x, int y, int z, float offset) {
        Block b = world.getBlockAt(x, y, z);
        // With zero offset the block check is enough; otherwise the shifted cell is also tested
        // for collision with a box inset 0.001 from each face, so merely touching a neighbour does
        // not count.
        return (b == null || b.isGroundCover())
                && (offset == 0f || !world.isBoxColliding(
                x + 0.001f, y + offset + 0.001f, z + 0.001f,
                x + 0.999f, y + offset + 0.999f, z + 0.999f));
    }

    private static void speak(Main app, String text) {
        if (app.getLoreManager() != null) app.getLoreManager().speakRackNotice(text);
    }
}
