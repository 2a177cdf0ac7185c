/*
 * Keeps jME scene nodes for smelters and casting tables in step with lists of foundry and casting
 * records. sync runs on each new snapshot: it filters the records by distance from the viewer and
 * caps how many are shown. It rebuilds a node only when that record's signature string has
 * changed. Then it detaches nodes whose positions are no longer wanted. update animates the nodes
 * that sync built, finding their children by the names the build methods gave them. Both maps are
 * keyed by packed block position. Each entry holds a node, an optional light added to root, and a
 * signature; clear and remove detach both the node and the light.
 */
package mygame.foundry;

import com.jme3.asset.AssetManager;
import com.jme3.light.PointLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.world.BodyCollision;
import mygame.world.PlacementHeight;
import mygame.world.PosKey;

/**
 * Foundry presentation only: overlays, molten fill, stream and warm light, built from the
 * foundry and casting records.
 */
public final class FoundryFx {
    /**
     * The cap applies to smelters and to tables separately, in list order, after the distance
     * filter.
     */
    private static final int MAX_FOUNDRIES = 24;
    /**
     * Measured on the horizontal X/Z plane only; height is ignored.
     */
    private static final float VIEW_RANGE = 48f;

    private final AssetManager assets;
    private final Node root;
    private final BodyCollision.ColumnSource world;
    private final Map<Long, Live> smelters = new HashMap<>();
    private final Map<Long, Live> tables = new HashMap<>();
    /**
     * Plain-coloured materials are cached by key so fallback geometry shares them; emissive
     * materials are created new on each call.
     */
    private final Map<String, Material> coldMaterials = new HashMap<>();
    /**
     * Animation phase in radians, advancing 4 per second of frame time.
     */
    private float pulse;

    public FoundryFx(AssetManager assets, Node root) {
        this(assets, root, null);
    }

    public FoundryFx(AssetManager assets, Node root, BodyCollision.ColumnSource world) {
        this.assets = assets;
        this.root = root;
        this.world = world;
    }

    public void sync(List<FoundryRecord> foundries, List<CastingRecord> castings, Vector3f viewer) {
        // Null lists are treated as empty, so passing null removes every node.
        List<FoundryRecord> snapshotFoundries = foundries == null ? List.of() : foundries;
        List<CastingRecord> snapshotCastings = castings == null ? List.of() : castings;
        // Built first so each smelter can find a casting table next to it; if two records share a
        // position, the later one is kept.
        Map<Long, CastingRecord> castingByPos = new HashMap<>();
        for (CastingRecord casting : snapshotCastings) {
            castingByPos.put(key(casting.x, casting.y, casting.z), casting);
        }
        Set<Long> wantedSmelters = new HashSet<>();
        int shown = 0;
        for (FoundryRecord foundry : snapshotFoundries) {
            if (!visible(foundry.x, foundry.z, viewer)) continue;
            // The count goes up before the check, so the 25th visible foundry ends the loop; it
            // and every later one stay unwanted and are removed by reconcile.
            if (shown++ >= MAX_FOUNDRIES) break;
            long k = key(foundry.x, foundry.y, foundry.z);
            wantedSmelters.add(k);
            CastingRecord linked = linked(foundry, castingByPos);
            String signature = foundrySignature(foundry, linked);
            Live live = smelters.get(k);
            // Any change to the signature throws the old node away and builds a new one, so
            // animation scale and rotation start again from their initial values.
            if (live == null || !signature.equals(live.signature)) {
                remove(live);
                live = buildSmelter(foundry, linked, signature);
                smelters.put(k, live);
            }
        }
        // Runs after the loop so a node is removed only when its position was not refreshed in
        // this sync.
        reconcile(smelters, wantedSmelters);

        Set<Long> wantedTables = new HashSet<>();
        shown = 0;
        for (CastingRecord casting : snapshotCastings) {
            if (!visible(casting.x, casting.z, viewer)) continue;
            if (shown++ >= MAX_FOUNDRIES) break;
            long k = key(casting.x, casting.y, casting.z);
            wantedTables.add(k);
            String signature = castingSignature(casting);
            Live live = tables.get(k);
            if (live == null || !signature.equals(live.signature)) {
                remove(live);
                live = buildTable(casting, signature);
                tables.put(k, live);
            }
        }
        reconcile(tables, wantedTables);
    }

