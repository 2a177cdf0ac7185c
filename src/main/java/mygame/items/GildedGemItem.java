package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;

/**
 * The gilded gem: used on a block it summons the Colossus there, one at a time. The gem is spent
 * only when the summon succeeds; otherwise the refusal is spoken.
 */
public class GildedGemItem extends Item {

    public GildedGemItem() {
        super("gildedGem");
    }

    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public String provenanceLine() {
        return "Her last camp holds one; the wanderer trades more. Set down to call the Colossus.";
    }

    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        if (app.getCreatureManager() == null) return false;
        // Both refusals return true so the use counts as handled, yet the gem stays in the
        // inventory.
        if (app.getCreatureManager().colossusStanding()) {
            if (app.getLoreManager() != null) {
                app.getLoreManager().speakWorldNotice(
                        "One is already out. - M.");
            }
            return true;
        }
        if (!app.getCreatureManager().summonColossus(blockPos)) {
            if (app.getLoreManager() != null) {
                app.getLoreManager().speakWorldNotice(
                        "Nothing answers here. Open ground. - M.");
            }
            return true;
        }
        // Removed by name only after a successful summon, so one gem is spent per Colossus.
        app.getPlayer().getInventory().removeItem(getName(), 1);
        return true;
    }
}
