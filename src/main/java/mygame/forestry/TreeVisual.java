/*
 * Builds jME scene nodes for trees from a shared mesh library: one batched node for all trees of a
 * chunk, a node for a single tree, and a stump node. Each entry point feeds library triangles into
 * three Builders (timber, broadleaf foliage, evergreen needles), transforming every vertex through
 * a Mapping that spins, scales, leans, rotates, offsets and tints it. Then attach turns each
 * non-empty builder into a geometry that uses a material set cached per AssetManager. Stumps and
 * fallen logs are clipped to a height band, and the trunk's crossing points are closed with cap
 * fans. season updates foliage uniforms on every cached set under the MATERIALS lock.
 */
package mygame.forestry;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mygame.render.ActorLighting;
import mygame.world.ChunkData;

public final class TreeVisual {
    private TreeVisual() {
    }

    /**
     * Weakly keyed by asset manager; each array index matches a builder index: 0 wood, 1 leaves, 2
     * needles.
     */
    private static final Map<AssetManager, Material[]> MATERIALS = new WeakHashMap<>();
    /**
     * Last values passed to season, kept so that material sets created later start with the
     * current season.
     */
    private static float browning;
    private static float snow;

    public static void season(float brown, float white) {
        synchronized (MATERIALS) {
            browning = brown;
            snow = white;
            for (Material[] mats : MATERIALS.values()) {
                // Starts at 1 so the wood material at index 0 never receives seasonal uniforms.
                for (int i = 1; i < 3; i++) {
                    mats[i].setFloat("SeasonAmount", brown);
                    mats[i].setFloat("Snow", white);
                }
            }
        }
    }

    /**
     * Leaves are cloned from wood so they share bark textures and vertex colouring, then switch
     * from bark to foliage; needles clone leaves with a weaker SeasonWeight of 0.12.
     */
    private static Material[] materials(AssetManager assets) {
        synchronized (MATERIALS) {
            return MATERIALS.computeIfAbsent(assets, key -> {
                Material wood = ActorLighting.material(key);
                wood.setBoolean("UseVertexColor", true);
                wood.setBoolean("ForestBark", true);
                wood.setTexture("BarkMap", barkTexture(key, "log"));
                wood.setTexture("PaleBarkMap", barkTexture(key, "paleLog"));
                Material leaves = wood.clone();
                leaves.setBoolean("ForestFoliage", true);
                leaves.setBoolean("ForestBark", false);
                // Seeded here because season only reaches sets that already exist in the map.
                leaves.setFloat("SeasonAmount", browning);
                leaves.setFloat("Snow", snow);
                Material needles = leaves.clone();
                needles.setFloat("SeasonWeight", 0.12f);
                return new Material[]{wood, leaves, needles};
            });
        }
    }

    private static Texture barkTexture(AssetManager assets, String name) {
        Texture texture = assets.loadTexture("Textures/Blocks/" + name + "Atlas.png");
        texture.setMinFilter(Texture.MinFilter.Trilinear);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setAnisotropicFilter(4);
        return texture;
    }

    /**
     * Merges every drawable tree of chunk (cx, cz) into at most three geometries, with positions
     * relative to the chunk corner at cx*CHUNK_SIZE, cz*CHUNK_SIZE.
     */
    public static Node forest(AssetManager assets, List<TreeRecord> trees, int cx, int cz) {
        Node forest = new Node("WholeTrees");
        TreeMeshLibrary library = TreeMeshLibrary.get(assets);
        Builder[] batches = {new Builder(), new Builder(), new Builder()};
        Vector3f origin = new Vector3f(cx * ChunkData.CHUNK_SIZE, 0, cz * ChunkData.CHUNK_SIZE);
        for (TreeRecord r : trees) {
            // Standing trees that carry cuts are left out of this batch.
            if (r.standing() && r.cut > 0) continue;
            // A felled tree that is not deadfall shows only its stump, upright at its base, until
            // the stump is removed.
            if (!r.standing() && !r.tree.deadfall()) {
                if (!r.stumpRemoved)
                    append(library, r, false, true, new Mapping(library, r.tree, Quaternion.IDENTITY,
                            r.tree.base().subtract(origin), true), batches);
                continue;
            }
            // Deadfall is batched only while uncut and at full log yield; other standing trees and
            // deadfall use TreeShape's rotation about its pivot.
            if (r.tree.deadfall() && (r.cut > 0 || r.remaining < r.tree.logYield())) continue;
            append(library, r, true, false, new Mapping(library, r.tree, TreeShape.rotation(r),
                    TreeShape.pivot(r).subtract(origin), false), batches);
        }
        attach(forest, batches, materials(assets));
        return forest;
    }

