package mygame.cooking;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.items.Item;
import mygame.world.BodyCollision;
import mygame.world.PlacementHeight;
import mygame.world.PosKey;

/**
 * The visible racks: hooks with the food hanging on them.
 *
 * One node per rack, rebuilt only when the hook, food or stage of a slot
 * changes, and removed when its rack is no longer shown.
 */
public final class RackFx {

    /** Most racks shown at once. */
    private static final int MAX_RACKS = 24;
    /**
     * This is a horizontal distance from the rack cell's centre; height is ignored.
     */
    private static final float VIEW_RANGE = 48f;

    private final AssetManager assets;
    private final Node root;
    /** Null when built without a world. */
    private final BodyCollision.ColumnSource world;
    /**
     * Keyed by PosKey.pack of the rack cell, the same key sync uses to find a rack's node again.
     */
    private final Map<Long, Node> live = new HashMap<>();

    /** Shared materials, keyed by "hook" or by item name and stage. */
    private final Map<String, Material> materials = new java.util.HashMap<>();

    public RackFx(AssetManager assets, Node rootNode) {
        this(assets, rootNode, null);
    }

    public RackFx(AssetManager assets, Node rootNode,
                  BodyCollision.ColumnSource world) {
        this.assets = assets;
        this.root = rootNode;
        this.world = world;
    }

