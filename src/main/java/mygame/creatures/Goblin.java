/*
 * Hostile melee goblin with fixed base stats and a model path that variants can override. A
 * raid-spawned goblin with a hearth target stops chasing and holds a ring around that hearth. It
 * steps radially in or out, and launches a raid fire projectile when in reach, sighted and off
 * cooldown. Otherwise updateRaidFireCombat returns false and leaves the step to the base
 * behaviour.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Goblin - hostile melee enemy.
 * Raid-spawned goblins keep a standoff from a lit hearth and launch fire at it.
 */
public class Goblin extends Creature {

    public Goblin(SimpleApplication app, Vector3f spawnLocation) {
        super(app, spawnLocation);

        maxHealth = 20;
        health = 20;
        movementSpeed = 1.5f;
        damage = 5;
        attackDamage = 4f;
        attackCooldown = 1.2f;
        attackRange = 1.5f;
        isHostile = true;

        radius = 0.6f;
        height = 1.4f;

        createModel();
    }

    private void createModel() {
        // The overridable path is read from the constructor, before subclass fields are
        // initialised, so an override should return a constant.
        createModel(modelAssetPath(), 0.35f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    /** Overridden by variants that use their own model. */
    protected String modelAssetPath() {
        return "Models/goblin.glb";
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);

        if (!isAlive) return;
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        if (!isRaidSpawned()) return false;
        FireManager.HearthTarget target = raidHearthTarget();
        if (target == null) return false;
        // endChase drops pursuit of the player while the goblin tends the hearth.
        endChase();
        Vector3f center = target.center();
        float distance = horizontalDistance(position, center);
        // Example: a safe radius of 4 gives a standoff of 5.5; the goblin approaches beyond 5.85,
        // backs off inside 4.75, holds still between those, and may fire within 6.3.
        float standoff = target.safeRadius() + 1.5f;
        Vector3f radial = center.subtract(position);
        radial.y = 0f;
        // Falls back to +X when the goblin stands almost on the hearth centre, so the normalise
        // never divides by zero.
        if (radial.lengthSquared() < 0.000001f) radial.set(1f, 0f, 0f);
        else radial.normalizeLocal();
        if (distance > standoff + 0.35f) {
            velocity.x = radial.x * movementSpeed;
            velocity.z = radial.z * movementSpeed;
        } else if (distance < standoff - 0.75f) {
            velocity.x = -radial.x * movementSpeed;
            velocity.z = -radial.z * movementSpeed;
        } else {
            velocity.x = 0f;
            velocity.z = 0f;
        }
        faceVelocity();

        attackTimer -= tpf;
        if (distance <= standoff + 0.8f && attackTimer <= 0f) {
            Main main = (Main) app;
            Vector3f muzzle = position.add(0f, height * 0.7f, 0f);
            ChunkManager world = main.getChunkManager();
            // A missing ChunkManager counts as clear sight; the check runs from the muzzle at 0.7
            // of body height to 0.35 above the hearth centre.
            boolean sighted = world == null
                    || world.hasLineOfSight(muzzle, center.add(0f, 0.35f, 0f));
            if (sighted && main.getCreatureManager() != null
                    && main.getCreatureManager().launchRaidFireProjectile(muzzle, target)) {
                // The cooldown is reset only when the launch succeeds, so a refused launch is
                // tried again on the next frame.
                attackTimer = 2.0f;
            }
        }
        return true;
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) {
            model.setLocalTranslation(position);
        }
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.COIN);
    }
}
