package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.ShortGrassBlock;
import mygame.blocks.TallGrassBlock;

/**
 * Sickle — used on grass: tall grass yields 2 green fodder, short grass 1,
 * and the grass is cleared.
 */
public class SickleItem extends Item {

    public SickleItem() { super("sickle", null); }

    @Override
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        // Without a world or a player the use isn't handled at all.
        if (app.getChunkManager() == null || app.getPlayer() == null) return false;
        Block target = app.getChunkManager().getBlockAt(blockPos);
        int yield;
        // Tall grass yields 2 fodder, short grass 1; any other block isn't handled.
        if (target instanceof TallGrassBlock) yield = 2;
        else if (target instanceof ShortGrassBlock) yield = 1;
        else return false; // wrong target
        // Fodder is looked up by name. If it's unregistered or the inventory can't take it, the
        // grass stays and the tool isn't worn.
        Item fodder = Item.getByName("greenFodder");
        if (fodder != null
                && app.getPlayer().getInventory().addItem(fodder, yield)) {
            // Removed only after the fodder was added, so a failed add doesn't lose the grass.
            app.getChunkManager().removeBlockAt(blockPos);
            // Tool wear on a successful cut only.
            app.getPlayer().damageSelectedTool(1);
        }
        // Handled either way once the target was grass.
        return true;
    }

    /**
     * 60 successful cuts, at one point of wear each.
     */
    @Override
    public int getMaxDurability() { return 60; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }

    /** No dedicated model — borrows the flint axe, tinted metal-grey. */
    @Override public String getHeldFallbackModelPath() { return "Models/held/flintAxe.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() { return new ColorRGBA(0.74f, 0.75f, 0.78f, 1f); }

    @Override public Vector3f heldGripPoint() {
        return new Vector3f(0f, -0.028f, 0f);
    }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }

}
