/*
 * A fragile hen, tied to the HEN husbandry species, that can hop ledges. It loads its glb model at
 * 0.35 scale, turned a quarter turn. It drops raw chicken and two feathers when killed.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.husbandry.SpeciesSpec;
import mygame.items.Item;
import mygame.items.Items;

public class Chicken extends Creature {
    
    public Chicken(SimpleApplication app, Vector3f spawn) {
        super(app, spawn);
        
        this.trampleWeight = 0f;
        this.maxHealth = 4f; // Very fragile
        this.health = maxHealth;
        this.movementSpeed = 1.0f;
        this.radius = 0.25f;
        this.height = 0.5f;
        this.stockSpecies = SpeciesSpec.HEN;
        
        // Load model at 0.35 scale
        createModel("Models/chicken.glb", 0.35f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }
    
    // Hens can hop up ledges.
    @Override
    protected boolean canLeapLedges() { return true; }

    @Override
    protected void updateModelPosition() {
        // The null check keeps position updates from failing while no model is set.
        if (model != null) {
            model.setLocalTranslation(position);
        }
    }
    
    @Override
    protected List<Item> dropLoot() {
        // FEATHER is listed twice, so each death yields two feathers along with the raw chicken.
        return List.of(Items.RAW_CHICKEN, Items.FEATHER, Items.FEATHER);
    }
}
