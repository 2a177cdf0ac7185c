/*
 * Placeable trough that refuses cells holding water and reports the cell of each placement to the
 * pen manager when one exists.
 */
package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

public class TroughItem extends Item {
    public TroughItem() { super("trough", Blocks.TROUGH); }

    @Override
    public boolean canPlaceAt(Main app, Vector3f pos) {
        // A trough can't go into a cell holding water.
        return !cellHoldsWater(app, pos);
    }

    @Override
    public void onPlaced(Main app, Vector3f pos) {
        if (app.getPenManager() != null) {
            // Math.floor rather than a plain cast, so x = -0.5 maps to cell -1 instead of 0.
            app.getPenManager().onTroughPlaced((int) Math.floor(pos.x), (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z));
        }
    }
}
