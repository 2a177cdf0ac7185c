package mygame.creatures;

import com.jme3.anim.AnimClip;
import com.jme3.anim.AnimComposer;
import com.jme3.anim.tween.action.BlendableAction;
import com.jme3.anim.tween.action.LinearBlendSpace;
import com.jme3.app.SimpleApplication;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.MatParam;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.WorldState;
import mygame.audio.AmbientVocalCadence;
import mygame.audio.CreatureVocalPolicy;
import mygame.fire.FireManager;
import mygame.husbandry.HerdMath;
import mygame.husbandry.PenRecord;
import mygame.husbandry.SpeciesSpec;
import mygame.items.CoinItem;
import mygame.items.Item;
import mygame.items.Items;
import mygame.render.ActorLighting;
import mygame.util.RoamingAI;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;

/**
 * Abstract base class for all creatures in the game.
 * Provides common functionality like physics, collision, and health management.
 */
public abstract class Creature {

    protected final SimpleApplication app;
    protected Vector3f position;
    protected Vector3f velocity = new Vector3f(0, 0, 0);

    protected boolean isAlive = true;
    protected boolean isGrounded = false;

    protected float health;
    protected float maxHealth;
    protected float movementSpeed;
    protected float damage;

    protected Spatial model;

    protected float radius;
    protected float height;
    private MobContact contactBody;
    private CreatureHitShape hitShape;

    protected static final float GRAVITY = -40f;

    // Combat
    protected boolean isHostile = false;
    protected float attackRange = 2.0f;
    protected float attackDamage = 5.0f;
    protected float attackCooldown = 1.0f;
    protected float attackTimer = 0f;

    // Knockback
    protected Vector3f knockback = new Vector3f();
    protected float knockbackDecay = 20f;

    // Detection
    protected float detectionRange = 10f;
    protected float stopDistance = 1f;

    // Wander AI
    protected float wanderTimer = 0f;
    protected Vector3f wanderDir = new Vector3f();

    private float damageFlashTimer = 0f;
    private static final float DAMAGE_FLASH_DURATION = 0.5f;
    private static final float PANIC_DURATION = 5.0f;
    /** Seconds at the start of a panic spent at full sprint. */
    private static final float PANIC_BURST_SECONDS = 1.5f;
    protected float panicTimer = 0f;
    private final Vector3f panicFrom = new Vector3f();
    protected float knockbackTimer = 0f;
    private final Map<Geometry, ColorRGBA> originalColors = new IdentityHashMap<>();
    private final List<Geometry> geometries = new ArrayList<>();
    private AnimComposer animComposer;
    private String currentClip;
    /**
     * Short hold so locomotion does not snap to idle during one-frame stutters of
     * physics velocity.
     */
    private float movingAnimationHold;

    /** Blend space over the idle, walk and run clips. */
    private LinearBlendSpace locomotionSpace;

    /** Smoothed idle→walk→run blend weight. */
    private float locomotionWeight;

    /** Smoothed cycle rate matched to horizontal movement on foot. */
    private float locomotionPlaybackRate = 1f;

    private CreatureGaits.Profile gaitProfile;

    /** Optional baked-clip names used by the combat system. */
    private static final String DEATH_CLIP = "death";
    public static final String ATTACK_CLIP = "attack";
    /** Rear-up threat display clip. */
    public static final String REAR_CLIP = "rear";
    private String actionClip;
    private float actionTimer;

    /** Post-death pose hold and ground sink; see {@link CorpseTimeline}. */
    private CorpseTimeline corpse;

    private boolean wasFlashing = false;

    private static final float TERMINAL_VELOCITY = -60f;
    private static final float VOCAL_AUDIBLE_RANGE = 28f;
    private static final float VOCAL_AUDIBLE_RANGE_SQUARED = VOCAL_AUDIBLE_RANGE * VOCAL_AUDIBLE_RANGE;
    private final CreatureVocalPolicy.Profile vocalProfile;
    private final AmbientVocalCadence vocalCadence;

    // ===== CONSTRUCTOR =====
    public Creature(SimpleApplication app, Vector3f spawn) {
        this.app = app;
        // The spawn vector is cloned so later moves do not write into the caller's vector.
        this.position = spawn.clone();
        this.vocalProfile = CreatureVocalPolicy.forType(getClass());
        this.vocalCadence = vocalProfile == null ? null : new AmbientVocalCadence(
                vocalSeed(WorldState.getCurrentSeed(), getClass(), spawn),
                vocalProfile.minimumSeconds(), vocalProfile.maximumSeconds());
    }

