/*
 * Turnip seeds that are sown by using them on a block, with the farm manager doing the sowing.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.farm.CropSpec;

public class TurnipSeedsItem extends Item {
    public TurnipSeedsItem() { super("turnipSeeds", null); }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        // False when there is no farm manager; otherwise the result of sowing turnip at the
        // clicked block, so a refused sow also reports false.
        return app.getFarmManager() != null && app.getFarmManager().sow(blockPos, CropSpec.TURNIP);
    }

    @Override public String getHeldFallbackModelPath() { return "Models/held/barleySeeds.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.82f, 0.9f, 0.78f, 1f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
