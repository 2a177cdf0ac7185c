/*
 * Shows a scene of three pickaxes, each with extra box and sphere pieces, around a world position
 * taken from the seed's "dig" note stamp. `update` drives everything each frame. It detaches the
 * root node while the stamp's chunk is unloaded, builds the stage nodes once on first use,
 * reattaches the root, and about once a second moves each stage onto the current ground height.
 * `shutdown` detaches and empties the scene and clears `built`, so a later `update` builds it
 * again.
 */
package mygame.story;

import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Sphere;

import java.util.ArrayList;
import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.lore.NoteRegistry;
import mygame.world.ChunkData;

/**
 * Owns Maren's dig scene: three deterministic world-anchored pickaxes, each
 * carrying a different failed dig attempt.
 */
public final class MarenDigTableau {

    /**
     * Selects each stage's extra pieces, its fallback head color, and, for the buried copper
     * stage, an extra roll.
     */
    public enum WearStage {
        SPLINTERED_WOOD,
        CHIPPED_STONE_AT_COPPER,
        COPPER_HEAD_BURIED
    }

    /**
     * `dx`/`dz` are block offsets from the dig stamp, `yaw`/`pitch` are radians for the pose, and
     * `sink` lowers the pick into the ground.
     */
    public record StageSpec(String id, String modelPath, int dx, int dz, float yaw, float pitch,
                            float sink, WearStage wear) {}

    /**
     * `positionStages` pairs this list with `stageNodes` by index, so both must stay in the same
     * order.
     */
    private static final List<StageSpec> STAGES = List.of(
        new StageSpec("splintered-wood", "Models/held/woodenPickaxe.glb",
            -3, 0, 0.35f, FastMath.QUARTER_PI, 0.01f, WearStage.SPLINTERED_WOOD),
        new StageSpec("chipped-stone", "Models/held/stonePickaxe.glb",
            0, -3, -0.55f, FastMath.QUARTER_PI, 0.03f, WearStage.CHIPPED_STONE_AT_COPPER),
        new StageSpec("buried-copper", "Models/held/copperPickaxe.glb",
            3, 0, 0.65f, -0.10f, 0.30f, WearStage.COPPER_HEAD_BURIED));

    private static final ColorRGBA WOOD = new ColorRGBA(0.42f, 0.22f, 0.09f, 1f);
    private static final ColorRGBA STONE = new ColorRGBA(0.38f, 0.40f, 0.42f, 1f);
    private static final ColorRGBA COPPER = new ColorRGBA(0.76f, 0.33f, 0.14f, 1f);
    private static final ColorRGBA DEEP_EARTH = new ColorRGBA(0.08f, 0.09f, 0.10f, 1f);

    private final Main app;
    private final ChunkManager chunks;
    private final NoteRegistry.Stamp dig;
    private final Node root = new Node("MarenDigTableau");
    private final List<Node> stageNodes = new ArrayList<>();
    /**
     * `built` stops `update` from adding duplicate stages. `heightRefresh` counts down seconds
     * until the next ground snap.
     */
    private boolean built;
    private float heightRefresh;

    public MarenDigTableau(Main app, ChunkManager chunks, long seed) {
        this.app = app;
        this.chunks = chunks;
        this.dig = digStamp(seed);
        root.setShadowMode(RenderQueue.ShadowMode.Cast);
    }

    public static List<StageSpec> stageSpecs() { return STAGES; }

    /** @return the deterministic Maren dig stamp for the seed; throws if it is missing. */
    public static NoteRegistry.Stamp digStamp(long seed) {
        // The constructor calls this, so a seed with no "dig" stamp makes construction throw.
        return NoteRegistry.computeStamps(seed).stream()
            .filter(s -> "dig".equals(s.noteId))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing Maren dig stamp"));
    }

