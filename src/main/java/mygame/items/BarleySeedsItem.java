/*
 * Sowing item: using it on a block asks the farm manager to sow barley at that position.
 */
package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.farm.CropSpec;

/** Barley seeds to sow on farmland. */
public class BarleySeedsItem extends Item {
    public BarleySeedsItem() { super("barleySeeds", null); }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        // Fails when there is no farm manager; otherwise the result is whatever the sow call
        // reports for this position.
        return app.getFarmManager() != null && app.getFarmManager().sow(blockPos, CropSpec.BARLEY);
    }

    @Override public String getHeldModelPath() { return "Models/held/barleySeeds.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    @Override public String getDropPath() { return "Textures/Icons/barleySeeds_drop.png"; }
}
