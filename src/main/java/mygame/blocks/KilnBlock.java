package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.crafting.CraftingRecipes;
import mygame.items.Item;
import mygame.items.Items;

/**
 * The kiln: interacting opens the kiln station with the kiln recipes.
 * Breaking it needs a tool of tier 1.
 */
public class KilnBlock extends Block {

    public KilnBlock() {
        super("kiln", new int[]{0, 0}, new int[]{1, 1}, new int[]{1, 0},
                "Textures/Blocks/kilnAtlas.png");
    }

    @Override public float getBreakDuration() { return 2.0f; }
    /**
     * A tier 1 tool is needed to break the kiln.
     */
    @Override public int getRequiredToolTier() { return 1; }
    @Override public Item createDrop() { return Items.KILN; }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Passes the selected hotbar slot to the station; this always reports the interaction as
        // handled.
        app.getStationUI().open("KILN", CraftingRecipes.KILN_WORK,
                app.getSelectedHotbarIndex());
        return true;
    }
}
