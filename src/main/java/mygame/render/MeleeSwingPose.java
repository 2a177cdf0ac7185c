/*
 * Poses the hand along a three-phase swing for a progress value clamped to 0–1: strike out, hand
 * over into follow-through, then ease back. Every phase boundary is continuous, and at progress 1
 * both weights are 0, so the hand ends exactly at rest.
 */
package mygame.render;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

/** Scripted swing path for the first-person hand. */
public final class MeleeSwingPose {
    public static final float DURATION = 0.65f;
    private MeleeSwingPose() {}

    public static void apply(Spatial hand, Vector3f rest, float progress) {
        float p = FastMath.clamp(progress, 0f, 1f), strike, follow;
        // For example, at p = 0.29 follow = smooth(0.5) = 0.5 and strike = 0.5.
        if (p < 0.18f) { strike = smooth(p / 0.18f); follow = 0f; }
        else if (p < 0.40f) { follow = smooth((p - .18f) / .22f); strike = 1f - follow; }
        else { strike = 0f; follow = 1f - smooth((p - .40f) / .60f); }
        hand.setLocalTranslation(rest.x + .22f * strike - .08f * follow,
                rest.y + .16f * strike - .16f * follow, rest.z + .20f * strike + .04f * follow);
        hand.setLocalRotation(new Quaternion().fromAngles(
                FastMath.DEG_TO_RAD * (22f * strike - 18f * follow),
                FastMath.DEG_TO_RAD * (-12f * strike + 8f * follow),
                FastMath.DEG_TO_RAD * (-16f * strike + 12f * follow)));
    }

    /**
     * Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends.
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }
}
