/*
 * Records axe hits as scars in tree-local space and turns them into a decal mesh laid on the bark.
 * `record` casts a ray at the `BlenderTimber` geometry, moves the closest hit into the tree node's
 * local frame, and merges it into `TreeRecord.scars` or appends it. `attach` rebuilds the
 * `AxeMarks` child from those scars: it projects bark triangles into each scar's plane and clips
 * them against a fixed outline. Both methods expect the tree node to have a `BlenderTimber`
 * Geometry child, and `attach` replaces any earlier marks on every call.
 */
package mygame.forestry;

import com.jme3.asset.AssetManager;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mygame.render.ActorLighting;

/** Clipped blade scars embedded into the current tree bark mesh. */
public final class TreeScars {
    private TreeScars() {}

    /** Tree-local scar plane and approximate radius. */
    public record Scar(float x, float y, float z, float nx, float ny, float nz, float size) {
        /**
         * Each call builds new vectors, so callers may modify the result freely.
         */
        Vector3f point() { return new Vector3f(x, y, z); }
        Vector3f normal() { return new Vector3f(nx, ny, nz); }
        boolean valid() {
            // `record` caps merged sizes at .40, so scars it creates pass the size limit of .45.
            return Vector3f.isValidVector(point()) && Vector3f.isValidVector(normal())
                    && normal().lengthSquared() > .9f && normal().lengthSquared() < 1.1f
                    && size > 0f && size <= .45f;
        }
    }

    /** Casts the swing onto the bark and records a scar at the hit point. */
    public static void record(TreeRecord record, Node tree, Vector3f point, Vector3f direction) {
        Geometry bark = (Geometry) tree.getChild("BlenderTimber");
        if (bark == null) return;
        // Refreshing world transforms first makes the collision and `worldToLocal` use the current
        // pose, for example mid-fall.
        tree.updateGeometricState();
        CollisionResults hits = new CollisionResults();
        // Starting the ray 1.5 direction-lengths behind the point still finds bark when the point
        // already lies on or inside it.
        bark.collideWith(new Ray(point.subtract(direction.mult(1.5f)), direction), hits);
        if (hits.size() == 0) return;
        CollisionResult hit = hits.getClosestCollision();
        // Hits farther than 3 along the ray are ignored.
        if (hit.getDistance() > 3f) return;
        Vector3f local = tree.worldToLocal(hit.getContactPoint(), null);
        // The inverse world rotation brings the contact normal into tree-local space, matching the
        // local contact point.
        Vector3f normal = tree.getWorldRotation().inverse().mult(hit.getContactNormal()).normalizeLocal();
        if (record.scars == null) record.scars = new ArrayList<>();
        float size = .22f;
        for (Iterator<Scar> i = record.scars.iterator(); i.hasNext();) {
            Scar old = i.next();
            // A squared distance of .025 is about .158 units, and merging adds .045 per hit; for
            // example sizes go .22, .265, .31, .355, .40 and then stay at .40.
            if (old.point().distanceSquared(local) < .025f) {
                // Nearby cuts widen the mark instead of stacking coplanar clones.
                size = Math.min(.40f, old.size() + .045f);
                // The merged scar is removed here and re-added at the end, so it counts as the
                // newest when the list is trimmed.
                i.remove(); break;
            }
        }
        // Keep at most eight scars; the oldest is dropped.
        if (record.scars.size() >= 8) record.scars.remove(0);
        record.scars.add(new Scar(local.x, local.y, local.z, normal.x, normal.y, normal.z, size));
    }