    public void update(float tpf) {
        pulse += Math.max(0f, tpf) * 4f;
        // sin lies in [-1,1], so 0.5+0.5·sin lies in [0,1] and flicker stays between 0.92 and 1.0.
        float flicker = 0.92f + 0.08f * (0.5f + 0.5f * FastMath.sin(pulse));
        for (Live live : smelters.values()) {
            Spatial glow = live.node.getChild("FoundryFireGlow");
            if (glow != null) glow.setLocalScale(1f, flicker, 1f);
            Spatial surface = live.node.getChild("MoltenSurface");
            if (surface != null) surface.rotate(0f, 0f, tpf * 0.15f);
        }
        for (Live live : tables.values()) {
            Spatial fill = live.node.getChild("CastingGlow");
            // Scales from the stored baseScale instead of the current scale, so the flicker never
            // builds on itself; an ingot's scale moves between 2.208 and 2.4.
            if (fill != null) fill.setLocalScale(fill.<Float>getUserData("baseScale") * flicker);
        }
    }

    public void clear() {
        // Lights were added to root, not to the nodes, so each one is removed here before the maps
        // are cleared.
        for (Live live : smelters.values()) remove(live);
        for (Live live : tables.values()) remove(live);
        smelters.clear();
        tables.clear();
    }

    private Live buildSmelter(FoundryRecord r, CastingRecord casting, String signature) {
        Node n = new Node("FoundrySmelter:" + r.x + "," + r.y + "," + r.z);
        // Raises the node so it sits on top of whatever supports the block.
        float support = PlacementHeight.offset(world, r.x, r.y, r.z);
        n.setLocalTranslation(r.x + 0.5f, r.y + support, r.z + 0.5f);
        Spatial overlay = load("Models/foundry/smelter_overlay.glb");
        // load returns null when the model cannot be loaded, and simple box geometry stands in.
        if (overlay == null) overlay = fallbackSmelter();
        n.attachChild(overlay);

        // The direction from the smelter towards its table. linked only finds the four side
        // neighbours, so exactly one component is non-zero; for example, a table at x−1 gives
        // {-1,0}, which becomes a yaw of PI. With no table the tap faces +X.
        int[] outward = casting == null
                ? new int[] {1, 0}
                : new int[] {Integer.compare(casting.x, r.x), Integer.compare(casting.z, r.z)};
        boolean pouring = casting != null && CastingRecord.POURING.equals(casting.phase);
        Spatial tap = load(pouring ? "Models/foundry/tap_open.glb" : "Models/foundry/tap_closed.glb");
        if (tap == null) tap = fallbackTap(pouring);
        tap.rotate(0f, yawFor(outward[0], outward[1]), 0f);
        n.attachChild(tap);

        MetalSpec metal = MetalSpec.byId(r.moltenMetalId);
        // Falls back to the pending metal so the light is tinted while melting, before any molten
        // metal exists.
        if (metal == null) metal = MetalSpec.byId(r.pendingMetalId);
        boolean hot = r.isMelting() || r.moltenUnits > 0;
        PointLight light = null;
        if (hot) {
            ColorRGBA c = hotColor(metal);
            Geometry fire = box("FoundryFireGlow", 0.18f, 0.22f, 0.05f,
                    emissive(new ColorRGBA(1f, 0.34f, 0.06f, 1f)));
            fire.setLocalTranslation(0f, 0.35f, -0.505f);
            n.attachChild(fire);
            light = new PointLight();
            // Given in world coordinates because the light belongs to root, not to the node, so
            // the support offset is added again here.
            light.setPosition(new Vector3f(r.x + 0.5f, r.y + support + 0.95f, r.z + 0.5f));
            light.setColor(c.mult(0.85f));
            // A smelter holding molten metal lights a radius of 8; one that is only melting lights
            // 6.
            light.setRadius(r.moltenUnits > 0 ? 8f : 6f);
            root.addLight(light);
        }
        if (r.moltenUnits > 0 && metal != null) {
            Geometry surface = new Geometry(
                    "MoltenSurface", new Cylinder(2, 24, 0.285f, 0.026f, true));
            surface.setMaterial(emissive(hotColor(metal)));
            surface.rotate(FastMath.HALF_PI, 0f, 0f);
            // The surface rises 0.012 per unit; 10 units put it at 1.18.
            surface.setLocalTranslation(0f, 1.06f + 0.012f * r.moltenUnits, 0f);
            n.attachChild(surface);
        }
        if (casting != null && CastingRecord.POURING.equals(casting.phase)) {
            n.attachChild(stream(r, casting, outward, metal));
        }
        root.attachChild(n);
        return new Live(n, light, signature);
    }

