/*
 * Runs the Colossus boss: each frame it applies a pending half-health root, stands still while
 * rooted, and otherwise ticks its cooldowns and then either releases a telegraphed slam or starts
 * a slam or an add summon. takeDamage only marks the root as due, and update applies it on the
 * following frame. While rooted or winding, updateRaidFireCombat takes over movement from the base
 * creature.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;
import mygame.ring.Beast;

/**
 * The Colossus. A large, slow boss with a ring slam whose damage falls off with distance, a call
 * that summons adds, and a one-time root at half health that heals it.
 */
public class Colossus extends Creature implements Boss {

    private enum Move { SLAM }

    private final BossFight.Telegraph telegraph = new BossFight.Telegraph();
    private Move winding = null;

    /**
     * Both cooldowns drop by tpf whenever it is not rooted, including during a wind-up.
     */
    private float slamCooldown = BossFight.firstUse(ColossusRules.SLAM_COOLDOWN);
    private float callCooldown = BossFight.firstUse(ColossusRules.CALL_COOLDOWN, 0.5f);

    /** Rooted: planted still while it heals. Happens once, at half health. */
    private boolean rooted = false;
    /**
     * rootDue is set by takeDamage, hasRooted limits the root to one use per instance, and
     * rootRemaining counts the 4 planted seconds down.
     */
    private float rootRemaining = 0f;
    private boolean hasRooted = false;
    private boolean rootDue = false;

    public Colossus(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = ColossusRules.HEALTH;
        this.health = ColossusRules.HEALTH;
        this.movementSpeed = ColossusRules.MOVE_SPEED;
        this.attackDamage = ColossusRules.MELEE_DAMAGE;
        this.attackRange = ColossusRules.ATTACK_RANGE;
        this.radius = ColossusRules.RADIUS;
        this.height = ColossusRules.HEIGHT;
        this.isHostile = true;
        this.isPersistent = true;
        createModel();
    }

