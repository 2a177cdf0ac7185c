/*
 * Turns a tree's record into a chain of trunk segments with radii and answers box collision,
 * support height and ray picking against them. `segments` rotates points on the definition's
 * centre line about a pivot by the fall angle. It caches the list on the record until the angle,
 * remaining logs, stump flag or standing state change. `collides`, `support` and `hit` each run
 * the cheap `near` footprint test first and then walk the segments. Because rebuilding is lazy,
 * changes to a record show up on the next query.
 */
package mygame.forestry;

import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

/** Derives current trunk collision and picking from {@link TreeRecord}. */
public final class TreeShape {
    /** Trunk piece between two points with a radius. */
    public record Segment(Vector3f a, Vector3f b, float radius) {}

    /** A confirmed current trunk surface intersection. */
    public record Hit(float distance, boolean stump) {}
    private TreeShape() {}

    /**
     * The axis (dz, 0, -dx) is horizontal and perpendicular to the fall direction; turning by
     * HALF_PI tips an upward vector onto (dx, 0, dz), for example onto +x when dx=1.
     */
    public static Quaternion rotation(TreeRecord r) {
        return new Quaternion().fromAngleAxis(r.angle,
                new Vector3f(r.dz, 0f, -r.dx).normalizeLocal());
    }
    public static Vector3f pivot(TreeRecord r) {
        // Deadfall rests on its radius; other trees pivot at stump height.
        return r.tree.base().addLocal(0f,
                r.tree.deadfall() ? r.tree.radius() + .035f : .28f, 0f);
    }
    public static Vector3f point(TreeRecord r, float y) {
        // Lowering by .28, the pivot height of a standing tree, makes the rotation happen about
        // stump height.
        return rotation(r).mult(r.tree.centre(y).addLocal(0f, -.28f, 0f)).addLocal(pivot(r));
    }

    /** One-metre trunk segments, plus the stump once the tree is down; cached on the record. */
    public static List<Segment> segments(TreeRecord r) {
        // A hit returns the cached list instance itself, so callers must not modify it.
        if (r.shape != null && r.shapeAngle == r.angle && r.shapeRemaining == r.remaining
                && r.shapeStump == r.stumpRemoved && r.shapeStanding == r.standing()) return r.shape;
        List<Segment> out = new ArrayList<>();
        // The stump becomes its own segment once the tree leaves STANDING and stays until it is
        // removed; it is always first, which `hit` relies on through index 0.
        if (!r.standing() && !r.stumpRemoved)
            out.add(new Segment(r.tree.base(), r.tree.base().add(0, .28f, 0), r.tree.radius()));
        // The cache fields are stored before the HARVESTED return, so a harvested tree also reuses
        // its stump-only list.
        r.shape = out; r.shapeAngle = r.angle; r.shapeRemaining = r.remaining;
        r.shapeStump = r.stumpRemoved; r.shapeStanding = r.standing();
        if (r.harvested()) return out;
        float length = r.length();
        Quaternion rotation = rotation(r); Vector3f pivot = pivot(r);
        // A standing trunk starts at 0, so its lowest segment covers the stump; a downed trunk
        // starts at .28 because the stump is separate. For example, a standing length of 7.3 gives
        // eight segments, the last running from 7 to 7.3, each using the radius at its lower end.
        for (float y = r.standing() ? 0 : .28f; y < length; y++) {
            float end = Math.min(length, y + 1f);
            float radius = r.tree.radiusAt(y);
            out.add(new Segment(rotation.mult(r.tree.centre(y).addLocal(0, -.28f, 0))
                    .addLocal(pivot), rotation.mult(r.tree.centre(end).addLocal(0, -.28f, 0))
                    .addLocal(pivot), radius));
        }
        return out;
    }

    private static BoundingBox bounds(Segment s) {
        Vector3f c = s.a.add(s.b).multLocal(.5f);
        // Half-extents are half the span of the endpoints on each axis, padded by the radius.
        return new BoundingBox(c, Math.abs(s.a.x - s.b.x) * .5f + s.radius,
                Math.abs(s.a.y - s.b.y) * .5f + s.radius,
                Math.abs(s.a.z - s.b.z) * .5f + s.radius);
    }

    public static boolean near(TreeRecord r, float minX, float minZ, float maxX, float maxZ) {
        // A downed trunk can reach about its full height from the base, hence the wider padding
        // than the 4 used for standing trees.
        float radius = r.standing() ? 4f : r.tree.height() + 1;
        return maxX >= r.tree.x() - radius && minX <= r.tree.x() + radius
                && maxZ >= r.tree.z() - radius && minZ <= r.tree.z() + radius;
    }

