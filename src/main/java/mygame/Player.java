package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;

import mygame.audio.FootstepCadence;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BoxShapeBlock;
import mygame.creatures.CreatureManager;
import mygame.inventory.ArmorSlot;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;
import mygame.render.PlayerAvatar;
import mygame.settings.WorldRules;
import mygame.util.SprintLatch;
import mygame.water.WaterSurface;
import mygame.world.BenchSeating;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;
import mygame.world.PlacementHeight;

public class Player implements ArmorSlot {

    private final Main main;

    private Node playerModel;

    private static final float GRAVITY     = -40f;
    private static final float JUMP_FORCE  = 10f;
    private static final float MOVE_SPEED  = 3.5f;
    /** Swimming is slower than walking. */
    private static final float SWIM_SPEED = 1.75f;
    private static final float SPRINT_MULTIPLIER = 1.65f;

    /** How the player died. Passed to the death screen. */
    public enum DeathCause {
        /** Default — fall damage and other environmental damage. */
        GENERIC,
        /** Killed by the Stalker. */
        STALKER,
        /** Killed by a wolf attack. */
        WOLF
    }
    /** Unarmed melee damage; the held item's bonus stacks on top of it. */
    private float baseDamage = 2f;

    public static final float   BLOCK_SIZE    = 1f;
    public static final float   PLAYER_RADIUS = 0.3f;
    public static final float PLAYER_HEIGHT = 1.8f;

    private float hungerTimer = 0f;
    private static final float HUNGER_DECREASE_INTERVAL = 5f; 
    private static final float HUNGER_DECREASE_AMOUNT = 1f;

    private boolean isShiftHeld = false;

    /** How far the eyes drop when crouching (sneak). Standing 1.53 → ~1.08. */
    static final float CROUCH_EYE_DROP = 0.45f;
    /** 0 = fully standing, 1 = fully crouched. Eased toward the target each frame. */
    private float crouchBlend;

    private final SprintLatch sprintLatch = new SprintLatch();

    private float healTimer = 0f;
    private static final float HEAL_INTERVAL = 2.5f; 
    private static final float HEAL_AMOUNT = 1f;
    
    private float starvationTimer = 0f;
    private static final float STARVATION_INTERVAL = 2f;
    private static final float STARVATION_DAMAGE = 1f;

    // Knockback: horizontal boost applied for a brief window after taking damage
    private float knockbackTimer = 0f;
    private static final float KNOCKBACK_DURATION = 0.3f;
    // Roots hold the player briefly. Timers only extend, never shorten.
    private float rootTimer = 0f;
    /** Control denial; while it runs the player also counts as rooted. */
    private float stunTimer = 0f;

    // Player stats
    private float health = 100f;
    private float maxHealth = 100f;
    private float hunger = 100f;
    private float maxHunger = 100f;

    /** Swimming: breath drains while the player's eyes are under water, recovers
     *  on land, and once it runs out the player drowns in timed health ticks. */
    private float breath = 100f;
    private float maxBreath = 100f;
    private float drownTimer = 0f;
    private static final float BREATH_DRAIN = 12f;     // 100 air ≈ 8.3 s submerged
    private static final float BREATH_RECOVER = 45f;   // a short time on land refills
    private static final float DROWN_INTERVAL = 1f;
    private static final float DROWN_DAMAGE = 5f;

    /** Recomputed every frame from the voxel under the torso. */
    private boolean inWater = false;
    /** Recomputed every frame from the voxel grid; a ladder overlaps the body. */
    private boolean onLadder = false;

    // Fall distance tracking for fall damage.
    private float fallPeakY = Float.NaN;
    private static final float SAFE_FALL_BLOCKS = 3f;
    private static final float FALL_DAMAGE_PER_BLOCK = 10f;
    /** Climb speed on ladders (slightly slower than walking). */
    private static final float CLIMB_SPEED = 3.2f;
    /** Height above the feet checked for a ladder while climbing up. */
    private static final float CLIMB_LOOK_AHEAD = 11f / 16f;

    // Death
    private boolean isDead = false;

    private final SimpleApplication app;
    private final Inventory inventory;
    private final FootstepCadence footstepCadence;

    private Vector3f position   = new Vector3f(4f, 5f, 4f);
    private Vector3f velocity   = new Vector3f(0f, 0f, 0f);
    private Vector3f seatedBench, seatApproach;
    private BenchSeating.Pose seatPose;
    private float seatInputDelay;
    private Quaternion rotation = new Quaternion();
    private boolean isGrounded  = false;

    private PlayerAvatar avatar;
    private Geometry collisionDebugBox;
    /** Planar speed actually moved this frame and vertical speed, for body animation. */
    private final Vector3f avatarVelocity = new Vector3f();

    /** Whether the player stood on solid ground at the start of this frame.
     *  Captured before the axis moves so it stays correct mid-frame. */
    private boolean wasGroundedThisFrame = false;
    /** Caps automatic step-ups to one per frame (no multi-level climbing). */
    private boolean stepBudget = true;
    /** Y-lift applied by stepping during this frame, banked into the camera lag. */
    private float stepLift = 0f;
    /** Visual-only Y offset for the camera, easing to zero after a step. */
    private float camYLag = 0f;
    private static final float CAM_LAG_RATE = 18f; // exponential catch-up, per second
    private static final float CAM_LAG_EPS = 0.0005f;

    /** Accumulate the latest step-lift into the camera lag and ease it toward zero. */
    private void tickCameraLag(float tpf) {
        // Lift from every step this frame is folded in before easing, and stepLift is cleared so
        // it is counted once.
        camYLag += stepLift;
        stepLift = 0f;
        // Cap runaway accumulation so big rolling terrain steps can't desync the camera.
        float max = 11f / 16f;
        // The cap is ±0.6875, one step height.
        camYLag = Math.max(-max, Math.min(max, camYLag));
        // At 60 fps (tpf ≈ 0.0167) each frame keeps exp(-0.3) ≈ 74% of the offset.
        camYLag *= FastMath.exp(-tpf * CAM_LAG_RATE);
        // Snapping tiny residues to zero lets getCamYLag report exactly 0 once a step has settled.
        if (Math.abs(camYLag) < CAM_LAG_EPS) camYLag = 0f;
    }

    /** Current eased step-lift to add to the camera's Y (0 unless a step is settling). */
    public float getCamYLag() { return camYLag; }

    public Player(Main main, Inventory inventory) {
        this.main = main;
        this.app = main;
        this.inventory = inventory;
        // Footstep timing is seeded from the world seed.
        this.footstepCadence = new FootstepCadence(WorldState.getCurrentSeed());
        this.playerModel = new Node("PlayerNode");
    }

    /** Hide or show this entire player node. */
    public void setVisible(boolean visible) {
        if (playerModel != null) {
            playerModel.setCullHint(visible
                    ? com.jme3.scene.Spatial.CullHint.Never
                    : com.jme3.scene.Spatial.CullHint.Always);
        }
    }

    public void detachModel() {
        if (playerModel != null) playerModel.removeFromParent();
    }

    public void setShiftHeld(boolean shift) {
        this.isShiftHeld = shift;
    }

    public void setSprinting(boolean sprinting) { sprintLatch.set(sprinting); }
    /** Flip the latched sprint state. */
    public void toggleSprint() { sprintLatch.toggle(); }
    public boolean isSprinting() { return sprintLatch.isSprinting(); }