    /** Rebuilds the cut decals as a child of the tree from the bark mesh. */
    public static void attach(AssetManager assets, Node tree, TreeRecord record) {
        // Detaching first ensures an emptied scar list also clears marks left from the previous
        // build.
        tree.detachChildNamed("AxeMarks");
        if (record.scars == null || record.scars.isEmpty()) return;
        Geometry bark = (Geometry) tree.getChild("BlenderTimber");
        if (bark == null) return;
        List<Vector3f> points = new ArrayList<>(); List<Vector3f> normals = new ArrayList<>();
        List<ColorRGBA> colours = new ArrayList<>();
        // Scar outline in scar-local units; triangles are clipped against each edge.
        float[][] outline = {{-1f, 0f}, {-.58f, .30f}, {.22f, .22f}, {1f, .06f}, {.5f, -.3f}, {-.5f, -.2f}};
        Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f();
        for (Scar scar : record.scars) {
            // Scars above 0.3 below the current trunk length lie on log sections already removed,
            // so they are skipped along with invalid ones.
            if (!scar.valid() || scar.y() > record.length() - .3f) continue;
            Vector3f n = scar.normal();
            // `u` and `v` form a tangent basis on the scar plane; UNIT_X replaces UNIT_Y when the
            // normal is near vertical, because a cross product of nearly parallel vectors
            // collapses toward zero.
            Vector3f u = n.cross(Math.abs(n.y) < .9f ? Vector3f.UNIT_Y : Vector3f.UNIT_X).normalizeLocal();
            Vector3f v = n.cross(u).normalizeLocal();
            // Every bark triangle is tested against every scar, so the cost grows with triangle
            // count times scar count.
            for (int t = 0; t < bark.getMesh().getTriangleCount(); t++) {
                bark.getMesh().getTriangle(t, a, b, c);
                // A triangle is kept only if at least one vertex lies within `size` of the scar
                // plane, measured along its normal.
                if (Math.min(Math.abs(a.subtract(scar.point()).dot(n)),
                        Math.min(Math.abs(b.subtract(scar.point()).dot(n)),
                                Math.abs(c.subtract(scar.point()).dot(n)))) > scar.size()) continue;
                Vector3f normal = b.subtract(a).cross(c.subtract(a)).normalizeLocal();
                // A face whose normal is within about 78 degrees of perpendicular to the scar
                // normal, or faces away from it, is dropped, which keeps the mark off the far side
                // of the trunk.
                if (normal.dot(n) < .2f) continue;
                List<Vertex> polygon = new ArrayList<>();
                for (Vector3f p : new Vector3f[]{a, b, c}) {
                    Vector3f d = p.subtract(scar.point());
                    // Dividing by `size` expresses positions in outline units, so x from -1 to 1
                    // spans the scar's width.
                    polygon.add(new Vertex(p.clone(), d.dot(u) / scar.size(), d.dot(v) / scar.size()));
                }
                // Skip triangles lying entirely outside the scar's bounds before clipping.
                if (polygon.stream().allMatch(p -> p.x < -1) || polygon.stream().allMatch(p -> p.x > 1)
                        || polygon.stream().allMatch(p -> p.y < -.5f) || polygon.stream().allMatch(p -> p.y > .5f))
                    continue;
                // Each outline edge clips the polygon in turn, and clipping stops early once
                // nothing is left.
                for (int edge = 0; edge < outline.length && !polygon.isEmpty(); edge++) {
                    float[] p1 = outline[edge], p2 = outline[(edge + 1) % outline.length];
                    // The outline is slanted slightly along y.
                    float x1 = p1[0], y1 = p1[1] + p1[0] * .13f;
                    float x2 = p2[0], y2 = p2[1] + p2[0] * .13f;
                    List<Vertex> clipped = new ArrayList<>(); Vertex last = polygon.getLast();
                    float lastSide = side(last, x1, y1, x2, y2);
                    for (Vertex current : polygon) {
                        float side = side(current, x1, y1, x2, y2);
                        // A `side` value of zero or less counts as inside; the outline runs
                        // clockwise, so its interior gives negative values, for example the origin
                        // against the first edge gives -.3.
                        if ((lastSide <= 0) != (side <= 0))
                            clipped.add(last.lerp(current, lastSide / (lastSide - side)));
                        if (side <= 0) clipped.add(current); last = current; lastSide = side;
                    }
                    polygon = clipped;
                }
                // The clipped polygon is split into a fan from its first vertex; fewer than three
                // vertices add nothing.
                for (int i = 1; i + 1 < polygon.size(); i++) {
                    for (Vertex vertex : List.of(polygon.getFirst(), polygon.get(i), polygon.get(i + 1))) {
                        // Slight offset prevents z-fighting with bark while keeping the mark attached to it.
                        points.add(vertex.p.add(normal.mult(.006f))); normals.add(normal);
                        // The upper half of the scar in outline y gets the darker colour and the
                        // lower half the lighter one.
                        colours.add(vertex.y > 0 ? new ColorRGBA(.64f, .35f, .12f, 1)
                                : new ColorRGBA(.9f, .67f, .35f, 1));
                    }
                }
            }
        }
        // When no triangle survives, nothing is attached, and the old marks are already gone.
        if (points.isEmpty()) return;
        Mesh mesh = new Mesh(); mesh.setBuffer(VertexBuffer.Type.Position, 3,
                BufferUtils.createFloatBuffer(points.toArray(Vector3f[]::new)));
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals.toArray(Vector3f[]::new)));
        mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(colours.toArray(ColorRGBA[]::new)));
        mesh.updateBound(); mesh.setStatic();
        Geometry cuts = new Geometry("AxeMarks", mesh); Material material = ActorLighting.material(assets);
        // Culling is off so that marks show whatever the winding of the bark triangle they came
        // from.
        material.setBoolean("UseVertexColor", true); material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        cuts.setMaterial(material); cuts.setShadowMode(RenderQueue.ShadowMode.Receive); tree.attachChild(cuts);
    }

    private static float side(Vertex p, float ax, float ay, float bx, float by) {
        // This 2D cross product is negative when p lies to the right of the edge from a to b.
        return (bx - ax) * (p.y - ay) - (by - ay) * (p.x - ax);
    }
    /** A projected clipping vertex; {@code x} and {@code y} are scar-local. */
    private record Vertex(Vector3f p, float x, float y) {
        Vertex lerp(Vertex o, float t) {
            // Interpolates the 3D point and the outline coordinates with the same factor, so clip
            // points stay on the bark triangle.
            return new Vertex(p.add(o.p.subtract(p).mult(t)), x + (o.x - x) * t, y + (o.y - y) * t);
        }
    }
}
