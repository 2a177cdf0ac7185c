/*
 * Builds a quiver rotation about the horizontal axis across the strike, 0.032 rad swinging at 18
 * rad/s and damped by exp(-5t). Once 0.85 s has passed it returns the identity.
 */
package mygame.forestry;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** A short, decaying trunk quiver after a hit. */
public final class TreeHitMotion {
    private final Vector3f axis; private float age;

    public TreeHitMotion(Vector3f direction) {
        Vector3f side=new Vector3f(direction.x,0f,direction.z);
        if(side.lengthSquared()<0.001f)side.set(1f,0f,0f);
        axis=Vector3f.UNIT_Y.cross(side).normalizeLocal();
    }

    public Quaternion update(float seconds) {
        age+=Math.max(0f,seconds);
        if(finished())return new Quaternion();
        float oscillation=0.032f*FastMath.sin(age*18f)*FastMath.exp(-age*5f);
        return new Quaternion().fromAngleAxis(oscillation,axis);
    }

    public boolean finished(){return age>=0.85f;}
}