    /**
     * Harvested records append nothing, yet the node still gets scars attached; crown decides
     * whether leaves may appear.
     */
    public static Node create(AssetManager assets, TreeRecord r, boolean crown) {
        Node root = new Node("Tree-" + r.tree.id());
        TreeMeshLibrary library = TreeMeshLibrary.get(assets);
        Builder[] batches = {new Builder(), new Builder(), new Builder()};
        if (!r.harvested())
            append(library, r, crown, false, new Mapping(library, r.tree, Quaternion.IDENTITY, Vector3f.ZERO, false), batches);
        attach(root, batches, materials(assets));
        TreeScars.attach(assets, root, r);
        return root;
    }

    public static Node stump(AssetManager assets, TreeDefinition tree) {
        Node root = new Node("Stump-" + tree.id());
        TreeMeshLibrary library = TreeMeshLibrary.get(assets);
        Builder[] batches = {new Builder(), new Builder(), new Builder()};
        // A fresh record stands in for the tree so the stump keeps its full log yield.
        append(library, TreeRecord.fresh(tree), false, true, new Mapping(library, tree, Quaternion.IDENTITY, Vector3f.ZERO, true), batches);
        attach(root, batches, materials(assets));
        return root;
    }

    /**
     * Empty builders are skipped, so a node can have zero to three children; only the two foliage
     * geometries get LOD levels and a TreeDetailControl.
     */
    private static void attach(Node root, Builder[] batches, Material[] mats) {
        for (int i = 0; i < batches.length; i++) {
            Builder b = batches[i];
            if (b.p.size == 0) continue;
            Geometry g = new Geometry(i == 0 ? "BlenderTimber" : i == 1 ? "BlenderLeaves" : "BlenderNeedles", b.mesh(i > 0));
            g.setMaterial(mats[i]);
            g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            if (i > 0) g.addControl(new TreeDetailControl());
            root.attachChild(g);
        }
        root.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        root.updateGeometricState();
    }

    private static void append(TreeMeshLibrary library, TreeRecord r, boolean crown, boolean stump,
                               Mapping mapping, Builder[] batches) {
        TreeDefinition d = r.tree;
        // Band limits are in library units, hence the division by sy; stumps keep 0 to 0.28 world
        // units and fallen trunks 0.28 to their length, e.g. sy 2 and length 6 give low 0.14, high
        // 3.
        float low = (stump || r.standing() ? 0f : 0.28f) / mapping.sy;
        float high = (stump ? 0.28f : r.length()) / mapping.sy;
        // Leaves need a crown request, a living non-stump tree and no logs taken yet.
        boolean leaves = crown && !stump && !d.deadfall() && r.remaining == d.logYield();
        boolean evergreen = d.species().equals("PINESPIRE") || d.species().equals("REDBARK");
        List<Vertex> lowerRing = new ArrayList<>();
        List<Vertex> upperRing = new ArrayList<>();
        for (TreeMeshLibrary.Part part : library.model(d).meshes) {
            boolean foliage = part.role.equals("foliage");
            boolean roots = part.role.equals("roots");
            // Foliage goes without leaves; roots only on stumps or standing trees; stumps keep
            // just roots, trunk and detail; branches vanish once any log is removed.
            if (foliage && !leaves || roots && !stump && !r.standing()
                    || stump && !roots && !part.role.equals("trunk") && !part.role.equals("detail")
                    || r.remaining < d.logYield() && part.role.equals("branches")) continue;
            Builder b = batches[foliage ? evergreen ? 2 : 1 : 0];
            // Roots are never stretched vertically by more than 0.4, however tall the tree.
            Mapping partMapping = roots ? new Mapping(mapping, Math.min(mapping.sy, 0.4f)) : mapping;
            // Only wood of stumps and fallen trees is clipped; standing trees and all foliage and
            // roots pass whole.
            boolean clip = !foliage && !roots && (stump || !r.standing());
            for (int triangle = 0; triangle < part.clusters.length; triangle++) {
                // Each triangle spans nine floats, three vertices of three components, and
                // clusters has one entry per triangle.
                int offset = triangle * 9;
                int cluster = foliage ? part.clusters[triangle] : -1;
                if (!clip) {
                    b.triangle(part, offset, partMapping, cluster);
                    continue;
                }
                // Heights of the three vertices in library space.
                float a = part.positions[offset + 1];
                float v = part.positions[offset + 4];
                float c = part.positions[offset + 7];
                // A triangle wholly outside the band is dropped and one wholly inside is appended
                // unchanged.
                if (Math.max(a, Math.max(v, c)) < low || Math.min(a, Math.min(v, c)) > high) continue;
                if (Math.min(a, Math.min(v, c)) >= low && Math.max(a, Math.max(v, c)) <= high) {
                    b.triangle(part, offset, mapping, cluster);
                    continue;
                }
                // A straddling triangle is cut by both planes into a polygon of up to five
                // vertices; trunk crossings are collected into the two rings for the caps.
                List<Vertex> polygon = new ArrayList<>(List.of(Vertex.read(part, offset),
                        Vertex.read(part, offset + 3), Vertex.read(part, offset + 6)));
                boolean stem = part.role.equals("trunk");
                polygon = clip(polygon, low, true, stem ? lowerRing : null);
                polygon = clip(polygon, high, false, stem ? upperRing : null);
                // Fan triangulation from the first vertex; an empty result adds nothing.
                for (int i = 1; i + 1 < polygon.size(); i++)
                    b.triangle(polygon.get(0), polygon.get(i), polygon.get(i + 1), mapping, -1);
            }
        }
        // Lower cap faces down and upper cap up, closing both cut ends of the trunk.
        cap(batches[0], lowerRing, mapping, false);
        cap(batches[0], upperRing, mapping, true);
        // Vines go into the leaves batch and only on standing trees with vine yield.
        if (!stump && r.standing() && d.vineYield() > 0) vines(batches[1], mapping, library);
    }

