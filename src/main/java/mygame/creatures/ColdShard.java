/*
 * A hostile boss add whose health, speed and damage come from ColdmouthRules. It chases at its own
 * pursuit speed and does not fear fire. On its first death it bursts into cold vapour and douses
 * the nearest fire within SHARD_BURST_RADIUS, playing a crackle only if a fire went out. Its model
 * loads from a glb, or falls back to a pale box attached to the root node.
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
import mygame.fire.FireManager;
import mygame.items.Item;

/**
 * A hostile cold creature added by a boss. It does not fear fire, and on death
 * it bursts into cold vapour and douses the nearest fire.
 */
public class ColdShard extends Creature {

    public ColdShard(SimpleApplication app, Vector3f spawn) {
        super(app, spawn);
        this.maxHealth = ColdmouthRules.SHARD_HEALTH;
        this.health = maxHealth;
        this.movementSpeed = ColdmouthRules.SHARD_SPEED;
        this.attackDamage = ColdmouthRules.SHARD_DAMAGE;
        this.attackCooldown = 1.3f;
        this.attackRange = 1.8f;
        this.detectionRange = 26f;
        this.isHostile = true;
        this.radius = 0.45f;
        this.height = 1.1f;
        markBossAdd();
        createModel();
    }

    private void createModel() {
        try {
            createModel("Models/coldshard.glb", 1.0f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            Box box = new Box(0.45f, 0.55f, 0.6f);
            model = new Geometry("ColdShard", box);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(0.78f, 0.82f, 0.86f, 1f));
            model.setMaterial(mat);
            updateModelPosition();
            // The fallback box is attached to the root node here so that it is drawn.
            app.getRootNode().attachChild(model);
        }
    }

    /**
     * Chasing uses SHARD_CHASE_SPEED in place of the movementSpeed set in the constructor.
     */
    @Override
    protected float pursuitSpeed() { return ColdmouthRules.SHARD_CHASE_SPEED; }

    @Override
    protected boolean fearsFire() { return false; }

    @Override
    public void die() {
        // Read before super.die() changes the alive state.
        boolean wasAlive = isAlive();
        super.die();
        // A second die() call on a shard that is already dead finds wasAlive false, so it adds no
        // extra burst or douse. The effects also need app to be Main.
        if (wasAlive && app instanceof Main main) {
            ColdBurstFx.burst(main.getAssetManager(), main.getRootNode(), position);
            // Douse the nearest fire within 6 units.
            FireManager fires = main.getFireManager();
            // A null FireManager skips the douse. The sound plays only when douseNearest reports
            // that a fire was put out.
            if (fires != null && fires.douseNearest(position, ColdmouthRules.SHARD_BURST_RADIUS)) {
                main.playSfx("fire_crackle", position, 0.7f);
            }
        }
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) {
            model.setLocalTranslation(position);
        }
    }

    @Override
    protected List<Item> dropLoot() {
        // Drops nothing.
        return List.of();
    }
}
