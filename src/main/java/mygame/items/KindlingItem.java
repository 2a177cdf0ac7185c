package mygame.items;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.FirelayBlock;
import mygame.world.ChunkData;

/**
 * Kindling used on top of a solid block builds a Firelay in the cell above, consuming one.
 * An occupied cell, water or the player's own body refuses without consuming.
 */
public class KindlingItem extends Item {

    public KindlingItem() {
        super("kindling");
    }

    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        if (app.getChunkManager() == null || app.getPlayer() == null) return false;
        int x = (int) Math.floor(blockPos.x);
        int y = (int) Math.floor(blockPos.y);
        int z = (int) Math.floor(blockPos.z);
        // The Firelay goes into y + 1, so ground at 255 or higher has no room under the 256 limit
        // checked here.
        if (y + 1 >= ChunkData.HEIGHT) return false;
        Block ground = app.getChunkManager().getBlockAt(x, y, z);
        // The ground must be solid and must not be ground cover.
        if (ground == null || !ground.isSolidObstacle() || ground.isGroundCover()) return false;
        // Refuse when the target cell overlaps the player.
        BoundingBox cell = new BoundingBox(new Vector3f(x + 0.5f, y + 1.5f, z + 0.5f), 0.5f, 0.5f, 0.5f);
        // The box is centred on the cell above with half-extents of 0.5, so for cell 3,10,3 it
        // spans 3 to 4, 11 to 12 and 3 to 4.
        if (cell.intersects(app.getPlayer().getBoundingBox(app.getPlayer().getPosition()))) return false;
        Block above = app.getChunkManager().getBlockAt(x, y + 1, z);
        if (above instanceof FirelayBlock) return false; // no stacked firelay
        // Only empty cells or ground cover can be built over.
        if (above != null && !above.isGroundCover()) return false;
        // Water is checked separately from the cover test above.
        if (cellHoldsWater(app, new Vector3f(x, y + 1, z))) return false;
        // Consumed only after every check passes, so a refusal never spends kindling.
        app.getPlayer().consumeSelectedItem(1);
        app.getChunkManager().placeBlockAt(new Vector3f(x, y + 1, z), Blocks.FIRELAY_1);
        app.playSfx("block_place", blockPos, 0.4f);
        if (app.getLoreManager() != null) {
            app.getLoreManager().speakFirelayBuiltHint();
        }
        return true;
    }
}