    /**
     * One clipping pass against the horizontal plane y = plane, keeping the y >= plane side when
     * above is true and y <= plane otherwise. Each edge runs from the previous vertex, starting at
     * the last, to the current one; where the sides differ a crossing is interpolated, e.g. y 0 to
     * 1 with plane 0.25 gives t 0.25. The sides differing means the y values differ, so the
     * divisor is never zero.
     */
    private static List<Vertex> clip(List<Vertex> polygon, float plane, boolean above, List<Vertex> ring) {
        List<Vertex> result = new ArrayList<>();
        if (polygon.isEmpty()) return result;
        Vertex previous = polygon.get(polygon.size() - 1);
        boolean previousIn = above ? previous.y >= plane : previous.y <= plane;
        for (Vertex current : polygon) {
            boolean inside = above ? current.y >= plane : current.y <= plane;
            if (inside != previousIn) {
                Vertex crossing = previous.lerp(current, (plane - previous.y) / (current.y - previous.y));
                result.add(crossing);
                if (ring != null) ring.add(crossing);
            }
            if (inside) result.add(current);
            previous = current;
            previousIn = inside;
        }
        return result;
    }

    /**
     * Fewer than three crossings close nothing. Points closer than 0.0001 in x plus z are merged,
     * the rest are ordered by angle around the y axis, and a fan is built from the centre (0, y,
     * 0) at the first point's height.
     */
    private static void cap(Builder builder, List<Vertex> points, Mapping mapping, boolean top) {
        if (points.size() < 3) return;
        List<Vertex> ring = new ArrayList<>();
        for (Vertex p : points) if (ring.stream().noneMatch(kept -> Math.abs(p.x - kept.x) + Math.abs(p.z - kept.z) < 0.0001f))
            ring.add(p);
        ring.sort(Comparator.comparingDouble(point -> -Math.atan2(point.z, point.x)));
        float y = ring.get(0).y;
        float ny = top ? 1 : -1;
        float radius = 0;
        // The widest radius maps x and z onto texture coordinates 0 to 1 across the cap.
        for (Vertex p : ring) radius = Math.max(radius, FastMath.sqrt(p.x * p.x + p.z * p.z));
        for (int i = 0; i < ring.size(); i++) {
            Vertex a = ring.get(i);
            Vertex b = ring.get((i + 1) % ring.size());
            Vertex centre = Vertex.cap(0, y, 0, ny, radius);
            Vertex v = Vertex.cap(a.x, y, a.z, ny, radius);
            Vertex w = Vertex.cap(b.x, y, b.z, ny, radius);
            // Bottom caps swap the winding so each fan faces along its normal.
            if (top) builder.triangle(centre, v, w, mapping, -1);
            else builder.triangle(centre, w, v, mapping, -1);
        }
    }