    private Live buildTable(CastingRecord casting, String signature) {
        Node n = new Node("FoundryTable:" + casting.x + "," + casting.y + "," + casting.z);
        float support = PlacementHeight.offset(world, casting.x, casting.y, casting.z);
        n.setLocalTranslation(casting.x + 0.5f, casting.y + support, casting.z + 0.5f);
        Spatial overlay = load("Models/foundry/casting_table_overlay.glb");
        if (overlay == null) overlay = fallbackTable();
        n.attachChild(overlay);

        if (casting.castItemName != null) {
            // The model path comes from the item name. If that model is missing, no cast is drawn
            // and there is no fallback.
            Spatial cast = load("Models/held/" + casting.castItemName + ".glb");
            if (cast != null) {
                cast.setName("InstalledCast");
                cast.setLocalScale(2.15f);
                cast.rotate(-FastMath.HALF_PI, 0f, 0f);
                cast.setLocalTranslation(0f, 0.675f, 0f);
                n.attachChild(cast);
            }
        }
        // The glowing fill is named CastingGlow so update can find it and make it flicker.
        if (CastingRecord.POURING.equals(casting.phase) || CastingRecord.COOLING.equals(casting.phase)) {
            Spatial fill = load("Models/held/" + casting.resultItemName + ".glb");
            if (fill != null) {
                fill.setName("CastingGlow");
                fill.setLocalScale(resultScale(casting.resultItemName));
                // Stored so update can scale relative to the resting size.
                fill.setUserData("baseScale", resultScale(casting.resultItemName));
                fill.rotate(-FastMath.HALF_PI, 0f, 0f);
                fill.setLocalTranslation(0f, 0.715f, 0f);
                // The tint replaces every material on the loaded model; a metal id that cannot be
                // resolved gets a fixed default colour from hotColor.
                overrideMaterial(fill, emissive(hotColor(MetalSpec.byId(casting.metalId))));
                n.attachChild(fill);
            }
        } else if (CastingRecord.SOLID.equals(casting.phase)) {
            Spatial result = load("Models/held/" + casting.resultItemName + ".glb");
            if (result != null) {
                result.setName("SolidCasting");
                result.setLocalScale(resultScale(casting.resultItemName));
                result.rotate(-FastMath.HALF_PI, 0f, 0f);
                result.setLocalTranslation(0f, 0.725f, 0f);
                n.attachChild(result);
            }
        }
        root.attachChild(n);
        return new Live(n, null, signature);
    }

    private Spatial stream(FoundryRecord smelter, CastingRecord casting, int[] outward, MetalSpec fallback) {
        MetalSpec metal = MetalSpec.byId(casting.metalId);
        if (metal == null) metal = fallback;
        // The stream runs from the spout, 0.56 out at height 0.95, to the table, 1.0 out at height
        // 0.73. For outward {1,0}, delta is (0.44, −0.22, 0), which is about 0.49 long.
        Vector3f from = new Vector3f(outward[0] * 0.56f, 0.95f, outward[1] * 0.56f);
        Vector3f to = new Vector3f(outward[0] * 1.0f, 0.73f, outward[1] * 1.0f);
        Vector3f delta = to.subtract(from);
        Geometry stream = new Geometry("MoltenStream",
                new Cylinder(2, 12, 0.032f, delta.length(), true));
        stream.setMaterial(emissive(hotColor(metal)));
        // A jME Cylinder runs along its local Z axis and is centred on its origin, so it is placed
        // at the midpoint and turned from Z onto delta.
        stream.setLocalTranslation(from.add(to).multLocal(0.5f));
        Vector3f axis = Vector3f.UNIT_Z.cross(delta).normalizeLocal();
        // Guards the case where delta is parallel to Z and the cross product vanishes. Identity is
        // used instead.
        stream.setLocalRotation(axis.lengthSquared() < 1e-4f
                ? new Quaternion()
                : new Quaternion().fromAngleAxis(Vector3f.UNIT_Z.angleBetween(delta.normalize()), axis));
        return stream;
    }

