package mygame.world;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;

import java.util.function.DoublePredicate;

import mygame.ChunkManager;
import mygame.items.Item;
import mygame.render.ArrowVisual;

/**
 * A single physical item lying in the world: gravity, support checks, model loading and
 * the optional embedded-arrow state.
 */
public class GroundItem {

    private static final float GRAVITY = -22f;   // world units per second squared
    /** A single frame's descent must never skip over a one-block floor. */
    private static final float MAX_FALL_STEP = 0.45f;
    /**
     * Longest edge, in world units, that held and fallback models are scaled to.
     */
    private static final float FALLBACK_SIZE = 0.3f;

    private final Item item;
    private final Vector3f position = new Vector3f();
    private final Node pivot = new Node("groundItem");

    private final float yaw;

    /** Durability damage carried by a dropped tool; zero means unused. */
    private int damage;
    /** Number of identical items represented by this one entity. */
    private int quantity = 1;

    /** Remembered identity when this item left a chunk's premade bin; {@code null} = dropped. */
    private Origin origin;
    private float velocityY;
    private boolean resting;

    // Exact embedding of an arrow. Ordinary ground items leave these null.
    private Vector3f embeddedSupport;
    private Vector3f embeddedDirection;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        // Zero or negative quantities become 1.
        this.quantity = Math.max(1, quantity);
    }

    /**
     * Replaces the model with an arrow embedded at the support point, pointing along the given
     * direction, and marks the item as resting. Both vectors are kept for saving.
     */
    public void embedArrow(AssetManager assets, Vector3f support, Vector3f direction) {
        // Clones keep later changes to the caller's vectors out of the saved embedding.
        embeddedSupport = support.clone();
        embeddedDirection = direction.clone();
        // The squared length is compared, so only a vector whose length is off from 1 is
        // normalized.
        if (Math.abs(embeddedDirection.lengthSquared() - 1f) > 1e-5f) {
            embeddedDirection.normalizeLocal();
        }
        // Any model loaded by the constructor is replaced by the arrow.
        pivot.detachAllChildren();
        Spatial arrow = ArrowVisual.create(assets);
        pivot.attachChild(arrow);
        // Point the arrow's local +Z along its direction, keeping world up as the up axis.
        pivot.setLocalRotation(new Quaternion().lookAt(embeddedDirection, Vector3f.UNIT_Y));
        // Resting stops update() from moving it; the manager's revalidation can unsettle it when
        // the support is gone.
        resting = true;
    }

    /** Point that must stay solid for this item to keep resting. */
    public Vector3f supportPoint() {
        // A plain item probes 0.05 below itself, inside the block it sits on. For example, y =
        // 65.0 probes 64.95, in block 64. The embedded vector is returned as is, not copied.
        return embeddedSupport == null
                ? position.add(0f, -0.05f, 0f)
                : embeddedSupport;
    }

    /** Save suffix with a leading colon; empty when the item is not embedded. */
    public String embeddedSave() {
        if (embeddedSupport == null) return "";
        // Six values after the damage field become parts 6 to 11 on restore. Float.toString never
        // writes a colon, so the split stays aligned.
        return ":" + embeddedSupport.x + ":" + embeddedSupport.y + ":" + embeddedSupport.z
                + ":" + embeddedDirection.x + ":" + embeddedDirection.y
                + ":" + embeddedDirection.z;
    }

    /**
     * Reused by every fall probe to avoid an allocation per step.
     */
    private final Vector3f probe = new Vector3f();

    GroundItem(AssetManager assets, Node parent, Item item, Vector3f where, float yaw,
               Material shared) {
        this.item = item;
        position.set(where);
        this.yaw = yaw;

        Spatial model = loadModel(assets, item, shared);
        if (model != null) pivot.attachChild(model);
        pivot.setLocalRotation(new Quaternion().fromAngles(0f, yaw, 0f));
        pivot.setLocalTranslation(position);
        parent.attachChild(pivot);
    }

    /**
     * Loads the mesh and routes its material. Ground models are used as authored; held and
     * fallback models are scaled down to a fixed size and rest on the ground.
     */
    private Spatial loadModel(AssetManager assets, Item item, Material shared) {
        Spatial model = tryLoad(assets, item.getGroundModelPath());
        // A dedicated ground model is already sized for the world.
        boolean authoredForGround = model != null;
        if (model == null) model = tryLoad(assets, item.getHeldModelPath());
        if (model == null) model = tryLoad(assets, item.getHeldFallbackModelPath());
        // The item is still created, with an empty pivot.
        if (model == null) {
            System.err.println("No ground or held model for '" + item.getName() + "'");
            return null;
        }

        // Block items whose model has UVs take the block's atlas texture.
        if (!authoredForGround && item.hasBlock() && hasTexCoords(model)) {
            // The atlas goes on the shared material, so every geometry using it changes.
            TextureKey key = new TextureKey(item.getAssociatedBlock().getAtlasPath(), false);
            shared.setTexture("ColorMap", assets.loadTexture(key));
        }
        // Authored materials are replaced on every geometry in the model.
        model.depthFirstTraversal(sp -> { if (sp instanceof Geometry g) g.setMaterial(shared); });

        if (!authoredForGround) {
            // Bounds are refreshed first so the box reflects the mesh that was just loaded.
            model.updateModelBound();
            model.updateGeometricState();
            if (model.getWorldBound() instanceof BoundingBox bb) {
                // Extents are half sizes, so this is the longest full edge. Extents 0.5, 1, 0.25
                // give 2, and a scale of 0.3 / 2 = 0.15.
                float largest = 2f * Math.max(bb.getXExtent(),
                        Math.max(bb.getYExtent(), bb.getZExtent()));
                // A flat or empty mesh is left unscaled rather than divided by near zero.
                if (largest > 1e-4f) {
                    float scale = FALLBACK_SIZE / largest;
                    model.setLocalScale(scale);
                    // Raises the model by its scaled half-height. A box centred on the model
                    // origin then has its bottom at the pivot.
                    model.setLocalTranslation(0f, bb.getYExtent() * scale, 0f);
                }
            }
        }
        return model;
    }

    private static boolean hasTexCoords(Spatial model) {
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] found = {false};
        model.depthFirstTraversal(sp -> {
            if (!found[0] && sp instanceof Geometry g
                    && g.getMesh() != null
                    && g.getMesh().getBuffer(VertexBuffer.Type.TexCoord) != null) {
                found[0] = true;
            }
        });
        return found[0];
    }

    static Spatial tryLoad(AssetManager assets, String path) {
        if (path == null) return null;
        // Any runtime failure while loading counts as no model.
        try { return assets.loadModel(path); } catch (RuntimeException absent) { return null; }
    }

    /** True when neither a ground nor a held model loads, so the fallback model is used. */
    static boolean usesFallbackModel(AssetManager assets, Item item) {
        // Each call loads the models again.
        return tryLoad(assets, item.getGroundModelPath()) == null
                && tryLoad(assets, item.getHeldModelPath()) == null;
    }

    /** Persisted identity of a premade-bin item. */
    public record Origin(int chunkX, int chunkZ, int index) {}

    void setOrigin(Origin origin) { this.origin = origin; }

    public Origin getOrigin() { return origin; }

    /** Worn durability carried by this entity; zero is unused. */
    public int getDamage() {
        return damage;
    }

    void setDamage(int damage) {
        // Negative damage becomes zero.
        this.damage = Math.max(0, damage);
    }

    public Item getItem() { return item; }
    public Vector3f getPosition() { return position; }
    public float getYaw() { return yaw; }

    public boolean isResting() { return resting; }

    /** Re-enables falling from the current height (its support was removed). */
    void unsettle() {
        resting = false;
        // Clearing the embedding makes a freed arrow fall and save as a plain item.
        embeddedSupport = null;
        embeddedDirection = null;
        // It starts falling from rest, not with speed from before it settled.
        velocityY = 0f;
    }

    void update(float tpf, ChunkManager world) {
        if (resting) return;

        // Velocity is updated before it is used, so even the first frame moves. At tpf = 1/60 that
        // is 0.367 u/s, or about 0.006 units.
        velocityY += GRAVITY * tpf;
        // Falling velocity is negative, so the distance is positive. Any distance of zero or less
        // takes no step.
        Fall result = fall(position.y, -velocityY * tpf,
                y -> isInsideBlock(world, (float) y));
        position.y = result.y();
        if (result.landed()) {
            velocityY = 0f;
            resting = true;
        }
        pivot.setLocalTranslation(position);
    }

    record Fall(float y, boolean landed) {}

    /**
     * Descends in bounded steps so a large per-frame distance cannot skip a floor.
     * The landed height is the top of the first solid cell met.
     */
    static Fall fall(float y, float distance, DoublePredicate solidAt) {
        float remaining = distance;
        while (remaining > 0f) {
            // Steps of at most 0.45 keep every solid unit cell from being skipped between probes.
            // The last step may be shorter.
            float step = Math.min(remaining, MAX_FALL_STEP);
            float next = y - step;
            // Lands on top of the cell holding the probe. From y = 65.2, a probe at 64.75 that
            // hits solid gives 65.0.
            if (solidAt.test(next)) return new Fall((float) Math.floor(next) + 1f, true);
            y = next;
            remaining -= step;
        }
        return new Fall(y, false);
    }

    private boolean isInsideBlock(ChunkManager world, float y) {
        probe.set(position.x, y, position.z);
        return world.isSolidAt(probe);
    }

    void remove() {
        pivot.removeFromParent();
    }
}
