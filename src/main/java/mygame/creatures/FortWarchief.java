/*
 * Fort boss built on GoblinWarchief, with stats from WarchiefRules and two telegraphed moves: a
 * slam on a player within SLAM_RANGE, and a smash that drains a nearby player-owned hearth and
 * heals from it. update counts down both cooldowns; while a telegraph is winding it only waits for
 * the release and then runs the recorded move. updateRaidFireCombat holds through
 * BossFight.holdAndBite during that wind-up. On the first update that sees the boss enraged, a
 * horn summons FortGoblin adds, once per instance.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.WorldState;
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;
import mygame.objectGenerators.FortGenerator;
import mygame.ring.Beast;

/**
 * Fort boss. Winds a horn to summon goblins when enraged, slams nearby
 * players, and smashes the player's fires to heal from them.
 */
public class FortWarchief extends GoblinWarchief implements Boss {
    public static final float CALL_RANGE = 40f;
    @Override protected String modelAssetPath() {
        return "Models/fortwarchief.glb";
    }

    public FortWarchief(SimpleApplication app, Vector3f spawnLocation) {
        super(app, spawnLocation);
        height = 2.55f;
        maxHealth = WarchiefRules.HEALTH;
        health = WarchiefRules.HEALTH;
        attackDamage = WarchiefRules.MELEE_DAMAGE;
        movementSpeed = WarchiefRules.MOVE_SPEED;
        attackRange = WarchiefRules.ATTACK_RANGE;
        radius = WarchiefRules.RADIUS;
        despawnAtDawn = false;
    }

