package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** Nest box block item; it can't be placed into water. */
public class NestBoxItem extends Item {
    /**
     * Registers as "nestBox"; placement is refused wherever the target cell holds water.
     */
    public NestBoxItem() { super("nestBox", Blocks.NEST_BOX); }

    @Override
    public boolean canPlaceAt(Main app, Vector3f pos) {
        // Nest boxes don't displace water.
        return !cellHoldsWater(app, pos);
    }
}
