/*
 * A slow raid boss: the constructor sets tough, hostile and persistent stats and loads a rotated
 * model. During a raid, updateRaidFireCombat replaces the normal chase. It walks the boss to the
 * raid Hearth target, then spends each ready attack either on the player when in melee range or on
 * the Hearth's fuel, all on one shared attack timer. Fall recovery uses recoverySurfacePoint to
 * push the respawn point out past the Hearth's safe radius.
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

/** Slow raid boss: blocks the route to the Hearth and eats fuel when left alone. */
public class GoblinWarchief extends Creature {
    public GoblinWarchief(SimpleApplication app, Vector3f spawnPos) {
        super(app, spawnPos);
        this.maxHealth = 120.0f;
        this.health = 120.0f;
        this.movementSpeed = 1.2f;
        this.isHostile = true;
        this.isPersistent = true;
        this.despawnAtDawn = true;
        this.attackDamage = 12.0f;
        this.attackCooldown = 1.8f;
        this.attackRange = 2.2f;
        this.detectionRange = 40.0f;
        this.radius = 1.0f;
        this.height = 2.35f;
        createModel(modelAssetPath(), 0.8f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    /**
     * Separate protected method so a subclass can return another asset; it is read from the
     * constructor above.
     */
    protected String modelAssetPath() { return "Models/warchief.glb"; }

    @Override
    protected boolean fearsFire() { return false; }

    @Override
    protected Vector3f getFallRecoveryPosition(ChunkManager world) {
        Main main = (Main) app;
        // With no raid Hearth, it recovers straight above its current XZ; otherwise the point is
        // first moved outside the Hearth footprint.
        var hearth = raidHearthTarget();
        if (hearth == null) return main.getSafeSpawn(position.x, position.z);
        Vector3f recoveryXZ = recoverySurfacePoint(position, hearth);
        return main.getSafeSpawn(recoveryXZ.x, recoveryXZ.z);
    }

    /** Returns a nearby surface point outside the exact Hearth collision footprint. */
    static Vector3f recoverySurfacePoint(Vector3f position,
            FireManager.HearthTarget hearth) {
        Vector3f center = hearth.center();
        Vector3f outside = new Vector3f(position.x - center.x, 0f,
            position.z - center.z);
        // Within 0.1m of the centre (squared 0.01) the outward direction is undefined, so +X is
        // used.
        if (outside.lengthSquared() < 0.01f) {
            outside.set(1f, 0f, 0f);
        } else {
            outside.normalizeLocal();
        }
        // Example: Hearth at (0,5,0) with safeRadius 3 and the boss at (1,y,0) gives direction
        // (1,0,0) scaled to 5, so the result is (5,5,0), at the Hearth's height.
        outside.multLocal(hearth.safeRadius() + 2f);
        return new Vector3f(center.x + outside.x, center.y,
            center.z + outside.z);
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        // Returns false only when not raid-spawned or without a Hearth target; every other path
        // returns true.
        if (!isRaidSpawned()) return false;
        var target = raidHearthTarget();
        if (target == null) return false;
        // Ends the chase so the Hearth, not the player, becomes the movement target.
        endChase();
        Vector3f hearth = target.center();
        float distance = horizontalDistance(position, hearth);
        // 2.2 matches attackRange; inside it horizontal velocity is zeroed so the boss holds at
        // the Hearth.
        if (distance > 2.2f) {
            moveTowardsPlayer(tpf, hearth);
        } else {
            velocity.x = 0f;
            velocity.z = 0f;
        }
        // The timer only resets when a strike lands, so a frame where nothing applies leaves it at
        // or below zero and the attack is retried next frame.
        attackTimer -= tpf;
        if (attackTimer > 0f) return true;
        boolean struck = false;
        // The player takes priority: fuel is drained (8 per strike) only when no player hit landed
        // and the boss is within 2.2m of the Hearth.
        if (inMeleeRange(player) && attackPlayer(player)) {
            struck = true;
        } else if (distance <= 2.2f) {
            Main main = (Main) app;
            FireManager fire = main.getFireManager();
            if (fire != null) {
                var result = fire.damageHearthFuel(target.key(), 8f);
                // Only an applied fuel hit notifies Main and counts as a strike.
                if (result.applied()) {
                    main.onHearthAttacked(result);
                    struck = true;
                }
            }
        }
        if (struck) attackTimer = 1.8f;
        return true;
    }

    @Override protected void updateModelPosition() { if (model != null) model.setLocalTranslation(position); }

    @Override
    protected List<Item> dropLoot() {
        // Fixed loot: one warchief iron and three coins.
        return List.of(Items.WARCHIEF_IRON, Items.COIN, Items.COIN, Items.COIN);
    }
}
