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
import mygame.items.Item;
import mygame.items.Items;

public class Wolf extends Creature {

    /** Re-take the census twice a second. */
    private static final float CENSUS_INTERVAL = 0.5f;
    /** How far a wolf looks for prey. */
    static final float PREY_RADIUS = 14f;

    /**
     * The low four hash bits give 0–15, and dividing by 64 gives up to about 0.234 s. Wolves
     * spawned together therefore take their first census on different frames, within 0.234 s of
     * spawning.
     */
    private float censusAge = CENSUS_INTERVAL - (System.identityHashCode(this) & 0xF) / 64f; // stagger the first counts
    private int packmates = 0;
    private float latch = 0f;
    private float nerve = 0f;
    private boolean provoked = false; // once hit, committed for good
    private float feedingSeconds; // stands and eats after a kill
    /** Per-wolf circling direction — half the pack goes left, half right. */
    private final float circleBias = ((System.identityHashCode(this) & 1) == 0) ? 1f : -1f;

    public Wolf(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 18f;
        this.health = 18f;
        this.isHostile = true;
        this.attackDamage = 5f;
        this.attackCooldown = 1.0f;
        this.attackRange = 1.6f;
        this.movementSpeed = 4.2f;
        this.detectionRange = 18f;
        this.radius = 0.4f;
        this.height = 1.05f;

        createModel();
    }

        private void createModel() {
                try {
                createModel("Models/wolf.glb", 0.67f, new Vector3f(0, -FastMath.HALF_PI, 0));
                } catch (Exception e) {
                        Box body = new Box(0.45f, 0.45f, 0.7f);
                        Geometry g = new Geometry("Wolf", body);
                        Material m = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
                        m.setColor("Color", new ColorRGBA(0.55f, 0.55f, 0.60f, 1f));
                        model = g;
                        model.setMaterial(m);
                        updateModelPosition();
                }
        }

    @Override
    public void update(float tpf, Player player) {
        // Feeding counts down every frame and is clamped at zero.
        feedingSeconds = Math.max(0f, feedingSeconds - tpf);
        // Pack census, refreshed on a slow beat.
        censusAge += tpf;
        if (censusAge >= CENSUS_INTERVAL) {
            censusAge = 0f;
            packmates = countPackmates();
        }
        // The latch ticks every frame using the last census count. It renews to 3 s while
        // packmates were seen, and decays otherwise.
        latch = WolfPack.latchAfterUpdate(packmates, latch, tpf);

        // Census and latch are refreshed before super.update, so anything it drives this frame
        // sees current values.
        super.update(tpf, player);
    }

    private int countPackmates() {
        // Without a Main or a creature manager the count is zero, and the wolf acts alone.
        if (!(app instanceof Main main) || main.getCreatureManager() == null) return 0;
        float r2 = WolfPack.PACK_RADIUS * WolfPack.PACK_RADIUS;
        int n = 0;
        List<Creature> all = main.getCreatureManager().getCreatures();
        for (int i = 0; i < all.size(); i++) {
            Creature c = all.get(i);
            // Only living wolves other than this one count.
            if (c == this || !(c instanceof Wolf) || !c.isAlive()) continue;
            if (c.getPosition().distanceSquared(position) <= r2) n++;
        }
        return n;
    }

    /** While uncommitted, circle at the standoff ring instead of closing in.
     *  Commitment (pack, latch, nerve, or being hit) restores the direct chase. */
    @Override
    protected void moveTowardsPlayer(float tpf, Vector3f target) {
        // Nerve builds while stalking the player.
        nerve = WolfPack.nerveAfterUpdate(true, nerve, tpf);
        // Once committed, it chases directly.
        if (WolfPack.committed(packmates, latch, nerve, provoked)) {
            super.moveTowardsPlayer(tpf, target);
            return;
        }
        // Only x and z are set, and y is left to the rest of the movement.
        float[] v = WolfPack.standoffVelocity(
                target.x - position.x, target.z - position.z,
                movementSpeed, circleBias);
        velocity.x = v[0];
        velocity.z = v[1];
        faceVelocity();
    }

    /** Being hit breaks the standoff for good. */
    @Override
    public void takeDamage(float amt, com.jme3.math.Vector3f knockDir) {
        super.takeDamage(amt, knockDir);
        // This is set after the damage is applied, so it holds even if that hit killed the wolf.
        provoked = true;
    }

    @Override
    protected boolean canLeapLedges() { return true; } // a wolf clears a ditch

    /** Predator AI: hunt the nearest prey in range instead of the player.
     *  After a kill, stand still and feed for a while. */
    @Override
    protected void runAI(float tpf) {
        // While feeding it stands still and skips nerve decay, prey search and attacks.
        if (feedingSeconds > 0f) {
            velocity.x = 0; velocity.z = 0;
            return;
        }
        nerve = WolfPack.nerveAfterUpdate(false, nerve, tpf);
        Creature prey = nearestPrey();
        if (prey == null) {
            super.runAI(tpf); // no prey — fall back to the player
            return;
        }
        float dist = prey.getPosition().distance(position);
        // This calls the base chase directly, so prey are never circled.
        if (dist > attackRange) super.moveTowardsPlayer(tpf, prey.getPosition());
        else { velocity.x = 0; velocity.z = 0; }

        // The timer cools even while closing in, so a cooled wolf strikes on the frame it arrives.
        attackTimer -= tpf;
        if (dist <= attackRange && attackTimer <= 0f) {
            attackTimer = attackCooldown;
            // Knockback is flattened to horizontal.
            Vector3f knock = prey.getPosition().subtract(position); knock.y = 0;
            prey.takePredatorDamage(attackDamage, knock);
            if (!prey.isAlive()) feedingSeconds = 6f; // the kill — linger and eat
            ((Main) app).playSfx("hit", position, 0.6f);
        }
    }

    /** Nearest living, non-hostile, non-persistent creature within range,
     *  excluding birds and bears. */
    private Creature nearestPrey() {
        if (!(app instanceof Main main) || main.getCreatureManager() == null) return null;
        float rSq = PREY_RADIUS * PREY_RADIUS;
        // Starting at the radius squared with a strict < excludes prey at exactly 14, and returns
        // null when nothing is inside.
        Creature best = null; float bestD = rSq;
        List<Creature> all = main.getCreatureManager().getCreatures();
        for (int i = 0; i < all.size(); i++) {
            Creature c = all.get(i);
            if (c == this || !c.isAlive() || c.isHostile() || c.isPersistent()) continue;
            // Stock animals are not excluded and can be hunted.
            if (c instanceof Bird || c instanceof Bear) continue; // out of reach / dangerous
            float d = c.getPosition().distanceSquared(position);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.WOLF_PELT, Items.RAW_WOLF_MEAT);
    }

    @Override
    protected Player.DeathCause playerDamageCause() { return Player.DeathCause.WOLF; }
}
