package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.CampfireBlock;

/**
 * A small hoe for turning earth and scooping ash. Used on earth it asks the farm manager to
 * till the cell.
 */
public class FlintHoeItem extends Item {

    public FlintHoeItem() {
        super("flintHoe");
    }
    @Override public int getMaxDurability() { return 60; }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public Vector3f heldGripPoint() { return new Vector3f(0f, -0.08f, 0f); }

    /**
     * Borrows the flint axe model whenever the hoe has no held model of its own.
     */
    @Override public String getHeldFallbackModelPath() { return "Models/held/flintAxe.glb"; }

    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }

    /**
     * Scoops ash from a campfire block into the inventory; otherwise tills the earth.
     */
    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        // With no chunk manager there is no target, so the use falls through to tilling.
        Block target = app.getChunkManager() == null ? null
                : app.getChunkManager().getBlockAt(blockPos);
        if (target instanceof CampfireBlock && app.getFireManager() != null) {
            int x = (int) Math.floor(blockPos.x);
            int y = (int) Math.floor(blockPos.y);
            int z = (int) Math.floor(blockPos.z);
            // Ash is queried and consumed at the same floored cell.
            int available = app.getFireManager().ashAvailable(x, y, z);
            if (available <= 0) return false;
            int taken = 0;
            // Adds one at a time so a full inventory stops the loop; only what was taken is
            // consumed, so 5 available with room for 3 leaves 2 at the fire.
            for (int i = 0; i < available; i++) {
                if (!app.getPlayer().getInventory().addItem(Items.ASH, 1)) break; // no room: keep the ash
                taken++;
            }
            if (taken > 0) {
                app.getFireManager().consumeAsh(x, y, z, taken);
                app.playSfx("ui_click", blockPos, 0.4f);
            }
            // A campfire never falls through to tilling, even when nothing was taken.
            return taken > 0;
        }
        return app.getFarmManager() != null && app.getFarmManager().till(blockPos);
    }
}
