package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Passive herd animal. {@link #shear(mygame.Main)} takes the wool with shears;
 * a shorn wild sheep regrows its coat after a fixed span of game time.
 */
public class Sheep extends Creature {

    @Override
    protected boolean canLeapLedges() { return true; } // a one-block lip is nothing

    public Sheep(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 10f;
        this.health = 10f;
        this.movementSpeed = 1.2f; // sedate stock
        this.radius = 0.4f;
        this.height = 0.95f;
        this.stockSpecies = mygame.husbandry.SpeciesSpec.SHEEP;
        createModel();
        // This must come after createModel, because the fleece nodes have to exist before their
        // cull hints are set.
        setShorn(false);
    }

    /** Both fleece variants stay in the model; shearing swaps cull hints. */
    @Override
    public void setShorn(boolean shorn) {
        // The first call always runs, even though the flag already reads unshorn, so the cull
        // hints get applied once.
        if (coatInitialized && isShorn() == shorn) return;
        super.setShorn(shorn);
        // The shorn flag is set even when there is no model; only the cull-hint swap is skipped.
        if (model == null) return;
        model.depthFirstTraversal(spatial -> {
            if ("SheepWoolly".equals(spatial.getName())) {
                spatial.setCullHint(shorn ? com.jme3.scene.Spatial.CullHint.Always
                                          : com.jme3.scene.Spatial.CullHint.Inherit);
            } else if ("SheepShorn".equals(spatial.getName())) {
                spatial.setCullHint(shorn ? com.jme3.scene.Spatial.CullHint.Inherit
                                          : com.jme3.scene.Spatial.CullHint.Always);
            }
        });
        coatInitialized = true;
    }

    private boolean coatInitialized;

    private void createModel() {
        createModel("Models/sheep.glb", 0.4f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        if (!isAlive) return;
        // regrown coat (wild sheep only)
        if (!isStock() && isShorn() && app instanceof mygame.Main m) {
            if (m.getAbsoluteGameSeconds() >= fleeceReadyAt) setShorn(false);
        }
    }

    private double fleeceReadyAt;

    /** @return true if the shears were used on this sheep. */
    public boolean shear(mygame.Main game) {
        if (!isAlive() || isStock()) return false;
        Item held = game.getPlayer().getSelectedItem();
        if (held == null || !"shears".equals(held.getName())) return false;
        // An already shorn sheep still reports the shears as used, but gives no wool and does no
        // tool wear.
        if (isShorn()) {
            if (game.getLoreManager() != null)
                game.getLoreManager().speakFleeceNotGrownHint();
            return true;
        }
        // a full inventory leaves the sheep its coat
        if (!game.getPlayer().getInventory().addItem(Items.WOOL, stockSpecies.fleecePerHead())) {
            if (game.getLoreManager() != null)
                game.getLoreManager().speakWorldNotice("Make room for the wool first.");
            return true;
        }
        // 14400 game seconds is 4 hours of game time.
        fleeceReadyAt = game.getAbsoluteGameSeconds() + 14400.0;
        setShorn(true);
        // Tool wear and the sound happen only on a successful shear.
        game.getPlayer().damageSelectedTool(1);
        game.playSfx("swing", getPosition(), 0.7f);
        return true;
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // a shorn carcass drops meat only
        return isShorn() ? List.of(Items.MUTTON) : List.of(Items.WOOL, Items.MUTTON);
    }
}
