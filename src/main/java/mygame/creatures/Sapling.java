/*
 * Builds a fast, hostile creature whose health, speed and damage come from WoodrotRules. It is
 * flagged as a boss add before its model is loaded. When loading throws, a plain brown box stands
 * in for the model, and the creature drops nothing when it dies.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.items.Item;

/**
 * A walking sapling: a quick, hostile boss add. {@link #markBossAdd} keeps the
 * distance sweep from removing it.
 */
public class Sapling extends Creature {

        public Sapling(SimpleApplication app, Vector3f spawnPosition) {
                super(app, spawnPosition);
                this.maxHealth = WoodrotRules.SAPLING_HEALTH;
                this.health = WoodrotRules.SAPLING_HEALTH;
                this.movementSpeed = WoodrotRules.SAPLING_SPEED;
                this.attackDamage = WoodrotRules.SAPLING_DAMAGE;
                this.attackCooldown = 1.4f;
                this.attackRange = 1.8f;
                this.detectionRange = 26.0f;
                this.isHostile = true;
                this.radius = 0.4f;
                this.height = 1.5f;
                // SpawnBudget's sweptByDistance and three-argument countsAsLiving both leave boss
                // adds out, so this flag keeps the sapling off the wandering-creature counts.
                markBossAdd();
                createModel();
        }

        private void createModel() {
                try {
                        createModel("Models/sapling.glb", 1.0f, new Vector3f(0, -FastMath.HALF_PI, 0));
                } catch (Exception e) {
                        // Fallback box when the model cannot be loaded.
                        com.jme3.scene.shape.Box box = new com.jme3.scene.shape.Box(0.35f, 0.75f, 0.35f);
                        com.jme3.scene.Geometry g = new com.jme3.scene.Geometry("Sapling", box);
                        com.jme3.material.Material m = new com.jme3.material.Material(app.getAssetManager(),
                                        "Common/MatDefs/Misc/Unshaded.j3md");
                        m.setColor("Color", new com.jme3.math.ColorRGBA(0.36f, 0.30f, 0.18f, 1f));
                        g.setMaterial(m);
                        this.model = g;
                        updateModelPosition();
                        // The fallback geometry is attached to the scene root here so that it
                        // renders.
                        app.getRootNode().attachChild(this.model);
                }
        }

        @Override
        protected void updateModelPosition() {
                if (model != null)
                        model.setLocalTranslation(position);
        }

        @Override
        protected List<Item> dropLoot() {
                // An empty list, so a sapling yields no items when killed.
                return List.of();
        }
}
