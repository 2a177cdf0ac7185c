/*
 * Static helpers for creative flight. frameSeconds bounds a frame's time step. velocity combines
 * four direction vectors' horizontal parts with a rise/descend axis into a fixed-speed vector.
 * bodyChunksLoaded checks that every chunk under a square footprint passes a caller-supplied test.
 */
package mygame.util;

import com.jme3.math.Vector3f;

/** Creative flight velocity and frame-time clamping. */
public final class CreativeFlight {
    public static final float SPEED = 6f;
    public static final float SPRINT_SPEED = SPEED * 2f;
    /**
     * 0.05 s cap, so one frame moves at most 0.3 units, or 0.6 sprinting.
     */
    public static final float MAX_FRAME_SECONDS = 1f / 20f;

    private CreativeFlight() {}

    public static float frameSeconds(float tpf) {
        // NaN or infinite time steps become zero, producing no movement.
        if (!Float.isFinite(tpf)) return 0f;
        return Math.max(0f, Math.min(MAX_FRAME_SECONDS, tpf));
    }

    public static Vector3f velocity(Vector3f forward, Vector3f backward, Vector3f left, Vector3f right,
                                    boolean rise, boolean descend, boolean sprint) {
        Vector3f velocity = new Vector3f();
        // Only x and z are summed; vertical motion comes solely from rise and descend.
        if (forward != null) {
            velocity.x += forward.x;
            velocity.z += forward.z;
        }
        if (backward != null) {
            velocity.x += backward.x;
            velocity.z += backward.z;
        }
        if (left != null) {
            velocity.x += left.x;
            velocity.z += left.z;
        }
        if (right != null) {
            velocity.x += right.x;
            velocity.z += right.z;
        }
        velocity.y = (rise ? 1f : 0f) - (descend ? 1f : 0f);
        // Skips normalizing a zero vector; normalizing keeps diagonals from being faster: forward
        // (0,0,-1) plus rise gives length 1.414, rescaled so the total speed is 6.
        if (velocity.lengthSquared() > 0f) {
            velocity.normalizeLocal().multLocal(sprint ? SPRINT_SPEED : SPEED);
        }
        return velocity;
    }

    @FunctionalInterface
    public interface LoadedChunk {
        boolean test(int chunkX, int chunkZ);
    }

    /** Interval-safe AABB support for negative coordinates and chunk borders. */
    public static boolean bodyChunksLoaded(float x, float z, float halfWidth, int chunkWidth,
                                           LoadedChunk loaded) {
        // floor before the int cast matters for negatives: x=-0.3, halfWidth 0.3 gives
        // floor(-0.6)=-1 and floorDiv(-1,16)=-1, where a plain cast would give chunk 0.
        int minX = Math.floorDiv((int) Math.floor(x - halfWidth), chunkWidth);
        int maxX = Math.floorDiv((int) Math.floor(x + halfWidth), chunkWidth);
        int minZ = Math.floorDiv((int) Math.floor(z - halfWidth), chunkWidth);
        int maxZ = Math.floorDiv((int) Math.floor(z + halfWidth), chunkWidth);
        // Inclusive ranges, stopping at the first chunk that fails the test.
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!loaded.test(cx, cz)) return false;
            }
        }
        return true;
    }
}
