/*
 * A passive grazer with 30 health that becomes hostile when struck and leaps ledges. takeDamage
 * applies the base damage and then sets it hostile. attackPlayer forwards each successful hit to
 * the lore manager. If the model fails to load, a pale box stands in, and two separate hide items
 * drop on death.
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

import mygame.Main;
import mygame.Player;
import mygame.items.Item;
import mygame.items.OryxHideItem;

/** Neutral grazer that turns hostile once struck; drops two hides. */
public class Oryx extends Creature {

    @Override
    protected boolean canLeapLedges() {
        return true;
    }

    public Oryx(SimpleApplication app, Vector3f spawnPos) {
        super(app, spawnPos);
        this.maxHealth = 30.0f;
        this.health = 30.0f;
        this.movementSpeed = 1.8f;
        // Starts passive; takeDamage below is what sets isHostile.
        this.isHostile = false;
        this.attackDamage = 8.0f;
        this.attackCooldown = 1.2f;
        this.attackRange = 1.8f;
        this.detectionRange = 20.0f;
        this.radius = 0.3f;
        this.height = 2.05f;

        createModel();
    }

    private void createModel() {
        // If loading throws, an unshaded pale box is used instead.
        try {
            createModel("Models/oryx.glb", 0.7f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            Box box = new Box(0.5f, 0.7f, 0.9f);
            Geometry g = new Geometry("Oryx", box);
            Material m = new Material(app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.85f, 0.8f, 0.7f, 1.0f));
            g.setMaterial(m);
            model = g;
            updateModelPosition();
        }
    }

    /** Any hit turns the oryx hostile. */
    @Override
    public void takeDamage(float amt, Vector3f knockDir) {
        // Base damage is applied first, then hostility is set whatever the amount, so even a
        // zero-damage hit provokes it.
        super.takeDamage(amt, knockDir);
        isHostile = true;
    }

    /** Reports a successful hit on the player to the lore manager. */
    @Override
    protected boolean attackPlayer(Player player) {
        // Only hits the base attack reports as successful are forwarded; the lore manager is
        // null-checked.
        if (!super.attackPlayer(player)) return false;
        Main main = (Main) app;
        if (main.getLoreManager() != null) main.getLoreManager().onOryxDamagedPlayer();
        return true;
    }

    @Override protected void updateModelPosition() { if (model != null) model.setLocalTranslation(position); }

    @Override
    protected List<Item> dropLoot() {
        // Two distinct OryxHideItem instances, not one shared object.
        return List.of(new OryxHideItem(), new OryxHideItem());
    }
}
