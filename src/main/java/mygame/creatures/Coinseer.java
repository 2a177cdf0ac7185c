package mygame.creatures;

import com.jme3.anim.SkinningControl;
import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Box;

import java.util.List;

import mygame.Main;
import mygame.Player;
import mygame.items.Item;
import mygame.render.ArmReach;
import mygame.render.FortuneWheel;

/**
 * The Coinseer: a stationary, non-hostile figure that holds a fortune wheel in
 * its left hand and now and then glances at the player.
 */
public class Coinseer extends Creature {

    // Time until the next glance, and the yaw it turns toward.
    private float attentionTimer = 0f;
    /**
     * The yaw is held between glances and eased toward every tick.
     */
    private float attentionYaw = 0f;

    public Coinseer(SimpleApplication app, Vector3f spawn) {
        super(app, spawn);
        this.maxHealth = 40f;
        this.health = maxHealth;
        this.movementSpeed = 0f;
        this.radius = 0.45f;
        this.height = 1.5f;
        this.isHostile = false;
        this.isPersistent = true;
        createModel();
        equipSeal();
    }

    // Attach the fortune wheel to the left hand and keep the arm reaching out
    // with it. Skipped when the model has no skeleton or no "handL" joint.
    private void equipSeal() {
        // A one-element array lets the lambda store its result. If several spatials carry a
        // SkinningControl, the last one visited wins.
        SkinningControl[] found = new SkinningControl[1];
        model.depthFirstTraversal(spatial -> {
            SkinningControl sc = spatial.getControl(SkinningControl.class);
            if (sc != null) found[0] = sc;
        });
        final SkinningControl skin = found[0];
        if (skin == null || skin.getArmature().getJoint("handL") == null) return;

        Node grip = new Node("CoinseerSealGrip");
        Node seal = FortuneWheel.create(app.getAssetManager(), true);
        seal.setLocalScale(0.4f);
        // Offset the wheel from the palm.
        seal.setLocalTranslation(0, 0.39f, 0.2f);
        grip.attachChild(seal);
        // The grip sits between hand and wheel so its own control can set the wheel's rotation
        // apart from the hand's.
        skin.getAttachmentsNode("handL").attachChild(grip);

        skin.getSpatial().addControl(new AbstractControl() {
            @Override
            protected void controlUpdate(float tpf) {
                // A dead Coinseer stops posing the arm.
                if (!isAlive) return;
                // The reach target, in the Coinseer's own frame so it follows
                // the model's turning.
                Vector3f target = position.add(model.getLocalRotation().mult(
                        new Vector3f(-0.2f, 0.76f, 0.32f)));
                // Elbow pole direction, converted into the skinned spatial's space.
                Vector3f down = skin.getSpatial().getWorldRotation().inverse()
                        .mult(model.getWorldRotation()
                                .mult(new Vector3f(-1f, -0.2f, 0f)));
                // The target is converted to the skinned spatial's local space before solving.
                ArmReach.solve(skin.getArmature(), "L",
                        skin.getSpatial().worldToLocal(target, null),
                        down);
                // Point the hand along the model's forward direction.
                Vector3f palm = skin.getSpatial().getWorldRotation().inverse()
                        .mult(model.getWorldRotation()
                                .mult(Vector3f.UNIT_Z));
                ArmReach.aimHand(skin.getArmature(), "L", palm);
                // Spin the wheel to match the UI's wheel.
                if (app instanceof Main main && main.getCoinseerUI() != null) {
                    FortuneWheel.angle(seal, main.getCoinseerUI().wheelAngle());
                }
            }

            @Override
            protected void controlRender(RenderManager rm, ViewPort vp) {}
        });
        // Keep the grip aligned with the model's rotation, whatever the hand's.
        grip.addControl(new AbstractControl() {
            @Override
            protected void controlUpdate(float tpf) {
                // Local rotation is the parent's world rotation inverted times the model's world
                // rotation. This gives the grip the model's world rotation.
                spatial.setLocalRotation(spatial.getParent().getWorldRotation().inverse()
                        .mult(model.getWorldRotation()));
            }
            @Override
            protected void controlRender(RenderManager rm, ViewPort vp) {}
        });
    }

    private void createModel() {
        try {
            createModel("Models/coinseer.glb", 0.5f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            Box box = new Box(0.35f, 0.75f, 0.35f);
            model = new Geometry("Coinseer", box);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(0.25f, 0.2f, 0.35f, 1f));
            model.setMaterial(mat);
            updateModelPosition();
            // The fallback box is attached to the root node directly.
            app.getRootNode().attachChild(model);
        }
    }

    // Never moves on its own.
    @Override
    protected void runAI(float tpf) {
        // Only horizontal velocity is zeroed; vertical velocity is left as the update gives it.
        velocity.x = 0f;
        velocity.z = 0f;
    }

    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        // The attention logic needs a live Coinseer, a player and a model.
        if (!isAlive || player == null || model == null) return;
        attentionTimer -= tpf;
        if (attentionTimer <= 0f) {
            // The next glance comes after 2.5 to 5 seconds.
            attentionTimer = 2.5f + FastMath.nextRandomFloat() * 2.5f;
            Vector3f toward = player.getPosition().subtract(position);
            // 16 is 4 squared. The look-away yaw is absolute, π ± 0.45 rad, not relative to the
            // player.
            attentionYaw = toward.lengthSquared() < 16f // within 4 m: face the player
                    ? FastMath.atan2(toward.x, toward.z)
                    : FastMath.PI + (FastMath.nextRandomFloat() - 0.5f) * 0.9f; // else look away
        }
        // This runs every tick, so the turn eases in between glances.
        turnTowards(attentionYaw, tpf);
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // Drops nothing.
        return List.of();
    }
}