    // ===== MODEL CREATION =====
    protected void createModel(String modelPath, float scale, Vector3f rotationAngles) {
        Spatial loaded = app.getAssetManager().loadModel(modelPath);
        gaitProfile = CreatureGaits.forModel(modelPath, scale);

        loaded.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                Material lit = ActorLighting.material(app.getAssetManager(), g);
                g.setMaterial(lit);
                g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
                MatParam colorParam = lit.getParam("Color");
                ColorRGBA color =
                        colorParam != null ? (ColorRGBA) colorParam.getValue()
                                : ColorRGBA.White.clone();
                // A copy of each geometry's starting colour is kept so that the damage tint can be
                // undone later.
                originalColors.put(g, color.clone());
                geometries.add(g);
            }
        });

        // Use the first baked AnimComposer found in the model.
        loaded.depthFirstTraversal(sp -> {
            // Only the first AnimComposer reached in depth-first order is used; later ones are
            // ignored.
            if (animComposer == null) {
                AnimComposer ac = sp.getControl(AnimComposer.class);
                if (ac != null)
                    animComposer = ac;
            }
        });

        // The outer yaw node becomes model. turnTowards and contact clearance read and write only
        // its rotation, leaving the authored offset and pitch underneath untouched.
        Node yaw = new Node("YawNode");
        Node offset = new Node("OffsetNode");
        Node pitch = new Node("PitchNode");

        offset.setLocalRotation(new Quaternion().fromAngles(
                rotationAngles.x, rotationAngles.y, rotationAngles.z));
        // Turns every loaded model −90° about X before the per-model offset rotation is applied.
        pitch.setLocalRotation(new Quaternion().fromAngles(-FastMath.HALF_PI, 0, 0));

        pitch.attachChild(loaded);
        offset.attachChild(pitch);
        yaw.attachChild(offset);
        yaw.setLocalScale(scale);
        model = yaw;

        // Live lighting control that follows the sun and ambient light.
        if (app instanceof Main sunSource) {
            model.addControl(new ActorLighting(sunSource, height));
        }

        // The model is placed and its geometric state refreshed first, so the world bound read
        // below reflects the spawn position rather than the origin.
        updateModelPosition();
        model.updateModelBound();
        model.updateGeometricState();

        // The contact box is kept as offsets from the feet position, widened to at least radius
        // and extended to cover from the feet (or below) up to at least height. Subclasses must
        // set radius and height before calling createModel, because this block and the lighting
        // control read them.
        if (model.getWorldBound() instanceof BoundingBox body) {
            contactBody = new MobContact(
                    body.getCenter().x - position.x,
                    body.getCenter().z - position.z,
                    Math.max(radius, body.getXExtent()),
                    Math.max(radius, body.getZExtent()),
                    Math.min(0f, body.getCenter().y - body.getYExtent() - position.y),
                    Math.max(height, body.getCenter().y + body.getYExtent() - position.y));
        }
        app.getRootNode().attachChild(model);
    }

    protected boolean despawnAtDawn = false;

    private boolean retreatingAtDawn;
    private boolean dawnRetreatFinished;
    private float dawnRetreatAge;
    private float dawnHiddenTime;
    private float dawnSteerTimer;
    private final Vector3f dawnHeading = new Vector3f();

    protected boolean isPersistent = false;

    public boolean isPersistent() {
        return isPersistent;
    }

    /**
     * Whether this body is a boss minion.
     */
    protected boolean bossAdd = false;

    public boolean isBossAdd() {
        return bossAdd;
    }

    /**
     * Tag this creature as a boss minion.
     */
    public void markBossAdd() {
        this.bossAdd = true;
    }

    protected boolean isStock = false;
    private int penX, penY, penZ;
    protected SpeciesSpec stockSpecies;

    /**
     * Whether this creature is one of the player's penned livestock.
     */
    public boolean isStock() {
        return isStock;
    }

    public SpeciesSpec getStockSpecies() {
        return stockSpecies;
    }

    private float wildTrampleWeight = -1f;

    /**
     * Release a penned livestock actor back to ordinary wander AI, restoring its
     * wild trample weight.
     */
    public void releaseFromStock() {
        if (!isStock)
            return;
        isStock = false;
        // The weight is restored only if markAsStock saved one; the −1 sentinel means nothing was
        // saved.
        if (wildTrampleWeight >= 0f)
            trampleWeight = wildTrampleWeight;
    }

    /**
     * Mark this wild animal as penned stock at a pen block.
     */
    public void markAsStock(int px, int py, int pz) {
        // Only the first marking saves the wild weight. Re-marking stock does not record the
        // penned 0.06 as the wild value.
        if (wildTrampleWeight < 0f)
            wildTrampleWeight = trampleWeight;
        this.isStock = true;
        this.penX = px;
        this.penY = py;
        this.penZ = pz;
        // Penned animals are light on their grass.
        this.trampleWeight = 0.06f;
    }

    // ===== COMBAT HELPERS =====
    public boolean isHostile() {
        return isHostile;
    }

    private boolean fleeingFire = false;
    private boolean wasChasing = false;
    /** Set for siege raiders. */
    private boolean raidSpawned = false;
    private FireManager.HearthKey raidHearthKey;

    public void setDespawnAtDawn(boolean despawn) {
        this.despawnAtDawn = despawn;
    }

    public boolean isDespawnAtDawn() {
        return despawnAtDawn;
    }

    /**
     * True while this creature has yielded to daylight and is walking away for
     * despawn.
     */
    public boolean isRetreatingAtDawn() {
        return retreatingAtDawn;
    }

    /**
     * Begin the dawn retreat: drop any running action and chase and start
     * steering away.
     */
    void startDawnRetreat() {
        // Starting twice, or on a dead creature, does nothing.
        if (retreatingAtDawn || !isAlive)
            return;
        retreatingAtDawn = true;
        actionTimer = 0f;
        actionClip = null;
        velocity.z = velocity.x = 0f;
        endChase();
    }

    void updateDawnRetreat(float tpf, Player player, ChunkManager world) {
        lastTpf = tpf;
        dawnRetreatAge += tpf;
        knockbackTimer = Math.max(0f, knockbackTimer - tpf);
        damageFlashTimer = Math.max(0f, damageFlashTimer - tpf);
        if (knockbackTimer <= 0f) {
            dawnSteerTimer -= tpf;
            if (dawnSteerTimer <= 0f) {
                dawnSteerTimer = 0.30f;
                chooseDawnHeading(player, world);
            }
            // Retreat speed never drops below 3.2, so slow creatures still clear the area.
            float speed = Math.max(3.2f, pursuitSpeed());
            velocity.x = dawnHeading.x * speed;
            velocity.z = dawnHeading.z * speed;
            faceVelocity();
        } else {
            float drag = (float) Math.exp(-5f * tpf);
            velocity.x *= drag;
            velocity.z *= drag;
        }
        if (knockback.lengthSquared() > 1e-4f) {
            velocity.set(knockback);
            knockback.set(0f, 0f, 0f);
        }
        applyDamageFlashVisuals();
        updateAnimation();
        updateModelPosition();
    }

    /**
     * Sample away from the player and prefer directions that lead over loaded,
     * passable terrain.
     */
    private void chooseDawnHeading(Player player, ChunkManager world) {
        Vector3f awayFromPlayer = position.subtract(player.getPosition());
        awayFromPlayer.y = 0f;
        if (awayFromPlayer.lengthSquared() < 0.001f) {
            awayFromPlayer.set(0f, 0f, 1f);
        } else {
            awayFromPlayer.normalizeLocal();
        }
        Vector3f best = new Vector3f();
        float bestScore = -Float.MAX_VALUE;
        // Twelve candidates at 30° steps, each a rotation of the away direction around Y.
        for (int sample = 0; sample < 12; sample++) {
            float angle = FastMath.TWO_PI * sample / 12f;
            float dx = awayFromPlayer.x * FastMath.cos(angle)
                    - awayFromPlayer.z * FastMath.sin(angle);
            float dz = awayFromPlayer.x * FastMath.sin(angle)
                    + awayFromPlayer.z * FastMath.cos(angle);
            // Probes reach at least 1.25, or the radius plus 0.6 for large bodies.
            float reach = Math.max(1.25f, radius + 0.6f);
            float probeX = position.x + dx * reach;
            float probeZ = position.z + dz * reach;
            if (world != null) {
                // The position is floored before floorDiv so negative coordinates fall in the
                // right chunk. For example, x = −0.5 gives block −1 and chunk −1.
                int probeChunkX = Math.floorDiv((int) Math.floor(probeX), ChunkData.CHUNK_SIZE);
                int probeChunkZ = Math.floorDiv((int) Math.floor(probeZ), ChunkData.CHUNK_SIZE);
                if (!world.isChunkLoaded(probeChunkX, probeChunkZ))
                    continue;

                boolean clear = true;
                for (int step = 1; step <= 2; step++) {
                    float across = step * 0.5f;
                    float x = position.x + dx * reach * across;
                    float z = position.z + dz * reach * across;
                    // A probe blocks the heading only if the body collides there and it either
                    // cannot leap or would still collide 1.05 higher.
                    if (collidesAt(x, position.y, z, world)
                            && (!canLeapLedges() || collidesAt(x, position.y + 1.05f, z, world))) {
                        clear = false;
                        break;
                    }
                }
                if (!clear)
                    continue;
            }
            // Each sample is scored on how closely it points away from the player, plus 0.3 of its
            // agreement with the previous heading, which damps flip-flopping. If every sample is
            // rejected, the heading becomes zero and the body stands still until the next choice.
            float score = dx * awayFromPlayer.x + dz * awayFromPlayer.z
                    + 0.3f * (dx * dawnHeading.x + dz * dawnHeading.z);
            if (score > bestScore) {
                bestScore = score;
                best.set(dx, 0f, dz);
            }
        }
        dawnHeading.set(best);
    }

    /**
     * Require the runner to be out of the camera and at least 20 blocks from the
     * player for one second, after at least four seconds of retreat, before
     * removal.
     */
    void observeDawnRetreat(float tpf, boolean cameraVisible, Player player) {
        if (!retreatingAtDawn)
            return;

        // Hidden means both out of the camera view and at least 20 from the player horizontally.
        // Any visible frame resets the hidden time.
        boolean hidden = !cameraVisible
                && !(horizontalDistance(position, player.getPosition()) < 20f);
        dawnHiddenTime = hidden ? dawnHiddenTime + tpf : 0f;
        // For example, a runner that hides at 3.5 s of retreat and stays hidden finishes at 4.5 s.
        // One that hides at once still waits until 4 s.
        dawnRetreatFinished = dawnRetreatAge >= 4f && dawnHiddenTime >= 1f;
    }

    boolean isDawnRetreatFinished() {
        return dawnRetreatFinished;
    }

    /**
     * Uniformly scale health and attack.
     */
    public void scaleStats(float multiplier) {
        // Health is refilled to the new maximum, not scaled from its current value.
        maxHealth *= multiplier;
        health = maxHealth;
        attackDamage *= multiplier;
    }

    // ===== WORLD-AWARE BEHAVIOUR =====

    /**
     * Refresh a hostile hunt's line-of-sight memory. The sight check runs only
     * every SIGHT_CACHE_INTERVAL seconds.
     */
    private boolean huntingPlayer(Player player, float distance) {
        if (distance > detectionRange) {
            sightMemory = 0f;
            return false;
        }

        // Line of sight is traced at most every 0.2 s. A sighting is remembered for 4 s, so the
        // hunt continues briefly behind cover. Leaving detection range clears the memory at once.
        if (sightCacheAge >= SIGHT_CACHE_INTERVAL) {
            sightCacheAge = 0f;
            if (canSeePlayer(player))
                sightMemory = SIGHT_MEMORY;
        }
        return sightMemory > 0f;
    }

    /** Conventional melee hit, made only with line of sight to the player. */
    protected boolean attackPlayer(Player player) {
        if (player == null)
            return false;
        if (!canSeePlayer(player))
            return false;

        Vector3f knockDir = player.getPosition().subtract(position).normalizeLocal();
        player.takeDamage(
                MobDamage.scale(attackDamage),
                knockDir,
                playerDamageCause());
        playAction(ATTACK_CLIP);
        return true;
    }

    /**
     * Predators must share the player's line of sight, not merely sense
     * proximity through a structure. A null player yields false.
     */
    protected boolean canSeePlayer(Player player) {
        if (player == null)
            return false;
        // With no chunk manager there is nothing to trace against, so sight is assumed.
        ChunkManager world = ((Main) app).getChunkManager();
        if (world == null)
            return true;
        // Sight runs from three quarters of body height to two points on the player, 0.9 and 1.6
        // above the feet. Either one being visible is enough.
        Vector3f eye = sightOrigin(position, height);
        for (Vector3f target : sightTargets(player.getPosition())) {
            if (world.hasLineOfSight(eye, target))
                return true;
        }
        return false;
    }

    static Vector3f sightOrigin(Vector3f feet, float height) {
        return feet.add(0f, height * 0.75f, 0f);
    }

    static Vector3f[] sightTargets(Vector3f playerFeet) {
        return new Vector3f[] {
                playerFeet.add(0f, 0.9f, 0f),
                playerFeet.add(0f, 1.6f, 0f),
        };
    }

    /**
     * Cause reported when this creature damages the player.
     */
    protected Player.DeathCause playerDamageCause() {
        return Player.DeathCause.GENERIC;
    }

    /**
     * Marks this creature as a siege raider targeting the given hearth.
     */
    void markRaidSpawned(FireManager.HearthKey targetKey) {
        this.raidSpawned = true;
        this.raidHearthKey = targetKey;
    }

    void setRaidHearthTarget(FireManager.HearthKey targetKey) {
        if (raidSpawned)
            raidHearthKey = targetKey;
    }

    public boolean isRaidSpawned() {
        return raidSpawned;
    }

    /**
     * The lit hearth a marked raider is assaulting, or null when there is none.
     */
    protected FireManager.HearthTarget raidHearthTarget() {
        if (!raidSpawned || raidHearthKey == null)
            return null;
        FireManager fires = ((Main) app).getFireManager();
        return fires == null ? null : fires.litHearth(raidHearthKey);
    }

    /**
     * Whether firelight stops this creature's hunt.
     */
    protected boolean firelightStopsMe = true;
    /** Fire occupancy changes on build/light/extinguish, not every frame. */
    private static final float FIRE_CACHE_INTERVAL = 0.25f;
    private FireManager.NearestHearth cachedHearth;

    protected boolean fearsFire() {
        return firelightStopsMe;
    }

    /**
     * Multiplier on the strength and duration of knockback taken from hits.
     */
    protected float knockbackScale() {
        return 1f;
    }

    /**
     * Hook run when this creature is swept; does nothing by default.
     */
    protected void onSwept() {
    }

    /**
     * Whether this creature has reached its enrage phase.
     */
    public boolean isEnraged() {
        return BossFight.enraged(health, maxHealth);
    }

    /**
     * Raid-specific combat override. Returning true takes over movement for this
     * frame; the default false leaves the creature on the common AI path.
     */
    protected boolean updateRaidFireCombat(float tpf, Player player) {
        return false;
    }

    private float cachedGlow = 0f;
    private float lastTpf = 1f / 60f;
    /**
     * Each instance starts its fire-cache clock at a different phase, so creatures loaded together
     * do not all query the fire manager on the same frame. The low four bits of the identity hash
     * give an offset of 0 to 15/64 seconds. For example, bits of 8 start the age at 0.125, so the
     * first refresh comes 0.125 s after spawn.
     */
    private float fireCacheAge = FIRE_CACHE_INTERVAL
            - (System.identityHashCode(this) & 15) / 64f;
    private static final float SIGHT_CACHE_INTERVAL = 0.2f;
    private static final float SIGHT_MEMORY = 4f;
    /**
     * Stagger initial eye traces so a newly loaded pack does not spend one large
     * frame deciding that every animal has just seen the player.
     */
    private float sightCacheAge = SIGHT_CACHE_INTERVAL
            - (System.identityHashCode(this) & 7) / 64f;
    private float sightMemory = 0f;

    public void update(float tpf, Player player) {

        if (!isAlive)
            return;
        lastTpf = tpf;
        fireCacheAge += tpf;
        if (fireCacheAge >= FIRE_CACHE_INTERVAL) {
            fireCacheAge = 0f;
            FireManager f = ((Main) app).getFireManager();
            cachedHearth = f != null ? f.nearestLitHearth(position) : null;
            cachedGlow = f != null ? f.fireGlowAt(position) : 0f;
        }
        sightCacheAge += tpf;
        if (sightMemory > 0f)
            sightMemory -= tpf;

        if (knockbackTimer > 0f) {
            knockbackTimer -= tpf;
        }

        // Knocked-back creatures coast as pure physics: fire, chase and wander
        // rewrite velocity, which would freeze the hit instead of carrying it.
        boolean knockedBack = knockbackTimer > 0f;
        // Fire, chase and wander all overwrite velocity, so they are skipped during knockback.
        // Otherwise the push from the hit would be replaced on the next frame.
        if (!knockedBack) {
            if (updateRaidFireCombat(tpf, player)) {
                // Raid-specific handling has exclusive control of movement for
                // this frame.
            } else if (isHostile && player != null) {
                float dist = player.getPosition().distance(position);
                FireManager fires = ((Main) app).getFireManager();
                boolean afraid = fearsFire();
                // A fire-fearing hunter also gives up while the fire manager reports the player as
                // protected.
                boolean protectedFromHunter = afraid && fires != null && fires.isPlayerProtected();
                float hearthDistance = Float.MAX_VALUE;
                if (cachedHearth != null)
                    hearthDistance = cachedHearth.distanceTo(position) - cachedHearth.safeRadius();
                // Fleeing has hysteresis. It starts inside a hearth's safe radius and ends only
                // once the creature is more than 2 beyond it and outside every safe radius widened
                // by 2. This stops it flickering at the edge.
                if (!afraid) {
                    fleeingFire = false;
                } else if (hearthDistance <= 0f) {
                    fleeingFire = true;
                } else if (fleeingFire && hearthDistance > 2f
                        && (fires == null || !fires.withinSafeRadius(position, 2f))) {
                    fleeingFire = false;
                }
                if (fleeingFire) {
                    // Steer partly along the safe radius's tangent rather than
                    // straight away from the fire.
                    Vector3f away = fires != null
                            ? fires.awayFromNearestFire(position, 2f)
                            : null;
                    // With no direction to flee along, fleeing is dropped and this frame falls
                    // back to ordinary AI.
                    if (away == null) {
                        fleeingFire = false;
                        runAI(tpf);
                    } else {
                        // Adds 0.45 of the perpendicular (−z, x) before renormalising, steering
                        // about 24° off straight away. For example, away (1, 0, 0) becomes about
                        // (0.91, 0, 0.41).
                        away.addLocal(-away.z * 0.45f, 0f, away.x * 0.45f).normalizeLocal();
                        velocity.x = away.x * movementSpeed;
                        velocity.z = away.z * movementSpeed;
                        faceVelocity();
                    }
                    endChase();
                } else if (!huntingPlayer(player, dist) || protectedFromHunter) {
                    endChase();
                    runAI(tpf);
                } else {
                    wasChasing = true;
                    // The chaser stops short once the player is within stopDistance or its body is
                    // within 0.16 of touching. This leaves attacks to the melee check rather than
                    // pushing into the player.
                    if (dist > stopDistance && playerContactClearance(player) > 0.16f) {
                        moveTowardsPlayer(tpf, player.getPosition());
                    } else {
                        velocity.x = 0f;
                        velocity.z = 0f;
                    }
                    attackTimer -= tpf;
                    // The cooldown resets only when an attack actually lands. A blocked line of
                    // sight leaves the timer at or below zero, so the hit is tried again on the
                    // next frame.
                    if (inMeleeRange(player) && attackTimer <= 0f && attackPlayer(player)) {
                        attackTimer = attackCooldown;
                    }
                }
            } else {
                runAI(tpf);
            }
        } else {
            // The drag is frame-rate independent: exp(-5·tpf) per frame gives the same decay over
            // the same time at any frame rate. At 60 fps each frame keeps about 92% of the speed.
            // Over a default 0.3 s knockback about 22% remains.
            float drag = (float) Math.exp(-5f * tpf);
            velocity.x *= drag;
            velocity.z *= drag;
        }

        // Damage flash: hurt creatures tint for a moment so the state is
        // visible on the body, not only in the health bar.
        if (damageFlashTimer > 0f)
            damageFlashTimer -= tpf;
        applyDamageFlashVisuals();

        // Knockback is applied after the AI branches have written velocity, so a fresh hit
        // replaces whatever chase, flee or wander velocity was chosen this frame. It is consumed
        // once and zeroed.
        if (knockback.lengthSquared() > 0.0001f) {
            velocity.set(knockback);
            knockback.set(0, 0, 0);
        }

        if (health <= 0)
            die();
        // Vocals are checked after a possible death this frame; updateAmbientVocal returns early
        // once the creature is dead.
        updateAmbientVocal(tpf, player);
        updateAnimation();
        updateModelPosition(); // keep visual in sync this frame
    }

    /** Ambient creature vocals, played only while the player is within earshot. */
    private void updateAmbientVocal(float tpf, Player player) {
        if (vocalProfile == null || vocalCadence == null || !isAlive)
            return;
        boolean near = player != null
                && position.distanceSquared(player.getPosition()) <= VOCAL_AUDIBLE_RANGE_SQUARED;
        if (vocalCadence.update(tpf, near))
            ((Main) app).playSfx(vocalProfile.sound(), position, vocalProfile.volume());
    }

    /** Deterministically mixes the world seed, creature type and spawn position. */
    private static long vocalSeed(long worldSeed, Class<?> type, Vector3f spawn) {
        // The type-name hash fills the high word, and each spawn coordinate's raw float bits are
        // folded in with 21-bit rotations. The same seed, type and spawn always give the same
        // vocal timing.
        long hash = worldSeed ^ ((long) type.getName().hashCode() << 32);
        hash ^= Integer.toUnsignedLong(Float.floatToIntBits(spawn.x));
        hash = Long.rotateLeft(hash, 21) ^ Integer.toUnsignedLong(Float.floatToIntBits(spawn.y));
        hash = Long.rotateLeft(hash, 21) ^ Integer.toUnsignedLong(Float.floatToIntBits(spawn.z));
        return hash;
    }

    /**
     * One-shot authored actions outrank locomotion for their brief lifetime.
     * The composer is already switched to the action; this method only keeps
     * ownership so ordinary movement does not immediately cancel it.
     */
    protected String desiredClip() {
        // Clip priority is a running action first, then idle during knockback, then idle after the
        // movement hold runs out, then run or walk.
        if (actionTimer > 0f && actionClip != null)
            return actionClip;
        // Transient knockback reads as idle immediately.
        if (knockbackTimer > 0f)
            return "idle";
        if (movingAnimationHold <= 0f)
            return "idle";
        float horizontalSpeedSquared = velocity.x * velocity.x + velocity.z * velocity.z;
        // With no gait profile, the run threshold is 1.7 × movementSpeed. Speeds are compared
        // squared to avoid a square root.
        float runThreshold = gaitProfile == null
                ? movementSpeed * 1.7f
                : gaitProfile.runThreshold();
        if (animComposer != null && animComposer.hasAnimClip("run")
                && horizontalSpeedSquared > runThreshold * runThreshold)
            return "run";
        return "walk";
    }

    /**
     * Returns the cycle speed for a baked locomotion clip: the current horizontal
     * speed relative to the speed the gait profile records for that clip,
     * clamped to [0.5, 3].
     */
    protected float locomotionPlaybackRate(String clip) {
        if (gaitProfile == null || !("walk".equals(clip) || "run".equals(clip)))
            return 1f;

        float authoredSpeed = "run".equals(clip)
                ? gaitProfile.runSpeed()
                : gaitProfile.walkSpeed();
        float horizontalSpeed = FastMath.sqrt(
                velocity.x * velocity.x + velocity.z * velocity.z);
        // For example, walking at 3 with an authored walk speed of 2 gives rate 1.5. The 0.01
        // floor guards against a zero authored speed.
        return FastMath.clamp(
                horizontalSpeed / Math.max(0.01f, authoredSpeed), 0.5f, 3f);
    }

    /**
     * Starts an optional named action.
     *
     * @return true only when a baked clip of positive length exists
     */
    protected boolean playAction(String clip) {
        if (animComposer == null || clip == null || !animComposer.hasAnimClip(clip))
            return false;
        AnimClip baked = animComposer.getAnimClip(clip);
        float length = baked == null ? 0f : (float) baked.getLength();
        // A zero or negative length would give a zero timer and a division by zero in the speed
        // below.
        if (length <= 0f)
            return false; // Never take authority for a frozen zero-length action.
        actionClip = clip;
        actionTimer = actionDuration(clip, length);
        // The playback speed is scaled so the whole clip fits actionDuration. For example, a 1.2 s
        // clip given a 0.6 s duration plays at speed 2.
        animComposer.setCurrentAction(clip, "Default", false)
                .setSpeed(length / actionTimer);
        currentClip = clip;
        return true;
    }

    /**
     * Duration an action plays for; defaults to the clip's authored length.
     */
    protected float actionDuration(String clip, float authoredDuration) {
        return authoredDuration;
    }

    /**
     * Drives the optional baked animation composer from the current action and
     * movement, blending idle, walk and run clips for locomotion.
     */
    private void updateAnimation() {
        if (animComposer == null || !isAlive)
            return;
        if (actionTimer > 0f) {
            actionTimer -= lastTpf;
            if (actionTimer <= 0f)
                actionClip = null;
        }
        String want = desiredClip();
        boolean locomotion = "idle".equals(want)
                || "walk".equals(want)
                || "run".equals(want);
        if (locomotion && animComposer.hasAnimClip("idle")
                && animComposer.hasAnimClip("walk")) {
            if (locomotionSpace == null) {
                boolean hasRun = animComposer.hasAnimClip("run");
                // The blend axis is 0 = idle, 1 = walk, 2 = run, shortened to 0..1 when there is
                // no run clip. It is built once and reused.
                locomotionSpace = new LinearBlendSpace(0f, hasRun ? 2f : 1f);
                if (hasRun) {
                    animComposer.actionBlended("kindling-locomotion",
                            locomotionSpace, "idle", "walk", "run");
                } else {
                    animComposer.actionBlended("kindling-locomotion",
                            locomotionSpace, "idle", "walk");
                }
                // The smoothed blend weight below is the movement response;
                // switching tracks instantly avoids a second lag.
                if (hasRun) {
                    ((BlendableAction) animComposer.getAction("kindling-locomotion"))
                            .setTransitionLength(0.0);
                }
            }
            // The weight moves toward its target by min(1, 7·tpf) of the gap. At 60 fps that is
            // about 12% per frame. A frame longer than 1/7 s jumps straight to the target.
            float target = "run".equals(want) ? 2f : "walk".equals(want) ? 1f : 0f;
            locomotionWeight += (target - locomotionWeight) * Math.min(1f, lastTpf * 7f);
            locomotionSpace.setValue(locomotionWeight);
            // Playback speed follows the movement speed with the same smoothing.
            locomotionPlaybackRate += (locomotionPlaybackRate(want) - locomotionPlaybackRate)
                    * Math.min(1f, lastTpf * 7f);
            animComposer.getAction("kindling-locomotion").setSpeed(locomotionPlaybackRate);
            want = "kindling-locomotion";
        }
        // The composer is switched only when the wanted name changes, so a clip is not restarted
        // every frame. A name with neither a clip nor an action is ignored.
        if (!want.equals(currentClip) && (animComposer.hasAnimClip(want) || animComposer.hasAction(want))) {
            animComposer.setCurrentAction(want);
            currentClip = want;
        }
    }

    /**
     * Drives the damage flash. Materials with a HitFlash parameter get it set
     * directly; other materials get a tinted Color that is restored once the
     * flash ends.
     */
    private void applyDamageFlashVisuals() {
        if (model == null)
            return;
        boolean flashing = damageFlashTimer > 0f;
        // wasFlashing gives exactly one restore pass after the flash ends. After that, frames
        // without a flash skip the loop.
        if (!flashing && !wasFlashing)
            return;
        wasFlashing = flashing;

        for (int i = 0; i < geometries.size(); i++) {
            Geometry geom = geometries.get(i);
            Material mat = geom.getMaterial();
            if (mat.getMaterialDef().getMaterialParam("HitFlash") != null) {
                mat.setFloat("HitFlash",
                        FastMath.clamp(damageFlashTimer / DAMAGE_FLASH_DURATION, 0f, 1f));
            } else if (flashing) {
                float intensity = FastMath.clamp(damageFlashTimer / DAMAGE_FLASH_DURATION, 0f, 1f);
                // The tint runs from white at the moment of the hit to (1, 0.4, 0.4) as the timer
                // reaches zero. For example, with 0.25 s left of 0.5, intensity 0.5 gives (1, 0.7,
                // 0.7).
                mat.setColor("Color", new ColorRGBA(1f,
                        0.4f + 0.6f * intensity, 0.4f + 0.6f * intensity, 1f));
            } else {
                // A geometry with no recorded colour is restored to white.
                ColorRGBA originalColor = originalColors.getOrDefault(geom, ColorRGBA.White);
                mat.setColor("Color", originalColor);
            }
        }
    }

    // ===== PHYSICS =====
    // Gravity, per-axis collision and ground detection are hand-rolled here and
    // applied directly to the visual model.
    public void physicsUpdate(float tpf, ChunkManager world) {
        // A dead body keeps running physics only while its corpse timeline still settles under
        // gravity.
        if (!isAlive && (corpse == null || !corpse.settlesUnderGravity()))
            return;
        
        // Hand-rolled gravity. 
        isGrounded = checkIfGrounded(world);
        if (!isGrounded) {
            velocity.y = Math.max(velocity.y + GRAVITY * tpf, TERMINAL_VELOCITY);
        } else {
            // When grounded, only downward speed is cleared. Upward speed set by a leap on the
            // previous frame survives, so the body can leave the ground.
            velocity.y = Math.max(velocity.y, 0f);
        }
        wasGroundedThisFrame = isGrounded;
        // The ledge-step allowance resets every physics frame. moveAndCollide spends it on the
        // first successful step.
        stepBudget = true;

        // Pre-move X/Z feed both the settle-down check and the animation hold. The X, Y, Z passes
        // run separately so a block on one axis still lets the body slide along the others.
        float preX = position.x;
        float preZ = position.z;

        // Per-axis collision to allow smooth wall sliding.
        position = moveAndCollide(position, new Vector3f(velocity.x * tpf, 0, 0), 'x', world);
        position = moveAndCollide(position, new Vector3f(0, velocity.y * tpf, 0), 'y', world);
        position = moveAndCollide(position, new Vector3f(0, 0, velocity.z * tpf), 'z', world);

        // A grounded creature that moved settles down onto the highest support
        // under its whole footprint within step height.
        if (wasGroundedThisFrame && velocity.y <= 0f
                && (position.x != preX || position.z != preZ)) {
            // After horizontal motion, a grounded body snaps down to the highest support within
            // step height under its footprint, so it follows steps downward instead of falling off
            // them. The snap is only applied when it lowers the body and does not press into the
            // player.
            float offset = radius - 0.01f;
            float support = world.highestSupportTop(
                    position.x - offset, position.z - offset,
                    position.x + offset, position.z + offset,
                    position.y - BodyCollision.stepHeightFor(height),
                    position.y);
            if (!Float.isNaN(support)) {
                float supportedY = BodyCollision.stepTargetY(support);
                if (supportedY < position.y
                        && !blocksPlayerContact(position.x, position.y, position.z, position.x, supportedY, position.z)) {
                    position.y = supportedY;
                    velocity.y = 0f;
                    isGrounded = true;
                }
            }
        }

        float movedX = position.x - preX;
        float movedZ = position.z - preZ;

        // Small hold avoids snapping to idle during 0–1 frame velocity dropouts
        float movedDistanceSquared = movedX * movedX + movedZ * movedZ;
        // Movement counts if the distance moved is above 0.1 × tpf, that is, a speed above 0.1
        // units per second. At tpf 1/60 that is about 0.0017 units in the frame.
        if (movedDistanceSquared > 0.01f * tpf * tpf) {
            movingAnimationHold = 0.15f;
        } else {
            movingAnimationHold = Math.max(0f, movingAnimationHold - tpf);
        }

        updateTrampling(world);

        // Fall recovery — some creatures respawn somewhere specific
        if (position.y < -10) {
            // Fall recovery uses the override's position, or (0, 20, 0) when it returns null.
            // Velocity is cleared so the body does not keep its fall speed.
            Vector3f recovery = getFallRecoveryPosition(world);
            if (recovery != null) {
                position.set(recovery);
            } else
                position.set(0, 20, 0);
            velocity.set(0, 0, 0);
        }

        updateModelPosition();
    }

    /**
     * How heavily a moving creature wears the ground it walks over; wear is
     * applied once every TRAMPLE_STRIDE blocks travelled.
     */
    protected float trampleWeight = 0.25f;
    private static final float TRAMPLE_STRIDE = 2f;
    private float trampleDistance = 0f;
    private float lastTrampleX = Float.NaN, lastTrampleZ;

    private static final float GROUND_PROBE = 0.06f;

    private void updateTrampling(ChunkManager world) {
        if (!isAlive || !isGrounded || trampleWeight <= 0f) {
            // The NaN marker drops the reference point whenever the body is airborne, dead or
            // weightless, so distance covered off the ground is never counted.
            lastTrampleX = Float.NaN;
            return;
        }
        if (!Float.isNaN(lastTrampleX)) {
            float dx = position.x - lastTrampleX, dz = position.z - lastTrampleZ;
            trampleDistance += FastMath.sqrt(dx * dx + dz * dz);
        }
        lastTrampleX = position.x;
        lastTrampleZ = position.z;
        if (trampleDistance < TRAMPLE_STRIDE)
            return;
        // The leftover distance carries into the next stride. For example, 2.3 travelled applies
        // wear once and keeps 0.3.
        trampleDistance %= TRAMPLE_STRIDE;
        if (!(app instanceof Main main) || main.getChunkManager() == null)
            return;
        ChunkManager cm = main.getChunkManager();
        // Siege raiders tread at full weight.
        float weight = raidSpawned ? 1f : trampleWeight;
        // Wear is centred on the block just below the creature's feet.
        int cx = (int) FastMath.floor(position.x);
        // The 0.1 drop places the sample in the block under the feet rather than the one the feet
        // stand in.
        int cy = (int) FastMath.floor(position.y - 0.1f);
        int cz = (int) FastMath.floor(position.z);
        List<int[]> hits = cm.getWearStore().onStride(cm::getBlockAt, cx, cy, cz, weight);
        for (int[] cell : hits)
            cm.applyWear(cell[0], cell[1], cell[2], cell[3]);
    }

    /**
     * World position a creature teleports back to after falling out of the world.
     * Override to respawn somewhere specific (e.g., the starting village).
     *
     * @return respawn position, or null for the default (back to origin)
     */
    protected Vector3f getFallRecoveryPosition(ChunkManager world) {
        return new Vector3f(0, 20, 0);
    }

    /**
     * Drop chase state, stopping horizontal movement and resetting the wander
     * timer.
     */
    protected void endChase() {
        if (!wasChasing)
            return;
        wasChasing = false;
        velocity.x = 0;
        velocity.z = 0;
        setWanderTimer(0f);
    }

    /**
     * Turn the body toward a heading at a limited rate, using the last frame's
     * time step.
     */
    protected void turnTowards(float targetAngle) {
        turnTowards(targetAngle, lastTpf);
    }

    /** Turn as a function of elapsed time rather than frame count. */
    public void turnTowards(float targetAngle, float tpf) {
        if (model == null)
            return;
        float maxTurnRate = 3.2f; // radians/second
        // The turn rate is 3.2 rad/s, or about 0.053 rad per frame at 60 fps. A negative tpf turns
        // nothing.
        float maxTurn = maxTurnRate * Math.max(0f, tpf);
        Vector3f forward = model.getLocalRotation().mult(Vector3f.UNIT_Z);
        float currentAngle = FastMath.atan2(forward.x, forward.z);
        // The angle difference is wrapped into [−π, π] through atan2(sin, cos), so a body always
        // turns the short way. For example, from 170° to −170° it turns +20°, not −340°.
        float diff = FastMath.atan2(FastMath.sin(targetAngle - currentAngle),
                FastMath.cos(targetAngle - currentAngle));
        float step = FastMath.clamp(diff, -maxTurn, maxTurn);
        Quaternion previous = model.getLocalRotation().clone();
        Player playerForFacing = app instanceof Main main ? main.getPlayer() : null;
        float clearanceBeforeTurn = playerForFacing == null
                ? 0f
                : playerContactClearance(playerForFacing);
        // The new rotation is rebuilt as a pure yaw.
        model.setLocalRotation(new Quaternion().fromAngles(0, currentAngle + step, 0));
        // Undo a turn that would swing the body into the player.
        if (playerForFacing != null && !playerForFacing.isDead()
                && MobContact.blocks(
                        clearanceBeforeTurn, playerContactClearance(playerForFacing))) {
            // A turn is reverted when the swept body would close on a living player. Long bodies
            // therefore cannot rotate into the player.
            model.setLocalRotation(previous);
        }
    }

    protected void faceVelocity() {
        if (model == null)
            return;
        if (velocity.x != 0 || velocity.z != 0) {
            float targetAngle = FastMath.atan2(velocity.x, velocity.z);
            turnTowards(targetAngle, lastTpf);
        }
    }

    protected void moveTowardsPlayer(float tpf, Vector3f playerPos) {
        Vector3f dir = playerPos.subtract(position);
        dir.y = 0;
        if (dir.lengthSquared() > 0.001f) {
            dir.normalizeLocal();
            velocity.x = dir.x * pursuitSpeed();
            velocity.z = dir.z * pursuitSpeed();
            float targetAngle = FastMath.atan2(dir.x, dir.z);
            if (model != null)
                turnTowards(targetAngle, lastTpf);
        } else {
            velocity.x = 0;
            velocity.z = 0;
        }
    }

    protected static float horizontalDistance(Vector3f a, Vector3f b) {
        float dx = a.x - b.x;
        float dz = a.z - b.z;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    /** Default base speed; subclasses can pursue faster. */
    protected float pursuitSpeed() {
        return movementSpeed;
    }

    /**
     * Body hit test for arrows against a living creature.
     *
     * @return hit distance, or positive infinity when nothing is hit
     */
    public float raycastBody(Ray ray, float maxDistance) {
        if (!isAlive || model == null || maxDistance < 0f)
            return Float.POSITIVE_INFINITY;
        // The hit shape is built once from the model on first use and reused.
        if (hitShape == null)
            hitShape = new CreatureHitShape(model);
        return hitShape.raycast(ray, Math.min(maxDistance, ray.getLimit()));
    }

    // ===== HELPERS =====
    public BoundingBox getBoundingBox(Vector3f center) {
        float buffer = 0.01f;
        return new BoundingBox(
                center.add(0, height / 2, 0),
                radius - buffer,
                height / 2 - buffer,
                radius - buffer);
    }

    private boolean collidesAt(float x, float y, float z, ChunkManager world) {
        float horizontalBuffer = radius - 0.01f;
        float verticalBuffer = height / 2 - 0.01f;
        // y is the feet height; the test box is centred half a height above it and shrunk by 0.01
        // on each side.
        float centerY = y + height / 2;

        return world.isBoxColliding(
                x - horizontalBuffer, centerY - verticalBuffer, z - horizontalBuffer,
                x + horizontalBuffer, centerY + verticalBuffer, z + horizontalBuffer);
    }

    protected boolean checkIfGrounded(ChunkManager world) {
        // The grounded probe tests the body 0.06 below the feet.
        return collidesAt(position.x, position.y - GROUND_PROBE, position.z, world);
    }

    /**
     * Whether the creature was grounded at the start of this physics step,
     * before the per-axis moves.
     */
    protected boolean wasGroundedThisFrame = false;

    /**
     * Per-frame step budget: true until the body steps up one ledge this frame.
     */
    protected boolean stepBudget = true;

    /**
     * Headroom required above the current feet before a blocked creature leaps.
     */
    private static final float LEAP_CLEARANCE = 1.3f;
    /**
     * Upward launch speed when leaping a ledge.
     */
    private static final float LEAP_SPEED = 10f;

    /**
     * Whether this creature leaps ledges it cannot step up; subclasses can opt
     * out.
     */
    protected boolean canLeapLedges() {
        return true;
    }

    protected Vector3f moveAndCollide(Vector3f pos, Vector3f delta, char axis, ChunkManager world) {
        // An exact zero delta returns early. This also keeps invLen below from being 1/0.
        if (delta.equals(Vector3f.ZERO))
            return pos;

        // Movement is walked in steps of at most 0.05 so fast bodies cannot pass through a thin
        // block. For example, a fall at terminal velocity 60 with tpf 1/60 covers 1 unit, checked
        // as 20 sub-steps.
        float collisionStep = 0.05f;
        float remaining = delta.length();
        float invLen = 1f / remaining;
        float dirX = delta.x * invLen;
        float dirY = delta.y * invLen;
        float dirZ = delta.z * invLen;

        float currentX = pos.x;
        float currentY = pos.y;
        float currentZ = pos.z;

        while (remaining > 0) {
            float step = Math.min(collisionStep, remaining);
            float nextX = currentX + dirX * step;
            float nextY = currentY + dirY * step;
            float nextZ = currentZ + dirZ * step;

            // The player's body is checked before terrain at every sub-step. The creature stops at
            // the last position that did not close on the player, and that axis's velocity is
            // zeroed.
            if (blocksPlayerContact(currentX, currentY, currentZ, nextX, nextY, nextZ)) {
                if (axis == 'x')
                    velocity.x = 0;
                else if (axis == 'z')
                    velocity.z = 0;
                else
                    velocity.y = 0;
                return new Vector3f(currentX, currentY, currentZ);
            }

            if (collidesAt(nextX, nextY, nextZ, world)) {
                // Step up one ledge per frame, only while grounded and not rising
                boolean walkingIntoWall = axis == 'x' || axis == 'z';
                // Stepping up happens only on horizontal axes, at most once per frame
                // (stepBudget), and only if the body started the frame grounded and is not rising.
                // A jump or fall therefore never snaps up a ledge mid-air.
                if (walkingIntoWall && stepBudget && wasGroundedThisFrame && velocity.y <= 0f) {
                    float stepHeight = BodyCollision.stepHeightFor(height);
                    // The step needs free space at the raised height and a real support top within
                    // step height under the whole footprint. The raised position must also not
                    // close on the player.
                    if (!collidesAt(nextX, currentY + stepHeight, nextZ, world)) {
                        float offset = radius - 0.01f;
                        float support = world.highestSupportTop(
                                nextX - offset, nextZ - offset,
                                nextX + offset, nextZ + offset,
                                currentY, currentY + stepHeight);
                        if (!Float.isNaN(support)
                                && !blocksPlayerContact(
                                        currentX, currentY, currentZ, nextX,
                                        BodyCollision.stepTargetY(support), nextZ)) {
                            currentX = nextX;
                            currentY = BodyCollision.stepTargetY(support);
                            currentZ = nextZ;
                            velocity.y = 0f;
                            isGrounded = true;
                            stepBudget = false;
                            remaining -= step;
                            continue; // the step's safety checks passed; keep the motion
                        }
                    }
                }
                // A grounded creature blocked by a ledge with enough headroom
                // above it leaps instead of just stopping.
                if (walkingIntoWall && canLeapLedges() && wasGroundedThisFrame && velocity.y <= 0f
                        && !collidesAt(nextX, currentY + LEAP_CLEARANCE, nextZ, world)) {
                    // The leap only sets upward speed. The horizontal axis is still zeroed below,
                    // so the body rises on later frames and crosses the ledge on a later step.
                    velocity.y = LEAP_SPEED;
                }
                switch (axis) {
                    case 'x':
                        velocity.x = 0;
                        break;
                    case 'y':
                        velocity.y = 0;
                        // Only a downward Y hit counts as landing. Hitting a ceiling while rising
                        // just stops the climb.
                        if (dirY < 0)
                            isGrounded = true;
                        break;
                    case 'z':
                        velocity.z = 0;
                        break;
                }
                return new Vector3f(currentX, currentY, currentZ);
            }

            currentX = nextX;
            currentY = nextY;
            currentZ = nextZ;
            remaining -= step;
        }

        return new Vector3f(currentX, currentY, currentZ);
    }

    // ===== ARROWS =====

    /**
     * Arrows lodged in this creature; one arrow is dropped for each on death.
     */
    private int arrowsEmbedded = 0;

    /**
     * Cosmetic shafts attached to the visual model, capped at
     * MAX_EMBEDDED_ARROW_MODELS. The count above alone decides the arrows dropped.
     */
    private final List<Spatial> embeddedArrowModels = new ArrayList<>();
    private static final int MAX_EMBEDDED_ARROW_MODELS = 6;

    /**
     * The current hit came from a predator rather than the player. Its kill
     * drops no meat.
     */
    private boolean predatorBite = false;

    private static final float LEASH_RANGE = 9f;
    private static final float TROUGH_REACH = 1.5f;
    private static final float MEAL_INTERVAL = 22f;
    private static final float MEAL_DURATION = 6f;

    /**
     * Lodge an arrow in the body. The shaft rides the model as a cosmetic when
     * it can be attached; otherwise it is removed. The hit is counted either way,
     * also when no shaft is given.
     */
    public void embedArrow(Spatial shaft, Vector3f worldPoint) {
        // The hit is counted before any shaft checks, so every lodged arrow drops on death even
        // when its shaft is not shown.
        arrowsEmbedded++;
        if (shaft == null)
            return;
        Vector3f scale = model != null ? model.getWorldScale() : null;
        // Attaching requires a Node body, fewer than six shafts, and a scale with no near-zero
        // axis, because the local scale below divides by it.
        boolean canAttach = model instanceof Node && embeddedArrowModels.size() < MAX_EMBEDDED_ARROW_MODELS
                && scale != null
                && Math.abs(scale.x) > 0.0001f
                && Math.abs(scale.y) > 0.0001f
                && Math.abs(scale.z) > 0.0001f;
        if (!canAttach) {
            shaft.removeFromParent();
            return; // Counted, but not retained without bound or through singular scale.
        }
        Node body = (Node) model;
        // Keep the shaft's world placement: convert the hit point and flight
        // rotation into the body's local space and undo the body's scale.
        Quaternion flight = shaft.getWorldRotation().clone();
        // Attached first so worldToLocal and the body's world rotation convert into the frame the
        // shaft now lives in.
        body.attachChild(shaft);
        shaft.setLocalTranslation(body.worldToLocal(worldPoint, null));
        shaft.setLocalRotation(body.getWorldRotation().inverse().mult(flight));
        // Cancels the body's scale, so the shaft keeps its own size.
        shaft.setLocalScale(1f / scale.x, 1f / scale.y, 1f / scale.z);
        embeddedArrowModels.add(shaft);
    }

    public int getArrowsEmbedded() {
        return arrowsEmbedded;
    }

    /**
     * Drops the lodged arrows on death, to the ground or else to the player, and
     * removes the cosmetic shafts.
     */
    private void dropEmbeddedArrows(Main main, Player pl) {
        if (arrowsEmbedded > 0) {
            List<Item> arrows = new ArrayList<>();
            for (int i = 0; i < arrowsEmbedded; i++)
                arrows.add(Items.ARROW);
            List<Item> left = arrows;
            // spawnLoot returns the arrows it could not place. Those go to the player, or to the
            // loot queue when there is no player or the inventory is full.
            if (main.getGroundItems() != null)
                left = main.getGroundItems().spawnLoot(arrows, position.add(0, 0.3f, 0));
            for (Item it : left) {
                if (pl == null || !pl.getInventory().addItem(it, 1))
                    main.queueLoot(it);
            }
        }
        for (Spatial shaft : embeddedArrowModels)
            shaft.removeFromParent();
        embeddedArrowModels.clear();
        // Resetting the count keeps a second call from dropping the arrows again.
        arrowsEmbedded = 0;
    }

    // ===== HEALTH =====
    /**
     * Predator contact. The flag holds only during takeDamage's synchronous body,
     * so other callers never inherit it.
     */
    public void takePredatorDamage(float amount, Vector3f knockDir) {
        // The flag is cleared in finally, so an exception inside takeDamage cannot leave later
        // hits marked as predator kills.
        predatorBite = true;
        try {
            takeDamage(amount, knockDir);
        } finally {
            predatorBite = false;
        }
    }

    public void takeDamage(float amt, Vector3f knockDir) {
        // NaN, infinite, zero and negative damage are all ignored, as is any hit on a dead
        // creature.
        if (!isAlive || !Float.isFinite(amt) || amt <= 0)
            return;
        health -= amt;
        damageFlashTimer = DAMAGE_FLASH_DURATION;
        // The caller's vector is copied before it is flattened and normalised. A null direction
        // becomes a zero vector.
        knockDir = knockDir == null ? new Vector3f() : knockDir.clone();
        knockDir.y = 0;
        knockDir.normalizeLocal();
        // Hits push only horizontally; a falling body keeps its downward speed,
        // while any upward speed is dropped.
        float scale = knockbackScale();
        float horizontalKnockback = 5f * scale;
        // Keeps only downward vertical speed. A falling body keeps falling, while upward speed is
        // cancelled by the knockback.
        float verticalKnockback = Math.min(velocity.y, 0f);
        knockback.set(knockDir.mult(horizontalKnockback));
        knockback.y = verticalKnockback;
        // knockbackScale stretches both push speed and duration. For example, a scale of 2 gives
        // speed 10 for 0.6 s.
        knockbackTimer = 0.3f * scale;
        panicTimer = PANIC_DURATION;
        panicFrom.set(knockDir.x, 0f, knockDir.z);

        if (health <= 0)
            die();
    }

    public void die() {
        if (!isAlive)
            return;
        // Cleared first so a re-entrant or repeated die call returns at the guard above.
        isAlive = false;
        // Kill every existing motion source at once so nothing keeps dragging
        // the newly dead body.
        velocity.x = 0f;
        velocity.z = 0f;
        knockback.set(0f, 0f, 0f);
        knockbackTimer = 0f;
        Main main = (Main) app;
        Player pl = main.getPlayer();
        List<Item> drops = finalLoot();
        // Only these item names count as slaughter meat that earns an extra animal blood drop.
        boolean slaughteredMeat = drops.stream().anyMatch(item -> switch (item.getName()) {
            case "mutton", "rawBoarMeat", "rawBearMeat", "rawWolfMeat", "rawChicken", "rawFowl", "beef" -> true;
            default -> false;
        });
        if (slaughteredMeat) {
            // Meat drops come with animal blood.
            drops = new ArrayList<>(drops);
            drops.add(Items.ANIMAL_BLOOD);
        }
        // A predator's kill leaves no meat
        if (predatorBite)
            drops = drops.stream().filter(item -> !Predation.isMeat(item)).toList();
        // Whatever spawnLoot does not place on the ground goes to the player. Coins go to the
        // purse, and anything the inventory refuses is queued.
        List<Item> left = drops;
        if (!drops.isEmpty() && main.getGroundItems() != null)
            left = main.getGroundItems().spawnLoot(drops, position.add(0, 0.3f, 0));
        for (Item it : left) {
            if (pl == null) {
                main.queueLoot(it);
            } else if (CoinItem.is(it)) {
                pl.getPurse().add(1); // coin is carried in the purse, not stacked
            } else if (!pl.getInventory().addItem(it, 1)) {
                main.queueLoot(it);
            }
        }
        dropEmbeddedArrows(main, pl);
        if (isStock && main.getChunkManager() != null) {
            PenRecord pen = main.getChunkManager().getPenStore().get(penX, penY, penZ);
            if (pen != null) {
                // Bring the pen's herd up to date before removing this animal
                // from its count.
                HerdMath.resolve(pen, main.getAbsoluteGameSeconds());
                // The herd is brought up to date before the decrement. Heads are removed before
                // rams, and the counts are then clamped.
                if (pen.head > 0)
                    pen.head--;
                else if (pen.rams > 0)
                    pen.rams--;
                HerdMath.clampAll(pen);
            }
        }
        // Hold the body briefly where it fell rather than blinking it out;
        // updateCorpse settles and sinks it.
        corpse = new CorpseTimeline(playDeathClip(), height + 0.6f);
    }

    /**
     * Plays the death clip once when the creature has one.
     *
     * @return clip length in seconds, or 0 for a static corpse
     */
    private float playDeathClip() {
        if (animComposer == null || !animComposer.hasAnimClip(DEATH_CLIP))
            return 0f;
        animComposer.setCurrentAction(DEATH_CLIP, "Default", false);
        currentClip = DEATH_CLIP;
        AnimClip clip = animComposer.getAnimClip(DEATH_CLIP);
        return clip != null ? (float) clip.getLength() : 0f;
    }

    /** Advances the post-death timeline (playing clip, then sinking). */
    public void updateCorpse(float tpf) {
        if (isAlive || corpse == null)
            return;
        lastTpf = tpf;
        corpse.advance(tpf);
        if (damageFlashTimer > 0f)
            damageFlashTimer -= tpf;
        applyDamageFlashVisuals();
        updateModelPosition();
        // The sink offset is applied after the model has been placed for this frame.
        float sink = corpse.sinkOffset();
        if (model != null && sink > 0f)
            model.move(0f, -sink, 0f);
    }

    public boolean isCorpseFinished() {
        // A dead creature with no corpse timeline counts as finished at once.
        return !isAlive && (corpse == null || corpse.isFinished());
    }

    // ===== GETTERS/SETTERS =====
    public float getWanderTimer() {
        return wanderTimer;
    }

    public void setWanderTimer(float time) {
        wanderTimer = time;
    }

    public Vector3f getWanderDirection() {
        return wanderDir;
    }

    public void setWanderDirection(Vector3f dir) {
        wanderDir.set(dir);
    }

    public Vector3f getVelocity() {
        return velocity;
    }

    public float getMovementSpeed() {
        return movementSpeed;
    }

    /**
     * The full slaughter haul, resolved once on death. A stock creature uses its
     * SpeciesSpec's drops when any resolve; everything else keeps its
     * class-defined loot.
     */
    private List<Item> finalLoot() {
        if (isStock && stockSpecies != null) {
            List<Item> out = new ArrayList<>();
            for (String n : stockSpecies.slaughterDrops()) {
                Item it = Item.getByName(n);
                if (it != null)
                    out.add(it);
            }
            // If none of the species' drop names resolve to items, the class loot is used instead.
            return out.isEmpty() ? dropLoot() : out;
        }
        return dropLoot();
    }

    protected abstract List<Item> dropLoot();

    protected abstract void updateModelPosition();

    // ===== AI =====
    protected void runAI(float tpf) {
        // Order sets precedence: panic flight, then following held feed, then pen tending, then
        // random roaming.
        if (panicTimer > 0f) {
            panicTimer -= tpf;
            // Non-hostile creatures flee after a hit, except persistent ones
            // without a stock species.
            if ((!isPersistent || stockSpecies != null) && !isHostile) {
                // Flight runs along the last hit's horizontal direction. Hostile creatures, and
                // persistent ones without a stock species, skip it and carry on with the rest of
                // the AI.
                velocity.x = panicFrom.x * fleeSpeed();
                velocity.z = panicFrom.z * fleeSpeed();
                faceVelocity();
                setWanderTimer(0f);
                return;
            }
        }
        if (followFeed(tpf))
            return; // feed in hand: the animal comes to it
        if (tendPen(tpf))
            return; // penned stock feeds itself
        RoamingAI.updateRandomMovement(this, tpf);
    }

    // ===== PEN TENDING =====
    // A penned animal eats at its pen's trough, walks back when it strays too
    // far, and otherwise wanders like any wild grazer.
    /** Seconds until the next meal. */
    private float mealTimer = 0f;
    /** Remaining seconds of an active meal. */
    private float eatingTimer = 0f;

    /**
     * Returns true when penned behaviour owns this frame.
     */
    private boolean tendPen(float tpf) {
        if (!isStock)
            return false;
        // The trough is the centre of the pen block at the animal's own height, so only horizontal
        // distance matters.
        Vector3f trough = new Vector3f(penX + 0.5f, position.y, penZ + 0.5f);
        float dist = horizontalDistance(position, trough);
        // A meal in progress holds position at the trough.
        if (eatingTimer > 0f) {
            eatingTimer -= tpf;
            velocity.x = 0f;
            velocity.z = 0f;
            setWanderTimer(0f);
            return true;
        }
        mealTimer -= tpf;
        boolean hungry = mealTimer <= 0f;
        boolean strayed = dist > LEASH_RANGE;
        if (!hungry && !strayed)
            return false; // fed and herded: free to wander the grass
        if (dist <= TROUGH_REACH) {
            // Settle in and eat. The position offset keeps two beasts at one
            // trough out of lockstep.
            eatingTimer = MEAL_DURATION;
            // Java's % keeps the sign, so the offset lies in (−7, 7). For example, x + z = 13.7
            // gives 22 + 6.7 = 28.7 s, and x + z = −3 gives 19 s.
            mealTimer = MEAL_INTERVAL + (position.x + position.z) % 7f;
            return true;
        }
        // Straight back to the trough - deliberately simple shepherding.
        moveTowardsPlayer(tpf, trough);
        // Resetting the wander timer means wandering picks a fresh direction once penned behaviour
        // lets go.
        setWanderTimer(0f);
        return true;
    }

    // ===== SHEARING =====
    /**
     * Whether this creature has been shorn.
     */
    private boolean shorn = false;

    public void setShorn(boolean shorn) {
        this.shorn = shorn;
    }

    public boolean isShorn() {
        return shorn;
    }

    // ===== WILD FEEDING =====
    // An animal follows a player who holds a feed its species accepts.
    /** Beyond this distance from the player the lure breaks. */
    private static final float LURE_RANGE = 7f;

    private static final float LURE_STOP = 1.6f;

    /**
     * Returns true when following the player's held feed owns this frame.
     */
    private boolean followFeed(float tpf) {
        if (stockSpecies == null || !(app instanceof Main main))
            return false;
        Player p = main.getPlayer();
        // Every way the lure can break goes through endFollow, which returns false so the
        // remaining AI runs this frame.
        if (p == null || p.isDead())
            return endFollow();
        Item held = p.getSelectedItem();
        if (held == null || !stockSpecies.acceptsFeed(held.getName()))
            return endFollow();
        float dist = horizontalDistance(position, p.getPosition());
        if (dist > LURE_RANGE)
            return endFollow();
        // Inside LURE_STOP the animal waits in place. Otherwise it walks toward the player.
        wasFollowing = true;
        if (dist <= LURE_STOP) {
            velocity.x = 0f;
            velocity.z = 0f;
            setWanderTimer(0f);
            return true;
        }
        moveTowardsPlayer(tpf, p.getPosition());
        setWanderTimer(0f);
        return true;
    }

    private boolean wasFollowing = false;

    /** Drop follow state when the lure breaks, leaving later AI to settle velocity. */
    private boolean endFollow() {
        if (wasFollowing) {
            wasFollowing = false;
            setWanderTimer(0f);
        }
        return false;
    }

    /**
     * The burst lasts while panicTimer is above 5 − 1.5 = 3.5. For example, with movementSpeed 2
     * the creature runs at 7 for the first 1.5 s, then at 4.6.
     */
    private float fleeSpeed() {
        // Sprint for the first moments of a panic, then run at a steadier pace.
        if (panicTimer > PANIC_DURATION - PANIC_BURST_SECONDS) {
            return Math.max(4.8f, movementSpeed * 3.5f);
        }
        return Math.max(3.6f, movementSpeed * 2.3f);
    }

    // ===== GETTERS =====
    public Spatial getModel() {
        return model;
    }

    public float getRadius() {
        return radius;
    }

    public float getHeight() {
        return height;
    }

    private boolean blocksPlayerContact(float currentX, float currentY, float currentZ,
            float candidateX, float candidateY, float candidateZ) {
        Player player = app instanceof Main main ? main.getPlayer() : null;
        return isAlive && player != null && !player.isDead()
                && MobContact.blocks(
                        contactClearance(currentX, currentY, currentZ, player.getPosition()),
                        contactClearance(candidateX, candidateY, candidateZ, player.getPosition()));
    }

    /** Signed gap from the collider's actual projected feet to the player's feet. */
    private float contactClearance(float bodyX, float bodyY, float bodyZ, Vector3f playerFeet) {
        MobContact body = contactBody;
        // Without a bound from the model, the contact body falls back to a centred box of radius
        // by height.
        if (body == null)
            body = new MobContact(0f, 0f, radius, radius, 0f, height);
        Quaternion rotation = model == null ? Quaternion.IDENTITY : model.getLocalRotation();
        // This takes the yaw sine and cosine from the body's rotation. For a pure yaw quaternion
        // (x = z = 0, w = cos(θ/2), y = sin(θ/2)), 2wy is sin θ and 1 − 2y² is cos θ.
        float sine = 2f * (rotation.getW() * rotation.getY() + rotation.getX() * rotation.getZ());
        float cosine = 1f - 2f * (rotation.getY() * rotation.getY() + rotation.getX() * rotation.getX());
        return body.clearance(bodyX, bodyY, bodyZ, sine, cosine,
                playerFeet.x, playerFeet.y, playerFeet.z);
    }

    public float playerContactClearance(Player player) {
        return contactClearance(position.x, position.y, position.z, player.getPosition());
    }

    /**
     * Melee is reachable either within the creature's attack radius or when its
     * body collider nearly touches the player.
     */
    protected boolean inMeleeRange(Player player) {
        // Either the attack radius or near contact (clearance of 0.25 or less) counts, so long
        // bodies can still strike.
        return player != null
                && (position.distance(player.getPosition()) <= attackRange
                        || playerContactClearance(player) <= 0.25f);
    }

    /** Whether this creature's body blocks the player moving from one position to another. */
    public boolean blocksPlayerMove(Vector3f from, Vector3f to) {
        // The creature stays where it is; the two player positions are compared against its
        // current body.
        return isAlive && MobContact.blocks(
                contactClearance(position.x, position.y, position.z, from),
                contactClearance(position.x, position.y, position.z, to));
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public Vector3f getPosition() {
        return position;
    }

    public boolean isAlive() {
        return isAlive;
    }
}
