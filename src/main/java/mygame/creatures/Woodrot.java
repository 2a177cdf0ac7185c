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

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;
import mygame.ring.Beast;

/**
 * WOODROT — a boss.
 *
 * <p>Fight: melee swings, seeds spat at range (a volley when enraged), a
 * lunge from mid range, and a root wave that binds a player and leaves a
 * patch the Woodrot heals on. Saplings sprout from it as its health crosses
 * set thresholds.
 */
public class Woodrot extends Creature implements Boss {
    /**
     * Stats come from WoodrotRules. Only attack cooldown (2.5 s) and detection range (18) are set
     * here.
     */
    public Woodrot(SimpleApplication app, Vector3f spawn) {
        super(app, spawn);
        maxHealth = WoodrotRules.HEALTH;
        health = maxHealth;
        movementSpeed = WoodrotRules.MOVE_SPEED;
        attackDamage = WoodrotRules.MELEE_DAMAGE;
        attackCooldown = 2.5f;
        attackRange = WoodrotRules.ATTACK_RANGE;
        detectionRange = 18.0f;
        isHostile = true;

        // Tall and wide.
        radius = WoodrotRules.RADIUS;
        height = WoodrotRules.HEIGHT;

        // Must run after radius and height are set, because the fallback box is sized from them.
        createModel();
    }

    private void createModel() {
        try {
            createModel("Models/woodrot.glb",
                    WoodrotRules.MODEL_SCALE,
                    new Vector3f(0, -FastMath.HALF_PI, 0));
            // A loaded model skips the fallback box.
            return;
        } catch (Exception missing) {
            // Asset not found — fallback primitive cube.
        }
        // The box is first built centred on its origin. updateGeometry then lifts the centre by
        // half the height so the base sits at the feet: with HEIGHT 6.4 it spans 0 to 6.4.
        Box s = new Box(radius, height / 2f, radius);
        s.updateGeometry(new Vector3f(0, height / 2f, 0),
                radius, height / 2f, radius);
        Geometry g = new Geometry("Woodrot", s);
        Material m = new Material(app.getAssetManager(),
                "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", new ColorRGBA(0.30f, 0.24f, 0.14f, 1));
        g.setMaterial(m);
        this.model = g;
        updateModelPosition();
        app.getRootNode().attachChild(model);
    }

    // ----- shooting-gallery state -----
    private static final float SEED_RANGE = 15f;
    private float seedCooldown = BossFight.firstUse(WoodrotRules.SEED_COOLDOWN);
    private final List<SeedProjectile> projectiles = new ArrayList<>();
    private final List<RootWaveProjectile> roots = new ArrayList<>();
    private final Vector3f rootHeading = new Vector3f();
    private int sproutsDue = 0;

    // The root wave: a ranged hit that binds.
    // The lunge: a charge from closer in.
    private enum Move { ROOT, LUNGE }
    private final BossFight.Telegraph telegraph = new BossFight.Telegraph();
    private Move winding = null;
    private float rootCooldown = BossFight.firstUse(WoodrotRules.ROOT_COOLDOWN);
    private float lungeCooldown = BossFight.firstUse(WoodrotRules.LUNGE_COOLDOWN);
    private boolean rootSpoken = false;
    // The lunge in flight, and the patch left where a bind held: the
    // Woodrot heals while it stands on that patch.
    private final BossFight.Telegraph lunge = new BossFight.Telegraph();
    private final Vector3f lungeHeading = new Vector3f();
    private boolean lungeLanded = false;
    private final Vector3f patch = new Vector3f();
    private float patchTimer = 0f;

    private static final float SEED_EXPIRE_STEP = 60f;

    @Override
    protected void updateModelPosition() {
        if (model != null) {
            model.setLocalTranslation(position);
        }
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);

        // Checked after super.update, so a Woodrot that died this frame does nothing more.
        if (!isAlive) return;

        ChunkManager world = ((Main) app).getChunkManager();

        // A seed stays in the list until its update returns true.
        projectiles.removeIf(p -> p.update(tpf, player, world));

        // Root waves: a hit leaves the patch behind.
        roots.removeIf(p -> {
            RootWaveProjectile.Result r = p.update(tpf, player, world);
            // Only SPENT removes a wave. A wave that reports HIT stays in the list.
            if (r == RootWaveProjectile.Result.HIT) takeHold(player);
            return r == RootWaveProjectile.Result.SPENT;
        });

        // At most one sprout per frame. Two thresholds crossed by one hit queue two sprouts on
        // consecutive frames.
        if (sproutsDue > 0) {
            sproutsDue--;
            sprout();
        }
        // Runs before the lunge check, so the patch keeps healing during a lunge.
        standInTheRot(tpf);

        // A lunge in flight skips everything else.
        if (lunge.winding()) return;

        rootCooldown -= tpf;
        lungeCooldown -= tpf;