    /**
     * Bring the decoration in line with the rack records: at most MAX_RACKS
     * non-empty racks within VIEW_RANGE of the viewer are shown, changed ones
     * are rebuilt, and the rest are removed.
     */
    public void sync(List<RackRecord> racks, Vector3f view) {
        Set<Long> wanted = new HashSet<>();
        int shown = 0;
        for (RackRecord r : racks) {
            if (r.slots == null || r.slots.isEmpty()) continue;
            if (view != null) {
                // The 0.5 offsets measure from the cell centre.
                float ddx = r.x + 0.5f - view.x, ddz = r.z + 0.5f - view.z;
                if (ddx * ddx + ddz * ddz > VIEW_RANGE * VIEW_RANGE) continue;
            }
            // The cap counts only non-empty racks in range, in list order, so the order of the
            // list decides which racks win once there are more than 24.
            if (shown >= MAX_RACKS) break;
            shown++;
            long key = PosKey.pack(r.x, r.y, r.z);
            wanted.add(key);

            String sig = signature(r);
            Node node = live.get(key);
            // An unchanged signature keeps the existing node, so a tick that only adds seconds
            // within a stage costs no rebuild.
            if (node != null && sig.equals(node.getUserData("rackSig"))) continue;

            if (node != null) node.removeFromParent();
            node = build(r);
            node.setUserData("rackSig", sig);
            root.attachChild(node);
            // Bounds are brought up to date at once so target() can ray-test the new node before
            // the next frame.
            node.updateGeometricState();
            live.put(key, node);
        }
        // Racks that became empty, went out of range or fell past the cap lose their node here.
        Iterator<Map.Entry<Long, Node>> it = live.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Node> e = it.next();
            if (!wanted.contains(e.getKey())) {
                e.getValue().removeFromParent();
                it.remove();
            }
        }
    }

    /** Tear everything down. */
    public void clear() {
        for (Node n : live.values()) {
            n.removeFromParent();
        }
        live.clear();
    }

    /** Rack nodes shown right now. */
    public int size() {
        return live.size();
    }

    /**
     * The hook, food and stage of every slot, in hook order. The stage is part
     * of it because the tint depends on it, so a turn must rebuild the node.
     */
    private static String signature(RackRecord r) {
        StringBuilder sb = new StringBuilder();
        // Example: "0:PERCH:1;2:EGG:0;". An unknown spec writes -1, so it still shows up in the
        // signature.
        for (RackSlot s : RackMath.ordered(r)) {
            CookSpec spec = CookSpec.byName(s.spec);
            sb.append(s.hook).append(':').append(s.spec).append(':')
              .append(spec == null ? -1 : spec.stageAt(s.seconds)).append(';');
        }
        return sb.toString();
    }

    private Node build(RackRecord r) {
        // The rack's cell position serves as its anchor.
        Node node = new Node("rack:" + r.x + "," + r.y + "," + r.z);
        // The rack's cell, returned by target().
        node.setUserData("rackAnchor", new Vector3f(r.x, r.y, r.z));
        // The rack's base, lifted by its placement offset. The world may be null here;
        // PlacementHeight.offset receives it as given.
        float baseY = r.y + PlacementHeight.offset(world, r.x, r.y, r.z);

        for (RackSlot s : RackMath.ordered(r)) {
            CookSpec spec = CookSpec.byName(s.spec);
            if (spec == null) continue;
            int stage = spec.stageAt(s.seconds);
            Item item = spec.itemAt(s.seconds);
            Spatial prop = prop(item, stage);
            if (prop == null) continue;
            // The hooks are spread over 0.12..0.88 of the cell. Hook 0 gives t = 0.125 and along
            // 0.215; hook 3 gives t = 0.875 and along 0.785.
            float t = (s.hook + 0.5f) / RackMath.HOOKS;
            float along = 0.12f + t * 0.76f;
            boolean xAxis = barRunsAlongX(r);
            float hx = r.x + (xAxis ? along : 0.5f);
            float hz = r.z + (xAxis ? 0.5f : along);
            // The top of the food is hung at half a block above the rack's base.
            hangModel(prop, hx, baseY + 0.5f, hz, s.hook);

            // The hook the food hangs from, turned to follow the bar.
            Node hook = hook();
            hook.setName("rackHook:" + s.hook);
            hook.setLocalTranslation(hx, baseY, hz);
            // The hook is built in one orientation and turned a quarter about Y when the bar runs
            // along Z.
            if (!xAxis) hook.rotate(0f, FastMath.HALF_PI, 0f);
            node.attachChild(hook);

            node.attachChild(prop);
        }
        return node;
    }

    /**
     * Hang one model on its hook: stand its longest axis upright, swing it a
     * little, and fit it into a fixed box below the bar. Each axis has its own
     * limit so four pieces share one cell.
     */
    private static void hangModel(Spatial prop, float x, float top, float z, int index) {
        // The position and scale are reset before measuring so the bound is in the model's own
        // units.
        prop.setLocalTranslation(Vector3f.ZERO);
        prop.setLocalScale(1f);
        prop.updateGeometricState();
        BoundingBox b = (BoundingBox) prop.getWorldBound();

        // Turn a model that is longest along X or Z so that length hangs down.
        if (b.getXExtent() > b.getYExtent() && b.getXExtent() >= b.getZExtent()) {
            // A quarter turn about Z swaps the X and Y extents; about X it swaps Z and Y.
            prop.rotate(0f, 0f, FastMath.HALF_PI);
        } else if (b.getZExtent() > b.getYExtent()) {
            prop.rotate(FastMath.HALF_PI, 0f, 0f);
        }
        // A slight swing, alternating by hook, so neighbours differ.
        prop.rotate(0f, (index % 2 == 0 ? 1f : -1f) * 0.20f, 0f);

        // The model is measured again after turning, because the extents have changed.
        prop.updateGeometricState();
        b = (BoundingBox) prop.getWorldBound();
        float maxLen = 0.36f;     // hanging length, under the bar
        float maxGirth = 0.17f;   // across; four must share a cell
        // The smallest of the three limits wins, and 0.001 guards against a flat axis. Example:
        // 1.0 tall, 0.4 wide, 0.3 deep gives min(0.36, 0.425, 0.6), so a scale of 0.36.
        float scale = Math.min(maxLen / Math.max(0.001f, 2f * b.getYExtent()),
                Math.min(maxGirth / Math.max(0.001f, 2f * b.getXExtent()),
                         0.18f / Math.max(0.001f, 2f * b.getZExtent())));
        prop.setLocalScale(scale);

        // Centred on the hook, top resting on the bar line.
        prop.setLocalTranslation(x - b.getCenter().x * scale,
                top - (b.getCenter().y + b.getYExtent()) * scale,
                z - b.getCenter().z * scale);
        prop.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
    }

    /** A dark iron hook made of four thin boxes. */
    private Node hook() {
        Node hook = new Node("rackHook");
        float[][] parts = {
            {0f,      0.690f, -0.095f, 0.009f, 0.19f, 0.009f},
            {0f,      0.880f,  0.000f, 0.009f, 0.009f, 0.104f},
            {0f,      0.810f,  0.095f, 0.009f, 0.07f, 0.009f},
            {0f,      0.500f, -0.045f, 0.009f, 0.009f, 0.05f}
        };
        // One iron material is shared by every hook on every rack.
        Material iron = materials.computeIfAbsent("hook", ignored -> {
            Material m = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            m.setBoolean("UseMaterialColors", true);
            m.setColor("Diffuse", new ColorRGBA(0.27f, 0.23f, 0.18f, 1f));
            m.setColor("Ambient", new ColorRGBA(0.27f, 0.23f, 0.18f, 1f));
            return m;
        });
        for (float[] p : parts) {
            Geometry g = new Geometry("foodHook", new Box(p[3], p[4], p[5]));
            g.setMaterial(iron);
            g.setLocalTranslation(p[0], p[1], p[2]);
            hook.attachChild(g);
        }
        return hook;
    }

    /**
     * The anchor cell of the nearest rack whose hooks or food the ray hits
     * closer than maxDist, or null.
     */
    public Vector3f target(Ray ray, float maxDist) {
        Vector3f best = null;
        // Starting at maxDist means only hits strictly nearer than the reach count.
        float bestDist = maxDist;
        for (var e : live.entrySet()) {
            CollisionResults hits = new CollisionResults();
            e.getValue().collideWith(ray, hits);
            if (hits.size() > 0 && hits.getClosestCollision().getDistance() < bestDist) {
                bestDist = hits.getClosestCollision().getDistance();
                best = e.getValue().<Vector3f>getUserData("rackAnchor");
            }
        }
        return best;
    }

    private boolean barRunsAlongX(RackRecord r) {
        return r.axisX;
    }

    /** The food model, tinted by its stage, or null if absent or unloadable. */
    private Spatial prop(Item item, int stage) {
        if (item == null) return null;
        Spatial model;
        try {
            // If the held model fails to load, the fallback path is tried; if both fail or there
            // is no fallback, no prop is made.
            model = assets.loadModel(item.getHeldModelPath());
        } catch (Exception e) {
            try {
                String fb = item.getHeldFallbackModelPath();
                model = (fb == null) ? null : assets.loadModel(fb);
            } catch (Exception e2) {
                return null;
            }
        }
        if (model == null) return null;
        // The cache is keyed per item and stage. Every geometry in the model gets this one
        // material, and its colour comes from vertex colours.
        final Material shared = materials.computeIfAbsent(item.getName() + "#" + stage,
                k -> vertexColourMaterial(tintFor(item, stage)));
        model.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                g.setMaterial(shared);
            }
        });
        return model;
    }

    /** Raw and cooked keep the model's own colour; burnt food is darkened. */
    private static ColorRGBA tintFor(Item item, int stage) {
        return switch (stage) {
            case 2 -> new ColorRGBA(0.3f, 0.27f, 0.25f, 1f);
            // White leaves the vertex colours as they are.
            default -> ColorRGBA.White;
        };
    }

    /** Lighting material using vertex colours, tinted through diffuse and ambient. */
    private Material vertexColourMaterial(ColorRGBA tint) {
        Material m = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        m.setBoolean("UseVertexColor", true);
        m.setColor("Diffuse", tint);
        m.setColor("Ambient", tint);
        m.setBoolean("UseMaterialColors", true);
        return m;
    }

    /** Which item each hook would show, as "hook:itemName". */
    public static List<String> plannedProps(RackRecord r) {
        List<String> out = new ArrayList<>();
        for (RackSlot s : RackMath.ordered(r)) {
            CookSpec spec = CookSpec.byName(s.spec);
            if (spec == null) continue;
            Item i = spec.itemAt(s.seconds);
            // "?" marks a slot whose item could not be resolved.
            out.add(s.hook + ":" + (i == null ? "?" : i.getName()));
        }
        return out;
    }
}
