/*
 * Steps a falling tree's angle in fixed substeps, speeding up as it tips. Each substep tests
 * sampled trunk sections against the ground callback. On contact, bisection finds the landing
 * angle, and the phase becomes FALLEN.
 */
package mygame.forestry;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

public final class TreeFall {
    private TreeFall() {}

    /** @return true when the fall ends, by ground contact or by lying flat. */
    public static boolean update(TreeRecord tree, float tpf, Ground ground) {
        if (!tree.falling()) return false;
        // Frame time is clamped to 0.25 s and run in 0.02 s substeps, at most 13 per call.
        float remaining=Math.min(0.25f,Math.max(0f,tpf));
        while(remaining>0f){
            float dt=Math.min(0.02f,remaining); remaining-=dt;
            // Acceleration is 0.45 plus 1.25·sin(angle), so the tree speeds up as it leans.
            tree.angularSpeed += (0.45f + 1.25f * FastMath.sin(tree.angle)) * dt;
            float before=tree.angle;
            tree.angle = Math.min(FastMath.HALF_PI, tree.angle + tree.angularSpeed * dt);
            if (contacts(tree, ground)) {
                float low=before,high=tree.angle;
                // Ten halvings narrow the interval a thousandfold, and the last angle without
                // contact is kept.
                for(int i=0;i<10;i++){tree.angle=(low+high)*0.5f;if(contacts(tree,ground))high=tree.angle;else low=tree.angle;}
                tree.angle=low; tree.phase="FALLEN"; tree.angularSpeed=0f; return true;
            }
            if (tree.angle >= FastMath.HALF_PI) {tree.phase="FALLEN";tree.angularSpeed=0f;return true;}
        }
        return false;
    }

    private static boolean contacts(TreeRecord tree, Ground ground) {
        // With no ground callback there is no contact, so the tree falls flat.
        if (ground == null) return false;
        Quaternion rotation = TreeShape.rotation(tree); Vector3f pivot = TreeShape.pivot(tree);
        // Sections every 0.25 from 0.8 up the trunk are lowered by 0.28, then tested below and
        // ahead in the fall direction, one radius out.
        for (float y = 0.8f; y <= tree.length(); y += 0.25f) {
            Vector3f section = rotation.mult(tree.tree.centre(y).addLocal(0f, -0.28f, 0f)).addLocal(pivot);
            float radius = tree.tree.radiusAt(y);
            if (ground.solid(section.x,section.y-radius,section.z) || ground.solid(section.x+tree.dx*radius,section.y,section.z+tree.dz*radius)) return true;
        }
        return false;
    }

    @FunctionalInterface public interface Ground { boolean solid(float x,float y,float z); }
}