    /** True when the given axis-aligned box touches a trunk segment. */
    public static boolean collides(TreeRecord r, float x0, float y0, float z0,
                                   float x1, float y1, float z1) {
        if (!near(r, x0, z0, x1, z1)) return false;
        for (Segment s : segments(r)) {
            // Rejects a segment whose padded box misses the query box; this is cheaper than the
            // distance search.
            if (y1 <= Math.min(s.a.y, s.b.y) - s.radius || y0 >= Math.max(s.a.y, s.b.y) + s.radius
                    || x1 < Math.min(s.a.x, s.b.x) - s.radius || x0 > Math.max(s.a.x, s.b.x) + s.radius
                    || z1 < Math.min(s.a.z, s.b.z) - s.radius || z0 > Math.max(s.a.z, s.b.z) + s.radius)
                continue;
            // Segment-to-box distance is convex, so ternary search is exact enough here.
            float low = 0f, high = 1f;
            // Fifteen rounds shrink the interval to (2/3)^15, about .0023 of the segment.
            for (int i = 0; i < 15; i++) {
                float a = (low * 2 + high) / 3f, b = (low + high * 2) / 3f;
                if (boxDistance(s, a, x0, y0, z0, x1, y1, z1) < boxDistance(s, b, x0, y0, z0, x1, y1, z1))
                    high = b; else low = a;
            }
            // The squared distance is compared with the squared radius, which avoids a square
            // root.
            if (boxDistance(s, (low + high) * .5f, x0, y0, z0, x1, y1, z1) < s.radius * s.radius)
                return true;
        }
        return false;
    }

    private static float boxDistance(Segment s, float t, float x0, float y0, float z0,
                                     float x1, float y1, float z1) {
        float x = s.a.x + (s.b.x - s.a.x) * t, y = s.a.y + (s.b.y - s.a.y) * t,
                z = s.a.z + (s.b.z - s.a.z) * t;
        // Clamping each coordinate into the box gives the nearest box point, so a point inside the
        // box has distance zero.
        float dx = x - FastMath.clamp(x, x0, x1), dy = y - FastMath.clamp(y, y0, y1),
                dz = z - FastMath.clamp(z, z0, z1);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Highest trunk top within (lo, hi] over the given XZ footprint, or NaN. */
    public static float support(TreeRecord r, float x0, float z0, float x1, float z1,
                                float lo, float hi) {
        if (!near(r, x0, z0, x1, z1)) return Float.NaN;
        float best = Float.NaN;
        for (Segment s : segments(r)) {
            BoundingBox b = bounds(s);
            // The top of the segment's padded box, radius included, serves as the standing surface
            // height.
            float top = b.getCenter().y + b.getYExtent();
            // A segment counts only when its top lies in (lo, hi] and its box strictly overlaps
            // the footprint.
            if (top <= lo || top > hi || b.getCenter().x + b.getXExtent() <= x0
                    || b.getCenter().x - b.getXExtent() >= x1
                    || b.getCenter().z + b.getZExtent() <= z0
                    || b.getCenter().z - b.getZExtent() >= z1) continue;
            best = Float.isNaN(best) ? top : Math.max(best, top);
        }
        return best;
    }

    /** First trunk surface along the ray within reach, or null. */
    public static Hit hit(TreeRecord r, Ray ray, float reach) {
        if (!near(r, ray.getOrigin().x - reach, ray.getOrigin().z - reach,
                ray.getOrigin().x + reach, ray.getOrigin().z + reach)) return null;
        // Starting just beyond `reach` lets any hit within reach lower `closest`; if none does,
        // the method returns null.
        float closest = reach + .001f; boolean stump = false; int index = 0;
        for (Segment s : segments(r)) {
            CollisionResults broad = new CollisionResults();
            bounds(s).collideWith(ray, broad);
            if (broad.size() > 0) {
                // Marching starts .03 before the box entry point, or at the origin when the origin
                // is inside the box.
                float from = bounds(s).contains(ray.getOrigin()) ? 0
                        : Math.max(0, broad.getClosestCollision().getDistance() - .03f);
                // The march uses .02 steps and stops at the best hit so far, so later segments
                // only search nearer points.
                for (float t = from; t <= closest && t <= reach; t += .02f) {
                    Vector3f p = ray.getOrigin().add(ray.getDirection().mult(t));
                    Vector3f ab = s.b.subtract(s.a);
                    // The projection onto the segment is clamped to its ends, and the 1e-4 floor
                    // avoids division by zero for a degenerate segment.
                    float u = FastMath.clamp(p.subtract(s.a).dot(ab)
                            / Math.max(1e-4f, ab.lengthSquared()), 0, 1);
                    if (p.distanceSquared(s.a.add(ab.mult(u))) <= s.radius * s.radius) {
                        // Only index 0 of a downed tree with its stump still present is the stump
                        // segment.
                        closest = t; stump = index == 0 && !r.standing() && !r.stumpRemoved;
                        break;
                    }
                }
            }
            index++;
        }
        return closest <= reach ? new Hit(closest, stump) : null;
    }
}