    private Spatial fallbackSmelter() {
        Node node = new Node("FallbackSmelterOverlay");
        Material iron = cold("iron", new ColorRGBA(0.26f, 0.25f, 0.24f, 1f));
        Geometry band = box("SmelterBand", 0.53f, 0.06f, 0.53f, iron);
        band.setLocalTranslation(0f, 0.77f, 0f);
        node.attachChild(band);
        Geometry chimney = box("SmelterChimney", 0.19f, 0.28f, 0.19f, iron);
        chimney.setLocalTranslation(0f, 1.16f, 0f);
        node.attachChild(chimney);
        return node;
    }

    private Spatial fallbackTable() {
        Node node = new Node("FallbackTableOverlay");
        Material iron = cold("tableIron", new ColorRGBA(0.23f, 0.22f, 0.21f, 1f));
        // Places one brace at each of the four corners, ±0.38 from the centre.
        for (float x : new float[] {-0.38f, 0.38f}) {
            for (float z : new float[] {-0.38f, 0.38f}) {
                Geometry brace = box("TableBrace", 0.055f, 0.29f, 0.055f, iron);
                brace.setLocalTranslation(x, 0.30f, z);
                node.attachChild(brace);
            }
        }
        return node;
    }

    private Spatial fallbackTap(boolean open) {
        Node node = new Node("FallbackTap");
        Material metal = cold("tapMetal", new ColorRGBA(0.31f, 0.25f, 0.20f, 1f));
        Geometry pipe = box("TapPipe", 0.17f, 0.035f, 0.035f, metal);
        pipe.setLocalTranslation(0.55f, 0.94f, 0f);
        node.attachChild(pipe);
        Geometry lever = box("TapLever", 0.018f, 0.150f, 0.018f, metal);
        // An open tap lowers the lever and tilts it the other way.
        lever.setLocalTranslation(0.46f, open ? 0.84f : 1.08f, 0f);
        lever.rotate(0f, 0f, open ? 0.65f : -0.65f);
        node.attachChild(lever);
        return node;
    }

    private Spatial load(String path) {
        try {
            // Any RuntimeException, such as a missing asset, becomes null. The clone keeps later
            // renaming, scaling and material changes off the model the asset manager returned.
            return assets.loadModel(path).clone();
        } catch (RuntimeException missing) {
            return null;
        }
    }

    private Geometry box(String name, float x, float y, float z, Material material) {
        Geometry geometry = new Geometry(name, new Box(x, y, z));
        geometry.setMaterial(material);
        return geometry;
    }

    private Material cold(String key, ColorRGBA color) {
        // The colour given on the first call for a key is kept; later calls with the same key
        // return that material and ignore their colour.
        return coldMaterials.computeIfAbsent(key, ignored -> {
            Material m = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            m.setBoolean("UseMaterialColors", true);
            m.setColor("Diffuse", color);
            m.setColor("Ambient", color.mult(0.65f));
            return m;
        });
    }

    private Material emissive(ColorRGBA color) {
        // Unshaded, so the glow colour does not depend on scene lighting.
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", color);
        m.setColor("GlowColor", color);
        return m;
    }

    private static void overrideMaterial(Spatial spatial, Material material) {
        spatial.depthFirstTraversal(child -> {
            if (child instanceof Geometry geometry) geometry.setMaterial(material);
        });
    }

