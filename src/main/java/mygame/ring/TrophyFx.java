package mygame.ring;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.items.Item;
import mygame.world.PosKey;

/**
 * The headstones' props: each stone's mark model ({@code Models/marks/<id>.glb}),
 * and on a fed stone the beast's head, scaled and placed above the mark. When an
 * asset is missing the prop simply is not drawn.
 */
public final class TrophyFx {

    /**
     * Names of the children inside a stone's node.
     */
    public static final String MARK = "mark";
    public static final String HEAD = "head";

    private static final String MARK_PATH = "Models/marks/%s.glb";
    /** The size a mounted head's largest dimension is scaled to. */
    static final float HEAD_SIZE = 0.55f;
    /** Height of the mark above the stone's base. */
    static final float MARK_Y = 1.5f;
    /** Offset of the mark toward +Z. */
    static final float MARK_OUT = 0.01f;
    /** Height of the head's centre above the stone's base. */
    static final float HEAD_Y = 2.45f;
    /** Offset of the head toward +Z. */
    static final float HEAD_OUT = 0.32f;

    private final AssetManager assets;
    private final Node root;
    /** Packed stone position to the node standing for it. */
    private final Map<Long, Node> live = new HashMap<>();
    private Material material;

    public TrophyFx(AssetManager assets, Node root) {
        this.assets = assets;
        this.root = root;
    }

    /**
     * Make what stands equal to the given mounts. A node is only rebuilt when its
     * signature (beast and fed state) changes.
     */
    public void sync(List<RingManager.Mount> mounts) {
        // Keys kept this round. Any live node whose key is not here is removed below.
        Set<Long> wanted = new HashSet<>();
        for (RingManager.Mount m : mounts) {
            long key = PosKey.pack(m.x(), m.y(), m.z());
            // For example "woodrot" for a bare stone and "woodrot+head" for a fed one. Only a
            // change of this string causes a rebuild.
            String signature = m.beast().id + (m.fed() ? "+head" : "");
            wanted.add(key);
            Node node = live.get(key);
            if (node != null && signature.equals(node.getUserData("signature"))) {
                continue;
            }
            if (node != null) {
                // The stale node leaves the scene here, but it stays in live until the sweep below
                // or the put further down replaces it.
                node.removeFromParent();
            }
            node = build(m);
            // Taking the key out of wanted lets the sweep also drop the old entry, whose node was
            // already detached. The next sync tries the build again.
            if (node == null) {
                wanted.remove(key);
                continue;
            }
            node.setUserData("signature", signature);
            root.attachChild(node);
            live.put(key, node);
        }
        // Drop the props of stones that are no longer there.
        Iterator<Map.Entry<Long, Node>> it = live.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Node> e = it.next();
            if (!wanted.contains(e.getKey())) {
                e.getValue().removeFromParent();
                it.remove();
            }
        }
    }

    /** Take everything back off the scene graph. */
    public void clear() {
        // Once live is empty, the next sync rebuilds every prop from scratch.
        for (Node n : live.values()) {
            n.removeFromParent();
        }
        live.clear();
    }

    /** How many stones currently stand with something on them. */
    public int size() {
        return live.size();
    }

    private Node build(RingManager.Mount m) {
        Node node = new Node("headstone:" + m.x() + "," + m.y() + "," + m.z());
        // Props stand one block further along +X and +Z than the stone's base position.
        node.setLocalTranslation(m.x() + 1f, m.y(), m.z() + 1f);
        Spatial mark = tryLoad(String.format(MARK_PATH, m.beast().id));
        if (mark != null) {
            mark.setName(MARK);
            mark.setLocalTranslation(0f, MARK_Y, MARK_OUT);
            node.attachChild(mark);
        }
        if (m.fed()) {
            Spatial head = loadHead(m.beast());
            if (head != null) {
                node.attachChild(head);
            }
        }
        // A node with nothing loaded onto it is not kept.
        return node.getQuantity() == 0 ? null : node;
    }

    /** Load one head, scale its largest dimension to HEAD_SIZE, center it and wrap it at its mounted offset. */
    private Spatial loadHead(Beast beast) {
        Item item = Item.getByName(beast.head);
        if (item == null) {
            return null;
        }
        Spatial model = load(item);
        if (model == null) {
            return null;
        }
        Node head = new Node(HEAD);
        // Bounds and world state are refreshed before the world bound is read. The scale and
        // centring below are taken from them.
        model.updateModelBound();
        model.updateGeometricState();
        if (model.getWorldBound() instanceof BoundingBox bb) {
            // Extents are half-sizes. A 2 × 1 × 0.5 model has extents 1, 0.5 and 0.25, so largest
            // = 2 and scale = 0.55 / 2 = 0.275.
            float largest = 2f * Math.max(bb.getXExtent(),
                    Math.max(bb.getYExtent(), bb.getZExtent()));
            // A degenerate, zero-sized bound keeps scale 1 instead of dividing by almost nothing.
            float scale = largest > 0.0001f ? HEAD_SIZE / largest : 1f;
            model.setLocalScale(scale);
            Vector3f c = bb.getCenter();
            // The centre is scaled by the same factor, so the model's middle lands on the head
            // node's origin. That origin is placed at HEAD_Y and HEAD_OUT.
            model.setLocalTranslation(-c.x * scale, -c.y * scale, -c.z * scale);
        }
        head.attachChild(model);
        head.setLocalTranslation(0f, HEAD_Y, HEAD_OUT);
        return head;
    }

    /** The item's model: ground, then held, then the held fallback. */
    private Spatial load(Item item) {
        // The ground model is preferred. Each fallback is tried only when the one before it
        // returned null.
        Spatial s = tryLoad(item.getGroundModelPath());
        if (s == null) {
            s = tryLoad(item.getHeldModelPath());
        }
        if (s == null) {
            s = tryLoad(item.getHeldFallbackModelPath());
        }
        return s;
    }

    private Spatial tryLoad(String path) {
        if (path == null) {
            return null;
        }
        try {
            return lit(assets.loadModel(path));
        } catch (RuntimeException absent) {
            return null;
        }
    }

    /** Give every geometry of the model one shared lit, vertex-coloured material. */
    private Spatial lit(Spatial model) {
        // One material is built once and shared by every geometry of every prop, so a change to it
        // shows on all of them.
        if (material == null) {
            material = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            material.setBoolean("UseVertexColor", true);
            // White Diffuse and Ambient let the vertex colours through untinted.
            material.setColor("Diffuse", ColorRGBA.White);
            material.setColor("Ambient", ColorRGBA.White);
            material.setBoolean("UseMaterialColors", true);
        }
        model.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                g.setMaterial(material);
            }
        });
        return model;
    }
}
