/*
 * Compost item with no block, applied through the farm manager when used on a block.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import mygame.Main;

/** Compost, worked into farmland by using it on a block. */
public class CompostItem extends Item {
    public CompostItem() { super("compost", null); }

    /**
     * Returns false when there is no farm manager; otherwise the farm manager's compost result
     * decides, and app itself must not be null.
     */
    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        return app.getFarmManager() != null
                && app.getFarmManager().compost(blockPos);
    }
    @Override public String getHeldFallbackModelPath() { return "Models/held/flint.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.40f, 0.30f, 0.20f, 1.0f); }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
