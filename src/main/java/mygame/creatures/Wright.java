package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.List;

import mygame.Player;
import mygame.items.Item;

/**
 * THE WRIGHT — a standing figure that never moves and never fights.
 *
 * <p>It turns to watch. That is all it does.
 *
 * <p>It is <b>persistent</b>.
 */
public class Wright extends Creature {
    /** How long it watches each direction before finding another thing to watch. */
    private float attentionTimer = 0f;

    /** Where it is currently looking, as a bearing; we turn to here gradually. */
    private float attentionYaw = 0f;

    public Wright(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);

        maxHealth = 40f;
        health = maxHealth;
        // Zero speed, together with runAI clearing horizontal velocity, keeps it in place.
        movementSpeed = 0f;        // it does not move
        radius = 0.35f;
        height = 1.8f;
        isHostile = false;         // does not hunt, does not fight

        isPersistent = true;

        createModel();
    }

    /**
     * Loads Models/wright.glb, falling back to a plain brown box.
     */
    private void createModel() {
        try {
            // No return is needed here, since the fallback lives in the catch.
            createModel("Models/wright.glb",
                      1.0f,
                      new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            // Asset not available — fall back to the box.
            Box shape = new Box(0.35f, 0.9f, 0.35f);
            Geometry g = new Geometry("Wright", shape);
            Material m = new Material(app.getAssetManager(),
                    "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.45f, 0.33f, 0.2f, 1f));   // worn oak
            g.setMaterial(m);
            model = g;
            updateModelPosition();
            app.getRootNode().attachChild(model);
        }
    }

    /** Never moves. */
    @Override
    protected void runAI(float tpf) {
        // Only horizontal velocity is cleared, and vertical is left to the base class.
        velocity.x = 0;
        velocity.z = 0;
    }

    /**
     * It turns its body to look at the player when close, and otherwise
     * off in one direction with a little jitter.
     */
    @Override
    public void update(float tpf, Player player) {
        super.update(tpf, player);
        // With no player it stops turning and keeps its last bearing.
        if (!isAlive || player == null || model == null) return;

        // Choose a new direction to watch every few seconds.
        attentionTimer -= tpf;
        if (attentionTimer <= 0f) {
            // Waits a random 2.5 to 5 seconds before choosing again.
            attentionTimer = 2.5f + FastMath.nextRandomFloat() * 2.5f;
            // Toward the player within 4 units, otherwise off to one side.
            Vector3f to = player.getPosition().subtract(position);
            // 16 is 4 squared, so the squared length avoids a square root.
            if (to.lengthSquared() < 16f) {
                // atan2(x, z) gives a yaw measured from +Z toward +X.
                attentionYaw = FastMath.atan2(to.x, to.z);
            } else {
                // Faces roughly the bearing PI, give or take 0.45 rad.
                attentionYaw = FastMath.PI + (FastMath.nextRandomFloat() - 0.5f) * 0.9f;
            }
        }
        // Called every frame, so it turns gradually toward the chosen bearing.
        turnTowards(attentionYaw, tpf);
    }

    @Override
    protected void updateModelPosition() {
        if (model != null) {
            model.setLocalTranslation(position);
        }
    }

    @Override
    protected List<Item> dropLoot() {
        // Drops nothing.
        return List.of();
    }
}
