package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.asset.AssetManager;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.asset.TextureKey;
import com.jme3.bounding.BoundingBox;
import com.jme3.input.InputManager;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.light.PointLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Triangle;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.blocks.Block;
import mygame.blocks.CoalOreBlock;
import mygame.blocks.CopperOreBlock;
import mygame.blocks.GypsumOreBlock;
import mygame.blocks.LogBlock;
import mygame.blocks.PlacedBlock;
import mygame.blocks.RockBlock;
import mygame.blocks.VineBlock;
import mygame.creatures.Coinseer;
import mygame.creatures.Creature;
import mygame.creatures.CreatureManager;
import mygame.creatures.Sheep;
import mygame.creatures.Trader;
import mygame.creatures.Wright;
import mygame.fishing.FishingManager;
import mygame.fishing.FishingSession;
import mygame.forestry.ForestryManager;
import mygame.items.BucketItem;
import mygame.items.Item;
import mygame.render.ArrowVisual;
import mygame.render.BowVisual;
import mygame.render.HandMesh;
import mygame.render.MeleeSwingPose;
import mygame.render.SurvivorAppearance;
import mygame.settings.CharacterAppearance;
import mygame.settings.GameSettings;
import mygame.world.BiteMining;
import mygame.world.BlockDebris;
import mygame.world.BlockTargeting;
import mygame.world.ChunkData;
import mygame.world.GroundItemManager;
import mygame.world.PlacementContext;
import mygame.world.PlacementResolver;

public class PlayerCamera {

    private final SimpleApplication app;
    private final Camera cam;
    private final InputManager input;
    private final Player player;
    private final ChunkManager chunkManager;

    /** A targeted block, the normal of the face the ray entered, and the point where it hit. */
    private static class BlockFaceHit {
        public final Vector3f blockPos;
        public final Vector3f faceNormal;
        public final Vector3f hitPoint;

        public BlockFaceHit(Vector3f blockPos, Vector3f faceNormal, Vector3f hitPoint) {
            this.blockPos = blockPos;
            this.faceNormal = faceNormal;
            this.hitPoint = hitPoint;
        }
    }

    // ── Mouse capture ──────────────────────────────────────────────────────
    /**
     * Whether mouse motion turns the view and the primary button acts.
     */
    private boolean mouseCaptured = true;

    // ── View mode ──────────────────────────────────────────────────────────
    private boolean thirdPerson = false;

    // ── First-person camera rotation ───────────────────────────────────────
    private float fpYaw = FastMath.PI;
    private float fpPitch = 0f;

    // ── Third-person orbit rotation ──────────────────────────────────────────
    // Third-person is a bow-aiming camera as much as a roaming camera. Orbit
    // angles and the aim ray are always identical; collision may shorten the
    // arm, but must never redirect the shot.
    private float orbitYaw = 0f;
    /**
     * Starts tilted about 12° downward, looking over the player.
     */
    private float orbitPitch = 0.20943952f;
    private float orbitDistance = DEFAULT_ORBIT;
    /**
     * Default orbit distance from the eye.
     */
    static final float DEFAULT_ORBIT = 5.2f;
    static final float MIN_ORBIT = 1.2f;  // camera nudged outside the head, not inside it
    static final float MAX_ORBIT = 14.0f;
    static final float ORBIT_STEP = 0.6f;
    private final Vector3f orbitFocus = new Vector3f();
    private boolean orbitPrimed;
    private float orbitArm = DEFAULT_ORBIT;     // smoothed standing-range aim/camera distance
    private float collisionArm = DEFAULT_ORBIT; // fast shrink, slow recovery (no jitter)

    // ── FOV (degrees) ─────────────────────────────────────────────────────
    private float fov = GameSettings.get().fov;

    // ── Block-breaking state ───────────────────────────────────────────────
    private boolean isBreaking = false;
    private boolean leftHeld = false;
    private float breakRetryTimer = 0f;
    private Vector3f breakPos;
    private Vector3f breakNormal;
    private Block breakBlock;

    /**
     * Face (0-5) being bitten away a slice at a time, or -1 for whole-block breaking.
     */
    private int biteFace = -1;
    /**
     * Seconds between bites; whole-block breaking uses breakDuration instead.
     */
    private float biteInterval = 0f;
    /**
     * Slices one bite removes (see {@link mygame.world.BiteMining#slicesPerBite}).
     */
    private int biteSlices = 1;
    private float breakTimer = 0f;
    private float breakDuration = 0f;

    public void setMouseCaptured(boolean captured) {
        mouseCaptured = captured;
        if (input != null) {
            input.setCursorVisible(!captured);
        }
        if (!captured) {
            // Losing capture releases the button state, so nothing keeps drawing or breaking
            // behind a menu.
            releaseHeldMouse();
        }
    }

    /**
     * Lets go of everything the button was holding: eating stops, a drawn bow is dropped without
     * an arrow, and any break ends.
     */
    void releaseHeldMouse() {
        if (player != null) {
            player.cancelEating();
        }
        leftHeld = false;
        breakRetryTimer = 0f;
        cancelDraw();
        bowRelease = 0f;
        if (player != null) {
            player.setBowPose(false, 0f, 0f, cam.getDirection());
        }
        cancelBreak();
    }

    public void setFov(float newFov) {
        fov = newFov;
        refreshAspect();
    }

    /**
     * Re-derives the perspective frustum from the camera's current aspect.
     */
    public void refreshAspect() {
        if (cam == null || cam.getHeight() <= 0) {
            return;
        }
        // A zero height would divide by zero in the aspect. The near plane is 0.06 and the far
        // plane 1000.
        cam.setFrustumPerspective(fov, (float) cam.getWidth() / cam.getHeight(), 0.06f, 1000f);
    }

    // ── Collision debug overlay ───────────────────────────────────────────
    private Node collisionDebugNode;

    // ── Crack overlay textures, one per break stage ───────────────────────
    private Texture[] crackTextures;

    // ── First-person view model ────────────────────────────────────────────
    // Rendered into its own scene/viewport, drawn after the world so nothing
    // committed into a chunk mesh can occlude the hand or weapon.
    private Node camNode;
    private ViewPort viewModelPort;
    private final Node viewModelRoot = new Node("ViewModelRoot");

    private Spatial hand;
    private Spatial bowHand;

    private final Vector3f handRest = new Vector3f(-0.824f, -0.523f, 0.498f);
    private final Vector3f handOffset = new Vector3f(0.14f, 0.12f, 0.12f);
    // Swing animation state; swingCooldown also gates the next swing.
    private boolean isPunching = false;
    private float swingCooldown = 0f;

    // ── Bow ───────────────────────────────────────────────────────────────
    private float bowCooldown = 0f;
    private static final float BOW_COOLDOWN = 0.65f;
    private float bowDraw = 0f;           // 0..1 pull, 1 = full
    private Item drawnBowItem;
    private float bowRelease = 0f;            // post-loose kick, eased to 0
    private float releasedBowDraw = 0f;       // draw amount at the loose, for the kick
    private float bowPoseTime = 0f;
    private static final float BOW_DRAW_TIME = 0.85f;
    private static final float BOW_MIN_DRAW = 0.28f;
    private static final float SWING_COOLDOWN = 0.65f;
    private Node heldNode;
    // Named parts of the held fishing rod: the line tip, and the resting line
    // hidden while a cast is out.
    private Spatial fishingTip;
    private Spatial fishingRestLine;
    private Item lastHeldItem;
    private final Map<String, Spatial> heldModelCache = new HashMap<>(); // keyed by item name

    // Offset of the held item from the hand, applied in every hand pose
    // (rest, swing, block-break bob, eating).
    private final Vector3f heldItemOffset = new Vector3f(0.117f, 0.179f, 0.131f);

    // ── Held-torch light ────────────────────────────────────────────────
    // A light that rides the camera while a torch is in hand.
    private PointLight heldTorchLight;
    private float torchFlicker = 0f;

    // Scale of the whole held-item node; HELD_REFERENCE_SIZE is the largest
    // extent a held model is fitted to.
    private static final float HELD_ITEM_SCALE = 0.75f;
    private static final float HELD_REFERENCE_SIZE = 0.32f;

    private static final Quaternion HELD_TILT = new Quaternion().fromAngles(0f, -0.55f, 0f);
    // Scratch for the per-frame tilt composition; one to keep the render path off the allocator.
    private final Quaternion heldRotTmp = new Quaternion();

    // Interaction reach from the eye, in world units.
    private static final float REACH = 5f;

    private final Vector3f targetedBlockTmp = new Vector3f();

    /**
     * Chosen placement pose plus one, or 0 for the item's automatic pose; reset whenever the held item changes.
     */
    private int placementTurn = 0;
    private Item placementTurnItem = null;

    /** Reused result buffer for placement resolution. */
    private final PlacementResolver.Plan placementPlan = new PlacementResolver.Plan();
    /** Non-allocating face metadata used by targeting, breaking, and block interaction. */
    private final BlockTargeting.Hit targetedShapeHit = new BlockTargeting.Hit();

    // Mouse-look listener, removed again on shutdown.
    private RawInputListener rawListener;

    public PlayerCamera(SimpleApplication app, Player player, ChunkManager chunkManager) {
        this.app = app;
        this.player = player;
        this.chunkManager = chunkManager;
        this.cam = app.getCamera();
        this.input = app.getInputManager();
        // A small near plane keeps the close-up hand and held models from
        // being clipped.
        cam.setFrustumPerspective(fov, (float) cam.getWidth() / cam.getHeight(), 0.06f, 1000f);
        loadCrackTextures();
    }

    private void loadCrackTextures() {
        crackTextures = new Texture[8];
        for (int i = 0; i < 8; i++) {
            // Textures crack_0 to crack_7; the array index is the break stage.
            Texture t = app.getAssetManager().loadTexture("Textures/Cracks/crack_" + i + ".png");
            // EdgeClamp keeps each crack from wrapping across the block's edges.
            t.setWrap(Texture.WrapMode.EdgeClamp);
            crackTextures[i] = t;
        }
    }