    public void initializePlayerGeometry(SimpleApplication app) {
        avatar = new PlayerAvatar(app.getAssetManager());
        avatar.getNode().addControl(
                new mygame.render.ActorLighting(main, PLAYER_HEIGHT));
        for (mygame.items.ArmorPiece piece : mygame.items.ArmorPiece.values()) {
            // Armor set before the avatar existed is applied here, since setEquippedPiece skips
            // the avatar while it is null.
            avatar.setArmorPiece(piece, equipped.get(piece));
        }

        // Half-extents 0.3, 0.9, 0.3 give a 0.6 × 1.8 × 0.6 box, matching PLAYER_RADIUS and
        // PLAYER_HEIGHT.
        Box box = new Box(PLAYER_RADIUS, PLAYER_HEIGHT / 2f, PLAYER_RADIUS);
        Material debugMat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        debugMat.setColor("Color", ColorRGBA.Green);
        debugMat.getAdditionalRenderState().setWireframe(true);
        collisionDebugBox = new Geometry("PlayerCollisionBox", box);
        collisionDebugBox.setMaterial(debugMat);
        collisionDebugBox.setCullHint(com.jme3.scene.Spatial.CullHint.Always);
        setBodyVisible(false);

        updatePlayerGeometry();
        playerModel.attachChild(avatar.getNode());
        playerModel.attachChild(collisionDebugBox);
        app.getRootNode().attachChild(playerModel);
    }

    // Called once per frame.
    public void update(float tpf, Vector3f forwardDir, Vector3f backwardDir, Vector3f leftDir, Vector3f rightDir, boolean jump, ChunkManager world) {
        // Stun is sampled before its timer ticks down, so input is still denied on the frame the
        // stun runs out.
        boolean stunned = isStunned();
        stunTimer = rootRemaining(stunTimer, tpf);
        if (stunned) {
            forwardDir = backwardDir = leftDir = rightDir = null;
            jump = false;
        }
        // Crouch eases before any early return, so it also relaxes while riding, seated or dead.
        updateCrouch(tpf);

        // Riding movement is owned by Main through the Watercraft entity.
        if (main.isRidingWatercraft()) {
            // Clearing the fall peak stops the height held while riding from counting as a fall
            // once riding ends.
            fallPeakY = Float.NaN;
            velocity.set(0, 0, 0);
            avatarVelocity.set(0, 0, 0);
            isGrounded = true;
            onLadder = false;
            inWater = false;
            updateEating(tpf);
            updateSurvivalNeeds(tpf, false, false);
            updatePlayerGeometry();
            if (health <= 0 && !isDead) die(DeathCause.GENERIC);
            return;
        }

        if (isSeated()) {
            seatInputDelay = Math.max(0, seatInputDelay - tpf);
            Block seat = world.getBlockAt(seatedBench);
            // The seat is treated as gone once the cell no longer holds a seat-shaped box block.
            boolean removed = !(seat instanceof BoxShapeBlock box && box.isSeat());
            boolean leave = seatInputDelay == 0 && (jump || forwardDir != null || backwardDir != null
                    || leftDir != null || rightDir != null);
            if (removed || leave) {
                // A failed stand keeps the player seated when they only asked to leave. When the
                // bench is gone, the seat is dropped anyway.
                if (!standFromBench(world) && removed) {
                    seatedBench = null;
                    seatPose = null;
                }
            }
            if (isSeated()) {
                // The seated branch pins the body in place, so falls, ladders and the torso water
                // test do not apply. The eye point is still tested, so a flooded bench drowns.
                fallPeakY = Float.NaN;
                velocity.set(0, 0, 0);
                avatarVelocity.set(0, 0, 0);
                isGrounded = true; onLadder = false; inWater = false;
                updateEating(tpf);
                updateSurvivalNeeds(tpf, false, WaterSurface.contains(
                        world, position.x, position.y + getEyeHeight(), position.z));
                updatePlayerGeometry();
                if (health <= 0 && !isDead) die(DeathCause.GENERIC);
                return;
            }
        }

        // Never simulate the player against terrain that is not loaded yet.
        int pcx = Math.floorDiv((int) Math.floor(position.x), ChunkData.CHUNK_SIZE);
        int pcz = Math.floorDiv((int) Math.floor(position.z), ChunkData.CHUNK_SIZE);
        if (!world.isChunkLoaded(pcx, pcz)) {
            avatarVelocity.set(0, 0, 0);
            updatePlayerGeometry();
            return;
        }

        if (worldRules().isCreative()) {
            fallPeakY = Float.NaN;
            updateCreativeFlight(tpf, forwardDir, backwardDir, leftDir, rightDir, jump, world);
            updateEating(tpf);
            updateSurvivalNeeds(tpf, false, false);
            updatePlayerGeometry();
            return;
        }

        // inWater tests the torso; eyesUnder tests the eye point.
        isGrounded = checkIfGrounded(world);
        // The torso sample sits 0.5 above the feet, so a foot in shallow water does not count as
        // swimming.
        inWater = WaterSurface.contains(world, position.x, position.y + 0.5f, position.z);
        boolean eyesUnder = WaterSurface.contains(
                world, position.x, position.y + getEyeHeight(), position.z);
        Vector3f swimInput = new Vector3f();
        if (forwardDir != null) swimInput.addLocal(forwardDir);
        if (backwardDir != null) swimInput.addLocal(backwardDir);
        if (leftDir != null) swimInput.addLocal(leftDir);
        if (rightDir != null) swimInput.addLocal(rightDir);

        // Water takes priority, so a ladder under water gives no climb state.
        onLadder = !inWater && ladderOverlapsBody(world);
        // This pass runs before movement, so it updates the fall peak from the starting height.
        trackFall(isGrounded, inWater || onLadder);

        // A fatal fall ends this frame's simulation.
        if (isDead) return;

        if (onLadder) {
            // A ladder counts as support, so no fall accumulates while on it.
            isGrounded = true;
            // While stunned the player hangs on the ladder. Climbing up stops once no ladder is
            // found 11/16 above the feet.
            velocity.y = stunned ? 0 : climbVelocity(jump || forwardDir != null, isShiftHeld,
                    ladderOverlapsBody(world, position.y + CLIMB_LOOK_AHEAD));
        } else if (inWater) {
            /* Slow sink; jump strokes toward the surface, or lifts out onto
               the shore when the stroke is aimed at a reachable bank. */
            velocity.y = Math.max(velocity.y + GRAVITY * 0.25f * tpf, -3.0f);
            if (jump) {
                float surface = WaterSurface.columnHeightAt(
                        world, position.x, (int) Math.floor(position.y + 0.5f), position.z);
                boolean shore = !eyesUnder && canSwimToShore(world, swimInput, surface);
                // A stroke aims for the surface minus 0.51 within one frame, clamped to 0..3.4.
                // For example, surface 5, feet 4 and tpf 0.016 give 30.6, which clamps to 3.4. The
                // 0.001 floor guards against a zero tpf.
                velocity.y = shore ? 8.5f
                        : Math.min(3.4f, Math.max(0f,
                                (surface - 0.51f - position.y)
                                        / Math.max(0.001f, tpf)));
            }
        } else if (!isGrounded) {
            velocity.y += GRAVITY * tpf;
            velocity.y = Math.max(velocity.y, -60f);
        }

        Vector3f input = new Vector3f();
        if (forwardDir  != null) input.addLocal(forwardDir);
        if (backwardDir != null) input.addLocal(backwardDir);
        if (leftDir     != null) input.addLocal(leftDir);
        if (rightDir    != null) input.addLocal(rightDir);

        if (input.length() > 0) {
            input.normalizeLocal();
            float speed = inWater ? SWIM_SPEED : MOVE_SPEED;
            // Sneaking gives 3.5 * 0.3 = 1.05 and sprinting gives 3.5 * 1.65 = 5.775. Sprint never
            // applies while swimming.
            if (isShiftHeld) speed *= 0.3f;
            else if (!inWater && sprintLatch.isSprinting()) speed *= SPRINT_MULTIPLIER;
            input.multLocal(speed);
        }

        // This is computed before knockback ticks down, so the last knockback frame still counts
        // as not driven by the player.
        boolean playerDrivenMovement = knockbackTimer <= 0f && !isRooted() && input.lengthSquared() > 0f;
        // During knockback the walk input is skipped, so the knock velocity set in takeDamage
        // carries the body. Root does not zero it there.
        if (knockbackTimer > 0f) knockbackTimer -= tpf;
        else applyWalkInput(velocity, input);
        // The root ticks down after applyWalkInput, so its final frame still holds the player.
        rootTimer = rootRemaining(rootTimer, tpf);

        // Jump only from solid ground. Water uses its own stroke above, and a
        // ladder overlap must never add an upward velocity that survives exit.
        if (jump && isGrounded && !inWater && !onLadder) { velocity.y = JUMP_FORCE; isGrounded = false; }

        float previousX = position.x;
        float previousZ = position.z;

        // === Axis sweep with autostep ===============================================
        // Fresh grounding for this frame (set above, before movement), and a single
        // step-up budget. Step-up applies only while walking horizontally on solid,
        // non-swimming ground, and never while rising (jump / ladder / water stroke).
        wasGroundedThisFrame = isGrounded;
        stepBudget = true;

        // Each axis moves and collides on its own, so a blocked axis stops while the others keep
        // sliding along the wall. The order is x, then y, then z.
        position = moveAndCollide(position, new Vector3f(velocity.x * tpf, 0f, 0f), 'x', world);
        position = moveAndCollide(position, new Vector3f(0f, velocity.y * tpf, 0f), 'y', world);
        position = moveAndCollide(position, new Vector3f(0f, 0f, velocity.z * tpf), 'z', world);

        float movedX = position.x - previousX;
        float movedZ = position.z - previousZ;
        // The horizontal speed comes from the real displacement, so walking into a wall animates
        // as standing still.
        avatarVelocity.set(tpf > 0 ? movedX / tpf : 0, velocity.y, tpf > 0 ? movedZ / tpf : 0);

        // After walking on the ground, snap down onto the highest support within
        // the step band below the feet so small descents don't turn into falls.
        if (wasGroundedThisFrame && velocity.y <= 0f && (movedX != 0f || movedZ != 0f) && !inWater) {
            // This half-width equals 0.3f - 0.01f in float, the same buffered radius
            // getBoundingBox uses.
            float ext = PLAYER_RADIUS - 0.01f;
            // The snap band equals the autostep height, 11/16 = 0.6875.
            float band = 11f / 16f;
            float top = world.highestSupportTop(position.x - ext, position.z - ext,
                    position.x + ext, position.z + ext,
                    position.y - band, position.y);
            if (!Float.isNaN(top)) {
                float stepY = BodyCollision.stepTargetY(top);
                if (stepY < position.y && !mobBlocksMove(position.x, position.y, position.z,
                                                       position.x, stepY, position.z)) {
                    // A descent banks a negative lift, so the camera eases down instead of
                    // dropping.
                    stepLift += stepY - position.y;
                    position.y = stepY;
                    velocity.y = 0f;
                    isGrounded = true;
                }
            }
        }

        tickCameraLag(tpf);
        // The second pass sees the post-move height, so a landing this frame applies fall damage
        // now.
        trackFall(checkIfGrounded(world),
                WaterSurface.contains(world, position.x, position.y + 0.5f, position.z)
                        || ladderOverlapsBody(world));
        if (isDead) { updatePlayerGeometry(); return; }

        boolean sprintingFootstep = sprintLatch.isSprinting() && !isShiftHeld;
        String footstep = footstepCadence.update(
                FastMath.sqrt(movedX * movedX + movedZ * movedZ),
                isGrounded && !inWater && playerDrivenMovement, sprintingFootstep);
        if (footstep != null) {
            main.playSfx(footstep, null, sprintingFootstep ? 0.34f : 0.27f);
            /* Wear the block under the foot; rain speeds the wear up. */
            int sx = (int) FastMath.floor(position.x);
            // Sampling 0.1 below the feet picks the block stood on rather than the air cell at the
            // feet.
            int sy = (int) FastMath.floor(position.y - 0.1f);
            int sz = (int) FastMath.floor(position.z);
            // Without a weather manager the rate is 1. Full rain (strength 1) doubles the wear.
            float wearRate = 1f + (main.getWeatherManager() != null
                    ? main.getWeatherManager().getRainStrength() : 0f);
            for (int[] crossing : world.getWearStore().onStride(
                    world::getBlockAt, sx, sy, sz, wearRate)) {
                world.applyWear(crossing[0], crossing[1], crossing[2], crossing[3]);
            }
        }

        // Falling below y = -10 returns the player to a safe spawn. The fall peak is cleared so
        // the teleport does no fall damage.
        if (position.y < -10f) { position.set(main.getSafeSpawn(position.x, position.z)); velocity.set(0, 0, 0); fallPeakY = Float.NaN; }

        updateEating(tpf);
        // The moving flag reads velocity, not displacement, so pushing against a wall still burns
        // hunger faster.
        updateSurvivalNeeds(tpf, velocity.x != 0f || velocity.z != 0f,
                 WaterSurface.contains(world, position.x, position.y + getEyeHeight(), position.z));

        updatePlayerGeometry();
        if (health <= 0 && !isDead) die(DeathCause.GENERIC);
    }