    private void createModel() {
        try {
            createModel("Models/colossus.glb", ColossusRules.MODEL_SCALE,
                    new Vector3f(0f, -FastMath.HALF_PI, 0f));
        } catch (Exception e) {
            // Any exception loading the model falls back to a 4.4 by 8 by 4.4 box matching the
            // radius and height.
            Box box = new Box(ColossusRules.RADIUS, ColossusRules.HEIGHT / 2f, ColossusRules.RADIUS);
            Geometry g = new Geometry("Colossus", box);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(0.22f, 0.16f, 0.12f, 1f));
            g.setMaterial(mat);
            this.model = g;
            updateModelPosition();
            app.getRootNode().attachChild(model);
        }
    }

    @Override
    public mygame.ring.Beast beast() {
        return mygame.ring.Beast.COLOSSUS;
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        if (!isAlive) return;

        // The root triggers once, after health first drops past half: plant, and heal.
        if (!hasRooted && rootDue) {
            rootDue = false;
            hasRooted = true;
            rooted = true;
            rootRemaining = ColossusRules.ROOT_SECONDS;
            // Cancelling the telegraph and clearing winding drops any slam in progress. The heal
            // is 15 percent of maximum, 360 at the base 2400.
            telegraph.cancel();
            winding = null;
            health = BossFight.healed(health, maxHealth * ColossusRules.ROOT_HEAL, maxHealth);
            Main main = (Main) app;
            main.playSfx("eat", position, 1f);
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakWorldNotice(ColossusRules.ROOT_LINE);
            }
        }
        if (rooted) {
            // It stands still until the root runs out.
            rootRemaining -= tpf;
            // The countdown starts in the frame the root is applied. Returning keeps the cooldowns
            // frozen until it ends.
            if (rootRemaining <= 0f) rooted = false;
            return;
        }

        slamCooldown -= tpf;
        callCooldown -= tpf;

        if (telegraph.winding()) {
            if (telegraph.release(tpf)) {
                Move move = winding;
                winding = null;
                if (move == Move.SLAM) slam(player);
            }
            return;
        }

        if (player == null || player.isDead()) return;
        float dist = position.distance(player.getPosition());

        // Slam wins when ready, in sight and within 10.5 units; otherwise a ready call fires.
        // Cooldowns are rearmed before acting, so a call rearms even if no add spawns.
        if (slamCooldown <= 0f && dist <= ColossusRules.SLAM_TRIGGER_RANGE && canSeePlayer(player)) {
            slamCooldown = BossFight.cooldown(ColossusRules.SLAM_COOLDOWN, isEnraged(), escalation());
            begin(Move.SLAM, "bear_vocal", 1f);
        } else if (callCooldown <= 0f) {
            callCooldown = BossFight.cooldown(ColossusRules.CALL_COOLDOWN, isEnraged(), escalation());
            call();
        }
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        if (rooted) {
            // Zeroing horizontal velocity and returning true holds it in place. When neither
            // rooted nor winding, false leaves the base behaviour in charge.
            velocity.x = 0f; velocity.z = 0f;
            return true;
        }
        if (telegraph.winding()) return BossFight.holdAndBite(this, tpf, player);
        return false;
    }

    private void begin(Move move, String sound, float volume) {
        // A refused wind-up leaves winding unset, although the caller has already rearmed the slam
        // cooldown.
        if (!telegraph.begin(BossFight.windUp(isEnraged()))) return;
        winding = move;
        ((Main) app).playSfx(sound, position, volume);
    }

    private void slam(Player player) {
        Main main = (Main) app;
        main.playSfx("block_break", position, 1f);
        if (player == null || player.isDead()) return;
        Vector3f toPlayer = player.getPosition().subtract(position);
        float dist = toPlayer.length();
        // The impact sound has already played. The 9-unit check at release is shorter than the
        // 10.5 trigger, so stepping back during the wind-up escapes; this distance includes
        // height.
        if (dist > ColossusRules.SLAM_RANGE) return;
        // Damage falls linearly from full at the centre to half at the edge. At 4.5 units the
        // falloff is 0.75, so 55 becomes 41.25 before enrage and mob scaling.
        float falloff = 1f - 0.5f * (dist / ColossusRules.SLAM_RANGE);
        float damage = BossFight.damage(ColossusRules.SLAM_DAMAGE, isEnraged()) * falloff;
        Vector3f away = new Vector3f(toPlayer);
        away.y = 0f;
        // Knockback is horizontal. A player straight above the centre is pushed along +x, so
        // normalising never sees a zero vector.
        if (away.lengthSquared() < 1e-4f) away.set(1f, 0f, 0f);
        player.takeDamage(MobDamage.scale(damage), away.normalizeLocal(), ColossusRules.SLAM_KNOCKBACK);
        if (main.getLoreManager() != null && main.getLoreManager().claimOnce("event:colossus-slam")) {
            main.getLoreManager().speakWorldNotice(ColossusRules.SLAM_LINE);
        }
    }

    /** Summons adds (stalkers when enraged, wolves otherwise), capped, with the line spoken once. */
    private void call() {
        Main main = (Main) app;
        CreatureManager cm = main.getCreatureManager();
        if (cm == null) return;
        int called = 0;
        for (int i = 0; i < ColossusRules.CALL_SIZE; i++) {
            // Enrage is read for each add and captured by the factory: stalkers while enraged,
            // wolves otherwise, each passed through called. Only adds that summonBossAdd reports,
            // under the cap of 6, count towards the sound and line.
            boolean enraged = isEnraged();
            if (cm.summonBossAdd(position, ColossusRules.MAX_ADDS,
                    p -> called(enraged ? new Stalker(app, p)
                                        : new Wolf(app, p)))) {
                called++;
            }
        }
        if (called > 0) {
            main.playSfx("wolf_vocal", position, 1f);
            if (main.getLoreManager() != null && main.getLoreManager().claimOnce("event:colossus-call")) {
                main.getLoreManager().speakWorldNotice(ColossusRules.CALL_LINE);
            }
        }
    }

    private float escalation() {
        return BossFight.escalationOf(maxHealth, ColossusRules.HEALTH);
    }

    @Override
    public void takeDamage(float amt, Vector3f knockDir) {
        float before = health;
        super.takeDamage(amt, knockDir);
        // Health from before the hit is passed to crossed along with the 0.5 share. Once hasRooted
        // is set, no later crossing can queue another root.
        if (!hasRooted && BossFight.crossed(before, health, maxHealth, ColossusRules.ROOT_AT)) {
            rootDue = true;
        }
    }

    @Override
    protected float knockbackScale() { return ColossusRules.KNOCKBACK_SHRUG; }

    @Override
    protected boolean fearsFire() { return false; }

    private Creature called(Creature c) {
        // Mutates and returns the same add, giving it speed 4.0 and clearing firelightStopsMe.
        c.movementSpeed = ColossusRules.CALL_SPEED;
        c.firelightStopsMe = false;
        return c;
    }

    @Override
    protected List<Item> dropLoot() {
        // A fresh list holding the head plus 40 coins.
        List<Item> loot = new ArrayList<>();
        loot.add(Items.COLOSSUS_HEAD);
        for (int i = 0; i < ColossusRules.LOOT_COINS; i++) loot.add(Items.COIN);
        return loot;
    }
}
