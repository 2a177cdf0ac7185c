package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** Soil block item. */
public class SoilItem extends Item {
    public SoilItem() { super("soilBlock", Blocks.SOIL); }
    /**
     * Refused wherever the target cell holds water.
     */
    @Override public boolean canPlaceAt(Main app, Vector3f pos) {
        return !cellHoldsWater(app, pos); // soil doesn't displace water
    }
}
