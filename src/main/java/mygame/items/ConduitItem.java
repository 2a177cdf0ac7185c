/*
 * Water conduit item whose placement is refused wherever the inherited cellHoldsWater check
 * reports water.
 */
package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** Open water-pipe; never laid in water. */
public class ConduitItem extends Item {
    public ConduitItem() { super("waterConduit", Blocks.WATER_CONDUIT); }

    @Override public boolean canPlaceAt(Main app, Vector3f pos) {
        return !cellHoldsWater(app, pos);
    }
}
