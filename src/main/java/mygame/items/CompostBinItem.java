package mygame.items;

import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CompostBinBlock;

/** A compost bin covering a 2x2 square. */
public class CompostBinItem extends Item {
    public CompostBinItem() { super("compostBin", Blocks.COMPOST_BIN); }

    @Override public boolean canPlaceAt(Main app, Vector3f pos) {
        ChunkManager w = app == null ? null : app.getChunkManager();
        if (w == null) return false;
        // Floor rather than a cast, so negative positions go to the cell below: -0.5 becomes -1,
        // not 0.
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y),
            z = (int) Math.floor(pos.z);
        // The whole 2x2 square: each cell clear (or ground cover) and
        // standing on a solid block.
        for (int[] c : mygame.blocks.CompostBinBlock.footprint(x, y, z)) {
            Block here = w.getBlockAt(c[0], c[1], c[2]);
            if (here != null && !here.isGroundCover()) return false;
            Block under = w.getBlockAt(c[0], c[1] - 1, c[2]);
            if (under == null || !under.isSolidObstacle()) return false;
        }
        // No other bin may touch the square on any side.
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = -1; dz <= 2; dz++) {
                boolean inside = dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1;
                if (!inside && w.getBlockAt(x + dx, y, z + dz)
                        instanceof mygame.blocks.CompostBinBlock) return false;
            }
        }
        return true;
    }

    /**
     * The same notice whichever check failed; without a LoreManager nothing is said.
     */
    @Override public void explainRefusal(mygame.Main app, Vector3f pos) {
        if (app != null && app.getLoreManager() != null)
            app.getLoreManager().speakWorldNotice(
                "A bin wants two by two of clear, solid ground, with no other bin against it.");
    }

    @Override public void onPlaced(Main app, Vector3f pos) {
        ChunkManager w = app == null ? null : app.getChunkManager();
        if (w == null) return;
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y),
            z = (int) Math.floor(pos.z);
        // Fill the rest of the footprint; the placed corner stays as it is.
        for (int[] c : mygame.blocks.CompostBinBlock.footprint(x, y, z)) {
            // Skips the cell with the clicked x and z, already holding the placed corner.
            if (c[0] == x && c[2] == z) continue;
            w.placeBlockAt(new Vector3f(c[0], c[1], c[2]), Blocks.COMPOST_BIN);
        }
    }
}