    /**
     * Builds the view-model scene, the collision debug node and the mouse-look listener.
     */
    public void initialize() {
        camNode = new Node("CamNode");

        // The weapon/hand renders as its own unshaded layer on top of the
        // world. Clearing depth (but not colour) keeps any geometry that
        // happens to sit close to the camera from clipping the model.
        viewModelPort = app.getRenderManager().createMainView("ViewModel", cam);
        // The flags are colour, depth, stencil. Only depth is cleared, so the world stays visible
        // behind the hand.
        viewModelPort.setClearFlags(false, true, false);
        viewModelRoot.attachChild(camNode);
        viewModelPort.attachScene(viewModelRoot);

        // Load hand model
        hand = app.getAssetManager().loadModel(characterHandPath());
        hand.setLocalTranslation(handRest);
        hand.setLocalScale(HAND_SCALE);
        camNode.attachChild(hand);

        Material hm = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        hm.setBoolean("VertexColor", true);
        hand.setMaterial(hm);

        // Two bow hands: one steadies the riser, the other is the string
        // hand that draws back.
        bowHand = createBowHand(hm, 4.4f, true);
        bowHand.setName("BowHoldingHand");
        bowHand.setCullHint(Spatial.CullHint.Always);
        camNode.attachChild(bowHand);
        bowPullHand = createBowHand(hm, 6.4f, false);
        bowPullHand.setName("BowDrawingHand");
        bowPullHand.setCullHint(Spatial.CullHint.Always);
        camNode.attachChild(bowPullHand);

        // Held-item node follows the hand pose. An item model is attached
        // per selected slot in updateHeldItem().
        heldNode = new Node("heldItem");
        heldNode.setLocalScale(HELD_ITEM_SCALE);
        camNode.attachChild(heldNode);

        collisionDebugNode = new Node("debug");
        collisionDebugNode.setCullHint(Spatial.CullHint.Always);
        app.getRootNode().attachChild(collisionDebugNode);

        rawListener = new RawInputListener() {
            @Override
            public void onMouseMotionEvent(MouseMotionEvent evt) {
                if (!mouseCaptured) {
                    return;
                }
                // 0.002 radians per mouse count, so 500 counts turn the view one radian.
                float dx = evt.getDX() * 0.002f;
                float dy = evt.getDY() * 0.002f;

                if (!thirdPerson) {
                    fpYaw -= dx;
                    // Held at ±90° so the view never passes straight up or down and flips over.
                    fpPitch = FastMath.clamp(fpPitch - dy, -FastMath.HALF_PI, FastMath.HALF_PI);
                } else {
                    orbitYaw -= dx;
                    // Orbit pitch stays between about 70° up and 80° down, while first person
                    // allows the full ±90°.
                    orbitPitch = FastMath.clamp(orbitPitch - dy, -1.2217305f, 1.3962634f);
                }
            }

            @Override
            public void onMouseButtonEvent(MouseButtonEvent evt) {
            }

            @Override
            public void beginInput() {
            }

            @Override
            public void endInput() {
            }

            @Override
            public void onKeyEvent(KeyInputEvent evt) {
            }

            @Override
            public void onJoyAxisEvent(JoyAxisEvent evt) {
            }

            @Override
            public void onJoyButtonEvent(JoyButtonEvent evt) {
            }

            @Override
            public void onTouchEvent(TouchEvent evt) {
            }
        };
        input.addRawInputListener(rawListener);

    }

    // ── Scene setup ────────────────────────────────────────────────────────
    /**
     * Hand model path for the configured character appearance.
     */
    private static String characterHandPath() {
        return CharacterAppearance.from(GameSettings.get()).sex().handPath();
    }

    private static final float HAND_SCALE = 1f;

    private Spatial bowPullHand; // string hand shown while drawing

