package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.cooking.CookSpec;
import mygame.items.Item;
import mygame.items.Items;
import mygame.settings.GameSettings;

/**
 * A cooking rack: raw food is hung on it to cook. Items are hung and taken
 * off through the rack manager.
 *
 * Adjacent racks link together.
 */
public class RackBlock extends Block {

    public RackBlock() {
        super("cookingRack", new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0},
                "Textures/Blocks/cookingRackAtlas.png");
    }

    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.RACK; }
    @Override public boolean isOccluding()          { return false; }
    @Override public boolean isSolidObstacle()      { return false; }

    /** Adjacent racks link together. */
    @Override
    public boolean linksWith(Block other) {
        return other instanceof RackBlock;
    }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Without a rack manager or a player, the interaction is reported as not handled.
        if (app.getRackManager() == null || app.getPlayer() == null) return false;
        // A cookable held item is hung on the rack; otherwise tell the player
        // how to take an item off.
        Item held = app.getPlayer().getSelectedItem();
        // An item counts as cookable only if CookSpec has a raw entry for its name.
        boolean cookable = held != null
                && CookSpec.forRaw(held.getName()) != null;
        // Whatever hang returns is spoken as a notice; a null return means nothing is said.
        String note = cookable
                ? app.getRackManager().hang(blockPos, held)
                : "Press " + GameSettings.keyName(
                        GameSettings.get().key("Pickup"))
                  + " to take one item from the rack.";
        if (note != null && app.getLoreManager() != null) {
            app.getLoreManager().speakRackNotice(note);
        }
        // Returns true even when nothing was hung, so the interaction is always used up here.
        return true;
    }

    /** Breaking returns the rack item. */
    @Override
    public Item createDrop() { return Items.COOKING_RACK; }

    @Override public float getBreakDuration() { return 0.9f; }
}
