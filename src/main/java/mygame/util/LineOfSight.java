/*
 * Tests whether a straight segment is free of occluders by sampling points along it at most STEP
 * apart and passing each to a caller-supplied predicate. clear() samples only interior points and
 * refuses segments longer than MAX_DISTANCE.
 */
package mygame.util;

import com.jme3.math.Vector3f;

import java.util.function.Predicate;

public final class LineOfSight {
    public static final float STEP = 0.25f;
    public static final float MAX_DISTANCE = 64f;

    public static boolean clear(Vector3f from, Vector3f to, Predicate<Vector3f> occluding) {
        // Only samples strictly between the endpoints are tested.
        if (from == null || to == null) return false;
        if (occluding == null) return true;
        Vector3f delta = to.subtract(from);
        float distance = delta.length();
        if (distance <= 0.0001f) return true;
        if (distance > MAX_DISTANCE) return false;
        // Example: distance 1.0 gives ceil(1.0 / 0.25) = 4 steps, so samples sit at fractions
        // 0.25, 0.5 and 0.75; under 0.25 there is one step and no sample at all.
        int steps = Math.max(1, (int) Math.ceil(distance / STEP));
        for (int i = 1; i < steps; i++) {
            Vector3f sample = from.add(delta.mult(i / (float) steps));
            if (occluding.test(sample)) return false;
        }
        return true;
    }

    public static boolean sweepClear(Vector3f from, Vector3f to, Predicate<Vector3f> occluding) {
        // Unlike clear(), the destination is tested too and there is no distance limit.
        if (from == null || to == null) return false;
        if (occluding == null) return true;
        Vector3f delta = to.subtract(from);
        float distance = delta.length();
        // When the points coincide the target itself is still tested, so a point inside an
        // occluder is not clear.
        if (distance <= 0.0001f) return !occluding.test(to);
        int steps = Math.max(1, (int) Math.ceil(distance / STEP));
        for (int i = 1; i <= steps; i++) {
            Vector3f sample = from.add(delta.mult(i / (float) steps));
            if (occluding.test(sample)) return false;
        }
        return true;
    }

    private LineOfSight() {}
}