    /** Watch the player's height across airborne frames so we can convert a
     *  long fall into a one-time fall damage event when they land. */
    private void trackFall(boolean grounded, boolean submerged) {
        // Water absorbs a fall without damage.
        if (submerged) { fallPeakY = Float.NaN; return; }

        // NaN means no peak is being tracked, so the current height starts a new one.
        if (Float.isNaN(fallPeakY)) {
            fallPeakY = position.y;
        } else {
            fallPeakY = Math.max(fallPeakY, position.y);
        }

        // Landing only counts once the body is no longer rising, so touching a ledge on the way up
        // is not a landing.
        if (grounded && velocity.y <= 0f) {
            float fallen = fallPeakY - position.y;
            fallPeakY = position.y; // reset for the next fall
            // Falls up to 3.06 blocks are harmless.
            float dmg = fallen <= 3.06f ? 0f : (fallen - SAFE_FALL_BLOCKS) * FALL_DAMAGE_PER_BLOCK;
            // A 5-block fall deals (5 - 3) * 10 = 20. Just past the 3.06 threshold, a fall of 3.1
            // deals about 1.
            if (dmg > 0f) {
                // Fall damage spoils an in-progress meal, as other damage does.
                hurtWhileEating = true;
                main.playSfx("player_hurt", null, 0.9f);
                applyEnvironmentalDamage(dmg, DeathCause.GENERIC);
            }
        }
    }

    private WorldRules worldRules() {
        return main == null ? WorldRules.SURVIVAL : main.getWorldRules();
    }

