/*
 * Defines a workbench block whose interaction opens the workbench UI for the age the app reports
 * as unlocked.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

/** Stationary crafting block. Interacting with it opens the workbench UI for the unlocked age. */
public class WoodWorkbenchBlock extends Block {

    public WoodWorkbenchBlock() {
        super("WoodWorkbench", new int[]{0, 0}, new int[]{1, 0}, new int[]{1, 1},
              "Textures/Blocks/workbenchAtlas.png");
    }

    @Override public float getBreakDuration() { return 1.5f; }
    @Override public Item createDrop() { return Items.WORKBENCH; }
    /**
     * The inherited place and break hooks are replaced by no-ops.
     */
    @Override public void onPlace() {}
    @Override public void onBreak() {}

    @Override public boolean isInteractive() { return true; }

    /**
     * Always reports the interaction as handled, does no world or distance check and ignores
     * blockPos.
     */
    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        app.getWorkbenchUI().open(app.getUnlockedAge());
        return true;
    }
}
