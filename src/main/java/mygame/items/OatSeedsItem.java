package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.farm.CropSpec;

/** Oat seeds — used on a block, they sow an oat crop there via
 *  {@link mygame.farm.FarmManager}. */
public class OatSeedsItem extends Item {

    public OatSeedsItem() { super("oatSeeds", null); }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        // False when there is no farm manager or when sow refuses that block.
        return app.getFarmManager() != null && app.getFarmManager().sow(blockPos, CropSpec.OATS);
    }

    @Override public String getHeldModelPath() { return "Models/held/oatSeeds.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }

    @Override public String getDropPath() { return "Textures/Icons/oatSeeds_drop.png"; }
}
