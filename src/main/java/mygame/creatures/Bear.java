/*
 * Defines the bear by setting the base creature's stats in the constructor and overriding a few
 * hooks. update makes it hostile when the player comes near, takeDamage does the same on any hit,
 * pursuitSpeed gives the base chase a faster pace, and dropLoot names three items. Nothing here
 * ever clears isHostile, so once provoked the bear is treated as a hunter by the base AI for the
 * rest of its life.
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

import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;

/**
 * The forest bear. It ambles about calmly until the player crowds it or hits it; from then on it
 * fights for good, charging and mauling like any hunter. Drops meat, hide and fat.
 */
public class Bear extends Creature {

    /** The player coming this close (horizontally) provokes the bear. */
    private static final float CROWD_RADIUS = 4.0f;
    /** Chase speed once provoked; a walking player cannot outpace it. */
    private static final float CHARGE_SPEED = 4.4f;

    public Bear(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 40f;
        this.health = 40f;
        this.isHostile = false; // calm until crowded or hit; then it fights for good
        this.attackDamage = 10f;
        this.attackCooldown = 1.6f;
        this.attackRange = 2.0f;
        this.movementSpeed = 1.4f;
        this.detectionRange = 18f;
        this.radius = 0.55f;
        this.height = 1.3f;

        createModel();
    }

    /**
     * If loading the glTF model throws, a brown box of about the same size stands in.
     */
    private void createModel() {
        try {
            createModel("Models/bear.glb", 0.8f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            Box box = new Box(0.6f, 0.65f, 0.95f);
            Geometry g = new Geometry("Bear", box);
            Material m = new Material(app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.36f, 0.24f, 0.14f, 1.0f));
            g.setMaterial(m);
            model = g;
            updateModelPosition();
        }
    }

    @Override
    public void update(float tpf, Player player) {
        // Crowding is checked before the base update, so the provoked bear hunts from this frame.
        if (isAlive && !isHostile && player != null && !player.isDead()
                && horizontalDistance(position, player.getPosition()) <= CROWD_RADIUS) {
            isHostile = true;
            playAction(REAR_CLIP); // rears up at the intruder, where the model has the clip
        }
        super.update(tpf, player);
    }

    /** Being hit provokes it for good. */
    @Override
    public void takeDamage(float amt, Vector3f knockDir) {
        super.takeDamage(amt, knockDir);
        // Set after the base damage, as for the wolf: it holds even if the hit killed the bear.
        isHostile = true;
    }

    @Override
    protected float pursuitSpeed() {
        return CHARGE_SPEED;
    }

    @Override
    protected void updateModelPosition() {
        // The model sits exactly at the position, with no height offset.
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // Every call returns the same three items, one of each.
        return List.of(Items.RAW_BEAR_MEAT, Items.BEAR_HIDE, Items.BEAR_FAT);
    }
}
