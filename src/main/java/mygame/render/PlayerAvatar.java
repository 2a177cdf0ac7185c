package mygame.render;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.Armature;
import com.jme3.anim.ArmatureMask;
import com.jme3.anim.Joint;
import com.jme3.anim.SkinningControl;
import com.jme3.anim.tween.action.Action;
import com.jme3.anim.tween.action.ClipAction;
import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.MatParam;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

import mygame.PlayerCamera;
import mygame.items.ArmorPiece;
import mygame.items.BowItem;
import mygame.items.Item;
import mygame.items.LanternItem;
import mygame.settings.CharacterAppearance;
import mygame.settings.GameSettings;
import mygame.water.PaddleVisual;

/**
 * The player's own model. It faces the way it walks, plays the stride,
 * jump, swim and climb clips, wears armour pieces on the matching bones,
 * and holds the item in hand - a carried prop, a bow, or a paddle while
 * seated.
 */
public final class PlayerAvatar {

    /**
     * Compared against the squared horizontal speed, so the threshold is 0.2 m/s.
     */
    private static final float WALK_SPEED_SQUARED = 0.04f;
    /** Rate at which the body turns to face its travel. */
    private static final float TURN_RATE = 12f;

    /** What the body is doing, for the modes that have their own pose. */
    public record Motion(boolean grounded, boolean sprinting, boolean sneaking,
                         boolean swimming, boolean climbing, boolean dead) {
        public static final Motion WALKING = new Motion(true, false, false, false, false, false);
    }

    private final Node yaw = new Node("PlayerAvatar");
    private final AssetManager assets;
    private AnimComposer anim;
    private SkinningControl skinning;
    private final EnumMap<ArmorPiece, List<Spatial>> wornParts
            = new EnumMap<>(ArmorPiece.class);
    private final EnumMap<ArmorPiece, String> wornNames = new EnumMap<>(ArmorPiece.class);
    private String currentClip = "";
    private float facing;
    private boolean hasFacing;
    private boolean wasGrounded = true;
    private float landingTime;
    private boolean dead;
    private float attackTime;
    private float attackFacing;
    private boolean hasAttackFacing;
    /** The layer the upper-body animations play on, so a swing
        or bow draw overlays the arms while the legs keep walking. */
    private static final String ARMS = "arms";
    private String heldItemName;
    private Node grip;
    private SurvivorGrip fingers;
    private boolean carryingHandle;
    private boolean carryingItem;
    private boolean hangingHandle;
    /** Swimming and climbing use the hands free; the carry pose is
        not applied then. */
    private boolean freeArms;
    private float carryPhase;
    private Node bowGrip;
    private BowVisual bowVisual;
    private boolean seated;
    private float seatedFacing;
    private boolean paddling;
    private float paddlePhase;
    private float paddleEffort;
    private boolean bowDrawing;
    private float bowDraw;
    private float bowRelease;
    private final Vector3f bowDirection = new Vector3f(0, 0, 1);

    /** The mesh currently animating. */
    private Spatial body;
    private String modelPath;
    /** Set when the Character screen owns this body's sex. */
    private boolean followsAppearance;

    /** Loads a specific body model, which does not follow the
        Character screen. */
    public PlayerAvatar(AssetManager assets, String modelPath) {
        this.assets = assets;
        loadBody(assets.loadModel(modelPath), modelPath);
    }

    /**
     * Loads the body the Character screen selected, and swaps it when
     * that selection changes.
     */
    public PlayerAvatar(AssetManager assets) {
        this(assets, CharacterAppearance.from(GameSettings.get()).sex().modelPath());
        // Set after this(), so the first body loads through the other constructor and only later
        // swaps follow the screen.
        followsAppearance = true;
    }