    private void reconcile(Map<Long, Live> live, Set<Long> wanted) {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // being walked.
        Iterator<Map.Entry<Long, Live>> it = live.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Live> entry = it.next();
            if (!wanted.contains(entry.getKey())) {
                remove(entry.getValue());
                it.remove();
            }
        }
    }

    private void remove(Live live) {
        // A null value happens on the first build for a position in sync.
        if (live == null) return;
        live.node.removeFromParent();
        if (live.light != null) root.removeLight(live.light);
    }

    /**
     * The check order −X, +X, −Z, +Z decides which table wins when several sit next to one
     * smelter.
     */
    private static final int[][] CARDINALS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private static CastingRecord linked(FoundryRecord r, Map<Long, CastingRecord> castings) {
        for (int[] d : CARDINALS) {
            // Only tables at the same height and directly beside the smelter count; diagonal ones
            // do not.
            CastingRecord candidate = castings.get(key(r.x + d[0], r.y, r.z + d[1]));
            if (candidate != null) return candidate;
        }
        return null;
    }

    private static boolean visible(int x, int z, Vector3f camera) {
        if (camera == null) return true;
        float dx = x + 0.5f - camera.x;
        float dz = z + 0.5f - camera.z;
        return dx * dx + dz * dz <= VIEW_RANGE * VIEW_RANGE;
    }

    private static String foundrySignature(FoundryRecord r, CastingRecord casting) {
        // Includes the linked table's position and phase, so the tap and stream are rebuilt when
        // pouring starts or stops. A change in molten units, such as 3 to 4, also rebuilds the
        // node.
        return r.activeRecipeId + ":" + r.pendingMetalId + ":" + r.moltenMetalId + ":" + r.moltenUnits
                + ":" + (casting == null ? "-" : casting.x + "," + casting.y + "," + casting.z
                + "," + casting.phase);
    }

    private static String castingSignature(CastingRecord c) {
        // Any change in these fields, including cast damage, rebuilds the table node.
        return c.castItemName + ":" + c.castDamage + ":" + c.phase + ":" + c.metalId
                + ":" + c.resultItemName;
    }

    /** Names of the props that would be shown for this smelter and casting. */
    public static List<String> plannedProps(FoundryRecord smelter, CastingRecord casting) {
        // Computes from the records alone without touching the scene; names are added in the same
        // order the build methods attach the matching parts.
        List<String> out = new ArrayList<>();
        if (smelter != null) {
            out.add("smelter_overlay");
            out.add(casting != null && CastingRecord.POURING.equals(casting.phase)
                    ? "tap_open" : "tap_closed");
            if (smelter.isMelting()) out.add("fire_glow");
            if (smelter.moltenUnits > 0) out.add("molten_" + smelter.moltenMetalId);
            if (casting != null && CastingRecord.POURING.equals(casting.phase)) {
                out.add("stream_" + casting.metalId);
            }
        }
        if (casting != null) {
            out.add("casting_table");
            if (casting.castItemName != null) out.add("cast_" + casting.castItemName);
            if (CastingRecord.POURING.equals(casting.phase)
                    || CastingRecord.COOLING.equals(casting.phase)) {
                out.add("glow_" + casting.resultItemName);
            } else if (CastingRecord.SOLID.equals(casting.phase)) {
                out.add("solid_" + casting.resultItemName);
            }
        }
        return out;
    }

    private static float resultScale(String itemName) {
        // Ingot models are drawn at 2.4 and every other result at 2.0.
        return itemName != null && itemName.endsWith("Ingot") ? 2.4f : 2.0f;
    }

    private static ColorRGBA hotColor(MetalSpec metal) {
        // Unpacks a 0xRRGGBB integer into channels from 0 to 1; a channel byte of 0x80 gives
        // 128/255, about 0.502.
        int rgb = metal == null ? 0xFF8A35 : metal.hotRgb();
        return new ColorRGBA(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f,
                (rgb & 0xff) / 255f, 1f);
    }

    private static float yawFor(int outX, int outZ) {
        // The tap model faces +X when unrotated. +X maps to 0, −X to PI, +Z to −HALF_PI, and −Z or
        // no direction to HALF_PI.
        if (outX > 0) return 0f;
        if (outX < 0) return FastMath.PI;
        if (outZ > 0) return -FastMath.HALF_PI;
        return FastMath.HALF_PI;
    }

    private static long key(int x, int y, int z) {
        return PosKey.pack(x, y, z);
    }

    /**
     * The light is null for tables and for smelters that are not hot.
     */
    private record Live(Node node, PointLight light, String signature) {}
}