    /**
     * Initial delays come from BossFight.firstUse, so neither move is ready the instant the fight
     * starts.
     */
    private float slamTimer = BossFight.firstUse(WarchiefRules.SLAM_COOLDOWN);
    private float smashTimer = BossFight.firstUse(WarchiefRules.SMASH_COOLDOWN);
    private boolean hornSounded = false;
    private boolean smashSpoken = false;
    private enum Move { SLAM, SMASH }
    private final BossFight.Telegraph telegraph = new BossFight.Telegraph();
    /**
     * Records which move the active telegraph will release; it is null while no wind-up is
     * running.
     */
    private Move winding = null;

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        if (!isAlive) return;
        if (!hornSounded && isEnraged()) {
            hornSounded = true;
            windTheHorn();
        }
        slamTimer -= tpf;
        smashTimer -= tpf;
        // While winding, no new move can start, but both cooldowns keep counting down.
        if (telegraph.winding()) {
            if (telegraph.release(tpf)) {
                Move move = winding;
                winding = null;
                // Any move other than SMASH resolves as a slam, which checks range again at
                // release.
                if (move == Move.SMASH) smashFire();
                else slam(player);
            }
            return;
        }
        if (player == null || player.isDead()) return;
        // Only a lit hearth owned by the player triggers the smash.
        if (smashTimer <= 0f && fireWithin(WarchiefRules.SMASH_RADIUS, true)) {
            // The cooldown is reset before begin, so it runs even if the telegraph refuses to
            // start.
            smashTimer = BossFight.cooldown(WarchiefRules.SMASH_COOLDOWN, isEnraged(), escalation());
            begin(Move.SMASH, "drums", 0.9f);
        } else if (slamTimer <= 0f && player.getPosition().distance(position) <= WarchiefRules.SLAM_RANGE) {
            slamTimer = BossFight.cooldown(WarchiefRules.SLAM_COOLDOWN, isEnraged(), escalation());
            begin(Move.SLAM, "warchief_vocal", 1.0f);
        }
    }

    private void begin(Move move, String sound, float volume) {
        // winding and the sound are set only when the telegraph accepts the wind-up.
        if (telegraph.begin(BossFight.windUp(isEnraged()))) {
            winding = move;
            ((Main) app).playSfx(sound, position, volume);
        }
    }

    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        if (telegraph.winding()) return BossFight.holdAndBite(this, tpf, player);
        return super.updateRaidFireCombat(tpf, player);
    }

    private float escalation() {
        // Escalation compares the current maxHealth against the base WarchiefRules.HEALTH.
        return BossFight.escalationOf(maxHealth, WarchiefRules.HEALTH);
    }

    private void slam(Player player) {
        // A player who is dead or has moved out of SLAM_RANGE by the time of release takes
        // nothing.
        if (player == null || player.isDead() || player.getPosition().distance(position) > WarchiefRules.SLAM_RANGE) return;
        Vector3f away = player.getPosition().subtract(position);
        away.y = 0f;
        // Falls back to +X when the player stands almost exactly over the boss.
        if (away.lengthSquared() < 1e-4f) away.set(1f, 0f, 0f);
        player.takeDamage(MobDamage.scale(BossFight.damage(WarchiefRules.SLAM_DAMAGE, isEnraged())),
                away.normalizeLocal(), WarchiefRules.SLAM_KNOCKBACK);
        ((Main) app).playSfx("swing", position, 0.9f);
    }

    private void smashFire() {
        Main main = (Main) app;
        FireManager fires = main.getFireManager();
        if (fires == null) return;
        // The final true limits the draw to player-owned fires, the same flag update uses to
        // trigger the smash.
        float taken = fires.stealFuel(position, WarchiefRules.SMASH_RADIUS, WarchiefRules.SMASH_SECONDS, true);
        if (taken <= 0f) {
            // A smash that takes nothing pushes the next smash out to at least SMASH_DRY_COOLDOWN,
            // so an empty hearth is not smashed repeatedly.
            smashTimer = Math.max(smashTimer, WarchiefRules.SMASH_DRY_COOLDOWN);
            return;
        }
        // The heal scales with the amount taken, is capped through fireHeal by SMASH_HEAL_CAP
        // relative to maxHealth, and is applied through healed with maxHealth as the ceiling.
        health = BossFight.healed(health, BossFight.fireHeal(taken, WarchiefRules.SMASH_HEAL_PER_SECOND, WarchiefRules.SMASH_HEAL_CAP, maxHealth), maxHealth);
        main.playSfx("block_break", position, 0.9f);
        // The lore line is spoken only on the first successful smash by this boss.
        if (!smashSpoken && main.getLoreManager() != null) {
            smashSpoken = true;
            main.getLoreManager().speakWorldNotice(WarchiefRules.SMASH_LINE);
        }
    }

    private boolean fireWithin(float radius) {
        return fireWithin(radius, false);
    }

    private boolean fireWithin(float radius, boolean playerOwnedOnly) {
        FireManager fires = ((Main) app).getFireManager();
        return fires != null && fires.hasLitHearthWithin(position, radius, playerOwnedOnly);
    }

    private void windTheHorn() {
        Main main = (Main) app;
        CreatureManager creatures = main.getCreatureManager();
        if (creatures == null) return;
        int called = 0;
        // Four summon attempts near the warchief, while fewer than eight adds stand. The notice is
        // spoken only if at least one succeeded.
        for (int i = 0; i < WarchiefRules.HORN_WAVE; i++) {
            // Each attempt passes a factory, so summonBossAdd decides the spot and a FortGoblin is
            // built there.
            if (creatures.summonBossAdd(position, WarchiefRules.CAP_ENRAGED, spot -> new FortGoblin(app, spot))) called++;
        }
        if (called > 0 && main.getLoreManager() != null) {
            main.getLoreManager().speakWorldNotice(WarchiefRules.HORN_LINE);
        }
    }

    @Override public Beast beast() { return Beast.WARCHIEF; }

    // Takes only a quarter of normal knockback.
    @Override
    protected float knockbackScale() {
        return 0.25f;
    }

    /** Recovers at the warchief's stand position in the fort for this world seed. */
    @Override
    protected Vector3f getFallRecoveryPosition(ChunkManager world) {
        int[] seat = FortGenerator.warchiefStandsAt(WorldState.getCurrentSeed());
        // The stand position is a block coordinate, and adding 0.5 centres the recovery on that
        // block.
        return ((Main) app).getSafeSpawn(seat[0] + 0.5f, seat[1] + 0.5f);
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.WARCHIEF_HEAD, Items.COIN, Items.COIN, Items.COIN);
    }
}