    /**
     * Traces a helix up the trunk from 0.35 to 55 percent of library height in 0.22 steps, both
     * world distances turned into library units by sy. The radius tapers by 55 percent over the
     * height and sits 1.5 percent outside the bark; the angle is twice the height in radians. Each
     * step becomes a four-sided tube 0.018 wide, two triangles per side.
     */
    private static void vines(Builder b, Mapping mapping, TreeMeshLibrary library) {
        for (float y = 0.35f / mapping.sy; y < library.height * 0.55f; y += 0.22f / mapping.sy) {
            float next = y + 0.22f / mapping.sy;
            float ra = library.radius * (1 - 0.55f * y / library.height) * 1.015f;
            float rb = library.radius * (1 - 0.55f * next / library.height) * 1.015f;
            Vector3f a = new Vector3f(FastMath.cos(y * 2) * ra, y, FastMath.sin(y * 2) * ra);
            Vector3f end = new Vector3f(FastMath.cos(next * 2) * rb, next, FastMath.sin(next * 2) * rb);
            Vector3f direction = end.subtract(a).normalizeLocal();
            // u is horizontal and perpendicular to the segment, and v completes a frame around it,
            // so i times HALF_PI walks the four tube sides.
            Vector3f u = direction.cross(Vector3f.UNIT_Y).normalizeLocal();
            Vector3f v = direction.cross(u);
            for (int i = 0; i < 4; i++) {
                Vector3f n = u.mult(FastMath.cos(i * FastMath.HALF_PI)).addLocal(v.mult(FastMath.sin(i * FastMath.HALF_PI)));
                Vector3f nn = u.mult(FastMath.cos((i + 1) * FastMath.HALF_PI)).addLocal(v.mult(FastMath.sin((i + 1) * FastMath.HALF_PI)));
                Vertex p = Vertex.vine(a.add(n.mult(0.018f)), n);
                Vertex q = Vertex.vine(a.add(nn.mult(0.018f)), nn);
                Vertex r = Vertex.vine(end.add(nn.mult(0.018f)), nn);
                Vertex s = Vertex.vine(end.add(n.mult(0.018f)), n);
                b.triangle(p, q, r, mapping, -1);
                b.triangle(p, r, s, mapping, -1);
            }
        }
    }

    /**
     * kind comes from the third texture component; Mapping treats values between 0.5 and 1.5 as
     * bark, caps use 2 and vines 0.
     */
    private record Vertex(float x, float y, float z, float nx, float ny, float nz, float r, float g, float b, float u, float v, float kind) {
        /**
         * All four part arrays share a stride of three, so one float offset addresses a vertex in
         * each.
         */
        static Vertex read(TreeMeshLibrary.Part p, int i) {
            return new Vertex(p.positions[i], p.positions[i + 1], p.positions[i + 2], p.normals[i], p.normals[i + 1],
                    p.normals[i + 2], p.colours[i], p.colours[i + 1], p.colours[i + 2], p.texcoords[i], p.texcoords[i + 1], p.texcoords[i + 2]);
        }

        static Vertex cap(float x, float y, float z, float ny, float radius) {
            return new Vertex(x, y, z, 0, ny, 0, 1, 1, 1, .5f + x / (2 * radius), .5f + z / (2 * radius), 2);
        }

        static Vertex vine(Vector3f p, Vector3f n) {
            return new Vertex(p.x, p.y, p.z, n.x, n.y, n.z, .25f, .34f, .12f, 0, 0, 0);
        }

        /**
         * Interpolates every attribute except kind, which stays that of this vertex.
         */
        Vertex lerp(Vertex b, float t) {
            float s = 1 - t;
            return new Vertex(x * s + b.x * t, y * s + b.y * t, z * s + b.z * t, nx * s + b.nx * t, ny * s + b.ny * t,
                    nz * s + b.nz * t, r * s + b.r * t, g * s + b.g * t, this.b * s + b.b * t, u * s + b.u * t,
                    v * s + b.v * t, kind);
        }
    }

