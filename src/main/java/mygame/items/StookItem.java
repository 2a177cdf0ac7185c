package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/**
 * A stook places only into a cell with no standing water, and placing one notifies the
 * pen manager via {@code PenManager.onStookPlaced}.
 */
public class StookItem extends Item {

    public StookItem() {
        super("stook", Blocks.STOOK);
    }

    @Override
    public boolean canPlaceAt(Main app, Vector3f pos) {
        return !cellHoldsWater(app, pos);
    }

    @Override
    public void onPlaced(Main app, Vector3f pos) {
        if (app.getPenManager() != null) {
            // Cell coordinates are floored, so a position of -0.5 maps to cell -1 rather than the
            // 0 an int cast would give.
            app.getPenManager().onStookPlaced(
                    (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
        }
    }
}