    /**
     * Loads a copy of the hand model with its sleeve stretched by {@code sleeveLength}, mirrored for the left hand.
     */
    private Spatial createBowHand(Material material, float sleeveLength, boolean leftHand) {
        Spatial result = app.getAssetManager().loadModel(characterHandPath());
        // The baked attach pose, composed as one rotation.
        Quaternion baked = new Quaternion()
                .fromAngleAxis(0.87266463f, Vector3f.UNIT_Y)
                .mult(new Quaternion().fromAngleAxis(-0.5934119f, Vector3f.UNIT_X))
                .mult(new Quaternion().fromAngleAxis(-0.31415927f, Vector3f.UNIT_Z));
        Quaternion inverse = baked.inverse();
        // Stretch only the sleeve (negative z in the unbaked pose), then
        // restore the baked pose.
        result.depthFirstTraversal(sp -> {
            if (!(sp instanceof Geometry geometry)) {
                return;
            } else {
                // Each mesh is cloned before editing, so geometry it shares with
                // other assets is left untouched.
                Mesh mesh = geometry.getMesh().deepClone();
                FloatBuffer source = mesh.getFloatBuffer(VertexBuffer.Type.Position);
                // One float per coordinate; vertices are read three at a time.
                float[] points = new float[source.limit()];
                // Read through a duplicate so the buffer's own position is left unchanged.
                source.duplicate().rewind().get(points);
                Vector3f point = new Vector3f();
                for (int i = 0; i < points.length; i += 3) {
                    point.set(points[i], points[i + 1], points[i + 2]);
                    // The baked pose is undone, the sleeve stretched along its own axis, then the
                    // pose reapplied. For example, z = -0.1 with a sleeve length of 4.4 becomes
                    // -0.44.
                    inverse.mult(point, point);
                    if (point.z < 0) {
                        point.z *= sleeveLength;
                    }
                    baked.mult(point, point);
                    points[i] = point.x;
                    points[i + 1] = point.y;
                    points[i + 2] = point.z;
                }
                mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(points));
                // The left hand is a mirror of the right.
                if (leftHand) {
                    // Mirroring comes after the stretch, so both hands get the same sleeve.
                    HandMesh.mirrorX(mesh);
                }
                // Bounds are rebuilt after the vertices move, so culling sees the stretched
                // sleeve.
                mesh.updateBound();
                geometry.setMesh(mesh);
            }
        });
        result.setMaterial(material);
        return result;
    }

    /**
     * Removes temporary renderer registrations and scene attachments.
     */
    public void shutdown() {
        // Runs first so the bow pose and the break highlight are cleared before the listener and
        // views are removed.
        releaseHeldMouse();
        if (rawListener != null) {
            input.removeRawInputListener(rawListener);
            rawListener = null;
        }
        if (camNode != null) {
            camNode.removeFromParent();
        }
        if (viewModelPort != null) {
            app.getRenderManager().removeMainView(viewModelPort);
            viewModelPort = null;
        }
        if (heldTorchLight != null) {
            app.getRootNode().removeLight(heldTorchLight);
            heldTorchLight = null;
        }
        // Clears a crack left on the highlight by an unfinished break.
        if (app instanceof Main shutdownMain && shutdownMain.blockHighlight != null) {
            shutdownMain.blockHighlight.setBreaking(null, null);
        }
        if (collisionDebugNode != null) {
            collisionDebugNode.removeFromParent();
        }
    }

    // ── Per-frame update ───────────────────────────────────────────────────
    /**
     * Moves the player, then updates the camera, bow, breaking, held item and hand for this frame.
     */
    public void update(float tpf, boolean moveForward, boolean moveBackward,
            boolean moveLeft, boolean moveRight, boolean jump) {
        if (thirdPerson) {
            updateThirdPerson(tpf, moveForward, moveBackward, moveLeft, moveRight, jump);
        } else {
            updateFirstPerson(tpf, moveForward, moveBackward, moveLeft, moveRight, jump);
        }

        if (collisionDebugNode.getCullHint() != Spatial.CullHint.Always) {
            Vector3f pc = player.getPosition();
            // Rounded to the nearest cell, so the borders are rebuilt only when that rounded
            // position changes.
            Vector3f snapped = new Vector3f(Math.round(pc.x), Math.round(pc.y), Math.round(pc.z));

            if (!snapped.equals(lastBorderCenter)) {
                lastBorderCenter.set(snapped);
                drawNearbyBlockBorders();
            }

            if (highlightTimer > 0f) {
                highlightTimer -= tpf;
                if (highlightTimer <= 0f) {
                    for (Spatial s : collisionDebugNode.getChildren()) {
                        if (s.getName().startsWith("border_")) {
                            ((Geometry) s).getMaterial().setColor("Color", ColorRGBA.Yellow);
                        }
                    }
                }
            }
        }

        // Stun drops the grip on the mouse/bow — the gate below refuses the
        // *new* clicks, and without this a bow already drawn keeps drawing
        // through the stun and looses the instant it clears.
        if (player.isStunned()) {
            releaseHeldMouse();
        }

        // While the button is held, keep trying to start a break; a failed
        // try waits BREAK_RETRY_INTERVAL before the next.
        if (breakRetryTimer > 0f) {
            breakRetryTimer -= tpf;
        }
        // Starts the next break after the previous one ends, as long as the button stays down.
        if (leftHeld && mouseCaptured && !isBreaking
                && breakRetryTimer <= 0f && !player.isDead() && !player.isSeated()
                && !holdingBow()) {          // a bow in hand is for drawing, not carving
            // A miss waits 0.35 s before the next try rather than probing every frame.
            if (!retryBreak()) {
                breakRetryTimer = BREAK_RETRY_INTERVAL;
            }
        }
        updateBreakProgress(tpf);
        swingCooldown = Math.max(0, swingCooldown - tpf);
        if (bowCooldown > 0) {
            bowCooldown -= tpf;
        }
        updateBowDraw(tpf);
        // Falls by tpf/0.22 each frame, so a kick of 1 reaches 0 after 0.22 s. It never goes below
        // 0.
        bowRelease = Math.max(0f, bowRelease - tpf / 0.22f);
        player.setBowPose(bowDrawing, bowDraw, bowRelease, cam.getDirection());

        // Keep the view model riding the camera so the hand and weapon
        // follow the view every frame.
        camNode.setLocalTranslation(cam.getLocation());
        camNode.setLocalRotation(cam.getRotation());

        // Attach the model for whichever item occupies the selected slot.
        updateHeldItem();

        updateHandAnimation(tpf);

        // View model only exists in first person and while the mouse is
        // captured. Otherwise hide it so the cleared-depth layer never
        // overlaps the inventory / pause menu.
        viewModelRoot.setCullHint(mouseCaptured && !thirdPerson ? Spatial.CullHint.Never : Spatial.CullHint.Always);

        // A torch in the selected slot carries a light.
        Item heldNow = player.getSelectedItem();
        // The torch is recognised by item name alone.
        boolean wantTorch = heldNow != null && "torch".equals(heldNow.getName());
        if (wantTorch && heldTorchLight == null) {
            heldTorchLight = new PointLight();
            heldTorchLight.setColor(new ColorRGBA(1f, 0.62f, 0.28f, 1f).mult(1.4f));
            heldTorchLight.setRadius(11f);
            app.getRootNode().addLight(heldTorchLight);
        } else if (!wantTorch && heldTorchLight != null) {
            app.getRootNode().removeLight(heldTorchLight);
            heldTorchLight = null;
        }

        // Scale the radius by the fire manager's gutter factor at the player.
        if (heldTorchLight != null && app instanceof Main mainApp && mainApp.getFireManager() != null) {
            heldTorchLight.setRadius(11f * mainApp.getFireManager().gutterFactorAt(player.getPosition()));
        }

        // Flicker + follow the camera so the light never lags the view.
        if (heldTorchLight != null) {
            torchFlicker += tpf;
            heldTorchLight.setPosition(cam.getLocation());
            heldTorchLight.setRadius(11f + 0.7f * FastMath.sin(torchFlicker * 7f));
        }
        // The view model is settled last, after the camera has moved.
        tickViewModelScene(tpf);
    }

    /**
     * Advances and settles only the private view-model scene.
     */
    public void tickViewModelScene(float tpf) {
        // viewModelRoot is not under the application's root node, so the application does not
        // update it. Without these calls the view model renders with stale transforms.
        viewModelRoot.updateLogicalState(tpf);
        viewModelRoot.updateGeometricState();
    }

    /**
     * Swaps the held model when the selected item changes. Models are cached by item name; a bow gets a fresh
     * {@link BowVisual}.
     */
    private void updateHeldItem() {
        Item it = player.getSelectedItem();
        // Compared by identity. Another instance with the same name still rebuilds the node, but
        // it reuses the cached model.
        if (it == lastHeldItem) {
            return;
        }
        lastHeldItem = it;
        // The rod parts and bow are cleared here so a previous item's parts are not posed after
        // the swap.
        heldNode.detachAllChildren();
        fishingTip = null;
        fishingRestLine = null;
        bowVisual = null;
        Spatial model = null;
        if (it != null) {
            String name = it.getName();
            // A bow is never cached; each selection builds a new BowVisual.
            if ("bow".equals(name)) {
                // The bow is procedural and posed in updateBowPose().
                bowVisual = new BowVisual(app.getAssetManager());
                heldNode.attachChild(bowVisual.getNode());
                return;
            }
            // containsKey rather than a null check, so a null from a failed load is cached and not
            // loaded again each time the item is reselected.
            if (!heldModelCache.containsKey(name)) {
                heldModelCache.put(name, loadHeldModel(app.getAssetManager(), it));
            }
            model = heldModelCache.get(name);
            if (model != null) {
                heldNode.attachChild(model);
            }
            if ("fishingRod".equals(name) && model instanceof Node rodNode) {
                fishingTip = rodNode.getChild("FishingLineTip");
                fishingRestLine = rodNode.getChild("FishingRestLine");
            }
        }
    }

    /**
     * Loads and prepares an item's held model, falling back to the item's tinted fallback model when the main one is
     * missing; null when nothing loads. A bow is procedural, so it is returned before the model-path pipeline below.
     */
    public static Spatial loadHeldModel(AssetManager assets, Item it) {
        if ("bow".equals(it.getName())) {
            return new BowVisual(assets).getNode();
        }
        String path = it.getHeldModelPath();
        try {
            Spatial s;
            boolean usedFallback = false;
            try {
                s = assets.loadModel(path);
            } catch (AssetNotFoundException missing) {
                String fallback = it.getHeldFallbackModelPath();
                // A missing fallback, or one equal to the path that just failed, rethrows and ends
                // in the null return below.
                if (fallback == null || fallback.equals(path)) {
                    throw missing;
                }
                path = fallback;
                s = assets.loadModel(fallback);
                usedFallback = true;
            }
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setBoolean("VertexColor", true);
            m.setColor("Color", usedFallback ? it.getHeldFallbackTint() : ColorRGBA.White);
            // Models with UVs for a block item take the block's atlas; others
            // stay vertex-coloured.
            if (it.hasBlock() && hasTexCoords(s)) {
                TextureKey key = new TextureKey(it.getAssociatedBlock().getAtlasPath(), false);
                m.setTexture("ColorMap", assets.loadTexture(key));
            }
            s.setMaterial(m);
            float scale = heldScaleFor(it, s);
            s.setLocalScale(scale);
            Quaternion rot = it.heldRotation();
            if (rot != null) {
                s.setLocalRotation(rot);
            }
            Vector3f grip = it.heldGripPoint();
            if (grip != null) {
                // Rotation carries the grip point too; scaling happens after.
                Vector3f g = rot != null ? rot.mult(grip) : grip;
                // The translation -(rot·grip)·scale puts the grip point on the node origin. Grip
                // (0, 0.1, 0) at scale 0.5 with no rotation gives (0, -0.05, 0).
                s.setLocalTranslation(g.mult(-scale));
            }
            return s;
        } catch (Exception ex) {
            System.err.println("No held model for item '" + it.getName() + "' (last tried " + path + "): " + ex.getMessage());
            return null;
        }
    }

    /**
     * True when there is at least one mesh under {@code root} and every mesh carries a texture-coordinate buffer.
     */
    static boolean hasTexCoords(final Spatial root) {
        // One-element arrays, since the traversal lambda can only capture effectively final
        // locals.
        final boolean[] all = {true}, any = {false};
        root.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g && g.getMesh() != null) {
                any[0] = true;
                if (g.getMesh().getBuffer(VertexBuffer.Type.TexCoord) == null) {
                    all[0] = false;
                }
            }
        });
        // A model with no meshes reports false, so it never takes the block atlas.
        return any[0] && all[0];
    }

    /**
     * Scale that fits the model's bounds to the hand; falls back to the item's hand size when the model has no usable
     * bounds.
     */
    private static float heldScaleFor(Item it, Spatial model) {
        // Measured before the held scale and rotation are set, so the result reflects the model's
        // own size.
        model.updateModelBound();
        model.updateGeometricState();
        if (!(model.getWorldBound() instanceof BoundingBox bb)) {
            return it.handSize();
        }
        // Extents are half sizes, so they are doubled to full widths.
        float dx = bb.getXExtent() * 2f, dy = bb.getYExtent() * 2f, dz = bb.getZExtent() * 2f;
        float maxDim = Math.max(dx, Math.max(dy, dz));
        if (maxDim < 0.0001f) {
            return it.handSize(); // empty / degenerate model
        }
        // Compare the model's surface area with its bounding box's.
        float boxArea = 2f * (dx * dy + dy * dz + dz * dx);
        // A box with no area uses the solid ratio, which gives a mass factor of 1.
        float areaRatio = boxArea > 1e-6f ? surfaceArea(model) / boxArea : BLOCK_AREA_RATIO;
        return heldScale(maxDim, areaRatio, it.handSize());
    }

    // Surface-to-box area ratio treated as a plain solid; also the fallback
    // when the box has no area.
    private static final float BLOCK_AREA_RATIO = 0.85f;

    /**
     * Fits the largest extent to {@code HELD_REFERENCE_SIZE}, enlarges models that fill their box less than a solid,
     * then applies the item's hand size.
     */
    static float heldScale(float maxExtent, float areaRatio, float handSize) {
        // The largest extent is fitted to 0.32 units, at 0.6 to 2.4 times. Mass enlarges models
        // that fill less of their box than a solid (ratio 0.85), by at most 1.5 times. For
        // example, an extent of 0.64 gives a fit of 0.5, raised to 0.6. A ratio of 0.35 gives a
        // mass of 1.3. With hand size 1 the scale is 0.78.
        float fit = FastMath.clamp(HELD_REFERENCE_SIZE / maxExtent, 0.6f, 2.4f);
        float mass = FastMath.clamp(1f + (BLOCK_AREA_RATIO - areaRatio) * 0.6f, 1f, 1.5f);
        return fit * mass * handSize;
    }

    /**
     * Total surface area of every triangle geometry under the root, in the model's own units.
     */
    private static float surfaceArea(Spatial root) {
        final float[] total = {0f};
        root.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g && g.getMesh() != null) {
                Mesh mesh = g.getMesh();
                // Non-triangle meshes add no area. That lowers the ratio and so enlarges the
                // model.
                if (mesh.getMode() != Mesh.Mode.Triangles) {
                    return;
                }
                Triangle t = new Triangle();
                for (int i = 0; i < mesh.getTriangleCount(); i++) {
                    mesh.getTriangle(i, t);
                    // Each triangle adds its area: half the length of the cross product of two of
                    // its edges.
                    total[0] += t.get2().subtract(t.get1()).cross(t.get3().subtract(t.get1())).length() * 0.5f;
                }
            }
        });
        return total[0];
    }

    // ── First-person update ───────────────────────────────────────────────
    private void updateFirstPerson(float tpf,
            boolean moveFwd, boolean moveBack, boolean moveLeft, boolean moveRight, boolean jump) {
        Quaternion yawQ = new Quaternion().fromAngleAxis(fpYaw, Vector3f.UNIT_Y);
        // Snap body yaw to the camera every frame, before player.update() runs.
        player.setRotation(yawQ);
        Vector3f fwd = yawQ.mult(Vector3f.UNIT_Z);
        Vector3f rgt = yawQ.mult(Vector3f.UNIT_X);
        player.update(tpf,
                moveFwd ? fwd : null,
                moveBack ? fwd.negate() : null,
                moveLeft ? rgt : null,
                moveRight ? rgt.negate() : null,
                jump, chunkManager);
        Quaternion pitchQ = new Quaternion().fromAngleAxis(fpPitch, Vector3f.UNIT_X);
        // Subtract the camera lag so the eye height eases instead of jumping.
        Vector3f camPos = player.getPosition().add(0, player.getEyeHeight() - player.getCamYLag(), 0);
        cam.setLocation(camPos);
        cam.setRotation(yawQ.mult(pitchQ));
    }

    // ── Third-person update ───────────────────────────────────────────────
    private void updateThirdPerson(float tpf,
            boolean moveFwd, boolean moveBack, boolean moveLeft, boolean moveRight, boolean jump) {
        Quaternion yawQ = new Quaternion().fromAngleAxis(orbitYaw, Vector3f.UNIT_Y);

        // Same body snap as first person.
        player.setRotation(yawQ);
        Vector3f fwd = yawQ.mult(Vector3f.UNIT_Z);
        Vector3f rgt = yawQ.mult(Vector3f.UNIT_X);
        player.update(tpf,
                moveFwd ? fwd : null,
                moveBack ? fwd.negate() : null,
                moveLeft ? rgt : null,
                moveRight ? rgt.negate() : null,
                jump, chunkManager);
        // The smoothly lagged body eye, not the instantaneous spring target.
        Vector3f focus = player.getPosition().add(0, player.getEyeHeight() - player.getCamYLag(), 0);
        // The smoothing step is held to 0..0.1 s, so a long stall cannot overshoot and a negative
        // tpf changes nothing. The exponential factors below hold across frame rates. At 60 fps
        // the focus closes 1 - e^(-14/60), about 21% of its gap, per frame.
        float dt = Math.max(0f, Math.min(0.1f, tpf));
        // Snaps instead of easing on the first frame in this mode, or when the eye jumps more than
        // 3 units (distance squared 9). Both arms restart.
        if (!orbitPrimed || orbitFocus.distanceSquared(focus) > 9f) {
            orbitFocus.set(focus);
            orbitArm = orbitDistance;
            // Starts one unit longer than the orbit. The first frame's collision result is always
            // shorter than this, so the arm takes that result at once.
            collisionArm = orbitDistance + 1f;
            orbitPrimed = true;
        } else {
            // Damped follow of the eye point.
            orbitFocus.interpolateLocal(focus, 1f - FastMath.exp(-14f * dt));
        }
        // With a bow in hand and not seated, the arm is capped at 2.35 units. A shorter zoom is
        // kept as it is.
        float wanted = holdingBow() && !player.isSeated()
                ? Math.min(orbitDistance, 2.35f)   // close enough to aim/draw, outside the head
                : orbitDistance;
        // Eases the arm toward the wanted length, about 15% of the gap per frame at 60 fps.
        orbitArm += (wanted - orbitArm) * (1f - FastMath.exp(-10f * dt));
        // The aim comes from the orbit angles alone, before any shoulder or collision adjustment,
        // so the shot follows the pointer exactly.
        Vector3f aim = bowAimDirection(orbitYaw, orbitPitch);

        // The shoulder offset moves the camera, never the aim direction.
        Vector3f desired = shoulderPosition(orbitFocus, orbitYaw, orbitPitch, orbitArm, 0.85f);
        Vector3f safe = collisionAdjustedOrbit(orbitFocus, desired);
        float allowed = safe.distance(orbitFocus);
        // The arm shrinks at once when a block closes in, but grows back gradually. At 60 fps the
        // factor 1 - e^(-8/60) is about 0.125, so each frame closes an eighth of the remaining
        // gap.
        collisionArm = allowed < collisionArm
                ? allowed
                : collisionArm + (allowed - collisionArm) * (1f - FastMath.exp(-8f * dt));
        Vector3f offset = desired.subtract(orbitFocus);
        // A near-zero offset has no direction to scale, so it is left as it is.
        if (offset.lengthSquared() > 1e-6f) {
            // Shortens the arm along the line from the focus to the desired point, shoulder offset
            // included. The look direction set below is not touched, so collision moves the camera
            // without turning the aim. Taking the min keeps the arm within allowed even while
            // collisionArm recovers.
            offset.normalizeLocal().multLocal(Math.min(allowed, collisionArm));
        }
        cam.setLocation(orbitFocus.add(offset));
        cam.lookAtDirection(aim, Vector3f.UNIT_Y);
    }

    /**
     * Origin is shifted toward screen-right by {@code shoulder}; direction remains exactly the pointer ray.
     */
    static Vector3f shoulderPosition(Vector3f focus, float yaw, float pitch,
            float distance, float shoulder) {
        // Positive pitch turns the aim downward. Rotating +Z about X by the angle gives a y of
        // -sin(pitch).
        Vector3f forward = bowAimDirection(yaw, pitch);
        // A yaw-only rotation, so the shoulder offset stays horizontal at any pitch.
        Vector3f left = new Quaternion().fromAngleAxis(yaw, Vector3f.UNIT_Y).mult(Vector3f.UNIT_X);
        // The camera sits distance behind the focus along the aim, and shoulder units to the
        // right. At yaw 0, pitch 0, distance 5.2 and shoulder 0.85, that is focus + (-0.85, 0,
        // -5.2).
        return focus.subtract(forward.mult(distance)).subtractLocal(left.mult(shoulder));
    }

    static Vector3f bowAimDirection(float yaw, float pitch) {
        return new Quaternion().fromAngleAxis(yaw, Vector3f.UNIT_Y)
                .mult(new Quaternion().fromAngleAxis(pitch, Vector3f.UNIT_X))
                .mult(Vector3f.UNIT_Z);
    }

    /**
     * Probe offsets around the pivot; the camera stops short of the nearest solid block any of them hits.
     */
    private static final float[][] CAMERA_CLEARANCE = {
        {0, 0, 0}, {0.18f, 0, 0}, {-0.18f, 0, 0}, {0, 0.18f, 0},
        {0, -0.18f, 0}, {0, 0, 0.18f}, {0, 0, -0.18f},};

    private Vector3f collisionAdjustedOrbit(Vector3f pivot, Vector3f desired) {
        Vector3f delta = desired.subtract(pivot);
        float distance = delta.length();
        // Below a millimetre the offset cannot be normalised, so the desired point is returned
        // unchanged.
        if (distance < 1e-3f) {
            return desired;
        }
        // Unit length here, so ddaT comes back in world units.
        Vector3f direction = delta.divide(distance);
        float clear = distance;
        // Seven probes: the pivot itself and 0.18 either way on each axis. A block grazed by the
        // edge of the camera is caught even when the centre ray misses it. The smallest clearance
        // of any probe wins.
        for (float[] offset : CAMERA_CLEARANCE) {
            if (ddaFirstTargetable(pivot.x + offset[0], pivot.y + offset[1], pivot.z + offset[2],
                    direction.x, direction.y, direction.z, distance)) {
                // Stops 0.24 short of the first hit along this probe, but never closer to the
                // pivot than 0.10. A hit at ddaT = 2.0 allows 1.76, and a hit at 0.2 still allows
                // 0.10.
                clear = Math.min(clear, Math.max(0.10f, ddaT - 0.24f));
            }
        }
        return pivot.add(direction.mult(clear));
    }

    // ── Bow ───────────────────────────────────────────────────────────────
    /**
     * Procedural bow shown while a bow is held; null otherwise.
     */
    private BowVisual bowVisual;
    private boolean bowDrawing = false;

    public boolean isDrawingBow() {
        return bowDrawing;
    }

    public float bowDrawFraction() {
        return bowDraw;
    }

    /**
     * True while a bow is the selected item.
     */
    private boolean holdingBow() {
        Item held = player == null ? null : player.getSelectedItem();
        return held != null && "bow".equals(held.getName());
    }

    private void updateBowDraw(float tpf) {
        if (!bowDrawing) {
            return;
        }
        // A draw continues only while the bow remains selected and valid. The
        // selected item must be the exact slot occupant opened at mouse-down.
        if (!leftHeld || !mouseCaptured || !holdingBow() || player.getSelectedItem() != drawnBowItem
                || player.isDead() || player.isSeated() || player.isStunned()) {
            // Dropped without loosing, including when the slot now holds a different bow instance
            // than the one drawn.
            cancelDraw();
            return;
        }
        // Fills linearly: one frame at 1/60 s adds about 0.02, a full draw takes 0.85 s, and the
        // draw then holds at 1.
        bowDraw = Math.min(1f, bowDraw + tpf / BOW_DRAW_TIME);
    }

    private void cancelDraw() {
        bowDrawing = false;
        bowDraw = 0f;
        drawnBowItem = null;
    }

    /**
     * Looses an arrow when the button is released after enough draw; too little draw or no arrow gives a click.
     */
    private void releaseBow() {
        if (!bowDrawing) {
            return;
        }
        // The draw is read before cancelDraw, which zeroes it.
        float draw = bowDraw;
        // The conditions that keep a draw alive are checked again at release. If any fails, the
        // draw is dropped with no arrow and no sound.
        boolean permitted = mouseCaptured && !player.isDead() && !player.isSeated() && !player.isStunned()
                && holdingBow() && player.getSelectedItem() == drawnBowItem;

        cancelDraw();
        if (!permitted) {
            return;
        }
        // 0.28 of a full draw is about 0.24 s of holding, at 0.85 s per full draw.
        if (draw < BOW_MIN_DRAW) {
            ((Main) app).playSfx("ui_click", null, 0.25f);          // too little draw — a short click, no loose
            return;
        }
        // Creative looses without an arrow. Otherwise one arrow must come out of the inventory, or
        // the release only clicks.
        if (player != null && (((Main) app).getWorldRules().isCreative()
                || player.getInventory().removeItem("arrow", 1))) {
            bowCooldown = BOW_COOLDOWN;
            // The target is found first, then the launch point, so the arrow flies from wherever
            // it starts toward the spot under the crosshair.
            Vector3f aimTarget = bowAimTarget();
            // Third person launches from 0.9 of the eye height, 0.6 units along the view.
            Vector3f origin = thirdPerson
                    ? player.getPosition().add(0, player.getEyeHeight() * 0.9f, 0).addLocal(cam.getDirection().mult(0.6f))
                    : ArrowVisual.launchOrigin(cam);
            // When the target is less than 1.1 units ahead along the view, the offset launch point
            // could sit beside or past it, so the eye is used instead.
            if (!thirdPerson && aimTarget.subtract(cam.getLocation()).dot(cam.getDirection()) < 1.1f) {
                origin = cam.getLocation().clone();
            }
            // If the path from the eye to the launch point crosses a solid
            // block, launch from the eye instead so the arrow never starts
            // inside one.
            Vector3f launchPath = origin.subtract(cam.getLocation());
            if (!thirdPerson && chunkManager != null) {
                // Eight samples along the eye-to-launch segment at eighths of its length. The last
                // sample is the launch point itself.
                for (int i = 1; i <= 8; i++) {
                    Vector3f point = cam.getLocation().add(launchPath.mult(i / 8f));
                    if (chunkManager.isSolidAt(point)) {
                        origin = cam.getLocation().clone();
                        break;
                    }
                }
            }
            // Direction from the final launch point to the target, so an origin moved back to the
            // eye still aims at the crosshair.
            Vector3f direction = aimTarget.subtractLocal(origin).normalizeLocal();
            ((Main) app).spawnArrow(origin, direction, draw);
            ((Main) app).playSfx("swing", null, 0.35f + 0.35f * draw);
            // The release kick starts at full; update() eases it to 0 over 0.22 s.
            bowRelease = 1f;
            releasedBowDraw = draw;
        } else {
            ((Main) app).playSfx("ui_click", null, 0.3f);
        }
    }

    private Vector3f bowAimTarget() {
        // Arrows aim at most 80 units out. The nearest block, living creature or tree along the
        // view shortens that.
        float distance = 80f;
        Vector3f from = cam.getLocation();
        Vector3f direction = cam.getDirection();
        if (chunkManager != null && ddaFirstTargetable(from.x, from.y, from.z,
                direction.x, direction.y, direction.z, distance)) {
            distance = ddaT;
        }
        CreatureManager creatures = ((Main) app).getCreatureManager();
        if (creatures != null) {
            Ray ray = new Ray(from, direction);
            for (Creature creature : creatures.getCreatures()) {
                if (!creature.isAlive()) {
                    continue;
                }
                distance = Math.min(distance, creature.raycastBody(ray, distance));
            }
        }
        ForestryManager.Target tree = ((Main) app).getForestry().pick(new Ray(from, direction), distance);
        if (tree != null) {
            distance = Math.min(distance, tree.distance());
        }
        // At least 0.1 units out, so the target never coincides with the eye and the launch
        // direction stays defined.
        return from.add(direction.mult(Math.max(0.1f, distance)));
    }

    private boolean tryLooseArrow() {
        if (!holdingBow()) {
            return false;
        }
        // Returns true so a click while drawn or cooling down is still spent on the bow and never
        // turns into a swing.
        if (bowCooldown > 0f || bowDrawing) {
            return true;                 // already drawn / on cooldown — still the bow's click, not a swing
        }
        if (player != null && !((Main) app).getWorldRules().isCreative()
                && player.getInventory().countItem("arrow") <= 0) {
            ((Main) app).playSfx("ui_click", null, 0.3f); // no ammo — dry click, no swing through the bow
            return true;
        }
        // Drawing only starts here. releasePrimaryMouse is the only path that looses.
        bowDrawing = true;
        bowDraw = 0f;
        drawnBowItem = player.getSelectedItem();
        cancelBreak();                    // a block must not keep crumbling while the bow is drawn
        isPunching = false;               // nor may a swing already under way
        return true;
    }

    // ── Continuous primary action ──────────────────────────────────────
    // The primary button starts a draw, swing or break on press; holding it
    // keeps drawing or mining until release.
    /** Primary button pressed. */
    public void pressPrimaryMouse() {
        // A second press without a release is ignored, so a repeated press event cannot start
        // another draw or swing.
        if (!mouseCaptured || player.isDead() || player.isSeated() || player.isStunned() || leftHeld) {
            return;
        }
        leftHeld = true;
        breakRetryTimer = 0f;
        punch();
    }

    /** Primary button released; the only path that looses a drawn bow. */
    public void releasePrimaryMouse() {
        // Only a press this class accepted can loose the bow. A stray release just clears the
        // state.
        if (leftHeld) {
            releaseBow();
        }
        leftHeld = false;
        breakRetryTimer = 0f;
        cancelBreak();
    }

    /**
     * Primary action: draw the bow if one is in hand, otherwise swing at the tree, creature or block under the
     * crosshair.
     */
    public void punch() {
        if (!mouseCaptured || player.isDead() || player.isSeated() || player.isStunned()) {
            return;
        }
        if (tryLooseArrow()) {
            return;
        }
        // The swing starts first because startMeleeSwing cancels any break. A break begun below
        // therefore survives it.
        if (!startMeleeSwing()) {
            return;
        }
        // Targets are tried in order: a tree within reach, then a creature, then a block.
        ForestryManager.Target treeTarget = ((Main) app).getForestry()
                .pick(new Ray(cam.getLocation(), cam.getDirection()), interactionRayReach());
        if (treeTarget != null && withinInteractionReach(treeTarget.point())) {
            ((Main) app).getForestry().strike(treeTarget, cam.getDirection());
            return;
        }
        Creature creature = findCreatureInFront(new Ray(cam.getLocation(), cam.getDirection()));
        if (creature != null) {
            hitCreature(creature);
            return;
        }
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (bh != null) {
            Block blk = chunkManager.getBlockAt(bh.blockPos);
            // A negative break duration marks a block that cannot be broken.
            if (blk != null && blk.getBreakDuration() >= 0) {
                beginBreakAt(bh.blockPos, bh.faceNormal, blk);
            }
        }
    }

    /**
     * Seconds between retries while the button is held without a target.
     */
    private static final float BREAK_RETRY_INTERVAL = 0.35f;

    private boolean retryBreak() {
        ForestryManager.Target treeTarget = ((Main) app).getForestry()
                .pick(new Ray(cam.getLocation(), cam.getDirection()), interactionRayReach());
        if (treeTarget != null && withinInteractionReach(treeTarget.point())) {
            // Returns true even while the swing is cooling down. Tree strikes are then paced by
            // the 0.65 s swing cooldown, not by the retry interval.
            if (startMeleeSwing()) {
                ((Main) app).getForestry().strike(treeTarget, cam.getDirection());
            }
            return true;                       // a counted swing either way
        }
        if (detectHitCreature(false)) {
            return true;
        }
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (bh == null) {
            return false;
        }
        Block blk = chunkManager.getBlockAt(bh.blockPos);
        if (blk == null || blk.getBreakDuration() < 0) {
            return false;
        }
        beginBreakAt(bh.blockPos, bh.faceNormal, blk);
        // beginBreakAt can refuse for the wrong tool or tier. This then reports failure and the
        // retry interval applies.
        return isBreaking;
    }

    /**
     * Trapezoid — 0 → 1 over the first 20% of the eat, held 1 through the middle, 1 → 0 over the last 20%, and
     * exactly 0 at both ends so the item never pops.
     */
    static float eatRaise(float progress) {
        // Progress 0.1 gives 0.5, 0.5 gives 1 and 0.9 gives 0.5. Progress outside 0..1 is clamped
        // first.
        float p = FastMath.clamp(progress, 0f, 1f);
        if (p < 0.2f) {
            return p / 0.2f;
        }
        if (p > 0.8f) {
            return (1f - p) / 0.2f;
        }
        return 1f;
    }

    private void updateHandAnimation(float tpf) {
        // Hide the resting line while a cast is in progress.
        if (fishingRestLine != null) {
            FishingManager fishing = ((Main) app).getFishingManager();
            fishingRestLine.setCullHint(fishing != null && fishing.phase() != FishingSession.Phase.IDLE
                    ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        }
        // Keep the view-model hands matched to the character's appearance.
        SurvivorAppearance.applyTo(hand, GameSettings.get());
        SurvivorAppearance.applyTo(bowHand, GameSettings.get());
        SurvivorAppearance.applyTo(bowPullHand, GameSettings.get());
        // While a bow is held, updateBowPose places the hands and heldNode, so the rest of this
        // method is skipped.
        if (bowVisual != null) {
            updateBowPose(tpf);
            return;
        }
        // Without a bow, both bow hands are hidden and the plain hand is shown again.
        bowHand.setCullHint(Spatial.CullHint.Always);
        bowPullHand.setCullHint(Spatial.CullHint.Always);
        hand.setCullHint(Spatial.CullHint.Inherit);
        hand.setLocalScale(HAND_SCALE);

        if (player != null && player.isEating()) {
            // Raise the hand toward the mouth over the first 20% of the eat,
            // hold it there, and lower it back over the last 20%.
            float raise = eatRaise(player.eatProgress());
            boolean drinking = player.isDrinking();
            // A chewing bob while eating; none while drinking.
            float chew = drinking ? 0f : FastMath.sin(player.eatProgress() * FastMath.TWO_PI * 3f) * 0.012f;
            // At progress 0.1 the raise is 0.5, putting the hand about (-0.03, 0.05, 0.05) off
            // rest. The chew adds three small bobs of 0.012 over the whole eat.
            hand.setLocalTranslation(handRest.add(new Vector3f(
                    -0.060f * raise,                              // toward the mouth
                    (0.100f + chew) * raise,                      // bob while raised
                    0.100f * raise)));                             // draw in as it lifts
            // Drinking tips the hand further than eating; the palm turns
            // toward the face.
            hand.setLocalRotation(new Quaternion()
                    .fromAngles((drinking ? -52f : -28f) * FastMath.DEG_TO_RAD * raise,
                            0f,
                            12f * FastMath.DEG_TO_RAD * raise));
        } else if (isPunching) {
            MeleeSwingPose.apply(hand, handRest, getSwingReadiness());
            // The swing pose ends once the cooldown has run out.
            if (swingCooldown <= 0f) {
                isPunching = false;
                handTimer = 0f;
            }
        } else if (isBreaking) {
            player.playAttackAnimation(cam.getDirection());
            handTimer += tpf;
            // Runs 0 to 1 with a period of 2π/20, about 0.31 s.
            float swing = FastMath.sin(handTimer * 20f) * 0.5f + 0.5f;   // 0 → 1 → 0
            hand.setLocalTranslation(handRest.add(handOffset.mult(swing)));
            // Small wrist-flick tilt synced to the swing.
            float tilt = 10f * swing * FastMath.DEG_TO_RAD;
            hand.setLocalRotation(new Quaternion().fromAngles(tilt, 0f, 0f));
        } else {
            // Idle: the neutral rest pose.
            hand.setLocalTranslation(handRest);
            hand.setLocalRotation(new Quaternion());
        }

        // Reduced motion removes oscillation and most positional travel while
        // retaining readable, prompt state changes.
        if (GameSettings.get().reducedMotion) {
            // Pulls the hand three quarters of the way back to rest, so only 25% of any offset or
            // tilt remains.
            hand.getLocalTranslation().interpolateLocal(handRest, 0.75f);
            hand.getLocalRotation().slerp(new Quaternion(), 0.75f);
        }

        // Lock the held item to the (now settled) hand, plus its offset.
        heldNode.setLocalTranslation(hand.getLocalTranslation().add(heldItemOffset));
        // Tilt the held item relative to the hand, composed into a scratch
        // quaternion so the hand rotation itself is left alone.
        hand.getLocalRotation().mult(HELD_TILT, heldRotTmp);
        // The tilt is applied in the hand's frame (hand rotation times tilt), so it turns with the
        // hand.
        heldNode.setLocalRotation(heldRotTmp);
    }

    /**
     * Poses the bow and both bow hands: one hand holds the grip, the other draws the string.
     */
    private void updateBowPose(float tpf) {
        // A negative tpf is ignored so the sway clock never runs backward.
        bowPoseTime += Math.max(0f, tpf);
        // Square-root feels versus draw distance: small physical changes near
        // brace become large enough to see early in the pull.
        float raised = bowDrawing
                ? FastMath.sqrt(bowDraw)
                : bowRelease;

        // Small idle sway, off under reduced motion.
        boolean reduced = GameSettings.get().reducedMotion;
        // 0.005 units of sway with a period of about 3.5 s.
        float sway = reduced ? 0f : FastMath.sin(bowPoseTime * 1.8f) * 0.005f;

        // raised follows the square root of the draw, so a draw of 0.25 already raises the bow
        // halfway. After a release it follows the fading kick instead. At raised 0 the bow turns
        // -0.25 rad about Y and -0.2 about Z; at 1 it turns 0.48 rad about Y and is level.
        Quaternion orientation = new Quaternion().fromAngles(
                0f,
                -0.250f + 0.730f * raised,
                -0.200f * (1f - raised));
        // The grip moves from (0.48, -0.34, 0.95) at rest to (0.26, -0.27, 0.95) fully raised.
        Vector3f grip = new Vector3f(0.480f - 0.220f * raised, -0.340f + 0.070f * raised + sway, 0.950f);
        // The kick also pushes the bow up to 0.035 units forward.
        grip.z += bowRelease * 0.035f;
        heldNode.setLocalTranslation(grip);
        heldNode.setLocalRotation(orientation);
        // After a release the string shows a small remnant that fades with the kick.
        bowVisual.setDraw(bowDrawing ? bowDraw : bowRelease * 0.035f, bowDrawing);

        // The holding hand sits at the grip.
        bowHand.setCullHint(Spatial.CullHint.Inherit);
        float holdingScale = 0.600f;
        float pullingScale = 0.350f;
        bowHand.setLocalScale(holdingScale);
        bowHand.setLocalRotation(new Quaternion());
        // Subtracts the hand's own grip point, scaled with the hand, so the palm rather than the
        // model origin sits on the grip.
        bowHand.setLocalTranslation(grip.subtract(
                new Vector3f(-0.163f, 0.115f, 0.148f).mult(holdingScale)));
        hand.setCullHint(Spatial.CullHint.Always);

        // The drawing hand follows the nock, shown while drawing or just
        // after a release.
        bowPullHand.setCullHint(!bowDrawing && !(bowRelease > 0f)
                ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        // After the loose, the drawing hand returns with the kick, from the draw at release down
        // to 0.
        float pullingDraw = bowDrawing ? bowDraw : releasedBowDraw * bowRelease;
        // The nock offset is scaled by 0.75 and turned with the bow, so the hand tracks the string
        // in the bow's own frame.
        Vector3f nock = orientation.mult(BowVisual.nockPosition(pullingDraw).mult(0.750f));
        Vector3f pulling = grip.add(nock)
                .add(-bowRelease * 0.070f, 0f, -bowRelease * 0.040f);
        bowPullHand.setLocalScale(pullingScale);
        bowPullHand.setLocalTranslation(pulling.subtract(
                new Vector3f(0.163f, 0.115f, 0.148f).mult(pullingScale)));
        bowPullHand.setLocalRotation(new Quaternion());
    }

    /**
     * Clock for the block-breaking hand bob.
     */
    private float handTimer = 0f;

    private void applySwing(float t) {
        float swing = FastMath.sin(t * 20f) * 0.5f + 0.5f;   // 0 → 1 → 0
        hand.setLocalTranslation(handRest.add(handOffset.mult(swing)));
        // Small wrist-flick tilt synced to the swing.
        float tilt = 10f * swing * FastMath.DEG_TO_RAD;
        hand.setLocalRotation(new Quaternion().fromAngles(tilt, 0f, 0f));
    }

    private void beginBreakAt(Vector3f pos, Vector3f norm, Block blk) {
        Item tool = player.getSelectedItem();
        boolean creative = ((Main) app).getWorldRules().isCreative();
        // Outside creative mode, blocks that need an axe refuse anything else.
        if (!creative && blk.requiresAxe() && (tool == null || !tool.isAxe())) {
            Main m = (Main) app;
            if (m.getLoreManager() != null) {
                m.getLoreManager().onBarehandedTimberStrike();
            }
            return;
        }

        // Blocks above the player's tool tier refuse; hard minerals give a lore hint.
        if (!creative && blk.getRequiredToolTier() > player.getToolTier()) {
            if (isHardMineral(blk)) {
                Main m = (Main) app;
                if (m.getLoreManager() != null) {
                    m.getLoreManager().onBarehandedRockStrike();
                }
            }
            return;
        }
        isBreaking = true;
        breakPos = pos;
        breakNormal = norm;
        breakBlock = blk;
        breakTimer = 0f;
        // Creative breaks everything quickly.
        breakDuration = creative ? 0.15f
                : blk.getBreakDuration(tool, player.getMiningSpeedMultiplier());
        // Blocks that support it are bitten away from the struck face, unless
        // vines cling to the log.
        int face = BiteMining.faceFromNormal(norm.x, norm.y, norm.z);
        // Outside creative, biting applies only to faces BiteMining allows, and not to logs with a
        // vine beside them. Otherwise the block breaks whole.
        if (!creative && BiteMining.canBite(blk, face) && !hasBarkVines(blk, pos)) {
            biteFace = face;
            biteInterval = BiteMining.biteInterval(blk);
            biteSlices = BiteMining.slicesPerBite(player.getToolTier(), blk.getRequiredToolTier());
        } else {
            biteFace = -1;
        }
    }

    private static boolean isHardMineral(Block blk) {
        return blk instanceof RockBlock
                || blk instanceof CoalOreBlock
                || blk instanceof CopperOreBlock
                || blk instanceof GypsumOreBlock;
    }

    /** True when a log has a vine on one of its four horizontal sides. */
    private boolean hasBarkVines(Block block, Vector3f pos) {
        if (!(block instanceof LogBlock)) {
            return false;
        }
        // Math.floor so negative coordinates map to the cell below rather than toward zero.
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        return chunkManager.getBlockAt(x - 1, y, z) instanceof VineBlock
                || chunkManager.getBlockAt(x + 1, y, z) instanceof VineBlock
                || chunkManager.getBlockAt(x, y, z - 1) instanceof VineBlock
                || chunkManager.getBlockAt(x, y, z + 1) instanceof VineBlock;
    }

    /**
     * Starts a swing unless one is cooling down or the player is stunned.
     */
    private boolean startMeleeSwing() {
        if (swingCooldown > 0f || player.isStunned()) {
            return false;
        }
        swingCooldown = SWING_COOLDOWN;
        isPunching = true;
        handTimer = 0f;
        // Starting a swing ends any break in progress.
        cancelBreak();
        ((Main) app).playSfx("swing", null, 0.35f);
        player.playAttackAnimation(cam.getDirection());
        return true;
    }

    /**
     * Swing progress: 0 right after a swing starts, 1 once the cooldown has passed.
     */
    public float getSwingReadiness() {
        // With 0.325 s of cooldown left, readiness is 0.5.
        return FastMath.clamp(1f - swingCooldown / SWING_COOLDOWN, 0f, 1f);
    }

    private void updateBreakProgress(float tpf) {
        if (!isBreaking || breakBlock == null) {
            return;
        }
        // Checked only while the button is held. A break begun through detectClickedBlock without
        // a press runs on wherever the view turns.
        if (leftHeld && !targetStillUnderCrosshair()) {
            cancelBreak();
            return;
        }
        breakTimer += tpf;
        int bx = (int) Math.floor(breakPos.x);
        int by = (int) Math.floor(breakPos.y);
        int bz = (int) Math.floor(breakPos.z);

        // Fall back to whole-block breaking when the bitten face is covered.
        if (biteFace >= 0 && chunkManager.isBiteFaceObstructed(bx, by, bz, biteFace)) {
            biteFace = -1;
        }

        // A bite charges over biteInterval, a whole-block break over breakDuration.
        boolean biting = biteFace >= 0;
        // Either way, breakTimer is measured against one period. It restarts for each bite but
        // runs only once for a whole block.
        float period = biting ? biteInterval : breakDuration;
        int shell = chunkManager.shellAt(bx, by, bz);
        // Fraction of the current bite or break, capped at 1. A period of zero or less counts as
        // already complete.
        float sub = period <= 0f ? 1f : Math.min(1f, breakTimer / period);
        float ramp = biting ? BiteMining.axisProgress(breakBlock, shell, biteFace, sub)
                : breakTimer / breakDuration;
        // Maps progress to one of the eight crack stages. A ramp of 0.5 gives stage 4, and
        // anything from 7/8 up gives stage 7. The int cast saturates, so an infinite ramp from a
        // zero break duration also lands on the last stage.
        int stage = Math.min(crackTextures.length - 1, (int) (ramp * crackTextures.length));

        if (app instanceof Main main && main.blockHighlight != null) {
            // The crack is shown on the block highlight.
            main.blockHighlight.setBreaking(breakPos, crackTextures[stage]);
        }

        // A bite that leaves the block standing removes slices and starts
        // the next bite from zero.
        if (biting && breakTimer >= period
                && !BiteMining.wouldDestroy(breakBlock, shell, biteFace, biteSlices)) {
            // Reached only when this bite leaves the block standing. A bite that would destroy the
            // block skips this branch and falls through to whole-block removal below.
            Block current = chunkManager.getBlockAt(breakPos);
            // The cell must still hold the same block instance that was struck. If it changed, or
            // the bite could not be applied, the break is dropped.
            if (current == breakBlock
                    && chunkManager.applyBite(bx, by, bz, biteFace, biteSlices)) {
                player.damageSelectedTool(1);
                ((Main) app).playSfx("block_break", breakPos, 0.3f);
                sprayBiteChips(bx, by, bz);
                // The break stays active with its timer back at zero, so the next bite charges
                // from the start of the interval.
                breakTimer = 0f;
                return;
            }
            cancelBreak();
            return;
        }

        // A whole-block break, or a final bite that destroys the block, completes here.
        if (breakTimer >= period) {
            // If the cell now holds a different block, nothing drops and nothing is removed.
            Block current = chunkManager.getBlockAt(breakPos);
            if (current == breakBlock) {
                Main main = (Main) app;
                List<Item> drops = current.createDropsAt(main, breakPos);
                // Drops are placed before the world changes. If they fit nowhere, the block and
                // the tool are left untouched, and only the break ends.
                if (deliverDrops(main, drops)) {
                    // Tool wear and the break happen only once the drops have
                    // somewhere to go.
                    player.damageSelectedTool(1);
                    current.onBreakAt(main, breakPos);
                    // Chips burst while the block is still in the chunk, before removeBlockAt.
                    burstChips(current, breakPos);
                    chunkManager.removeBlockAt(breakPos);
                    main.playSfx("block_break", breakPos, 0.65f);
                } else {
                    // Nowhere for the drops to go: the block stays.
                    main.playSfx("ui_click", null, 0.45f);
                }
            }
            // Every finished or refused break ends here. While the button stays down, update()
            // starts the next one through retryBreak.
            cancelBreak();
        }
    }

    /**
     * Puts drops in the inventory, or on the ground at the broken block when they don't fit; false when neither works.
     */
    private boolean deliverDrops(Main main, List<Item> drops) {
        if (player.getInventory().addItems(drops)) {
            return true;
        }
        GroundItemManager ground = main.getGroundItems();
        // The ground takes the drops only when it has room for every one of them. Null drops or no
        // ground manager leave the block standing.
        if (drops == null || ground == null || !ground.hasRoomFor(drops.size())) {
            return false;
        }
        int bx = (int) Math.floor(breakPos.x);
        int by = (int) Math.floor(breakPos.y);
        int bz = (int) Math.floor(breakPos.z);
        for (Item it : drops) {
            if (it != null) {
                // Drops appear at the cell centre, 0.4 above the cell's placement offset.
                ground.spawn(it, new Vector3f(bx + 0.5f,
                        by + chunkManager.placementOffset(bx, by, bz) + 0.4f, bz + 0.5f));
            }
        }
        return true;
    }

    /**
     * Chips thrown off the bitten face.
     */
    private void sprayBiteChips(int bx, int by, int bz) {
        Main main = (Main) app;
        BlockDebris debris = main.getBlockDebris();
        if (debris == null || breakBlock == null || biteFace < 0) {
            return;
        }
        int shell = chunkManager.shellAt(bx, by, bz);
        // The chip origin sits at the bitten face's depth on its axis and at the cell centre on
        // the others. It is raised by the cell's placement offset in Y.
        float fx = bx + faceLo(shell, biteFace, 0);
        float fy = by + chunkManager.placementOffset(bx, by, bz) + faceLo(shell, biteFace, 1);
        float fz = bz + faceLo(shell, biteFace, 2);
        debris.spray(breakBlock, biteFace, new Vector3f(fx, fy, fz), biteSlices,
                main.getAmbientBrightness(), glowAt(main, fx, fy, fz), cam.getLocation());
    }

    /**
     * Debris burst from the centre of a broken block's cell.
     */
    private void burstChips(Block block, Vector3f pos) {
        Main main = (Main) app;
        BlockDebris debris = main.getBlockDebris();
        if (debris == null) {
            return;
        }
        Vector3f centre = new Vector3f(pos.x + 0.5f,
                pos.y + chunkManager.placementOffset(pos) + 0.5f, pos.z + 0.5f);
        debris.burst(block, centre, main.getAmbientBrightness(),
                glowAt(main, centre.x, centre.y, centre.z), cam.getLocation());
    }

    /**
     * Fire glow at a world point, 0 without a fire manager.
     */
    private static float glowAt(Main main, float x, float y, float z) {
        return main.getFireManager() == null ? 0f
                : main.getFireManager().fireGlowAt(new Vector3f(x, y, z));
    }

    /**
     * Offset within the cell of the chip origin: the face's depth on the face's own axis, the cell centre on the
     * others.
     */
    private static float faceLo(int shell, int face, int axis) {
        // Faces pair up by axis: 0 and 1 are X, 2 and 3 are Y, 4 and 5 are Z. The odd face of each
        // pair is the positive side. For example, face 3 is axis 1, high side.
        int faceAxis = face >> 1;
        if (faceAxis != axis) {
            return 0.5f;
        }
        // A positive face takes the shell's high bound on its axis, and a negative face takes the
        // low bound.
        return (face & 1) == 1 ? ChunkData.faceHi(shell, face) : ChunkData.faceLo(shell, face);
    }

    /**
     * Cursor guard: did the ray leave the block being carved?
     */
    private boolean targetStillUnderCrosshair() {
        if (breakPos == null) {
            return true;           // defensive: nothing to guard without an anchor
        }
        if (((Main) app).getForestry().occludes(new Ray(cam.getLocation(), cam.getDirection()),
                interactionRayReach())) {
            return false;
        }
        BlockFaceHit bh = pickBlockFace(new Ray(cam.getLocation(), cam.getDirection()));
        if (bh == null) {
            return true;           // aiming at air: not "the wrong block", so do not cancel
        }
        // Compared by cell, so any point inside the same cell counts as the same block.
        return Math.floor(bh.blockPos.x) == Math.floor(breakPos.x)
                && Math.floor(bh.blockPos.y) == Math.floor(breakPos.y)
                && Math.floor(bh.blockPos.z) == Math.floor(breakPos.z);
    }

    private void cancelBreak() {
        isBreaking = false;
        breakBlock = null;
        biteFace = -1;
        if (app instanceof Main main && main.blockHighlight != null) {
            main.blockHighlight.setBreaking(null, null);
        }
    }

    private Creature findCreatureInFront(Ray ray) {
        Creature closest = null;
        // Reach is trimmed to the first targetable block, so creatures behind a block are out of
        // range.
        float bestDist = interactionRayReach();

        BlockTargeting.Hit blocker = new BlockTargeting.Hit();
        Vector3f o = ray.getOrigin();
        Vector3f d = ray.getDirection();
        if (chunkManager != null
                && BlockTargeting.trace(chunkManager, o.x, o.y, o.z, d.x, d.y, d.z,
                        bestDist, blocker)) {
            bestDist = blocker.distance;
        }

        for (Creature c : ((Main) app).getCreatureManager().getCreatures()) {
            // Nearest body hit in front of any block, within reach.
            float distance = c.raycastBody(ray, bestDist);
            // A result not below the current best counts as no nearer hit. In third person the hit
            // point must also lie within reach of the eye.
            if (distance < bestDist && withinInteractionReach(o.add(d.mult(distance)))) {
                bestDist = distance;
                closest = c;
            }
        }
        // A tree between the eye and the creature takes the hit, so no creature is returned.
        return closest == null || ((Main) app).getForestry().occludes(ray, bestDist)
                ? null : closest;
    }

    /**
     * In third person the ray starts at the camera, so its length adds the camera's distance from the eye;
     * {@link #withinInteractionReach} then limits hits to {@code REACH} from the eye.
     */
    private float interactionRayReach() {
        // With the camera 5.2 from the eye, the ray is 10.2 long. withinInteractionReach then
        // keeps only hits within 5 of the eye.
        return thirdPerson
                ? REACH + cam.getLocation().distance(player.getPosition().add(0, player.getEyeHeight(), 0))
                : REACH;
    }

    private boolean withinInteractionReach(Vector3f point) {
        // First-person rays start at the camera and are already capped at REACH, so no further
        // check is made.
        return !thirdPerson
                || point.distanceSquared(player.getPosition().add(0, player.getEyeHeight(), 0)) <= REACH * REACH;
    }

    /**
     * Ray from {@code ray} against the world, nearest targetable block, with which face of it the ray crossed.
     */
    private BlockFaceHit pickBlockFace(Ray ray) {
        Vector3f o = ray.getOrigin();
        Vector3f d = ray.getDirection();
        if (!BlockTargeting.trace(chunkManager, o.x, o.y, o.z, d.x, d.y, d.z,
                interactionRayReach(), targetedShapeHit)) {
            return null;
        }
        if (!withinInteractionReach(o.add(d.mult(targetedShapeHit.distance)))) {
            return null;
        }
        if (((Main) app).getForestry().occludes(ray, targetedShapeHit.distance)) {
            return null;
        }

        // Face index to outward normal, using the same pairing as faceLo: even faces point to the
        // negative side of an axis, odd faces to the positive side.
        Vector3f faceNormal = switch (targetedShapeHit.face) {
            case 0 ->
                new Vector3f(-1, 0, 0);
            case 1 ->
                new Vector3f(1, 0, 0);
            case 2 ->
                new Vector3f(0, -1, 0);
            case 3 ->
                new Vector3f(0, 1, 0);
            case 4 ->
                new Vector3f(0, 0, -1);
            default ->
                new Vector3f(0, 0, 1);
        };

        return new BlockFaceHit(
                new Vector3f(targetedShapeHit.x, targetedShapeHit.y, targetedShapeHit.z),
                faceNormal,
                o.add(d.normalize().multLocal(targetedShapeHit.distance))
        );
    }

    /**
     * The block the view ray actually terminates on, or null if nothing is within reach.
     */
    public Vector3f getTargetedBlock() {
        Vector3f o = cam.getLocation();
        Vector3f d = cam.getDirection();
        if (!BlockTargeting.trace(chunkManager, o.x, o.y, o.z, d.x, d.y, d.z,
                interactionRayReach(), targetedShapeHit)) {
            return null;
        }
        if (!withinInteractionReach(o.add(d.mult(targetedShapeHit.distance)))) {
            return null;
        }
        if (((Main) app).getForestry().occludes(new Ray(o, d), targetedShapeHit.distance)) {
            return null;
        }
        return targetedBlockTmp.set(targetedShapeHit.x, targetedShapeHit.y, targetedShapeHit.z);
    }

    // ── Geometric voxel traversal ─────────────────────────────────────────
    /**
     * World coords of the last block hit by ddaFirstTargetable(). Only valid immediately after a true return.
     */
    private int ddaX, ddaY, ddaZ;
    /**
     * Axis crossed to enter the last hit: 0=X, 1=Y, 2=Z.
     */
    private int ddaAxis;
    /**
     * Step directions for the last hit.
     */
    private int ddaStepX, ddaStepY, ddaStepZ;
    /**
     * Distance along the ray where the last hit block was entered.
     */
    private float ddaT;

    /**
     * DDA walk to find the first targetable block entered by a ray within {@code maxDist}.
     */
    private boolean ddaFirstTargetable(final float ox, final float oy, final float oz,
            final float dx, final float dy, final float dz,
            final float maxDist) {

        // Math.floor rather than an int cast, so -0.5 lands in cell -1, not 0.
        int x = (int) Math.floor(ox);
        int y = (int) Math.floor(oy);
        int z = (int) Math.floor(oz);

        // A zero component still gets a step of +1, but its infinite crossing distance keeps that
        // axis from ever being chosen.
        int sX = dx >= 0f ? 1 : -1;
        int sY = dy >= 0f ? 1 : -1;
        int sZ = dz >= 0f ? 1 : -1;

        // Ray distance needed to cross one whole cell on each axis. A zero component gets
        // infinity, so that axis is never stepped. These equal world distances only when the
        // direction has unit length.
        float tDX = dx != 0f ? Math.abs(1f / dx) : Float.POSITIVE_INFINITY;
        float tDY = dy != 0f ? Math.abs(1f / dy) : Float.POSITIVE_INFINITY;
        float tDZ = dz != 0f ? Math.abs(1f / dz) : Float.POSITIVE_INFINITY;

        // Ray distance to the first cell boundary on each axis. With ox = 2.3 and dx = 0.5, tDX is
        // 2 and tMX is (3 - 2.3) * 2 = 1.4. With dx = -0.5 it is (2.3 - 2) * 2 = 0.6.
        float tMX = dx != 0f ? (dx > 0f ? (x + 1 - ox) : (ox - x)) * tDX : Float.POSITIVE_INFINITY;
        float tMY = dy != 0f ? (dy > 0f ? (y + 1 - oy) : (oy - y)) * tDY : Float.POSITIVE_INFINITY;
        float tMZ = dz != 0f ? (dz > 0f ? (z + 1 - oz) : (oz - z)) * tDZ : Float.POSITIVE_INFINITY;

        // The walk steps before it tests, so the cell holding the origin is never reported, even
        // when that cell is solid.
        while (true) {
            float t;
            int axis;
            // On equal crossing distances X is stepped before Y, and Y before Z. A ray through an
            // edge or corner therefore enters one neighbour first.
            if (tMX <= tMY && tMX <= tMZ) {
                x += sX;
                t = tMX;
                tMX += tDX;
                axis = 0;
            } else if (tMY <= tMZ) {
                y += sY;
                t = tMY;
                tMY += tDY;
                axis = 1;
            } else {
                z += sZ;
                t = tMZ;
                tMZ += tDZ;
                axis = 2;
            }
            // t is where the ray enters the new cell, and a cell entered past maxDist ends the
            // walk. With an all-zero direction every crossing is infinite, so the first step
            // already exceeds maxDist and the walk returns false.
            if (t > maxDist) {
                return false;
            }
            // Only a targetable block stops the walk; any other block is passed through like air.
            final Block hit = chunkManager.getBlockAt(x, y, z);
            if (hit != null && hit.isTargetable()) {
                ddaX = x;
                ddaY = y;
                ddaZ = z;
                ddaAxis = axis;
                ddaStepX = sX;
                ddaStepY = sY;
                ddaStepZ = sZ;
                ddaT = t;
                return true;
            }
        }
    }

    // ── Block-collision border visualiser ────────────────────────────────
    /**
     * Tracks the block position last used to draw wireframe borders so we only redraw when the player actually moves to a new block.
     */
    private Vector3f lastBorderCenter = new Vector3f(Float.NaN, Float.NaN, Float.NaN);
    /**
     * Countdown (seconds) until the highlight resets to yellow. > 0 = “recently hit”.
     */
    private float highlightTimer = 0f;

    /**
     * Clears and redraws yellow wireframe boxes around every block within 3 blocks of the player. Call this whenever the player crosses a
     * block boundary while the collision debug overlay is active.
     */
    private void drawNearbyBlockBorders() {
        collisionDebugNode.detachAllChildren();
        for (final PlacedBlock pb : chunkManager.getNearbyBlocks(
                player.getPosition(), 3f)) {
            final Box box = new Box(
                    pb.getBoundingBox().getXExtent(),
                    pb.getBoundingBox().getYExtent(),
                    pb.getBoundingBox().getZExtent()
            );
            // The "border_" prefix is what the highlight reset in update() looks for.
            Geometry g = new Geometry("border_" + pb.getCenter(), box);
            Material m = new Material(
                    app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            m.getAdditionalRenderState().setWireframe(true);
            m.setColor("Color", ColorRGBA.Yellow);
            g.setMaterial(m);
            // Box takes half extents, as the bounding box reports them, and is centred on that
            // box.
            g.setLocalTranslation(pb.getBoundingBox().getCenter());
            collisionDebugNode.attachChild(g);
        }
    }

    /**
     * Whether the camera orbits the player rather than looking from the eye.
     */
    public boolean isThirdPerson() {
        return thirdPerson;
    }

    /**
     * Where the fishing line leaves the rod: the rod tip in first person, otherwise a point just below and ahead of the
     * eye.
     */
    public Vector3f fishingLineOrigin() {
        if (!thirdPerson && fishingTip != null) {
            return fishingTip.getWorldTranslation().clone();
        }
        return player.getPosition().add(0, player.getEyeHeight() - 0.2f, 0).addLocal(cam.getDirection().mult(0.7f));
    }

    /**
     * Changes the orbit distance by rows of wheel scrolling; only the third-person view uses it.
     */
    public void zoomOrbit(int rows) {
        orbitDistance = orbitDistanceAfterZoom(orbitDistance, rows);
    }

    static float orbitDistanceAfterZoom(float current, int rows) {
        // Each row moves 0.6 units. From 5.2, two rows give 6.4. The result stays within 1.2..14.
        return FastMath.clamp(current + rows * ORBIT_STEP, MIN_ORBIT, MAX_ORBIT);
    }

    /**
     * Switches between first and third person.
     */
    public void toggleViewMode() {
        // Carry the player's facing across the flip in whichever mode they
        // are leaving; the other mode picks it up.
        float carried = carriedYaw(thirdPerson, fpYaw, orbitYaw);
        // Both yaws take the carried value, so either mode starts from the same facing.
        fpYaw = carried;
        orbitYaw = carried;
        thirdPerson = !thirdPerson;
        // The next third-person frame re-primes: the focus snaps to the eye and both arms reset.
        orbitPrimed = false;
        applyBodyVisibility();
    }

    /**
     * Which mode's facing yaw survives a flip: the mode being left always wins, so the flip itself never snaps the body
     * direction.
     */
    static float carriedYaw(boolean wasThirdPerson, float fpYaw, float orbitYaw) {
        return wasThirdPerson ? orbitYaw : fpYaw;
    }

    /**
     * Shows the player's body only in third person.
     */
    public void applyBodyVisibility() {
        if (player != null) {
            player.setBodyVisible(thirdPerson);
        }
    }

    /**
     * Toggles whether the yellow collision-border overlay is rendered.
     */
    public void toggleDebugMode() {
        // dbg is true when the overlay is currently hidden, so it is being switched on.
        boolean dbg = collisionDebugNode.getCullHint() == Spatial.CullHint.Always;
        collisionDebugNode.setCullHint(dbg ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        // The player's own collision debug follows the same toggle.
        if (player != null) {
            player.setCollisionDebugVisible(dbg);
        }
        if (dbg) {
            // No rounded position equals NaN, so the next update redraws the borders.
            lastBorderCenter.set(Float.NaN, Float.NaN, Float.NaN); // force redraw
        } else {
            collisionDebugNode.detachAllChildren();
        }
    }

    // ── Placement ─────────────────────────────────────────────────────────
    /**
     * Resets the placement turn when the held item changes.
     */
    private void syncTurn(Item held) {
        if (held != placementTurnItem) {
            placementTurnItem = held;
            placementTurn = 0;
        }
    }

    /**
     * Placement context for a hit, shared by {@link #tryPlaceBlockFromHotbar} and {@link #resolvePlacement} so the
     * preview and the placement resolve alike.
     */
    private PlacementContext placementContext(BlockFaceHit bh) {
        return PlacementContext.fromHit(
                (int) Math.floor(bh.blockPos.x), (int) Math.floor(bh.blockPos.y), (int) Math.floor(bh.blockPos.z),
                bh.faceNormal, bh.hitPoint, PlacementContext.lookFace(cam.getDirection()),
                placementTurn, chunkManager);
    }

    /**
     * The placement the current targeting and selected item are about to create, as its outline.
     */
    public PlacementResolver.Plan resolvePlacement() {
        if (player == null || chunkManager == null) {
            return null;
        }
        Item held = player.getSelectedItem();
        if (held == null || !held.placesBlock()) {
            return null;
        }
        // syncTurn runs before the context is built, because the context carries placementTurn.
        syncTurn(held);
        BlockFaceHit bh = pickBlockFace(new Ray(cam.getLocation(), cam.getDirection()));
        if (bh == null) {
            return null;
        }
        // The same check as placement, for the preview.
        return PlacementResolver.resolve(chunkManager, placementContext(bh), held,
                player.getBoundingBox(player.getPosition()),
                (item, p, offset) -> item.canPlaceAt((Main) app, p, offset), placementPlan);
    }

    /**
     * Places the selected item's block using the same camera ray as targeting.
     */
    public boolean tryPlaceBlockFromHotbar() {
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (bh == null) {
            return false;
        }

        // A matching block in hand repairs a chipped target instead of placing.
        if (tryRepairChippedBlock(bh)) {
            return true;
        }

        Item it = player.getSelectedItem();
        if (it == null || !it.placesBlock()) {
            return false;
        }

        syncTurn(it);
        PlacementResolver.Plan plan = PlacementResolver.resolve(
                chunkManager, placementContext(bh), it, player.getBoundingBox(player.getPosition()),
                (item, p, offset) -> item.canPlaceAt((Main) app, p, offset), placementPlan);
        if (!plan.allowed) {
            // Only the item's own refusal is explained to the player.
            if ("it will not go there".equals(plan.reason)) {
                it.explainRefusal(((Main) app), new Vector3f(plan.cellX, plan.cellY, plan.cellZ));
            }
            return false;
        }
        Vector3f pos = new Vector3f(plan.cellX, plan.cellY, plan.cellZ);
        Block placed = plan.block;

        chunkManager.placeBlockAt(pos, placed, plan.yOffset);
        // The item is consumed only if the block was actually placed.
        if (chunkManager.getBlockAt(pos) != placed) {
            return false;
        }
        it.onPlaced((Main) app, pos);
        player.consumeSelectedItem(1);
        ((Main) app).playSfx("block_place", pos, 0.6f);
        return true;
    }

    /**
     * Steps the piece being placed to the next of its poses.
     */
    public boolean turnPiece() {
        if (player == null) {
            return false;
        }
        Item held = player.getSelectedItem();
        if (held == null || !held.placesBlock()) {
            return false;
        }
        syncTurn(held);
        BlockFaceHit bh = pickBlockFace(new Ray(cam.getLocation(), cam.getDirection()));
        if (bh == null) {
            return false;                 // no cell to turn one in — never spend the press
        }
        // The first press steps on from the pose the item would choose
        // automatically.
        PlacementContext ctx = placementContext(bh);
        // One pose or none leaves nothing to turn to, so the press is reported as unused.
        int poses = held.ring(ctx).size();
        if (poses <= 1) {
            return false;
        }
        // placementTurn stores the pose plus one, and 0 means the item's automatic pose. With 4
        // poses and autoPose 2, the first press gives turn 4 (pose 3). The next press reads
        // current 3 and gives turn 1 (pose 0). floorMod also wraps a stored index when the ring
        // now has fewer poses.
        int current = placementTurn == 0 ? held.autoPose(ctx) : Math.floorMod(placementTurn - 1, poses);
        placementTurn = Math.floorMod(current + 1, poses) + 1;
        return true;
    }

    /**
     * Restores a worn block's shell when the held item places that same block; the item is used only on success.
     */
    private boolean tryRepairChippedBlock(BlockFaceHit bh) {
        int bx = (int) Math.floor(bh.blockPos.x);
        int by = (int) Math.floor(bh.blockPos.y);
        int bz = (int) Math.floor(bh.blockPos.z);
        // A packed wear value of 0 means nothing is recorded for the cell, so there is nothing to
        // repair.
        if (chunkManager.getWearStore().recordedPacked(bx, by, bz) == 0) {
            return false;
        }
        Item held = player.getSelectedItem();
        if (held == null || !held.placesBlock()) {
            return false;
        }
        Block target = chunkManager.getBlockAt(bh.blockPos);
        // The held item must produce the same block instance for this context. A different block
        // in hand falls through to normal placement.
        if (target == null || held.blockFor(placementContext(bh)) != target) {
            return false;
        }
        if (!chunkManager.repairShell(bx, by, bz)) {
            return false;
        }
        player.consumeSelectedItem(1);
        ((Main) app).playSfx("block_place", bh.blockPos, 0.6f);
        return true;
    }

    /**
     * Right click interacts with the block under the crosshair; left click starts breaking it.
     *
     * @return whether a block was hit
     */
    public boolean detectClickedBlock(boolean isRightClick) {
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (bh == null) {
            return false;
        }

        Block blk = chunkManager.getBlockAt(bh.blockPos);
        if (blk != null) {
            if (isRightClick) {
                blk.onInteract((Main) app, bh.blockPos);
            } else if (blk.getBreakDuration() >= 0) {
                beginBreakAt(bh.blockPos, bh.faceNormal, blk);
            }
            return true;
        }
        return false;
    }

    // ── Creature interaction ──────────────────────────────────────────────
    /**
     * Opens the trade, coinseer or wright UI when a living one of them is under the crosshair.
     */
    public boolean tryInteractWithCreature() {
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        Creature c = findCreatureInFront(ray);
        if (c instanceof Trader && c.isAlive()) {
            ((Main) app).getTradeUI().open();
            return true;
        }
        if (c instanceof Coinseer && c.isAlive() && ((Main) app).getCoinseerUI() != null) {
            ((Main) app).getCoinseerUI().open();
            return true;
        }
        if (c instanceof Wright && c.isAlive() && ((Main) app).getWrightUI() != null) {
            ((Main) app).getWrightUI().open();
            return true;
        }
        return false;
    }

    /**
     * A living sheep or fleece-bearing stock animal under the crosshair while shears are held, unless a block is closer.
     */
    private Creature shearTarget() {
        Item held = player.getSelectedItem();
        if (!mouseCaptured || player.isDead() || player.isSeated()
                || held == null || !"shears".equals(held.getName())) {
            return null;
        }
        Creature c = findCreatureInFront(new Ray(cam.getLocation(), cam.getDirection()));
        if (c == null || !c.isAlive() || !(c instanceof Sheep
                || c.isStock() && c.getStockSpecies() != null && c.getStockSpecies().bearsFleece())) {
            return null;
        }
        // A block in front of the creature takes the click.
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit block = pickBlockFace(ray);
        float distance = c.raycastBody(ray, interactionRayReach());
        // At equal distance, the creature wins over the block.
        return block == null || cam.getLocation().distance(block.hitPoint) >= distance ? c : null;
    }

    public boolean tryShearCreature() {
        Creature c = shearTarget();
        return c != null && ((Main) app).getPenManager() != null && ((Main) app).getPenManager().shear(c);
    }

    /**
     * The shearing prompt naming the bound Pickup key, or null when there is no shearing target.
     */
    public String getShearingPrompt() {
        Creature c = shearTarget();
        if (c == null) {
            return null;
        }
        String key = GameSettings.keyName(GameSettings.get().key("Pickup"));
        return c.isShorn() ? "Wool is growing back" : "[" + key + "]  Shear sheep";
    }

    public boolean tryUseHeldItemOnBlock() {
        Item held = player.getSelectedItem();
        if (held == null) {
            return false;
        }
        // An empty bucket looks for water along the ray rather than for a
        // block face.
        if (held instanceof BucketItem bucket && !bucket.isFull()) {
            Vector3f hit = BucketItem.findWaterOnRay(chunkManager, cam.getLocation(), cam.getDirection(), interactionRayReach());
            // The water cell's centre, +0.5 on each axis, is what must lie within reach.
            return hit != null && withinInteractionReach(hit.add(0.5f, 0.5f, 0.5f)) && bucket.useOnBlock((Main) app, hit);
        }
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (held instanceof BucketItem bucket && bh != null) {
            return bucket.useOnBlockFace((Main) app, bh.blockPos, bh.faceNormal);
        }
        return bh != null && held.useOnBlock((Main) app, bh.blockPos);
    }

    /**
     * Text describing what the held bucket would do, or null when no bucket is held.
     */
    public String getBucketProbeText() {
        if (player.getSelectedItem() instanceof BucketItem bucket) {
            return bucket.probeText((Main) app, cam.getLocation(), cam.getDirection(), interactionRayReach());
        }
        return null;
    }

    /**
     * Interacts with the block under the crosshair if it is interactive.
     */
    public boolean tryInteractWithBlock() {
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        BlockFaceHit bh = pickBlockFace(ray);
        if (bh == null) {
            return false;
        }
        Block blk = chunkManager.getBlockAt(bh.blockPos);
        return blk != null && blk.isInteractive()
                && blk.onInteract((Main) app, bh.blockPos);
    }

    /**
     * Swings at the creature under the crosshair; true when there is one, even if the swing is still cooling down.
     */
    public boolean detectHitCreature(boolean isRightClick) {
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        Creature c = findCreatureInFront(ray);
        if (c == null) {
            return false;
        }

        if (startMeleeSwing()) {
            hitCreature(c);
        }
        return true;
    }

    private void hitCreature(Creature c) {
        player.damageSelectedTool(1);
        // Knockback points from the player's position to the creature's, vertical difference
        // included.
        Vector3f knockDir = c.getPosition()
                .subtract(player.getPosition())
                .normalizeLocal();
        c.takeDamage(player.getAttackDamage(), knockDir);
        ((Main) app).playSfx("hit", c.getPosition(), 0.8f);
    }
}