    /**
     * Library-to-world transform for one tree: a spin hashed from its position, horizontal scale
     * sx, vertical scale sy, willow lean, then the caller's rotation and offset, plus the species
     * bark tint.
     */
    private static final class Mapping {
        final float sx;
        final float sy;
        final float cos;
        final float sin;
        final float verticalOffset;
        final float barkRed;
        final boolean willow;
        final boolean birch;
        final Matrix3f rotation;
        final Vector3f offset;

        Mapping(TreeMeshLibrary library, TreeDefinition d, Quaternion rotation, Vector3f offset, boolean stump) {
            sx = d.radius() / library.radius;
            sy = d.height() / library.height;
            willow = d.species().equals("WILLOWBIND");
            birch = d.species().equals("SILVERBIRCH");
            float f;
            switch (d.species()) {
                case "SILVERBIRCH" -> f = .76f;
                case "REDBARK" -> f = .4f;
                case "WILLOWBIND" -> f = .32f;
                case "ASH" -> f = .29f;
                default -> f = .3f;
            }
            barkRed = f;
            // For example x 2, z 3 gives 62 + 201 = 263 degrees; floorMod keeps negative
            // coordinates in 0 to 359.
            float angle = Math.floorMod(d.x() * 31 + d.z() * 67, 360) * FastMath.DEG_TO_RAD;
            cos = FastMath.cos(angle);
            sin = FastMath.sin(angle);
            this.rotation = rotation.toRotationMatrix();
            this.offset = offset;
            // Whole trees sink 0.28 world units; stumps stay at ground level.
            verticalOffset = stump ? 0 : -0.28f;
        }

        /**
         * Copy with another vertical scale, used so roots keep a capped height.
         */
        Mapping(Mapping from, float heightScale) {
            sx = from.sx;
            sy = heightScale;
            willow = from.willow;
            cos = from.cos;
            sin = from.sin;
            birch = from.birch;
            barkRed = from.barkRed;
            rotation = from.rotation;
            offset = from.offset;
            verticalOffset = from.verticalOffset;
        }

        void vertex(Builder b, float x, float y, float z, float nx, float ny, float nz, float red, float green, float blue, float u, float v, float kind) {
            float along = y * sy;
            // Willows lean along +x, growing with height until along reaches 9, where the shift
            // stays at 1.95; at along 6 it is 1.3.
            float lean = willow ? Math.min(3, along / 3) * .65f : 0;
            float px = (x * cos + z * sin) * sx + lean;
            float py = along + verticalOffset;
            float pz = (-x * sin + z * cos) * sx;
            b.p.add(rotation.get(0, 0) * px + rotation.get(0, 1) * py + rotation.get(0, 2) * pz + offset.x,
                    rotation.get(1, 0) * px + rotation.get(1, 1) * py + rotation.get(1, 2) * pz + offset.y,
                    rotation.get(2, 0) * px + rotation.get(2, 1) * py + rotation.get(2, 2) * pz + offset.z);
            // Normals use the inverse scale so they stay perpendicular after non-uniform
            // stretching; the willow term matches the lean's slope of 0.65/3, which is zero above
            // height 9.
            float tx = (nx * cos + nz * sin) / sx;
            float tz = (-nx * sin + nz * cos) / sx;
            float ty = ny / sy - (willow && along < 9 ? .65f / 3 * tx : 0);
            float length = FastMath.sqrt(tx * tx + ty * ty + tz * tz);
            // A zero-length normal is left as it is instead of dividing by zero.
            if (length < .00001f) length = 1;
            b.n.add((rotation.get(0, 0) * tx + rotation.get(0, 1) * ty + rotation.get(0, 2) * tz) / length,
                    (rotation.get(1, 0) * tx + rotation.get(1, 1) * ty + rotation.get(1, 2) * tz) / length,
                    (rotation.get(2, 0) * tx + rotation.get(2, 1) * ty + rotation.get(2, 2) * tz) / length);
            if (kind > .5f && kind < 1.5f) {
                // Bark colour is taken from the red channel divided by the species factor; the 0.4
                // species also gets green at 0.88 and blue at 0.78 of the tone.
                float tone = red / barkRed;
                b.c.add(tone, tone * (barkRed == .4f ? .88f : 1), tone * (barkRed == .4f ? .78f : 1));
            } else b.c.add(red, green, blue);
            // Alpha is always 1, making colour four floats per vertex.
            b.c.add(1);
            b.uv.add(u);
            // Bark v is scaled by sy/1.5 so the texture repeats along taller trunks instead of
            // stretching.
            b.uv.add(kind > .5f && kind < 1.5f ? v * sy / 1.5f : v);
            // Second coordinate pair carries the birch flag and kind; only the wood mesh uploads
            // it.
            b.wood.add(birch ? 1 : 0);
            b.wood.add(kind);
        }
    }

