package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** An open gutter; never laid in water. */
public class ChannelItem extends Item {
    public ChannelItem() { super("channel", Blocks.CHANNEL); }

    /**
     * Refused wherever cellHoldsWater reports water in the target cell.
     */
    @Override public boolean canPlaceAt(Main app, Vector3f pos) {
        return !cellHoldsWater(app, pos);
    }
}