    public void update(float tpf) {
        // `floorDiv` rounds toward negative infinity, so wx = -1 falls in chunk -1 where plain
        // division would give 0.
        int cx = Math.floorDiv(dig.wx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(dig.wz, ChunkData.CHUNK_SIZE);
        if (!chunks.isChunkLoaded(cx, cz)) {
            // Unloading only detaches the root. The built stages are kept and reused when the
            // chunk loads again.
            root.removeFromParent();
            return;
        }
        if (!built) build();
        if (root.getParent() == null) {
            app.getRootNode().attachChild(root);
            // Resetting to zero makes the same frame reposition the stages, instead of showing
            // them at stale heights.
            heightRefresh = 0f;
        }
        heightRefresh -= tpf;
        if (heightRefresh <= 0f) {
            // After the first snap, ground height is re-read about once a second rather than every
            // frame.
            heightRefresh = 1.0f;
            positionStages();
        }
    }

    public void shutdown() {
        root.removeFromParent();
        // `built` is cleared after the nodes are dropped so the next `update` rebuilds them rather
        // than attaching an empty root.
        root.detachAllChildren();
        stageNodes.clear();
        built = false;
    }

    private void build() {
        for (StageSpec spec : STAGES) {
            Node stage = new Node("MarenDig-" + spec.id());
            stage.attachChild(pickModel(spec));
            addWearCues(stage, spec.wear());
            root.attachChild(stage);
            stageNodes.add(stage);
        }
        built = true;
    }

    private Spatial pickModel(StageSpec spec) {
        Spatial pick;
        // Any runtime failure while loading or setting the material falls back to a pick made of
        // boxes.
        try {
            pick = app.getAssetManager().loadModel(spec.modelPath());
            Material material = material(ColorRGBA.White);
            material.setBoolean("VertexColor", true);
            pick.setMaterial(material);
        } catch (RuntimeException missing) {
            pick = fallbackPick(spec.wear());
        }
        // Bounds are refreshed first so `getWorldBound` reflects the unscaled model.
        pick.updateModelBound();
        pick.updateGeometricState();
        float scale = 3.4f;
        if (pick.getWorldBound() instanceof BoundingBox box) {
            float longest = Math.max(box.getXExtent(), Math.max(box.getYExtent(), box.getZExtent())) * 2f;
            // Scales the longest side to 1.55 units, e.g. a largest extent of 0.5 gives a longest
            // side of 1.0 and a scale of 1.55. Scale 3.4 is used when the bound is not a box or is
            // nearly zero.
            if (longest > 0.001f) scale = 1.55f / longest;
        }
        Node pose = new Node(spec.id() + "-pose");
        pick.setLocalScale(scale);
        pose.attachChild(pick);
        pose.setLocalRotation(new Quaternion().fromAngles(
            spec.pitch(), spec.yaw(), spec.wear() == WearStage.COPPER_HEAD_BURIED ? 0.55f : 0f));
        // With the buried stage's sink of 0.30 the pose sits at -0.23, below the stage origin,
        // while the others sit just above it.
        pose.setLocalTranslation(0f, 0.07f - spec.sink(), 0f);
        return pose;
    }

    private Spatial fallbackPick(WearStage wear) {
        Node pick = new Node("CodeBuiltPickFallback");
        ColorRGBA headColor = wear == WearStage.SPLINTERED_WOOD
            ? WOOD : wear == WearStage.CHIPPED_STONE_AT_COPPER ? STONE : COPPER;
        pick.attachChild(piece("handle", 0.035f, 0.42f, 0.035f, WOOD, 0f, -0.08f, 0f, 0f));
        pick.attachChild(piece("head", 0.27f, 0.055f, 0.06f, headColor, 0f, 0.29f, 0f, 0f));
        return pick;
    }

    private void addWearCues(Node stage, WearStage wear) {
        switch (wear) {
            case SPLINTERED_WOOD -> {
                stage.attachChild(piece("split-handle-a", 0.28f, 0.025f, 0.025f, WOOD, -0.22f, 0.03f, 0.30f, 0.38f));
                stage.attachChild(piece("split-handle-b", 0.18f, 0.018f, 0.020f, WOOD, 0.28f, 0.025f, -0.20f, -0.62f));
                stage.attachChild(chip("rock-start", STONE, 0.40f, 0.06f, 0.24f, 0.14f));
            }
            case CHIPPED_STONE_AT_COPPER -> {
                stage.attachChild(chip("stone-chip-a", STONE, -0.36f, 0.04f, 0.18f, 0.10f));
                stage.attachChild(chip("stone-chip-b", STONE, 0.31f, 0.035f, -0.20f, 0.07f));
                stage.attachChild(chip("copper-vein-a", COPPER, 0.45f, 0.045f, 0.18f, 0.09f));
                stage.attachChild(chip("copper-vein-b", COPPER, 0.50f, 0.04f, 0.02f, 0.065f));
            }
            case COPPER_HEAD_BURIED -> {
                Geometry mound = new Geometry("deepstone-mound", new Sphere(6, 8, 0.42f));
                mound.setMaterial(material(DEEP_EARTH));
                mound.setLocalScale(1f, 0.28f, 0.72f);
                mound.setLocalTranslation(0.20f, -0.02f, 0.02f);
                stage.attachChild(mound);
                stage.attachChild(piece("broken-handle-a", 0.30f, 0.025f, 0.028f, WOOD, -0.34f, 0.04f, 0.28f, -0.35f));
                stage.attachChild(piece("broken-handle-b", 0.18f, 0.022f, 0.025f, WOOD, 0.36f, 0.035f, -0.28f, 0.72f));
            }
        }
    }

    private Geometry chip(String name, ColorRGBA color, float x, float y, float z, float size) {
        // Half-extents shrink on y and z relative to size. Yaw comes from the position, e.g.
        // stone-chip-a turns by -0.36 + 0.18 = -0.18 rad, so pieces differ without randomness.
        return piece(name, size, size * 0.55f, size * 0.80f, color, x, y, z, x + z);
    }

    private Geometry piece(String name, float hx, float hy, float hz, ColorRGBA color,
                           float x, float y, float z, float yaw) {
        Geometry g = new Geometry(name, new Box(hx, hy, hz));
        g.setMaterial(material(color));
        g.setLocalTranslation(x, y, z);
        // The rotation is about the vertical axis only, so pieces stay flat on the ground.
        g.setLocalRotation(new Quaternion().fromAngleAxis(yaw, Vector3f.UNIT_Y));
        return g;
    }

    private Material material(ColorRGBA color) {
        Material material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        // The color is cloned so no material holds the shared constant instances.
        material.setColor("Color", color.clone());
        return material;
    }

    private void positionStages() {
        for (int i = 0; i < STAGES.size(); i++) {
            StageSpec spec = STAGES.get(i);
            int wx = dig.wx + spec.dx();
            int wz = dig.wz + spec.dz();
            int groundY = chunks.getFirstSolidBlockY(wx, wz);
            // The +0.5 centers each stage on its block column, e.g. a stamp at wx = 10 with dx =
            // -3 gives x = 7.5. The stage is lifted 1.03 above the Y that `getFirstSolidBlockY`
            // returns.
            stageNodes.get(i).setLocalTranslation(wx + 0.5f, groundY + 1.03f, wz + 0.5f);
        }
    }
}
