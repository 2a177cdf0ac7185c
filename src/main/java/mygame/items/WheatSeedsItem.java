/*
 * Wheat seeds sown on a block through the farm manager, with their own held model and drop icon.
 */
package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.farm.CropSpec;

public class WheatSeedsItem extends Item {
    public WheatSeedsItem() { super("wheatSeeds", null); }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        // Yields false without a farm manager, otherwise whatever sow returns for wheat at that
        // block.
        return app.getFarmManager() != null && app.getFarmManager().sow(blockPos, CropSpec.WHEAT);
    }

    @Override public String getHeldModelPath() { return "Models/held/wheatSeeds.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
    @Override public String getDropPath() { return "Textures/Icons/wheatSeeds_drop.png"; }
}
