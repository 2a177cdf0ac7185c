/*
 * Stationary fort archer that faces the player, swings in melee when close, and otherwise runs a
 * timed draw-and-loose bow cycle. In aim, shotTimer counts down to a draw, and drawTimer then
 * counts DRAW_TIME before the shot is released, but only if range and sight still hold. The archer
 * owns the arrows it fires and steps them in update until each reports that it is finished. Dying
 * or being swept removes any arrows still in flight.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.items.Item;

/**
 * Stationary fort archer. Draws and looses arrows at the player within sight
 * range, and falls back to melee when the player is close.
 */
public class FortArcher extends Creature {
    public static final int HEALTH = 24;
    public static final float SHOT_RANGE = 24f;
    public static final float SHOT_COOLDOWN = 3.0f;
    public static final float DRAW_TIME = 0.7f;
    public static final float MELEE_DAMAGE = 5f;

    // Delay before trying again when a shot is out of range or blocked.
    private static final float BLOCKED_RETRY = 0.25f;
    // Delay before the first shot; the spawn position adds a stagger on top.
    private static final float FIRST_SHOT_GRACE = 1.5f;

    private final List<FortArrowShot> arrows = new ArrayList<>();
    private final Vector3f post;
    /**
     * shotTimer counts down only while drawTimer is zero; a positive drawTimer means the bow is
     * drawn.
     */
    private float shotTimer;
    private float drawTimer = 0f;

    public FortArcher(SimpleApplication app, Vector3f spawnLocation) {
        super(app, spawnLocation);
        // Cloned, so later changes to the caller's vector cannot move the recovery post.
        post = spawnLocation.clone();

        maxHealth = HEALTH;
        health = HEALTH;
        movementSpeed = 0f;
        attackDamage = MELEE_DAMAGE;
        attackCooldown = 1.4f;
        attackRange = 2.0f;
        detectionRange = SHOT_RANGE;
        isHostile = true;
        radius = 0.42f;
        height = 1.65f;
        markBossAdd();

        createModel("Models/fortarcher.glb", 0.42f, new Vector3f(0, -FastMath.HALF_PI, 0));
        // Stagger example: a spawn at x 13.7, z -8.2 gives |13| + |-8| = 21, 21 % 5 = 1, times
        // 0.4, for a first shot after 1.9 seconds.
        shotTimer = FIRST_SHOT_GRACE + (Math.abs((int) spawnLocation.x) + Math.abs((int) spawnLocation.z)) % 5 * 0.4f;
    }

    @Override
    protected boolean fearsFire() {
        return false;
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        if (!isAlive) return;
        ChunkManager world = ((Main) app).getChunkManager();
        // removeIf drops each arrow whose update returns true; that arrow has already detached its
        // own model.
        arrows.removeIf(a -> a.update(tpf, player, world));
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        // Horizontal velocity is zeroed on every call, so the archer never drifts from its post.
        velocity.x = 0f;
        velocity.z = 0f;
        // Every path in this method returns true.
        if (player == null || player.isDead()) {
            drawTimer = 0f;
            return true;
        }
        facePlayer(player);
        float dist = position.distance(player.getPosition());
        attackTimer -= tpf;
        // Melee range cancels any drawn shot, so the archer has to draw again after the player
        // backs off.
        if (inMeleeRange(player)) {
            drawTimer = 0f;
            if (attackTimer <= 0f && attackPlayer(player)) attackTimer = attackCooldown;
            return true;
        }
        aim(tpf, player, dist);
        return true;
    }

    private void aim(float tpf, Player player, float dist) {
        if (drawTimer > 0f) {
            drawTimer -= tpf;
            // When the draw ends, range and sight are checked again; a failed check retries after
            // BLOCKED_RETRY instead of the full SHOT_COOLDOWN.
            if (drawTimer <= 0f) {
                if (canShoot(player, dist)) {
                    loose(player);
                    shotTimer = SHOT_COOLDOWN;
                } else shotTimer = BLOCKED_RETRY;
            }
        } else {
            shotTimer -= tpf;
            if (shotTimer <= 0f) {
                if (canShoot(player, dist)) {
                    // The draw sound plays now, and the arrow leaves DRAW_TIME seconds later.
                    drawTimer = DRAW_TIME;
                    ((Main) app).playSfx("swing", position, 0.35f);
                } else {
                    shotTimer = BLOCKED_RETRY;
                }
            }
        }
    }

    private boolean canShoot(Player player, float dist) {
        return dist <= SHOT_RANGE && canSeePlayer(player);
    }

    private void loose(Player player) {
        // Aims 0.9 above the player's feet, the same point the arrow tests hits against.
        Vector3f target = player.getPosition().add(0, 0.9f, 0);
        arrows.add(new FortArrowShot(app, sightOrigin(position, height), target));
    }

    private void facePlayer(Player player) {
        if (model == null) return;
        Vector3f to = player.getPosition().subtract(position);
        to.y = 0f;
        // Keeps the current facing when the player is almost straight above or below.
        if (to.lengthSquared() < 0.0001f) return;
        // atan2(x, z) gives the yaw measured from the +Z axis.
        turnTowards(FastMath.atan2(to.x, to.z));
    }

    @Override
    public void die() {
        discardArrows();
        super.die();
    }

    @Override
    protected void onSwept() {
        discardArrows();
    }

    // Arrows are separate scene nodes, so they are removed together with their archer.
    private void discardArrows() {
        for (FortArrowShot a : arrows) a.discard();
        arrows.clear();
    }

    @Override
    protected Vector3f getFallRecoveryPosition(ChunkManager world) {
        // Recovers near the original post, not where the archer fell.
        return ((Main) app).getSafeSpawn(post.x, post.z);
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of();
    }
}
