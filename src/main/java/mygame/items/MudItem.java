/*
 * Mud block item; placement is refused when cellHoldsWater reports water in the target cell.
 */
package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;

/** Placeable mud block. */
public class MudItem extends Item {
    public MudItem() { super("mudBlock", Blocks.MUD); }
    /**
     * Display name is fixed here, not taken from the superclass.
     */
    @Override public String getDisplayName() { return "Mud"; }
    @Override public boolean canPlaceAt(Main app, Vector3f pos) {
        return !cellHoldsWater(app, pos); // mud doesn't displace water
    }
}
