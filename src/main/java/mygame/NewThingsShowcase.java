/*
 * Debug helper that tops up the inventory and builds a demonstration layout on a cleared soil pad
 * in front of the player. populate takes a flattened forward direction from the camera and a
 * horizontal right vector, then lays the pad, four compost bins, one tree per growth stage and a
 * hand-built tree of logs and leaves. at turns an ahead/across offset into a world position, and
 * put snaps positions to whole block coordinates before placing.
 */
package mygame;

import com.jme3.math.Vector3f;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CompostBinBlock;
import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Debug showcase: stocks the pack and builds, on a cleared soil pad in
 * front of the player, four compost bins (one per state), one tree per
 * growth stage and a finished tree to shear.
 */
final class NewThingsShowcase {

    private NewThingsShowcase() {}

    static void populate(Main app) {
        System.err.println("NewThingsShowcase: building at " + app.player.getPosition());
        stockInventory(app.inventory);
        Vector3f centre = app.player.getPosition();
        int gy = (int) Math.floor(centre.y);
        // The camera direction is cloned and its vertical part dropped; when looking almost
        // straight up or down the remainder is near zero (squared length below 1e-4), so +Z is
        // used instead.
        Vector3f fwd = app.getCamera().getDirection().clone();
        fwd.y = 0f;
        if (fwd.lengthSquared() < 1.0e-4f) fwd.set(0f, 0f, 1f);
        fwd.normalizeLocal();
        // Right is forward turned a quarter-turn in the horizontal plane: forward (0,0,1) gives
        // right (-1,0,0).
        Vector3f right = new Vector3f(-fwd.z, 0f, fwd.x);

        // Soil pad with the space above it cleared.
        pad(app, centre.add(fwd.mult(9f)), gy, 15);

        // ── Four bins, one per state ───────────────────────────────────────
        final Block[] bins = {Blocks.COMPOST_BIN, Blocks.COMPOST_BIN_PART,
                Blocks.COMPOST_BIN_WORKING, Blocks.COMPOST_BIN_READY};
        for (int i = 0; i < bins.length; i++) {
            // Bins sit 4 ahead at across offsets -7, -2, 3 and 8, one row below the player's floor
            // level gy.
            Vector3f cell = at(centre, fwd, right, 4f, -7f + i * 5f, gy - 1);
            // Clear a 4x4x4 space, then lay soil under each footprint cell
            // and the bin on top.
            for (int dy = -1; dy <= 2; dy++)
                for (int dx = -1; dx <= 2; dx++)
                    for (int dz = -1; dz <= 2; dz++)
                        app.getChunkManager().removeBlockAt(cell.add(dx, dy, dz));
            // Only x and z of each footprint cell are used; soil goes one row below the cell and
            // the bin block in the cell itself.
            for (int[] c : CompostBinBlock.footprint(0, 0, 0)) {
                put(app, cell.add(c[0], -1f, c[2]), Blocks.SOIL);
                put(app, cell.add(c[0], 0f, c[2]), bins[i]);
            }
        }

        // ── One tree per growth stage, 0 to 5 ──────────────────────────────
        for (int s = 0; s <= 5; s++) {
            // Trees stand 10 ahead at across offsets -12.5 to 12.5 in steps of 5, with floored x
            // and z passed to the growth builder.
            Vector3f foot = at(centre, fwd, right, 10f, -12.5f + s * 5f, gy);
            app.getTreeGrowth().build(s, (int) Math.floor(foot.x), gy,
                    (int) Math.floor(foot.z));
        }

        // ── A finished tree, wholly placed (the shearable canopy) ──────────
        Vector3f trunk = at(centre, fwd, right, 11f, -5f, gy + 1);
        // The trunk is four logs from gy+1 to gy+4, topped by two 3x3 leaf layers at heights 4 and
        // 5 above its base.
        for (int h = 0; h < 4; h++) put(app, trunk.add(0f, h, 0f), Blocks.LOG);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                put(app, trunk.add(dx, 4f, dz), Blocks.LEAF);
                put(app, trunk.add(dx, 5f, dz), Blocks.LEAF);
            }

        if (app.loreManager != null)
            app.loreManager.speakWorldNotice(
                    "A bin, four saplings and a tree to shear. Everything else is in your pack.");
    }

    private static Vector3f at(Vector3f centre, Vector3f fwd, Vector3f right,
                               float ahead, float across, int y) {
        // y is overwritten with the whole-number row, so vertical placement never depends on the
        // camera's forward vector.
        Vector3f p = centre.add(fwd.mult(ahead)).add(right.mult(across));
        p.y = y;
        return p;
    }

    /**
     * Flooring maps fractional positions to the block that contains them, e.g. x = -2.3 goes to
     * block -3.
     */
    private static void put(Main app, Vector3f pos, Block block) {
        app.getChunkManager().placeBlockAt(new Vector3f(
                (float) Math.floor(pos.x), (float) Math.floor(pos.y),
                (float) Math.floor(pos.z)), block);
    }

    private static void pad(Main app, Vector3f middle, int y, int half) {
        var chunks = app.getChunkManager();
        // With half = 15 the pad is a 31x31 square: soil one row below y, and 8 rows from y upward
        // cleared.
        int x0 = (int) Math.floor(middle.x), z0 = (int) Math.floor(middle.z);
        for (int x = x0 - half; x <= x0 + half; x++)
            for (int z = z0 - half; z <= z0 + half; z++) {
                chunks.placeBlockAt(new Vector3f(x, y - 1, z), Blocks.SOIL);
                for (int dy = 0; dy < 8; dy++)
                    chunks.removeBlockAt(new Vector3f(x, y + dy, z));
            }
    }

    private static void stockInventory(Inventory inventory) {
        add(inventory, Items.SHEARS, 1);
        add(inventory, Items.LEAVES, 24);
        add(inventory, Items.MANURE, 8);
        add(inventory, Items.ASH, 6);
        add(inventory, Items.STRAW, 12);
        add(inventory, Items.STICK, 16);
        add(inventory, Items.SAPLING, 8);
        add(inventory, Items.COMPOST_BIN, 2);
        add(inventory, Items.TORCH, 8);
    }

    private static void add(Inventory inventory, Item item, int amount) {
        // Only the shortfall is added: holding 5 leaves against a target of 24 adds 19, and
        // holding 24 or more adds none.
        int missing = Math.max(0, amount - inventory.countItem(item.getName()));
        if (missing > 0 && !inventory.addItem(item, missing))
            System.err.println("New-things showcase: no slot for " + item.getName());
    }
}