    /** Refresh one actor after a world-rule transition. The old rules' ladder,
     *  airborne, and fall-peak state must not survive the boundary. */
    public void onWorldRulesChanged() {
        fallPeakY = Float.NaN;
        velocity.set(0, 0, 0);
        avatarVelocity.set(0, 0, 0);
        stepLift = 0f;
        camYLag = 0f;
        knockbackTimer = rootTimer = stunTimer = 0f;
        isGrounded = false;
        onLadder = false;
        if (worldRules().isCreative()) refillCreativeNeeds();
    }

    private void refillCreativeNeeds() {
        setHealth(maxHealth);
        setHunger(maxHunger);
        breath = maxBreath;
        drownTimer = starvationTimer = healTimer = hungerTimer = 0f;
        hurtWhileEating = false;
    }

    private void updateCreativeFlight(float tpf, Vector3f forward, Vector3f backward,
            Vector3f left, Vector3f right, boolean rise, ChunkManager world) {
        float dt = mygame.util.CreativeFlight.frameSeconds(tpf);
        velocity.set(mygame.util.CreativeFlight.velocity(
                forward, backward, left, right, rise, isShiftHeld, sprintLatch.isSprinting()));
        knockbackTimer = rootTimer = stunTimer = 0f;
        // Clearing grounding and the step budget keeps moveAndCollide from autostepping or
        // snapping during flight.
        wasGroundedThisFrame = isGrounded = inWater = onLadder = false;
        stepBudget = false;
        float oldX = position.x, oldY = position.y, oldZ = position.z;

        /* Flight still collides with solid blocks; moveAndCollide holds the
           position while the destination chunks are not loaded. */
        position = moveAndCollide(position, new Vector3f(velocity.x * dt, 0f, 0f), 'x', world);
        position = moveAndCollide(position, new Vector3f(0f, velocity.y * dt, 0f), 'y', world);
        position = moveAndCollide(position, new Vector3f(0f, 0f, velocity.z * dt), 'z', world);
        // Flight height is clamped to 1..352.
        position.y = Math.max(1f, Math.min(352f, position.y));

        avatarVelocity.set(dt > 0f ? (position.x - oldX) / dt : 0f,
                dt > 0f ? (position.y - oldY) / dt : 0f,
                dt > 0f ? (position.z - oldZ) / dt : 0f);
        stepLift = camYLag = 0f;
        // The cadence gets zero distance with no ground contact, so flight never triggers
        // footsteps.
        footstepCadence.update(0f, false, false);
    }

    /** Advance breath, hunger, and health independently of horizontal motion.
        Standing underwater still drowns. */
    void updateSurvivalNeeds(float tpf, boolean moving, boolean underwater) {
        WorldRules rules = worldRules();
        if (rules.isCreative()) {
            refillCreativeNeeds();
            return;
        }
        if (underwater) {
            // Breath drains at 12 per second, so a full 100 lasts about 8.3 s.
            breath = Math.max(0f, breath - BREATH_DRAIN * tpf);
            if (breath <= 0f) {
                drownTimer += tpf;
                if (drownTimer >= DROWN_INTERVAL) {
                    // Each tick resets to 0 rather than subtracting, so any excess frame time is
                    // dropped. Once breath is gone, drowning costs 5 health per second.
                    drownTimer = 0f;
                    setHealth(health - DROWN_DAMAGE);
                    main.flashDamage(DROWN_DAMAGE / maxHealth);
                }
            }
        } else {
            breath = Math.min(maxBreath, breath + BREATH_RECOVER * tpf);
            drownTimer = 0f;
        }

        // At the base rate one hunger point goes every 5 s. Moving makes that about 3.3 s, and the
        // world rules multiplier scales both.
        hungerTimer += tpf * (moving ? 1.5f : 1f) * rules.hungerMultiplier();
        if (hungerTimer >= HUNGER_DECREASE_INTERVAL) {
            hungerTimer = 0f;
            setHunger(hunger - HUNGER_DECREASE_AMOUNT);
        }

        // Regeneration needs more than half hunger: 1 health per 2.5 s. It stops and resets at or
        // below 50%.
        if (hunger > maxHunger * 0.5f && health < maxHealth) {
            healTimer += tpf;
            if (healTimer >= HEAL_INTERVAL) {
                healTimer = 0f;
                setHealth(health + HEAL_AMOUNT);
            }
        } else {
            healTimer = 0f;
        }

        // At zero hunger, starvation costs 1 health every 2 s.
        if (hunger <= 0) {
            starvationTimer += tpf;
            if (starvationTimer >= STARVATION_INTERVAL) {
                starvationTimer = 0f;
                setHealth(health - STARVATION_DAMAGE);
                main.flashDamage(STARVATION_DAMAGE / maxHealth);
            }
        } else {
            starvationTimer = 0f;
        }
    }

    public void takeDamage(float amount) {
        takeDamage(amount, null);
    }

    private final mygame.inventory.CoinPurse purse = new mygame.inventory.CoinPurse();
    public mygame.inventory.CoinPurse getPurse() { return purse; }
    /** Name of the armor item worn in each slot. */
    private final java.util.EnumMap<mygame.items.ArmorPiece, String> equipped
            = new java.util.EnumMap<>(mygame.items.ArmorPiece.class);
    /** Legacy callers and saves see the torso slot. */
    public String getEquippedArmor() { return equipped.get(mygame.items.ArmorPiece.CHEST); }
    public void setEquippedArmor(String name) {
        setEquippedPiece(mygame.items.ArmorPiece.CHEST, name);
    }
    public String getEquippedPiece(mygame.items.ArmorPiece piece) { return equipped.get(piece); }
    public void setEquippedPiece(mygame.items.ArmorPiece piece, String name) {
        if (name == null) equipped.remove(piece);
        else equipped.put(piece, name);
        if (avatar != null) avatar.setArmorPiece(piece, name);
    }

    @Override public float totalArmorReduction() {
        // Pieces stack multiplicatively on what gets through. Reductions of 0.2 and 0.3 let 0.8 *
        // 0.7 = 0.56 through, a total of 0.44.
        float mitigated = 1f;
        for (mygame.items.ArmorPiece piece : mygame.items.ArmorPiece.values()) {
            mygame.items.Item worn = getWornArmor(piece);
            if (worn != null) mitigated *= 1f - worn.getArmorReduction();
        }
        return 1f - mitigated;
    }

    /** Combined reduction of all independently equipped pieces. */
    private float armorReduction() { return totalArmorReduction(); }

    @Override public mygame.items.Item getWornArmor(
            mygame.items.ArmorPiece piece) {
        String name = equipped.get(piece);
        return name == null ? null : mygame.items.Item.getByName(name);
    }

    @Override public boolean unequipArmor(
            mygame.items.ArmorPiece piece) {
        mygame.items.Item worn = getWornArmor(piece);
        // The slot is cleared only after the inventory has accepted the piece, so a full inventory
        // keeps it worn.
        if (worn == null || !inventory.addItem(worn, 1)) return false;
        setEquippedPiece(piece, null);
        return true;
    }

    /** Equips whatever armor is currently in hand. Returns false only when the
     *  held item is not armor; it never invents a layer from another item. */
    public boolean tryEquipArmor() {
        mygame.items.Item held = getSelectedItem();
        mygame.items.ArmorPiece piece = held == null ? null : held.getArmorPiece();
        if (piece == null) return false;
        equipArmorFromSlot(main.getSelectedHotbarIndex(), piece);
        return true;
    }