    /**
     * Growable float array that doubles when full; array returns a trimmed copy.
     */
    private static final class Floats {
        float[] data = new float[1024];
        int size;

        void add(float value) {
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = value;
        }

        void add(float x, float y, float z) {
            add(x);
            add(y);
            add(z);
        }

        float[] array() {
            return Arrays.copyOf(data, size);
        }
    }

    private static final class Ints {
        int[] data = new int[1024];
        int size;

        void add(int value) {
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = value;
        }

        int[] array() {
            return Arrays.copyOf(data, size);
        }
    }

    /**
     * Parallel per-vertex streams; every triangle appends three unshared vertices, so the vertex
     * count is p.size / 3.
     */
    private static final class Builder {
        final Floats p = new Floats();
        final Floats n = new Floats();
        final Floats c = new Floats();
        final Floats uv = new Floats();
        final Floats wood = new Floats();
        final Ints mid = new Ints();
        final Ints far = new Ints();

        /**
         * Runs after a triangle's three vertices are added, so first indexes the first of them.
         * Triangles without a cluster stay in every level; cluster % 16 below 4 keeps a quarter of
         * clusters for mid and below 2 an eighth for far, e.g. cluster 19 gives 3, mid only.
         */
        void indices(int cluster) {
            int first = p.size / 3 - 3;
            if (cluster < 0 || cluster % 16 < 4) for (int i = 0; i < 3; i++) mid.add(first + i);
            if (cluster < 0 || cluster % 16 < 2) for (int i = 0; i < 3; i++) far.add(first + i);
        }

        void triangle(TreeMeshLibrary.Part part, int i, Mapping mapping, int cluster) {
            for (int j = i; j < i + 9; j += 3)
                mapping.vertex(this, part.positions[j], part.positions[j + 1], part.positions[j + 2], part.normals[j],
                        part.normals[j + 1], part.normals[j + 2], part.colours[j], part.colours[j + 1], part.colours[j + 2],
                        part.texcoords[j], part.texcoords[j + 1], part.texcoords[j + 2]);
            indices(cluster);
        }

        void triangle(Vertex a, Vertex b, Vertex c, Mapping mapping, int cluster) {
            vertex(a, mapping);
            vertex(b, mapping);
            vertex(c, mapping);
            indices(cluster);
        }

        void vertex(Vertex v, Mapping mapping) {
            mapping.vertex(this, v.x, v.y, v.z, v.nx, v.ny, v.nz, v.r, v.g, v.b, v.u, v.v, v.kind);
        }

        /**
         * Wood meshes stay unindexed; foliage gets a full index list 0 to n-1 as the first level,
         * followed by the mid and far lists.
         */
        Mesh mesh(boolean foliage) {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(p.array()));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(n.array()));
            mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(c.array()));
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uv.array()));
            if (!foliage)
                mesh.setBuffer(VertexBuffer.Type.TexCoord2, 2, BufferUtils.createFloatBuffer(wood.array()));
            if (foliage) {
                int[] all = new int[p.size / 3];
                for (int i = 0; i < all.length; i++) all[i] = i;
                mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(all));
                mesh.setLodLevels(new VertexBuffer[]{mesh.getBuffer(VertexBuffer.Type.Index),
                        index(mid), index(far)});
            }
            mesh.updateBound();
            mesh.setStatic();
            return mesh;
        }

        /**
         * Standalone index buffer for one LOD level, three indices per triangle.
         */
        VertexBuffer index(Ints indices) {
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Type.Index);
            buffer.setupData(VertexBuffer.Usage.Static, 3, VertexBuffer.Format.UnsignedInt,
                    BufferUtils.createIntBuffer(indices.array()));
            return buffer;
        }
    }
}
