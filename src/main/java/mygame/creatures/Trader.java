/*
 * Defines a slow, non-hostile, persistent merchant with 40 health that loads its model at full
 * scale and drops nothing.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.items.Item;

/**
 * A persistent, non-hostile merchant.
 */
public class Trader extends Creature {

    public Trader(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 40f;
        this.health = 40f;
        this.movementSpeed = 0.8f;
        this.isHostile = false;         // non-hostile
        // Persistence also keeps wolves from choosing it as prey.
        this.isPersistent = true;       // never swept by distance
        this.radius = 0.35f;
        this.height = 1.88f;

        createModel();
    }

    private void createModel() {
        createModel("Models/trader.glb", 1f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    @Override
    protected void updateModelPosition() {
        // The null guard turns position updates into no-ops while no model is set.
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // Killing a trader yields no items.
        return List.of();
    }
}