    /** Whether a stroke aimed along {@code input} can lift the player onto a
        support just ahead with room to stand on it. Requires a real lateral
        aim and rejects spots under a roof. */
    private boolean canSwimToShore(ChunkManager world, Vector3f input, float surface) {
        // The input is summed but not normalised, so opposing keys that cancel out give no aim.
        if (input.lengthSquared() < 0.001f) return false;
        Vector3f ahead = input.clone();
        ahead.y = 0f;
        // The probe point is 0.95 ahead horizontally, about a body width past the edge of the
        // 0.6-wide box.
        ahead.normalizeLocal().multLocal(0.95f).addLocal(position);
        float ext = PLAYER_RADIUS - 0.01f;
        float top = world.highestSupportTop(ahead.x - ext, ahead.z - ext,
                ahead.x + ext, ahead.z + ext,
                Math.max(position.y, surface - 0.05f),
                Math.min(position.y + 1.5f, surface + 1.05f));
        if (!Float.isFinite(top)) return false;
        float bodyHeight = PLAYER_HEIGHT;
        return !world.isBoxColliding(ahead.x - ext, top + 0.01f,
                ahead.z - ext, ahead.x + ext, top + bodyHeight + 0.01f, ahead.z + ext);
    }

    /** Atomic hotbar -> armor operation. The incoming piece must still occupy
        the selected slot; a direct item drag is a separate slot-screen verb. */
    @Override public boolean equipArmorFromSlot(int slotIndex,
            mygame.items.ArmorPiece piece) {
        if (slotIndex < 0 || slotIndex >= inventory.getSize() || piece == null) return false;
        mygame.items.Item item = inventory.getItem(slotIndex);
        // The piece is re-checked here because the selected slot may have changed since the caller
        // looked.
        if (item == null || item.getArmorPiece() != piece) return false;
        mygame.items.Item previous = getWornArmor(piece);
        java.util.List<mygame.items.Item> returned = previous == null
                ? java.util.List.of() : java.util.List.of(previous);
        // One item leaves the slot and any previous piece goes back in one step. Nothing is
        // equipped unless that exchange succeeds.
        if (!inventory.exchangeSlot(slotIndex, 1, returned)) return false;
        setEquippedPiece(piece, item.getName());
        return true;
    }

    /** Apply damage and optional knockback away from a damage source. */
    public void takeDamage(float amount, Vector3f knockbackDirection) {
        takeDamage(amount, knockbackDirection, DeathCause.GENERIC);
    }

    /**
     * Knockback with a caller-supplied initial {@code speed} (m/s) instead of
     * the default 5.0. The override is reset once the hit has been applied.
     */
    public void takeDamage(float amount, Vector3f knockbackDirection, float knockStrength) {
        // A negative strength clamps to 0, which means the default 5.0.
        knockbackBoost = Math.max(0f, knockStrength);
        // The finally block resets the boost even if the hit throws, so it never leaks into a
        // later hit.
        try {
            takeDamage(amount, knockbackDirection, DeathCause.GENERIC);
        } finally {
            knockbackBoost = 0f;
        }
    }

    /** One-shot knockback speed for the next {@link #takeDamage} call; 0 = default. */
    private float knockbackBoost = 0f;

    /** Damage from a typed source, reduced by worn armor. The cause is used
     *  only if this particular hit reduces health to zero. */
    public void takeDamage(float amount, Vector3f knockbackDirection, DeathCause source) {
        if (isDead || !worldRules().allowsPlayerDamage()) return;
        // Real damage pulls the player off a bench before health changes.
        if (amount > 0f && isSeated()) standFromBench(main.getChunkManager());

        // Any real damage knocks the player off their food.
        if (amount > 0f) hurtWhileEating = true;

        // Armor scales the hit before the lethal check, so a reduced hit that leaves health above
        // zero does not kill.
        amount *= (1f - armorReduction());
        // Lethality is judged on the health before this hit, which gives the death cause.
        DeathCause lethalCause = lethalCauseForDamage(health, amount, source);
        setHealth(health - amount);
        // Hits of 0.01 or less change health but play no sound or flash.
        if (amount > 0.01f) {
            main.playSfx("player_hurt", null, 0.9f);
            main.flashDamage(amount / maxHealth);
        }
        if (knockbackDirection != null && !isDead) {
            // Only the horizontal direction is kept, scaled to the boost or the default 5.0 per
            // second. Vertical velocity is left alone.
            Vector3f knock = new Vector3f(
                    knockbackDirection.x, 0, knockbackDirection.z
            ).normalizeLocal().mult(knockbackBoost > 0f ? knockbackBoost : 5.0f);
            velocity.x = knock.x;
            velocity.z = knock.z;
            knockbackTimer = KNOCKBACK_DURATION;
        }
        if (lethalCause != null && !isDead) die(lethalCause);
    }

    /** A valid positive hit only kills when no health remains. Healing, zero
     *  damage, or an opposing heal+damage netting above zero must never consume
     *  or assert the death contract. */
    static DeathCause lethalCauseForDamage(float currentHealth, float appliedDamage, DeathCause source) {
        // With 3 health, a 3-damage hit kills and a 2.9-damage hit does not.
        if (appliedDamage <= 0f || currentHealth - appliedDamage > 0f) return null;
        return source != null ? source : DeathCause.GENERIC;
    }

    /** Root the player by extending, never shortening, the timer. Ignored when
        dead or when the world rules disallow player damage. */
    public void root(float seconds) {
        if (isDead || !worldRules().allowsPlayerDamage()) return;
        rootTimer = longerRoot(rootTimer, seconds);
    }

    public boolean isRooted() { return rootTimer > 0f || isStunned(); }

    /** Temporarily remove movement/attack/use control without a physical bite. */
    public void stun(float seconds) {
        if (isDead || !worldRules().allowsPlayerDamage() || !Float.isFinite(seconds)) return;
        stunTimer = longerRoot(stunTimer, seconds);
        if (isStunned()) cancelEating();
    }

    public boolean isStunned() { return stunTimer > 0f; }

    static float longerRoot(float remaining, float seconds) {
        // A negative duration counts as 0, so it can never shorten an existing timer.
        return Math.max(remaining, Math.max(0f, seconds));
    }

    static float rootRemaining(float remaining, float tpf) {
        // The timer never goes below zero, and a timer already at zero stays put.
        return remaining > 0f ? Math.max(0f, remaining - tpf) : 0f;
    }

    /** movement-input branch that root can actually override. Knockback
        still integrates its owned velocity after this call. */
    void applyWalkInput(Vector3f velocity, Vector3f input) {
        // Only the horizontal parts are touched. A root zeroes them even while keys are held.
        if (isRooted()) { velocity.x = 0; velocity.z = 0; }
        else { velocity.x = input.x; velocity.z = input.z; }
    }

    /** Apply damage from an environmental source (e.g. a fall) without knockback. */
    public void applyEnvironmentalDamage(float amount, DeathCause cause) {
        if (isDead || amount <= 0f || !worldRules().allowsPlayerDamage()) return;
        if (isSeated()) standFromBench(main.getChunkManager());
        DeathCause lethalCause = lethalCauseForDamage(health, amount, cause);
        setHealth(health - amount);
        main.flashDamage(amount / maxHealth);
        if (lethalCause != null && !isDead) die(lethalCause);
    }

    /** Enter the death state once and queue the death screen on the app thread. */
    private void die(DeathCause cause) {
        if (isDead) return;
        // Rules that forbid player damage also block death here, even with zero health.
        if (!worldRules().allowsPlayerDamage()) return;
        isDead = true;
        seatedBench = null;
        seatPose = null;
        rootTimer = stunTimer = 0f;
        final DeathCause capturedCause = cause != null ? cause : DeathCause.GENERIC;
        // The death screen is queued to run on the app's update thread rather than opening
        // mid-update.
        app.enqueue(() -> {
            if (app instanceof Main mainApp) mainApp.showDeathScreen(capturedCause);
        });
    }