    private void loadBody(Spatial loaded, String modelPath) {
        this.modelPath = modelPath;
        body = loaded;
        loaded.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                g.setMaterial(ActorLighting.material(assets, g));
                g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            }
            // The first AnimComposer found in the traversal is kept.
            if (anim == null) {
                AnimComposer ac = sp.getControl(AnimComposer.class);
                if (ac != null) {
                    anim = ac;
                }
            }
            if (skinning == null) {
                SkinningControl sc = sp.getControl(SkinningControl.class);
                if (sc != null) {
                    skinning = sc;
                }
            }
        });

        // The rig's own forward axis is +Y with the head up +Z; jME faces
        // -Z. The offset and pitch nodes correct for that under the yaw.
        Node offset = new Node("PlayerOffset");
        Node pitch = new Node("PlayerPitch");
        offset.setLocalRotation(new Quaternion().fromAngles(0, -FastMath.HALF_PI, 0));
        pitch.setLocalRotation(new Quaternion().fromAngles(-FastMath.HALF_PI, 0, 0));
        pitch.attachChild(loaded);
        offset.attachChild(pitch);
        yaw.attachChild(offset);
        SurvivorAppearance.applyTo(body, GameSettings.get());
        if (skinning != null) {
            // The grip helper exists only when the body has skinning.
            fingers = new SurvivorGrip(body, skinning.getArmature());
        }

        if (anim != null) {
            for (String name : anim.getAnimClipsNames()) {
                ClipAction action = new ClipAction(anim.getAnimClip(name));
                // Landing is an impact, not a gesture: flick into it so
                // the bent legs read as contact before the body settles.
                action.setTransitionLength(
                        name.equals("land") ? 0.04 : 0.12);
                anim.addAction(name, action);
            }

            if (skinning != null) {
                // Arm layer: upper-body action clips (attack, bow draw)
                // play on an arms-only mask from "armL"/"armR", so a swing
                // or draw overlays the arms while the legs keep walking.
                ArmatureMask mask = new ArmatureMask();
                mask.addFromJoint(skinning.getArmature(), "armL");
                mask.addFromJoint(skinning.getArmature(), "armR");
                anim.makeLayer(ARMS, mask);

                // Drop the hands in after the clip: animation re-poses the
                // rig from scratch every frame, so anything set earlier on
                // that frame would be overwritten. What you carry follows
                // your walking pace - a bobbing cadence, not a march.
                anim.getSpatial().addControl(new AbstractControl() {
                    @Override
                    protected void controlUpdate(float tpf) {
                        // The fingers close only around a handle grip, and never while dead or
                        // paddling.
                        fingers.setClosed(false,
                                carryingItem && carryingHandle && !dead && !paddling);
                        if (!carryingItem || dead || seated || freeArms) {
                            // Resting hands come from the clip itself; only
                            // a carrying arm needs command back.
                        } else {
                            applyCarryPose();
                        }
                        if (seated && paddling && !dead) {
                            Armature rig = skinning.getArmature();
                            for (String side : new String[] {"L", "R"}) {
                                float sign = side.equals("L") ? -1f : 1f;
                                Vector3f target = side.equals("L")
                                        ? PaddleVisual.lower(paddlePhase, paddleEffort)
                                        : PaddleVisual.upper(paddlePhase, paddleEffort);
                                // Paddle targets are given in the avatar's yaw space. They go to
                                // world space and then into the skinned spatial's local space,
                                // which is the space the arm solver uses.
                                Vector3f modelTarget = skinning.getSpatial().worldToLocal(
                                        yaw.localToWorld(target, null), null);
                                // The pole gets only rotations, since it is a direction. sign puts
                                // each elbow out to its own side.
                                Vector3f pole = skinning.getSpatial().getWorldRotation()
                                        .inverse().mult(yaw.getWorldRotation().mult(
                                        new Vector3f(sign, -0.35f, -0.25f)));
                                ArmReach.solve(rig, side, modelTarget, pole);
                                if (side.equals("R")) {
                                    Vector3f downShaft = PaddleVisual.lower(paddlePhase, paddleEffort)
                                            .subtract(target);
                                    Vector3f fingers = skinning.getSpatial().getWorldRotation()
                                            .inverse().mult(yaw.getWorldRotation().mult(downShaft));
                                    ArmReach.aimHand(rig, side, fingers);
                                }
                            }
                            // While paddling, the bow aim is skipped.
                            return;
                        }
                        if (bowVisual == null || dead || seated
                                || (!bowDrawing && !(bowRelease > 0f))) {
                            return;
                        }
                        float horizontal = FastMath.sqrt(
                                bowDirection.x * bowDirection.x
                                + bowDirection.z * bowDirection.z);
                        // Pitch from the horizon. For example, aim (0, 1, 1)/√2 gives -π/4. The
                        // horizontal part is floored at 0.001.
                        float pitchAngle = -FastMath.atan2(
                                bowDirection.y,
                                Math.max(0.001f, horizontal));
                        Quaternion tilt = new Quaternion()
                                .fromAngleAxis(pitchAngle, Vector3f.UNIT_Y);
                        Armature armature = skinning.getArmature();
                        // Parent model transforms must be current before the tilt is converted
                        // into each joint's local space.
                        armature.update();
                        for (String name : new String[] {"armL", "armR"}) {
                            Joint joint = armature.getJoint(name);
                            Quaternion parent = joint.getParent().getModelTransform()
                                    .getRotation();
                            // Conjugating by the parent rotation applies a model-space tilt as a
                            // local rotation.
                            Quaternion localTilt = parent.inverse().mult(tilt).mult(parent);
                            joint.setLocalRotation(localTilt.mult(joint.getLocalRotation()));
                        }
                        // Propagate the tilted arms before skinning reads the armature.
                        armature.update();
                    }

                    @Override
                    protected void controlRender(RenderManager rm, ViewPort vp) {
                    }
                });
            }
        }
    }

    private void refreshBody() {
        if (!followsAppearance) {
            return;
        }
        String next = CharacterAppearance.from(GameSettings.get())
                .sex().modelPath();
        // This runs every frame, so the model loads only when the selected path differs.
        if (next.equals(modelPath)) {
            return;
        }
        Spatial loaded = assets.loadModel(next);
        // Copy the gear and the held item before clearing them. With the maps and name emptied,
        // setArmorPiece and setHeldItem see a change and attach everything to the new rig instead
        // of returning early.
        EnumMap<ArmorPiece, String> equipment = new EnumMap<>(wornNames);
        String held = heldItemName;
        yaw.detachAllChildren();
        // Nulled so the traversal in loadBody, which keeps only the first controls it finds, picks
        // up the new body's composer and skinning.
        anim = null;
        skinning = null;
        // Reset so play starts a clip on the new composer even if the name matches.
        currentClip = "";
        // These hung off the old rig's attachment nodes.
        grip = null;
        bowGrip = null;
        bowVisual = null;
        heldItemName = null;
        wornParts.clear();
        wornNames.clear();
        loadBody(loaded, next);
        equipment.forEach(this::setArmorPiece);
        if (held != null) {
            setHeldItem(Item.getByName(held));
        }
    }

    /** Vertex-coloured, white-lit actor material. */
    public static Material survivorMaterial(AssetManager assets) {
        Material material = ActorLighting.material(assets);
        material.setBoolean("UseVertexColor", true);
        material.setColor("Diffuse", ColorRGBA.White);
        material.setColor("Ambient", ColorRGBA.White);
        return material;
    }

    public Node getNode() {
        return yaw;
    }

    /**
     * Puts the named piece of gear on the body, or takes it off with
     * {@code null}. Each worn part gets its own fresh material. A piece
     * without a model is simply not worn.
     */
    public void setArmorPiece(ArmorPiece piece, String itemName) {
        if (Objects.equals(wornNames.get(piece), itemName)) {
            return;
        }
        // The name is recorded even when nothing ends up attached, so a body reload tries the
        // piece again.
        wornNames.put(piece, itemName);
        List<Spatial> previous = wornParts.remove(piece);
        if (previous != null) {
            for (Spatial part : previous) {
                part.removeFromParent();
            }
        }
        // Without skinning there are no bones to wear gear on.
        if (itemName == null || skinning == null) {
            return;
        }
        Spatial model;
        try {
            model = assets.loadModel("Models/armor/" + itemName + ".glb");
        } catch (RuntimeException missing) {
            return; // no model for this gear yet
        }
        List<Spatial> attached = new ArrayList<>();
        for (Spatial part : partsOf(model)) {
            // Resolved per part: a part without a matching joint is
            // skipped rather than left unparented at the origin.
            Node bone = attachmentNode(part.getName());
            if (bone == null) {
                continue;
            }
            // Detach from the loaded model before moving the part onto the bone.
            part.removeFromParent();
            if (piece == ArmorPiece.CHEST) {
                ArmorFit.clearLowerChestFront(part);
            }
            dressArmor(part);
            bone.attachChild(part);
            attached.add(part);
        }
        if (!attached.isEmpty()) {
            wornParts.put(piece, attached);
        }
    }

    /** The pieces to attach: a node's named children each ride their own
        bone, while a childless model is one part. */
    private static List<Spatial> partsOf(Spatial model) {
        if (model instanceof Node node && !node.getChildren().isEmpty()) {
            // A copy, because each part is detached from this node while the list is walked.
            return new ArrayList<>(node.getChildren());
        }
        return new ArrayList<>(List.of(model));
    }

    private Node attachmentNode(String partName) {
        if (partName == null) {
            return null;
        }
        String bone = partName;
        // For example, a part named "handR_2" falls back to joint "handR". The suffix is stripped
        // only when the exact name is not a joint.
        if (skinning.getArmature().getJoint(bone) == null) {
            // Strip a trailing "_<number>" suffix to find the joint name.
            bone = bone.replaceFirst("_\\d+$", "");
        }
        if (skinning.getArmature().getJoint(bone) == null) {
            return null;
        }
        return skinning.getAttachmentsNode(bone);
    }

    private void dressArmor(Spatial part) {
        part.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                g.setMaterial(survivorMaterial(assets));
                g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            }
        });
    }

    /** Feet position - where the entity's root sits. */
    public void setFeetPosition(Vector3f feet) {
        yaw.setLocalTranslation(feet);
    }

    /** Steps the body toward the way that it is travelling. */
    public void update(float tpf, Vector3f velocity) {
        update(tpf, velocity, Motion.WALKING);
    }

    /** Sits the body, facing the given direction. */
    public void setSeated(boolean seated, float facingRadians) {
        this.seated = seated;
        this.seatedFacing = facingRadians;
    }

    /** Paddle hands for one boat stroke; hides held items while active. */
    public void setPaddling(boolean active, float phase, float effort) {
        this.paddling = active;
        this.paddlePhase = phase;
        this.paddleEffort = effort;
        if (grip != null) {
            // CullHint Always hides the prop without detaching it.
            grip.setCullHint(active ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        }
        if (bowGrip != null) {
            bowGrip.setCullHint(active ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        }
    }

    /** Draw and release amounts and aim direction of the bow. */
    public void setBowPose(boolean drawing, float draw, float release,
                           Vector3f direction) {
        this.bowDrawing = drawing;
        // A non-finite amount becomes 0; any other value is clamped to 0–1.
        this.bowDraw = Float.isFinite(draw) ? FastMath.clamp(draw, 0f, 1f) : 0f;
        this.bowRelease = Float.isFinite(release)
                ? FastMath.clamp(release, 0f, 1f) : 0f;
        // An invalid or near-zero direction keeps the last aim. The length must exceed about
        // 0.032.
        if (direction != null && Vector3f.isValidVector(direction)
                && direction.lengthSquared() > 0.001f) {
            bowDirection.set(direction).normalizeLocal();
        }
    }

    /** The held prop, or null for a free hand. Works on whichever body
        is loaded. */
    public void setHeldItem(Item item) {
        String name = item == null ? null : item.getName();
        // Without skinning, the name is not stored, so a later call tries again.
        if (Objects.equals(name, heldItemName) || skinning == null) {
            return;
        }
        heldItemName = name;
        // Changing the held item cancels any swing in progress.
        attackTime = 0f;
        carryingItem = false;
        hangingHandle = item instanceof LanternItem;
        // A handle grip needs an authored grip point or rotation. A bow never uses it.
        carryingHandle = item != null && (item.heldGripPoint() != null
                || item.heldRotation() != null) && !(item instanceof BowItem);
        if (bowGrip != null) {
            bowGrip.removeFromParent();
        }
        bowVisual = null;
        if (grip != null) {
            grip.detachAllChildren();
        }
        // Stop any arm-layer clip left from the previous item.
        if (anim != null && anim.getLayer(ARMS) != null) {
            anim.removeCurrentAction(ARMS);
        }
        if (item instanceof BowItem) {
            Node hand = attachmentNode("handL");
            if (hand == null) {
                return;
            }
            bowVisual = new BowVisual(assets);
            bowGrip = new Node("SurvivorBowGrip");
            // The bow is a fixture of the support arm, not a hand near the
            // chest: a small carpal-to-palm offset at handL makes it follow
            // the animated arms instead of clipping through the torso.
            bowGrip.setLocalTranslation(0f, 0.045f, -0.010f);
            bowGrip.attachChild(bowVisual.getNode());
            dressArmor(bowGrip);
            hand.attachChild(bowGrip);
            bowGrip.addControl(new AbstractControl() {
                @Override
                protected void controlUpdate(float tpf) {
                    // When not in use, the bow points along the body's forward, +Z of the yaw
                    // node.
                    Vector3f direction = bowDrawing || bowRelease > 0f
                            ? bowDirection
                            : yaw.getWorldRotation().mult(Vector3f.UNIT_Z);
                    Quaternion desired = new Quaternion()
                            .lookAt(direction, Vector3f.UNIT_Y);
                    // Cancels the hand's world rotation so that the bow's world rotation is
                    // exactly the aim.
                    spatial.setLocalRotation(spatial.getParent().getWorldRotation()
                            .inverse().mult(desired));
                }

                @Override
                protected void controlRender(RenderManager rm, ViewPort vp) {
                }
            });
            return;
        }
        // Created once per body and reused for each later item.
        if (grip == null) {
            Node hand = attachmentNode("handR");
            if (hand == null) {
                return;
            }
            grip = new Node("SurvivorGrip");
            // The build the torch and weapon models were authored for.
            grip.setLocalScale(0.65f);
            hand.attachChild(grip);
        }
        grip.detachAllChildren();
        if (item == null) {
            return;
        }
        Spatial model = PlayerCamera.loadHeldModel(assets, item);
        if (model == null) {
            return;
        }
        carryingItem = true;
        if (carryingHandle) {
            grip.setLocalTranslation(fingers.centre());
            Vector3f point = item.heldGripPoint();
            // The shaft runs from the grip point toward the origin in Y and Z, with X dropped.
            Vector3f shaft = point == null || point.y >= 0f || item.heldRotation() == null
                    // Only a downward grip point with its own rotation
                    // defines a shaft direction.
                    ? Vector3f.UNIT_Y
                    : new Vector3f(0f, -point.y, -point.z).normalizeLocal();
            // Rotate about X so the shaft lies along +Y. For example, a shaft along +Y needs no
            // turn.
            Quaternion straighten = new Quaternion().fromAngleAxis(
                    -FastMath.atan2(shaft.z, shaft.y), Vector3f.UNIT_X);
            Quaternion acrossPalm = new Quaternion().fromAxes(Vector3f.UNIT_Y,
                    Vector3f.UNIT_X, Vector3f.UNIT_Z.negate());
            // A hanging handle is lifted upright instead of laid across the
            // palm, so the lantern hangs below the hand.
            Quaternion rotation = hangingHandle
                    ? new Quaternion().fromAngles(FastMath.HALF_PI, 0f, 0f)
                    : acrossPalm.mult(straighten);
            model.setLocalRotation(rotation);
            // Offset the model by its rotated and scaled grip point, so that point sits at the
            // grip origin.
            model.setLocalTranslation(point == null ? Vector3f.ZERO
                    : rotation.mult(point).multLocal(-model.getLocalScale().x));
            grip.setLocalRotation(Quaternion.IDENTITY);
        } else {
            // Pointed forward, resting on the hand by its bottom.
            grip.setLocalRotation(new Quaternion().fromAngles(-FastMath.HALF_PI, 0, 0));
            // The world bound must be current before its bottom is read.
            model.updateGeometricState();
            float bottom = model.getWorldBound() instanceof BoundingBox bounds
                    ? bounds.getCenter().y - bounds.getYExtent() : 0f;
            // Lift by the prop's bottom in grip scale. For example, a bottom of -0.3 gives z =
            // -0.018 - 0.195 = -0.213.
            grip.setLocalTranslation(0, 0.10f, -0.018f + bottom * grip.getLocalScale().x);
        }
        model.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                // Fresh material per geometry, keeping the prop's own colours.
                Material previous = g.getMaterial();
                Material mat = survivorMaterial(assets);
                // Carry over the old material's "Color" and "ColorMap" into the lit material's
                // "Diffuse", "Ambient" and "DiffuseMap".
                MatParam tint = previous.getParam("Color");
                if (tint != null) {
                    mat.setColor("Diffuse", (ColorRGBA) tint.getValue());
                    mat.setColor("Ambient", (ColorRGBA) tint.getValue());
                }
                MatParamTexture texture = previous.getTextureParam("ColorMap");
                if (texture != null) {
                    mat.setTexture("DiffuseMap", texture.getTextureValue());
                }
                g.setMaterial(mat);
                g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            }
        });
        grip.attachChild(model);
    }

    /**
     * Steps the body. {@code velocity} picks the stride and the bearing;
     * {@code motion} picks the mode - a swimmer does not run and a falling
     * body does not walk.
     */
    public void update(float tpf, Vector3f velocity, Motion motion) {
        // Checked every frame, so a change on the Character screen swaps the body right away.
        refreshBody();
        SurvivorAppearance.applyTo(body, GameSettings.get());
        // A negative frame time is treated as zero, so timers never run backwards.
        tpf = Math.max(0, tpf);
        dead = motion.dead();
        freeArms = motion.swimming() || motion.climbing();
        // The bob cadence is 7 rad/s, or 10 when sprinting. It only shows while walking or
        // running.
        carryPhase += tpf * (motion.sprinting() ? 10 : 7);
        attackTime = Math.max(0, attackTime - tpf);
        // A dead body skips facing, landing and stride. Only the death clip plays.
        if (dead) {
            if (bowVisual != null) {
                bowVisual.setDraw(0, false);
            }
            if (anim != null && skinning != null) {
                anim.removeCurrentAction(ARMS);
            }
            play("death", false);
            wasGrounded = motion.grounded();
            return;
        }
        if (seated) {
            attackTime = 0f;
            if (anim != null && skinning != null) {
                anim.removeCurrentAction(ARMS);
            }
            facing = seatedFacing;
            hasFacing = true;
            yaw.setLocalRotation(new Quaternion().fromAngles(0, facing, 0));
            play("sit", true);
            // Counted as grounded so that standing up does not play a landing.
            wasGrounded = true;
            if (bowVisual != null) {
                bowVisual.setDraw(0, false);
            }
            return;
        }
        // A drawn bow already points where the player is aiming. Hold that
        // facing through movement; otherwise walking sideways or backwards
        // would turn the body away from the target.
        boolean shootingBow = bowVisual != null && (bowDrawing || bowRelease > 0f);
        float speedSq = velocity.x * velocity.x + velocity.z * velocity.z;
        // Facing changes only while moving, swinging toward a direction, or using the bow.
        // Otherwise the last facing is held.
        if (speedSq > WALK_SPEED_SQUARED || (attackTime > 0f && hasAttackFacing)
                || shootingBow) {
            // atan2(x, z) gives the yaw, so yaw 0 faces +Z.
            float target = shootingBow
                    ? FastMath.atan2(bowDirection.x, bowDirection.z)
                    : attackTime > 0f && hasAttackFacing
                    ? attackFacing : FastMath.atan2(velocity.x, velocity.z);
            if (!hasFacing) {
                facing = target;
                hasFacing = true;
            } else {
                // Wrap the difference into [-π, π] so the body turns the short way. For example,
                // facing 3.0 and target -3.0 gives a raw delta of -6.0, which becomes about +0.28.
                float delta = target - facing;
                while (delta > FastMath.PI) {
                    delta -= FastMath.TWO_PI;
                }
                while (delta < -FastMath.PI) {
                    delta += FastMath.TWO_PI;
                }
                // Closes a share of the remaining gap each frame. At 60 fps, 12 × 1/60 = 0.2, so a
                // fifth of the gap. Any tpf of 1/12 s or more snaps straight to the target.
                facing += delta * Math.min(1f, TURN_RATE * tpf);
            }
            yaw.setLocalRotation(new Quaternion().fromAngles(0, facing, 0));
        }
        boolean moving = speedSq > WALK_SPEED_SQUARED;

        landingTime = Math.max(0, landingTime - tpf);
        // A landing starts only on the frame the body touches ground after being airborne.
        if (motion.grounded() && !wasGrounded
                && !motion.swimming() && !motion.climbing()) {
            landingTime = 0.24f;
        }
        // Swimming and climbing count as grounded, so leaving water or a ladder does not play a
        // landing.
        wasGrounded = motion.grounded() || motion.swimming() || motion.climbing();

        String clip;
        if (motion.swimming()) {
            clip = "swim";
        } else if (motion.climbing()) {
            clip = "climb";
        } else if (!motion.grounded()) {
            // Rising faster than 0.1 m/s reads as a jump. Anything else in the air is a fall.
            clip = velocity.y > 0.1f ? "jump" : "fall";
        } else if (landingTime > 0f) {
            clip = "land";
        } else if (motion.sneaking()) {
            clip = moving ? "sneak" : "crouch";
        } else if (!moving) {
            clip = "idle";
        } else {
            // Sprinting or going faster than 2.5 m/s chooses the run.
            clip = (motion.sprinting() || speedSq > 2.5f * 2.5f) ? "run" : "walk";
        }
        // A landing is an impact, not a stance you settle into.
        play(clip, !clip.equals("land"));
        if (anim != null && anim.getCurrentAction() != null) {
            // Match the stride to the measured travel speed so feet do
            // not skate at fixed authored cadence.
            float authoredSpeed = switch (clip) {
                case "walk" -> 1.36f;
                case "run" -> 2.5f;
                case "sneak" -> 0.64f;
                default -> 0f;
            };
            // Ratio of measured speed to the clip's authored speed, clamped to 0.25–3. For
            // example, walking at 2.04 m/s gives 2.04 / 1.36 = 1.5. Clips with no authored speed
            // play at 1.
            double rate = authoredSpeed > 0
                    ? FastMath.clamp(FastMath.sqrt(speedSq) / authoredSpeed, 0.25f, 3f)
                    : 1.0;
            if (clip.equals("climb")) {
                // Hold the climb pose while stationary and play it at
                // full speed while actually climbing.
                rate = Math.abs(velocity.y) < 0.01f ? 0.0 : 1.0;
            }
            anim.getCurrentAction().setSpeed(rate);
        }
        if (bowVisual != null) {
            // While not drawing, the bow shows 12% of the release amount as draw.
            bowVisual.setDraw(bowDrawing ? bowDraw : bowRelease * 0.12f, bowDrawing);
            if (anim != null && skinning != null) {
                String bowClip = bowDrawing ? "bow_draw"
                        : bowRelease > 0f ? "bow_release" : "bow_hold";
                if (anim.hasAnimClip(bowClip)) {
                    // Only switch when the name changes, so the action is not restarted every
                    // frame.
                    if (!bowClip.equals(anim.getLayer(ARMS).getCurrentActionName())) {
                        anim.setCurrentAction(bowClip, ARMS, true);
                    }
                    // Speed 0 holds the time set below, so the layer never advances by itself.
                    anim.getCurrentAction(ARMS).setSpeed(0);
                    // The bow clips are scrubbed, not played. The draw maps 0–1 onto 0–0.999 s.
                    // Release maps 1 to 0 s and 0.5 to about 0.11 s, so the time moves forward as
                    // release decays.
                    anim.setTime(ARMS, bowDrawing ? bowDraw * 0.999
                            : bowRelease > 0f ? (1f - bowRelease) * 0.219 : 0.0);
                }
            }
        }
    }

    // The R axes express palm, web-space and knuckle direction in the forearm.
    private static Quaternion carryHandRotation(boolean handle) {
        return handle
                ? new Quaternion().fromAxes(Vector3f.UNIT_Z, Vector3f.UNIT_X,
                        Vector3f.UNIT_Y)
                : new Quaternion().fromAxes(Vector3f.UNIT_Y, Vector3f.UNIT_X,
                        Vector3f.UNIT_Z.negate());
    }

    /** Carries an authored prop in model space: put the wrist at the palm,
        extend away from the hip, and impose the handle or head direction on
        the hand. */
    private void applyCarryPose() {
        Armature rig = skinning.getArmature();
        Joint shoulder = rig.getJoint("armR");
        Joint elbow = rig.getJoint("foreR");
        Joint hand = rig.getJoint("handR");
        if (shoulder == null || elbow == null || hand == null) {
            return;
        }

        // Keep the clip's arm rotations from before the reach, so the blend below can return
        // toward them.
        Quaternion upper = shoulder.getLocalRotation().clone();
        Quaternion lower = elbow.getLocalRotation().clone();
        // Model transforms must show this frame's clip before the body joint height is read.
        rig.update();
        // The body joint's height relative to 0.94 moves the reach target with the body, for
        // example when crouched.
        float bodyHeight = rig.getJoint("body").getModelTransform()
                .getTranslation().z - 0.94f;
        boolean walking = currentClip.equals("walk") || currentClip.equals("run");
        float bob = walking ? 0.014f * FastMath.sin(carryPhase) : 0f;
        // Reach the right palm to a point ahead of the hip, following the
        // body's height; the pole vector sets where the elbow points.
        ArmReach.solve(rig, "R", new Vector3f(0.23f + bob, 0.32f, 1.10f + bodyHeight),
                new Vector3f(0f, 1f, -0.4f));

        float carry = 1f;
        float toolTilt = 0f;
        if (attackTime > 0f) {
            // attackTime counts down from 0.65, so phase runs from 0 at the start of the swing to
            // 1 at the end.
            float phase = 1f - attackTime / 0.65f;
            // The weight falls from 1 to 0 over the first 18% of the swing, stays 0 until 68%,
            // then rises back to 1. At 0 the attack clip owns the arm; at 1 the carry reach does.
            carry = phase < 0.18f ? 1f - phase / 0.18f
                    : phase > 0.68f ? (phase - 0.68f) / 0.32f : 0f;
            // Smoothstep eases the blend. For example, phase 0.09 gives a raw 0.5, which stays
            // 0.5. A raw 0.25 becomes about 0.16.
            carry = carry * carry * (3f - 2f * carry);
            // Raise the tool first, then strike; the negative tilt is the
            // wind-up.
            float raise = phase < 0.38f
                    ? FastMath.sin(FastMath.PI * phase / 0.38f) : 0f;
            float strike = FastMath.sin(FastMath.PI
                    * Math.max(0f, (phase - 0.25f) / 0.75f));
            toolTilt = -0.65f * raise + 1.25f * strike;
        }
        // slerp from the clip pose to the reach pose by carry.
        shoulder.setLocalRotation(new Quaternion()
                .slerp(upper, shoulder.getLocalRotation(), carry));
        elbow.setLocalRotation(new Quaternion()
                .slerp(lower, elbow.getLocalRotation(), carry));
        rig.update();
        // A prop may author its own grip. A carried lantern is a little
        // metal handle, but its flame must stay upright; holding it like a
        // sword sideways makes the light point into the ground.
        Quaternion handPose = hangingHandle
                ? new Quaternion().fromAxes(Vector3f.UNIT_Y.negate(),
                        Vector3f.UNIT_X, Vector3f.UNIT_Z)
                : carryHandRotation(carryingHandle);
        Quaternion desired = new Quaternion().fromAngleAxis(toolTilt, Vector3f.UNIT_Y)
                .mult(handPose);
        // Convert the model-space hand rotation into the joint's local space through its parent.
        hand.setLocalRotation(hand.getParent().getModelTransform().getRotation()
                .inverse().mult(desired));
        rig.update();
    }

    /** Swings the held item in a one-shot overlay. Walking and body-facing keep
        their own curves and phase, so motion never freezes for the strike. */
    public void attack() {
        attack(null);
    }

    /** Swings toward the given direction, if it has a horizontal part. */
    public void attack(Vector3f direction) {
        // A new swing is refused until the current one ends, and also while dead, seated or
        // holding a bow.
        if (dead || seated || bowVisual != null || anim == null || skinning == null
                || attackTime > 0f || !anim.hasAnimClip("attack")) {
            return;
        }
        hasAttackFacing = direction != null
                && direction.x * direction.x + direction.z * direction.z > 0.001f;
        if (hasAttackFacing) {
            // Yaw that faces the swing direction.
            attackFacing = FastMath.atan2(direction.x, direction.z);
        }
        Action action = anim.setCurrentAction("attack", ARMS, false);
        attackTime = 0.65f;
        // Scale the clip so it lasts exactly attackTime. For example, a 1.3 s clip plays at speed
        // 2.
        action.setSpeed(anim.getAnimClip("attack").getLength() / attackTime);
    }

    /** Plays {@code clip}, falling back quietly to idle when the model
        lacks it. */
    private void play(String clip, boolean loop) {
        if (anim == null || clip.equals(currentClip)) {
            return;
        }
        // A missing clip falls back to idle. The second check keeps idle from being restarted.
        if (!anim.hasAnimClip(clip)) {
            clip = "idle";
        }
        if (clip.equals(currentClip)) {
            return;
        }
        // Nothing plays if even idle is absent, and currentClip is left unchanged.
        if (anim.getAnimClipsNames().contains(clip)) {
            // Base-body clips play on the "Default" layer, below the arm layer.
            anim.setCurrentAction(clip, "Default", loop);
            currentClip = clip;
        }
    }
}
