/*
 * A boar creature tied to the PIG husbandry species. It can hop ledges and drops raw boar meat
 * plus one bone when killed. Its constructor sets health, speed and body size before building the
 * model. The model comes from the glb asset, or from a brown unshaded box if loading throws.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.List;

import mygame.husbandry.SpeciesSpec;
import mygame.items.Item;
import mygame.items.Items;
import mygame.items.RawBoarMeatItem;

public class Boar extends Creature {
    
    public Boar(SimpleApplication app, Vector3f spawn) {
        super(app, spawn);
        
        this.maxHealth = 15f;
        // Starts at full health, 15 of 15.
        this.health = maxHealth;
        this.movementSpeed = 1.2f;
        this.radius = 0.3f;
        this.height = 1.05f;
        this.stockSpecies = SpeciesSpec.PIG;
        
        createModel();
    }
    
    
    // Boars can hop up ledges.
    @Override
    protected boolean canLeapLedges() { return true; }

    private void createModel() {
        // Any exception from loading the glb sends control to the box fallback below.
        try {
            // Turn the model a quarter turn so it faces forward
            createModel("Models/boar.glb", 0.4f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            // Fallback to simple box if model not found
            Box box = new Box(0.45f, 0.4f, 0.45f);
            model = new Geometry("Boar", box);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(0.5f, 0.2f, 0.1f, 1f));
            model.setMaterial(mat);
            // Places the fallback box at the spawn position at once by copying position into its
            // translation.
            updateModelPosition();
        }
    }
    
    @Override
    protected void updateModelPosition() {
        model.setLocalTranslation(position);
    }
    
    @Override
    protected List<Item> dropLoot() {
        // Drops raw meat and bones
        return List.of(new RawBoarMeatItem(), Items.BONE);
    }
}