    /** Called by Main when the player clicks "Respawn". Restores health, hunger,
     *  breath and teleports the player; also clears death + knockback state. */
    public void respawnAt(Vector3f spawn) {
        setHealth(maxHealth);
        setHunger(maxHunger);
        breath = maxBreath;
        drownTimer = 0f;
        setPosition(spawn);
        velocity.set(0, 0, 0);
        avatarVelocity.set(0, 0, 0);
        knockbackTimer = 0f;
        rootTimer = stunTimer = 0f;
        isDead = false;
        main.clearDamageFlash();
    }

    /** Does the player's collision box overlap any solid voxel at feet
     *  position {@code (x,y,z)}? */
    private boolean collidesAt(float x, float y, float z, ChunkManager world) {
        float ext = PLAYER_RADIUS - 0.01f;
        // The box spans y + 0.01 to y + 1.79. The 0.01 gap under the feet keeps flush ground from
        // counting as a collision; checkIfGrounded's 0.06 probe reaches past it.
        float half = 0.89f;
        float cy = y + 0.9f;
        return world.isBoxColliding(x - ext, cy - half, z - ext, x + ext, cy + half, z + ext);
    }

    /** Does moving the player from one feet position to another run into any
     *  creature? The target vertical position is included so automatic steps
     *  are blocked by creatures too. */
    private boolean mobBlocksMove(float x, float y, float z, float ax, float ay, float az) {
        CreatureManager mobs = main == null ? null : main.getCreatureManager();
        if (mobs == null || isDead()) return false;
        Vector3f from = new Vector3f(x, y, z);
        Vector3f to = new Vector3f(ax, ay, az);
        for (mygame.creatures.Creature mob : mobs.getCreatures()) {
            if (mob.blocksPlayerMove(from, to)) return true;
        }
        return false;
    }

    /** Move along a single isolated axis, stopping the remaining motion on that
     *  axis and zeroing its velocity if the body would hit something.
     *  Sub-stepping prevents tunnelling when the per-frame delta exceeds the
     *  player's half-width (~0.3f).
     *  <p>
     *  A creature in the way stops the move at the last free position. A
     *  horizontal move blocked by terrain may step up once per frame onto a
     *  support within the step height (see {@link BodyCollision#stepTargetY}).
     *  In Creative, an unloaded destination column holds the player in place. */
    private Vector3f moveAndCollide(Vector3f pos, Vector3f delta, char axis, ChunkManager world) {
        // A zero delta returns early, so the length below is never zero when it is inverted.
        if (delta.equals(Vector3f.ZERO)) return pos;

        // Sub-step size: small enough that nothing tunnels through our ~0.6f-wide body.
        float stepSize = 0.05f;
        float remaining = delta.length();
        float invLen = 1.0f / remaining;
        float dirX = delta.x * invLen;
        float dirY = delta.y * invLen;
        float dirZ = delta.z * invLen;

        float px = pos.x, py = pos.y, pz = pos.z;
        while (remaining > 0.0f) {
            float step = Math.min(stepSize, remaining);
            float ax = px + dirX * step;
            float ay = py + dirY * step;
            float az = pz + dirZ * step;

            // Creatures block regardless of terrain support.
            if (mobBlocksMove(px, py, pz, ax, ay, az)) {
                if (axis == 'x')      velocity.x = 0f;
                else if (axis == 'z') velocity.z = 0f;
                else { velocity.y = 0f; if (dirY < 0f) isGrounded = true; }
                return new Vector3f(px, py, pz);
            }

            /* In Creative, a region without loaded terrain gives no collision
               evidence, so keep the actor in its last known airspace rather
               than sliding through it. */
            boolean waitingForTerrain = worldRules().isCreative()
                    && !mygame.util.CreativeFlight.bodyChunksLoaded(
                            ax, az, PLAYER_RADIUS, ChunkData.CHUNK_SIZE,
                           world::isChunkLoaded);
            if (!waitingForTerrain && !collidesAt(ax, ay, az, world)) {
                px = ax; py = ay; pz = az;
                remaining -= step;
                continue;
            }

            boolean steppable;
            if (axis != 'x' && axis != 'z') {
                steppable = false;
            } else if (!stepBudget || !wasGroundedThisFrame
                    || velocity.y > 0f) {
                steppable = false;
            } else {
                float stepH = 11f / 16f;
                // The body must fit at the raised height before a support top is looked for.
                if (!collidesAt(ax, py + stepH, az, world)) {
                    float ext = PLAYER_RADIUS - 0.01f;
                    float top = world.highestSupportTop(ax - ext, az - ext,
                            ax + ext, az + ext, py, py + stepH);
                    if (!Float.isNaN(top)) {
                        if (mobBlocksMove(px, py, pz,
                                          ax, BodyCollision.stepTargetY(top), az)) {
                            steppable = false;
                        } else {
                        float stepY = BodyCollision.stepTargetY(top);
                        // The lift is banked for tickCameraLag, and the sweep then goes on at the
                        // new height.
                        stepLift += stepY - py;
                        px = ax;
                        py = stepY;
                        pz = az;
                        velocity.y = 0f;
                        isGrounded = true;
                        stepBudget = false;
                        remaining -= step;
                        steppable = true;
                        }
                    } else {
                        steppable = false;
                    }
                } else {
                    steppable = false;
                }
            }

            if (steppable) continue;

            // Resolve collision on the offending axis: cancel that axis only
            switch (axis) {
                case 'x': velocity.x = 0f; break;
                case 'y': velocity.y = 0f; if (dirY < 0f) isGrounded = true; break;
                case 'z': velocity.z = 0f; break;
            }
            // Return the last position known to be free (sub-steps are small
            // enough that each cell we accept here is genuinely un-occupied,
            // up to collidesAt's own conservative bounds).
            return new Vector3f(px, py, pz);
        }

        return new Vector3f(px, py, pz);
    }