        // While winding up, wait; on release, launch the move.
        if (telegraph.winding()) {
            if (telegraph.release(tpf)) {
                Move m = winding;
                winding = null;
                if (m == Move.LUNGE) {
                    hurl();
                } else {
                    roots.add(new RootWaveProjectile(app,
                            position.add(0, 0.025f, 0), rootHeading));
                }
            }
            // Nothing below runs during a wind-up, including the seed cooldown.
            return;
        }

        if (player != null && !player.isDead()) {
            float distance = position.distance(player.getPosition());
            // The lunge is tried before the root wave, so it wins when both are ready. It only
            // fires between ATTACK_RANGE (4.4) and LUNGE_RANGE (10).
            if (lungeCooldown <= 0f
                    && distance > WoodrotRules.ATTACK_RANGE
                    && distance <= WoodrotRules.LUNGE_RANGE
                    && canSeePlayer(player)) {
                // The cooldown is charged before begin(), whether or not begin() manages to start
                // the telegraph.
                lungeCooldown = BossFight.cooldown(WoodrotRules.LUNGE_COOLDOWN, isEnraged(),
                        escalation());
                begin(Move.LUNGE, player, "wing_flush", 0.9f);
                return;
            }
            if (rootCooldown <= 0f && distance <= WoodrotRules.ROOT_RANGE
                    && canSeePlayer(player)) {
                rootCooldown = BossFight.cooldown(WoodrotRules.ROOT_COOLDOWN, isEnraged(), escalation());
                begin(Move.ROOT, player, "block_break", 0.7f);
                return;
            }

            // Seeds between the heavy moves, within seed range.
            seedCooldown -= tpf;
            if (seedCooldown <= 0f && distance <= SEED_RANGE
                    && canSeePlayer(player)) {
                spit(player);
                seedCooldown = BossFight.cooldown(WoodrotRules.SEED_COOLDOWN, isEnraged());
            }
        }
    }

    /** Open a move: snapshot what it aims at, cue it, start the clock. */
    private void begin(Move which, Player player, String sound, float volume) {
        // If the telegraph refuses, winding, heading, animation and sound all stay unchanged.
        if (!telegraph.begin(BossFight.windUp(isEnraged()))) return;
        winding = which;
        if (which == Move.LUNGE) {
            // The heading is taken now, so the move launches where the player stood at wind-up. A
            // near-zero flat offset (under 0.01 units) falls back to +X for the lunge and +Z for
            // the root wave.
            Vector3f toTarget = player.getPosition().subtract(position);
            toTarget.y = 0;
            lungeHeading.set(toTarget.lengthSquared() < 1.0e-4f
                    ? new Vector3f(1, 0, 0) : toTarget.normalizeLocal());
        } else {
            rootHeading.set(player.getPosition()).subtractLocal(position);
            rootHeading.y = 0;
            if (rootHeading.lengthSquared() < 1.0e-4f) rootHeading.set(0, 0, 1);
            rootHeading.normalizeLocal();
        }
        playAction("attack");
        ((Main) app).playSfx(sound, position, volume);
    }

    /** Flies a lunge, or holds ground while a move winds up. */
    @Override
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        // Returns true only while a lunge is flying or a move is winding up.
        if (lunge.winding()) return fly(tpf, player);
        if (telegraph.winding()) return BossFight.holdAndBite(this, tpf, player);
        return false;
    }

    /** The hurl: straight, fast, one real hit — or a miss. */
    private boolean fly(float tpf, Player player) {
        // Only horizontal velocity is driven, and vertical is left alone. With 10 units/s for 0.7
        // s, the lunge covers about 7 units.
        velocity.x = lungeHeading.x * WoodrotRules.LUNGE_SPEED;
        velocity.z = lungeHeading.z * WoodrotRules.LUNGE_SPEED;
        faceVelocity();
        // lungeLanded limits a lunge to one hit. A hit needs the centre within 3.2, or body
        // clearance of 0.25 or less.
        if (!lungeLanded && player != null && !player.isDead()
                && (position.distance(player.getPosition()) <= WoodrotRules.LUNGE_HIT_RANGE
                        || playerContactClearance(player) <= 0.25f)) {
            lungeLanded = true;
            Vector3f away = player.getPosition().subtract(position);
            away.y = 0;
            // If the player is at the centre, the knockback follows the lunge heading instead.
            if (away.lengthSquared() < 1.0e-4f) away.set(lungeHeading);
            player.takeDamage(MobDamage.scale(BossFight.damage(WoodrotRules.LUNGE_DAMAGE, isEnraged())),
                    away.normalizeLocal(), WoodrotRules.LUNGE_KNOCKBACK);
            ((Main) app).playSfx("swing", position, 1.0f);
            // One hit ends the lunge.
            lunge.cancel();
            // Stops the charge at once instead of leaving it sliding.
            velocity.x = 0;
            velocity.z = 0;
            return true;
        }
        lunge.release(tpf);
        return true;
    }

    /** Starts the lunge flight. */
    private void hurl() {
        lungeLanded = false;
        lunge.begin(WoodrotRules.LUNGE_SECONDS);
    }

    /** A wave hit the player: leave a patch where they stood. */
    private void takeHold(Player player) {
        if (player == null || player.isDead()) return;
        // A HIT on a player who isn't stunned leaves no patch.
        if (!player.isStunned()) return; // only a stunned player is bound

        patch.set(player.getPosition());
        // A new hold moves the patch and restarts its timer.
        patchTimer = WoodrotRules.PATCH_SECONDS;
        Main main = (Main) app;
        main.playSfx("block_place", player.getPosition(), 0.9f);
        // The bind line is spoken at most once per Woodrot.
        if (!rootSpoken && main.getLoreManager() != null) {
            rootSpoken = true;
            main.getLoreManager().speakWorldNotice(WoodrotRules.ROOT_LINE);
        }
    }

    /** Heals the Woodrot while it stands on the patch. */
    private void standInTheRot(float tpf) {
        // At 7 health/s for 3.4 s, standing on the patch throughout heals at most 23.8.
        if (patchTimer <= 0f) return;
        patchTimer -= tpf;
        // Only flat distance counts, so height differences don't matter.
        if (horizontalDistance(position, patch) <= WoodrotRules.PATCH_RADIUS) {
            health = BossFight.healed(health, WoodrotRules.PATCH_HEAL_PER_SECOND * tpf, maxHealth);
        }
    }

    private float escalation() {
        // Compares current max health against the base 380.
        return BossFight.escalationOf(maxHealth, (float) WoodrotRules.HEALTH);
    }

    @Override
    public Beast beast() {
        return Beast.WOODROT;
    }

    private void spit(Player player) {
        // Seeds leave the trunk, not the floor.
        Vector3f origin = position.add(0, height * 0.625f, 0);
        Vector3f target = player.getPosition().add(0, 0.9f, 0);
        // Enraged, it throws a volley instead of one seed, spread across the
        // width of the throw.
        int volley = isEnraged() ? WoodrotRules.VOLLEY_ENRAGED : WoodrotRules.VOLLEY;
        Vector3f toTarget = target.subtract(origin);
        // The flat perpendicular to the throw. It is near zero when the target is straight above
        // or below, and then a single seed is thrown.
        Vector3f side = new Vector3f(-toTarget.z, 0, toTarget.x);
        // volley < 2 also keeps the fan formula from dividing by zero.
        if (side.lengthSquared() < 1.0e-4f || volley < 2) {
            projectiles.add(new SeedProjectile(app, origin, target));
            return;
        }
        // The fan's width is 0.35 × distance. Example: at distance 10 with a volley of 3, the
        // offsets are −1.75, 0 and +1.75.
        side.normalizeLocal().multLocal(toTarget.length() * WoodrotRules.VOLLEY_SPREAD);
        for (int i = 0; i < volley; i++) {
            // Fan centered on the target.
            float fan = (float) i / (volley - 1) - 0.5f;
            projectiles.add(new SeedProjectile(app, origin,
                    target.add(side.mult(fan))));
        }
    }

    /** Summons up to three saplings, keeping at most five on the field. */
    private void sprout() {
        Main main = (Main) app;
        CreatureManager cm = main.getCreatureManager();
        if (cm == null) return;
        int set = 0;
        for (int i = 0; i < WoodrotRules.SAPLINGS_PER_SPROUT; i++) {
            // Each summon may be refused once MAX_SAPLINGS are on the field. The notice is spoken
            // only if at least one sapling appeared.
            if (cm.summonBossAdd(position, WoodrotRules.MAX_SAPLINGS,
                    p -> new Sapling(app, p))) {
                set++;
            }
        }
        if (set > 0
                && main.getLoreManager() != null) {
            main.getLoreManager().speakWorldNotice(WoodrotRules.SPROUT_LINE);
        }
    }

    @Override
    public void takeDamage(float amount, Vector3f knockbackDir) {
        // Health before the hit, used to detect which SPROUT_AT lines this hit crossed.
        float before = health;
        super.takeDamage(amount, knockbackDir);
        for (float line : WoodrotRules.SPROUT_AT) {
            if (BossFight.crossed(before, health, maxHealth, line)) {
                sproutsDue++;
            }
        }
    }

    @Override
    protected float knockbackScale() {
        // A log you can shove all fight is a table, not a boss.
        return WoodrotRules.KNOCKBACK_SHRUG;
    }

    /** Clears its projectiles when the field is swept. */
    @Override
    protected void onSwept() {
        retireSeeds();
    }

    private void retireSeeds() {
        for (SeedProjectile seed : projectiles) {
            // Expire on the next update (lifetime exceeded) -> removed.
            seed.update(SEED_EXPIRE_STEP, null, null);
        }
        projectiles.clear();
        roots.forEach(RootWaveProjectile::retire);
        roots.clear();
    }

    /** Fire doesn't scare it off. */
    @Override
    protected boolean fearsFire() {
        return false;
    }

    @Override
    public void die() {
        super.die();
        // Seeds and waves are retired on death, after the base death handling.
        retireSeeds();
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.WOODROT_HEAD, Items.ROT_HEART, Items.LOG, Items.LOG);
    }
}
