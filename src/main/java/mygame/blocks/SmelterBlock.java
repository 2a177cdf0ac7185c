package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

/**
 * The smelter — an interactive block whose contents are handled by the foundry
 * manager. Breaking it drops Items.SMELTER.
 */
public class SmelterBlock extends Block {
    public SmelterBlock() {
        super("smelter",
              new int[]{1, 1}, // top
              new int[]{1, 0}, // bottom
              new int[]{0, 0}, // sides
              "Textures/Blocks/smelterAtlas.png");
    }

    @Override
    public float getBreakDuration() { return 2.2f; }

    @Override
    public Item createDrop() { return Items.SMELTER; }

    // The foundry decides whether the smelter may be broken; when it refuses,
    // no drops are produced. Interacting passes the selected hotbar slot to it.
    @Override
    public List<Item> createDropsAt(Main app, Vector3f pos) {
        // Without a foundry manager there is no veto, so the smelter always breaks with its normal
        // drops.
        if (app.getFoundryManager() != null && !app.getFoundryManager().canBreakSmelter(pos, true)) {
            // Callers get null rather than an empty list when the foundry refuses the break.
            return null;
        }
        return createDrops();
    }

    @Override
    public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Interaction reports false when there is no foundry manager.
        return app.getFoundryManager() != null
                && app.getFoundryManager().interactSmelter(blockPos, app.getSelectedHotbarIndex());
    }
}