    public void tryEatFood() {
        Item selectedItem = getSelectedItem();
        if (selectedItem == null || !selectedItem.isFood()) return;
        // Drinking is allowed even when not hungry (water is a necessity).
        // Eating is refused when the meal wouldn't fit — otherwise the food
        // item would be consumed for zero benefit (hunger already at max).
        if (!mealFits(selectedItem)) {
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakWorldNotice("You're not hungry enough for this meal.");
            }
            return;
        }
        // Pressing again on the same item does not restart the chew.
        if (eating == selectedItem) return;      // already chewing this one
        eating = selectedItem;
        eatTimer = 0f;
        hurtWhileEating = false;
        // A quieter drink sip versus an eat crunch.
        main.playSfx(selectedItem.isDrink() ? "drink" : "eat", null,
                selectedItem.isDrink() ? 0.2f : 0.35f);
    }

    // Eating / drinking takes EAT_DURATION to consume the selected food; if
    // anything harms you mid-consume the mouthful is spoiled.
    private Item eating = null;
    private float eatTimer = 0f;

    public boolean isEating() { return eating != null; }
    /** Spoil whatever's in the mouth. */
    public void cancelEating() { eating = null; eatTimer = 0f; hurtWhileEating = false; }

    /** True when the item being consumed is a drink. */
    public boolean isDrinking() { return eating != null && eating.isDrink(); }
    /** 0..1 chew/drink progress, for the UI bar. */
    public float eatProgress() { return eating == null ? 0f : Math.min(1f, eatTimer / EAT_DURATION); }

    /** Consumption keeps progressing only while the same item is still selected and
     *  no damage arrived. Drinking takes as long as eating. */
    static boolean eatingContinues(boolean stillHoldingSameFood, boolean tookDamage) {
        return stillHoldingSameFood && !tookDamage;
    }

    private void updateEating(float tpf) {
        if (eating == null) return;
        // Switching slots or taking damage spoils the meal. The item is only consumed on
        // completion.
        if (!eatingContinues(getSelectedItem() == eating, hurtWhileEating)) {
            cancelEating();
            return;
        }
        eatTimer += tpf;
        if (eatTimer < EAT_DURATION) return;

        Item meal = eating;
        eating = null;
        eatTimer = 0f;
        /* If hunger changed while the meal was being consumed, do not discard
           the stack for zero benefit. */
        if (!mealFits(meal)) return;

        setHunger(hunger + meal.getFoodValue());
        consumeSelectedItem(1);   // the food (or bottle) is gone only once consumed
        main.playSfx(meal.isDrink() ? "drink" : "eat", null, meal.isDrink() ? 0.3f : 0.55f);
        if (main.getHotbarUI() != null) {
            main.getHotbarUI().update(inventory.getSlots());
        }
    }

    /** Duration of the eat/drink action, in seconds. */
    public static final float EAT_DURATION = 1.4f;

    private boolean hurtWhileEating = false;

    /** A drink can always be consumed. Food must fit entirely, checked both
        before and after the chew completes. */
    private boolean mealFits(Item meal) {
        // With max 100 and hunger 90, food worth 10 fits and food worth 11 does not. Food is
        // refused outright at 99.5 or more.
        return meal.isDrink()
                || hunger < maxHunger - 0.5f
                        && meal.getFoodValue() <= maxHunger - hunger + 0.001f;
    }
    private static final float GROUND_PROBE = 0.06f;

    /** Grounded when the body box, lowered by a tiny probe distance,
        overlaps solid terrain. */
    private boolean checkIfGrounded(ChunkManager world) {
        return collidesAt(position.x, position.y - GROUND_PROBE, position.z, world);
    }
    /** Whether the player's body is in a ladder block this frame — drives the
        climb state. Recomputed every frame from the voxel grid. */
    public boolean isOnLadder() { return onLadder; }

    /** Sneak descends; climbing up moves only while a ladder is still present
        at the look-ahead height; no input holds in place. */
    public static float climbVelocity(boolean ascendIntent, boolean descendIntent, boolean topTransitionSupported) {
        // Sneak takes priority over ascend when both are held.
        if (descendIntent) return -CLIMB_SPEED;
        if (!ascendIntent) return 0f;
        return topTransitionSupported ? CLIMB_SPEED : 0f;
    }

    /** True when a ladder occupies the player's column anywhere from the feet
        to the top of the head. */
    private boolean ladderOverlapsBody(ChunkManager world) {
        return ladderOverlapsBody(world, position.y);
    }

    private boolean ladderOverlapsBody(ChunkManager world, float feetY) {
        int x = (int)Math.floor(position.x);
        int z = (int)Math.floor(position.z);

        // With feet at 10.0 the rows 10..11 are checked; with feet at 10.3 the rows 10..12 are
        // checked. Only the centre column is sampled.
        int y0 = (int)Math.floor(feetY);
        int y1 = (int)Math.floor(feetY + PLAYER_HEIGHT - 0.05f); // top of head minus a sliver of depth

        for (int y = y0; y <= y1; y++) {
            if (Blocks.isLadder(world.getBlockAt(x, y, z))) return true;
        }
        return false;
    }

    // Expose the authoritative BB to renderers
    public BoundingBox getBoundingBox(Vector3f center) {
        float buffer = 0.01f;
        // A seated body is 1.46 tall instead of 1.8. The 0.01 buffer trims every half-extent.
        float height = isSeated() ? 1.46f : PLAYER_HEIGHT;
        return new BoundingBox(center.add(0, height / 2f, 0), PLAYER_RADIUS - buffer, height / 2f - buffer, PLAYER_RADIUS - buffer);
    }

    // === Visible body update ===
    public void updatePlayerGeometry() {
        // Avatar geometry is rooted at the feet so limb animation can pivot about
        // hips/shoulders while the simulation continues to own the whole vertical AABB.
        if (avatar != null) {
            avatar.setFeetPosition(position);
            avatar.setHeldItem(getSelectedItem());
        }
        // NOTE: keep this in lock-step with the BoundingBox half-dimensions used in getBoundingBox().
        if (collisionDebugBox != null) {
            collisionDebugBox.setLocalTranslation(getBoundingBox(position).getCenter());
        }
    }

    /** Drive the avatar's seated, paddling and movement animation state. */
    public void updateAvatar(float tpf, boolean movementActive) {
        if (avatar == null) return;
        avatar.setSeated(isSeated() || main.isRidingWatercraft(),
                main.isRidingWatercraft() ? main.getWatercraft().ridingYaw()
                : seatPose == null ? 0f : seatPose.yaw());
        avatar.setPaddling(main.isRidingWatercraft(),
                main.isRidingWatercraft() ? main.getWatercraft().paddlePhase() : 0f,
                main.isRidingWatercraft() ? main.getWatercraft().paddleEffort() : 0f);
        if (!movementActive) {
            avatarVelocity.set(0, 0, 0);
        } else {
            avatarVelocity.y = velocity.y;
        }
        avatar.update(tpf, avatarVelocity,
                new PlayerAvatar.Motion(isGrounded, isSprinting(), isShiftHeld, inWater, onLadder,
                        isDead));
    }

    public void playAttackAnimation(Vector3f direction) {
        if (avatar != null) avatar.attack(direction);
    }

    public void setBowPose(boolean drawing, float draw, float release, Vector3f direction) {
        if (avatar != null) avatar.setBowPose(drawing, draw, release, direction);
    }

    public boolean isSeated() { return seatedBench != null; }

    /** Eye level above the feet pivot: standing 1.53; sneaking drops it by
     *  up to 0.45, and seated or riding sits lower. */
    public float getEyeHeight() {
        // Seated or riding, the eye height is fixed at 1.22 regardless of crouch.
        if (isSeated() || main.isRidingWatercraft()) return 1.22f;
        return 1.53f - CROUCH_EYE_DROP * crouchBlend;
    }

    /** Eases the crouch blend toward the held-shift target using the real frame
     *  time, so the descent keeps its feel across frame rates. */
    void updateCrouch(float tpf) {
        boolean crouching = isShiftHeld && !isSeated() && !main.isRidingWatercraft()
                && !worldRules().isCreative()
                && !inWater && !onLadder && !isDead;
        float target = crouching ? 1f : 0f;
        // The step is clamped to 0..0.1 s, and a non-finite tpf counts as 0, so a hitch cannot
        // overshoot.
        float dt = Float.isFinite(tpf) ? Math.max(0f, Math.min(0.1f, tpf)) : 0f;
        // At 60 fps each frame closes 1 - exp(-0.233) ≈ 21% of the gap.
        crouchBlend += (target - crouchBlend) * (1f - (float) Math.exp(-14f * dt));
        if (Math.abs(target - crouchBlend) < 0.001f) crouchBlend = target;
    }

    public boolean sitOnBench(Vector3f cell, BoxShapeBlock bench, ChunkManager world) {
        if (world == null || isDead || !bench.isSeat()) return false;
        if (world.getBlockAt(cell) != bench) return false;
        // Using a bench while already seated stands the player up instead.
        if (isSeated()) return standFromBench(world);
        // Reject a remote right-click so sitting always begins from the block
        // the player could physically touch.
        if (position.distanceSquared(cell.add(0.5f, 0, 0.5f)) > 9f) return false;
        BenchSeating.Pose pose = BenchSeating.pose(cell, bench, position);
        // Raise the seated feet by the bench's placement height offset.
        pose.feet().y += PlacementHeight.offset(world,
                (int) Math.floor(cell.x),
                (int) Math.floor(cell.y),
                (int) Math.floor(cell.z));
        if (!BenchSeating.hasSeatRoom(world, pose)
                || BenchSeating.exit(world, pose, position) == null) {
            // Refuse to sit where the player could not stand up again.
            seatNotice("There is not enough room to sit and stand here.");
            return false;
        }
        // The approach point is kept for choosing the exit side and as the save fallback.
        seatApproach = position.clone();
        seatPose = pose;
        seatedBench = new Vector3f(
                (float) Math.floor(cell.x),
                (float) Math.floor(cell.y),
                (float) Math.floor(cell.z));
        position.set(pose.feet());
        velocity.set(0, 0, 0);
        avatarVelocity.set(0, 0, 0);
        // Sprint is cleared so it is not still latched after standing up.
        setSprinting(false);
        camYLag = 0f;
        // A short input delay keeps keys still held when sitting from standing the player straight
        // back up.
        seatInputDelay = 0.18f;
        updatePlayerGeometry();
        seatNotice("Seated. Move, jump, or right-click to stand.");
        return true;
    }

    /** Restore collision and place the body immediately beside the bench. */
    public boolean standFromBench(ChunkManager world) {
        if (!isSeated()) return true;
        if (world == null) {
            return false;
        }
        Vector3f exit = BenchSeating.exit(world, seatPose, seatApproach);
        if (exit == null) {
            // A failed stand waits 0.5 s before movement input can try again.
            seatInputDelay = 0.5f;
            seatNotice("There is no clear space to stand beside the bench.");
            return false;
        }
        seatedBench = null;
        seatPose = null;
        position.set(exit);
        velocity.set(0, 0, 0);
        avatarVelocity.set(0, 0, 0);
        camYLag = 0f;
        updatePlayerGeometry();
        return true;
    }

    /** The canonical standing destination to persist while seated. The live
        position intentionally remains the rigid bench pose so a save
        cannot store the seated pose. */
    public Vector3f getSavePosition() {
        // Without a chunk manager the live seated position is returned.
        if (isSeated() && main.getChunkManager() != null) {
            Vector3f exit = BenchSeating.exit(main.getChunkManager(),
                    seatPose, seatApproach);
            if (exit != null) return exit;
            /* Fall back to the standing position the player sat down from. */
            if (seatApproach != null) return seatApproach.clone();
        }
        return position.clone();
    }

    private void seatNotice(String text) {
        if (main.getLoreManager() != null) main.getLoreManager().speakWorldNotice(text);
    }

    public void setBodyVisible(boolean visible) {
        if (avatar != null) avatar.getNode().setCullHint(visible ? com.jme3.scene.Spatial.CullHint.Inherit : com.jme3.scene.Spatial.CullHint.Always);
    }

    public void setCollisionDebugVisible(boolean visible) {
        if (collisionDebugBox != null) collisionDebugBox.setCullHint(visible ? com.jme3.scene.Spatial.CullHint.Inherit : com.jme3.scene.Spatial.CullHint.Always);
    }

    public float getHealth()  { return health;  }
    public float getMaxHealth()  { return maxHealth;  }
    /**
     * Health is always kept within 0..maxHealth; setHunger below does the same for hunger.
     */
    public void  setHealth(float h) { health = Math.max(0, Math.min(maxHealth, h)); }
    public float getHunger()      { return hunger;  }
    public float getMaxHunger()      { return maxHunger;  }
    public float getBreath()      { return breath;  }
    public float getMaxBreath()   { return maxBreath; }
    public void  setHunger(float h){ hunger = Math.max(0, Math.min(maxHunger, h)); }
    
    // === Inventory linking ===
    public Item getSelectedItem() {
        int idx = main.getSelectedHotbarIndex();
        InventorySlot slot = inventory.getSlots().get(idx);
        return slot != null ? slot.getItem() : null;
    }

    public void consumeSelectedItem(int amount) {
        if (worldRules().isCreative()) return; // Creative blocks and food are infinite.
        int idx = main.getSelectedHotbarIndex();
        InventorySlot slot = inventory.getSlots().get(idx);
        if (slot != null && !slot.isEmpty()) {
            slot.removeQuantity(amount);
        }
    }

    /** Charge only the hotbar tool responsible for the action. Disabled tool
        wear and zero/negative contributions are no-ops; unbreakable items and
        an empty selected slot never map to another slot. */
    public void damageSelectedTool(int points) {
        if (points <= 0 || !worldRules().toolWearEnabled()) return;

        int idx = main.getSelectedHotbarIndex();
        if (idx < 0 || idx >= inventory.getSize()) return;
        InventorySlot slot = inventory.getSlots().get(idx);
        if (slot == null || slot.isEmpty()) return;

        int max = slot.getItem().getMaxDurability();
        // An item with no positive durability never wears.
        if (max <= 0) return;

        slot.setDamage(slot.getDamage() + points);
        // The tool breaks as soon as wear reaches its maximum. The whole slot is emptied and its
        // wear reset.
        if (slot.getDamage() >= max) {
            // Break the tool immediately: empty the slot, reset wear and
            // play the breakage sound.
            slot.setItem(null);
            slot.setQuantity(0);
            slot.setDamage(0);
            main.playSfx("block_break", null, 0.5f);
        }
    }
    
    public void setRotation(Quaternion rot) { rotation.set(rot); }

    public float getBaseDamage() { return baseDamage; }
    public void  setBaseDamage(float dmg) { this.baseDamage = dmg; }

    /** Current attack damage: the held item's melee bonus stacks on top of
     *  the base damage. */
    public float getAttackDamage() {
        Item held = getSelectedItem();
        return baseDamage + (held != null ? held.getMeleeDamageBonus() : 0f);
    }

    /** Mining-speed multiplier sourced from the held item. 1.0× for bare hands,
     *  never below 0.01. */
    public float getMiningSpeedMultiplier() {
        Item held = getSelectedItem();
        float mult = (held != null) ? held.getMiningSpeedMultiplier() : 1.0f;
        // The 0.01 floor keeps a zero or negative item multiplier from stalling mining.
        return Math.max(0.01f, mult);
    }

    /** Tool tier of the currently held item (0 = bare hands). */
    public int getToolTier() {
        Item held = getSelectedItem();
        return held != null ? held.getToolTier() : 0;
    }

    public boolean isDead()   { return isDead;   }
    public Vector3f getPosition() { return position; }
    public void setPosition(Vector3f p) {
        // Teleporting drops any seat and clears the fall peak, so the jump in height deals no
        // damage.
        seatedBench = null;
        seatPose = null;
        position.set(p);
        fallPeakY = Float.NaN;
    }
    public Vector3f getVelocity() { return velocity; }
    public Quaternion getRotation() { return rotation; }
    public boolean isGrounded()   { return isGrounded; }
    public Inventory getInventory() { return inventory; }
}
