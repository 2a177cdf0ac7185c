/*
 * Runs the Coldmouth boss each frame: after the base creature update it either finishes a
 * telegraphed move or, with the player within detection range, ticks its timers and starts at most
 * one new move. Grasp, feed and pulse share one telegraph, and the chosen move is held in a field
 * until the wind-up releases. Shards are summoned directly on their own timer. Whether a lit
 * hearth is near the player decides how much damage it takes and how hard its melee hits.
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
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;
import mygame.ring.Beast;

/**
 * The Coldmouth boss. It breaks off shards, douses and gutters nearby fires, feeds on lit hearths
 * to heal, and drags distant players in. Whether the player stands in light changes how much
 * damage it takes and deals; see {@link ColdmouthRules}.
 */
public class Coldmouth extends Creature implements Boss {

    /**
     * Countdowns in seconds. They drop by tpf only while no move is winding and the player is in
     * range, and are rearmed from BossFight.cooldown with enrage and escalation.
     */
    private float pulseTimer = BossFight.firstUse(ColdmouthRules.PULSE_SECONDS);
    private float shardTimer = BossFight.firstUse(ColdmouthRules.SHARD_SECONDS, 0.7f);
    private float feedTimer = BossFight.firstUse(ColdmouthRules.FEED_SECONDS);
    private float graspTimer = BossFight.firstUse(ColdmouthRules.GRASP_COOLDOWN);
    /**
     * Each flag lets its lore line be spoken at most once per instance, and is set only when the
     * line is actually spoken.
     */
    private boolean shardsSpoken = false;
    private boolean feedSpoken = false;

    private enum Move { PULSE, FEED, GRASP }
    private final BossFight.Telegraph telegraph = new BossFight.Telegraph();
    /**
     * Move waiting for the telegraph to release; null when nothing is winding.
     */
    private Move winding = null;

    public Coldmouth(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = ColdmouthRules.HEALTH;
        this.health = ColdmouthRules.HEALTH;
        this.movementSpeed = ColdmouthRules.MOVE_SPEED;
        this.attackDamage = ColdmouthRules.MELEE_DAMAGE;
        this.attackCooldown = 2.2f;
        this.attackRange = ColdmouthRules.ATTACK_RANGE;
        this.detectionRange = 30f;
        this.isHostile = true;
        this.isPersistent = true;
        this.radius = ColdmouthRules.RADIUS;
        this.height = 2.4f;
        createModel();
    }

