/*
 * Poses a shoulder, elbow and hand chain, found as "arm", "fore" and "hand" plus a side suffix, so
 * the hand reaches a target, and turns a hand toward a direction. solve places the elbow from the
 * two bone lengths, turns the shoulder to put the elbow there, then turns the elbow to point the
 * hand at the target. rig.update() between steps refreshes the model transforms that each next
 * step reads.
 */
package mygame.render;

import com.jme3.anim.Armature;
import com.jme3.anim.Joint;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** Two-bone IK in the armature's model space. The elbow bends toward the pole. */
public final class ArmReach {
    private ArmReach() {}

    public static void solve(Armature rig, String side, Vector3f target, Vector3f pole) {
        Joint shoulder = rig.getJoint("arm" + side), elbow = rig.getJoint("fore" + side),
                hand = rig.getJoint("hand" + side);
        if (shoulder == null || elbow == null || hand == null) return;
        rig.update();
        Vector3f s = shoulder.getModelTransform().getTranslation().clone();
        Vector3f e = elbow.getModelTransform().getTranslation().clone();
        Vector3f h = hand.getModelTransform().getTranslation().clone();
        float upper = s.distance(e), lower = e.distance(h);
        Vector3f toTarget = target.subtract(s);
        float d = toTarget.length();
        if (d < 1e-4f || upper < 1e-4f || lower < 1e-4f) return;
        Vector3f x = toTarget.divideLocal(d);
        // An unreachable target is clamped to just inside reach, e.g. bones 0.3 and 0.25 with a
        // target 1.0 away give d = 0.549, an almost straight arm aimed at it.
        d = FastMath.clamp(d, Math.abs(upper - lower) + 1e-3f, upper + lower - 1e-3f);
        // The elbow's distance along the shoulder-to-target line, from the law of cosines: with
        // both bones 0.3 and d = 0.4 it is 0.2, and the elbow sits sqrt(0.09 - 0.04) ≈ 0.224 off
        // the line.
        float along = (upper * upper - lower * lower + d * d) / (2f * d);
        // Only the part of the pole perpendicular to the reach line chooses the bend side. A pole
        // parallel to that line falls back to x cross Z.
        Vector3f bend = pole.subtract(x.mult(pole.dot(x)));
        if (bend.lengthSquared() < 1e-4f) bend = x.cross(Vector3f.UNIT_Z);
        bend.normalizeLocal();
        Vector3f wantedElbow = s.add(x.mult(along)).addLocal(bend.mult(FastMath.sqrt(Math.max(
                0f, upper * upper - along * along))));
        rotate(shoulder, e.subtract(s), wantedElbow.subtract(s));
        rig.update();
        e = elbow.getModelTransform().getTranslation().clone();
        h = hand.getModelTransform().getTranslation().clone();
        rotate(elbow, h.subtract(e), target.subtract(e));
        rig.update();
    }

    public static void aimHand(Armature rig, String side, Vector3f wantedFinger) {
        Joint hand = rig.getJoint("hand" + side);
        if (hand == null || wantedFinger.lengthSquared() < 1e-4f) return;
        // The hand's local Y axis, in model space, is taken as the finger direction.
        Vector3f finger = hand.getModelTransform().getRotation().mult(Vector3f.UNIT_Y);
        rotate(hand, finger, wantedFinger.clone());
        rig.update();
    }

    /**
     * Normalizes both vectors in place, which is why callers pass freshly made vectors.
     */
    private static void rotate(Joint joint, Vector3f from, Vector3f to) {
        from.normalizeLocal();
        to.normalizeLocal();
        float dot = FastMath.clamp(from.dot(to), -1f, 1f);
        Vector3f axis = from.cross(to);
        // Parallel vectors need no turn. Opposite vectors need a half turn about any perpendicular
        // axis.
        if (axis.lengthSquared() < 1e-6f) {
            if (dot > 0f) return;
            axis = from.cross(Vector3f.UNIT_Z);
            if (axis.lengthSquared() < 1e-6f) axis = from.cross(Vector3f.UNIT_Y);
        }
        Quaternion world = new Quaternion().fromAngleAxis(FastMath.acos(dot), axis.normalizeLocal());
        Quaternion parentRotation = joint.getParent() == null ? Quaternion.IDENTITY
                : joint.getParent().getModelTransform().getRotation();
        // The turn is in model space. Conjugating it by the parent's model rotation and prepending
        // it to the local rotation gives the joint the same turn in model space.
        joint.setLocalRotation(parentRotation.inverse().mult(world).mult(parentRotation)
                .mult(joint.getLocalRotation()));
    }
}