    /**
     * Any exception from loading the model falls back to a flat-coloured 2.4 by 2.4 by 3.2 box,
     * positioned and attached to the root node by hand.
     */
    private void createModel() {
        try {
            createModel("Models/coldmouth.glb", 1.1f, new Vector3f(0f, -FastMath.HALF_PI, 0f));
        } catch (Exception missing) {
            Box box = new Box(1.2f, 1.2f, 1.6f);
            Geometry g = new Geometry("Coldmouth", box);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(0.78f, 0.82f, 0.86f, 1f));
            g.setMaterial(mat);
            this.model = g;
            updateModelPosition();
            app.getRootNode().attachChild(model);
        }
    }

    @Override
    protected float pursuitSpeed() {
        return ColdmouthRules.CHASE_SPEED;
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        if (!isAlive) return;

        // While a move winds up nothing else runs: timers do not tick and no shards spawn. On
        // release the stored move is cleared before it runs, and any value other than FEED or
        // GRASP runs the pulse.
        if (telegraph.winding()) {
            if (telegraph.release(tpf)) {
                Move move = winding;
                winding = null;
                if (move == Move.FEED) feed();
                else if (move == Move.GRASP) grasp(player);
                else pulse();
            }
            return;
        }
        // Beyond 30 units every timer pauses, so a player who leaves and returns finds them where
        // they were.
        if (player == null || position.distance(player.getPosition()) > detectionRange) return;

        shardTimer -= tpf;
        if (shardTimer <= 0f) {
            shardTimer = BossFight.cooldown(ColdmouthRules.SHARD_SECONDS, isEnraged(), escalation());
            breakOffShards(playerInLight(player));
        }

        pulseTimer -= tpf;
        feedTimer -= tpf;
        graspTimer -= tpf;
        float distance = position.distance(player.getPosition());
        // One move starts per frame, in the order grasp, feed, pulse. Grasp needs the player
        // alive, beyond the 4.2 melee reach, within 13 units and in sight. Each timer is rearmed
        // before begin, whether or not the telegraph accepts.
        if (graspTimer <= 0f && !player.isDead() && distance > attackRange && distance <= ColdmouthRules.GRASP_RANGE
                && canSeePlayer(player)) {
            graspTimer = BossFight.cooldown(ColdmouthRules.GRASP_COOLDOWN, isEnraged(), escalation());
            begin(Move.GRASP, "bear_vocal", 0.9f);
        } else if (feedTimer <= 0f && litWithin(ColdmouthRules.FEED_RADIUS)) {
            feedTimer = BossFight.cooldown(ColdmouthRules.FEED_SECONDS, isEnraged(), escalation());
            begin(Move.FEED, "stalker_vocal", 0.8f);
        } else if (ColdmouthRules.pulseDue(pulseTimer)) {
            pulseTimer = BossFight.cooldown(ColdmouthRules.PULSE_SECONDS, isEnraged(), escalation());
            begin(Move.PULSE, "night_wind", 0.9f);
        }
    }

    /**
     * The move is recorded and its sound played only if the telegraph accepts the wind-up length.
     */
    private void begin(Move move, String sound, float volume) {
        if (telegraph.begin(BossFight.windUp(isEnraged()))) {
            winding = move;
            ((Main) app).playSfx(sound, position, volume);
        }
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        if (!telegraph.winding()) return false;
        return BossFight.holdAndBite(this, tpf, player);
    }

    private void grasp(Player player) {
        if (player == null || player.isDead()) return;
        // Range and sight are checked again because the player may have moved during the wind-up.
        if (position.distance(player.getPosition()) > ColdmouthRules.GRASP_RANGE || !canSeePlayer(player)) return;
        // Knockback points at the Coldmouth, dragging the player in.
        Vector3f toward = position.subtract(player.getPosition());
        // Flattening keeps the pull horizontal. A player within 0.01 units of the centre is
        // skipped, since a zero vector cannot be normalised.
        toward.y = 0f;
        if (toward.lengthSquared() < 1e-4f) return;
        player.takeDamage(MobDamage.scale(BossFight.damage(ColdmouthRules.GRASP_DAMAGE, isEnraged())),
                toward.normalizeLocal(), ColdmouthRules.GRASP_PULL);
        ((Main) app).playSfx("swing", position, 1f);
    }

    private float escalation() {
        return BossFight.escalationOf(maxHealth, ColdmouthRules.HEALTH);
    }

    private void pulse() {
        FireManager fires = fires();
        // Fires within 12 units are doused first, then those within 16 are guttered by factor 0.3
        // for 12 seconds.
        if (fires == null) return;
        fires.douseWithin(position, ColdmouthRules.DOUSE_RADIUS);
        fires.gutter(position, ColdmouthRules.GUTTER_RADIUS, ColdmouthRules.GUTTER_FACTOR, ColdmouthRules.GUTTER_SECONDS);
    }

    private void feed() {
        Main main = (Main) app;
        FireManager fires = fires();
        if (fires == null) return;
        float absorbed = fires.stealFuel(position, ColdmouthRules.FEED_RADIUS, ColdmouthRules.FEED_TAKEN);
        // No fuel stolen means no heal, no sound and no lore line.
        if (absorbed <= 0f) return;
        health = BossFight.healed(health,
                BossFight.fireHeal(absorbed, ColdmouthRules.FEED_HEAL_PER_SECOND,
                        ColdmouthRules.FEED_HEAL_CAP, maxHealth), maxHealth);
        main.playSfx("eat", position, 0.9f);
        if (!feedSpoken && main.getLoreManager() != null) {
            feedSpoken = true;
            main.getLoreManager().speakWorldNotice(ColdmouthRules.FEED_LINE);
        }
    }

    private boolean litWithin(float radius) {
        FireManager fires = fires();
        return fires != null && fires.hasLitHearthWithin(position, radius);
    }

    private void breakOffShards(boolean playerInLight) {
        Main main = (Main) app;
        CreatureManager creatures = main.getCreatureManager();
        if (creatures == null) return;
        // Three shards are requested in light and five in the dark, each against the cap of 8. The
        // line is spoken only if at least one request returns true.
        int want = playerInLight ? ColdmouthRules.SHARDS : ColdmouthRules.SHARDS_IN_THE_DARK;
        int called = 0;
        for (int i = 0; i < want; i++) {
            if (creatures.summonBossAdd(position, ColdmouthRules.MAX_SHARDS, spot -> new ColdShard(app, spot))) called++;
        }
        if (called > 0 && !shardsSpoken && main.getLoreManager() != null) {
            shardsSpoken = true;
            main.getLoreManager().speakWorldNotice(ColdmouthRules.SHARD_LINE);
        }
    }

    @Override
    public void takeDamage(float amt, Vector3f knockDir) {
        Player player = app instanceof Main m ? m.getPlayer() : null;
        // In the dark only 0.35 of each hit lands, so 100 becomes 35. Without a Main app the
        // player is null, counts as lit, and the full amount lands.
        super.takeDamage(amt * ColdmouthRules.damageTakenScale(playerInLight(player)), knockDir);
    }

    @Override
    protected boolean attackPlayer(Player player) {
        // Melee damage is scaled for this one call and restored in finally even if the attack
        // throws. In light, a base 30 becomes 18 for the hit and returns to 30 afterwards.
        float full = attackDamage;
        attackDamage = full * ColdmouthRules.damageDealtScale(playerInLight(player));
        try {
            return super.attackPlayer(player);
        } finally {
            attackDamage = full;
        }
    }

    private boolean playerInLight(Player player) {
        FireManager fires = fires();
        // With no fire manager or no player, the player counts as lit.
        if (fires == null || player == null) return true;
        return fires.hasLitHearthWithin(player.getPosition(), ColdmouthRules.LIGHT_RADIUS);
    }

    private FireManager fires() {
        return app instanceof Main m ? m.getFireManager() : null;
    }

    @Override
    public mygame.ring.Beast beast() {
        return mygame.ring.Beast.COLDMOUTH;
    }

    @Override
    protected float knockbackScale() {
        return 0.15f;
    }

    @Override
    protected boolean fearsFire() {
        return false;
    }

    @Override
    protected void updateModelPosition() {
        // The model sits exactly at the creature position, with no height offset.
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.COLDMOUTH_HEAD);
    }
}
