/*
 * Holds one tree's mutable cutting state: a phase string, the accumulated cut, the remaining log
 * count, the fall angle and direction, and the bark scars. `fresh` builds the starting state from
 * a definition, `copy` duplicates the persisted fields, and `valid` screens incoming records. The
 * transient `shape` fields are a cache filled by `TreeShape.segments`. `copy` does not carry them,
 * so a copy recomputes its segments on first use.
 */
package mygame.forestry;

import com.jme3.math.FastMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Mutable tree state; geometry and cutting logic derive from it. */
public final class TreeRecord {
    /**
     * `phase` holds one of the four strings accepted by `valid`, and is always compared with
     * `equals`.
     */
    public TreeDefinition tree; public String phase = "STANDING"; public float cut;
    public int remaining; public float angle; public float angularSpeed;
    /**
     * `dx` and `dz` are the horizontal fall direction; `valid` only needs their squared length to
     * fall between .5 and 1.5, so the default (1, 0) passes.
     */
    public float dx = 1f; public float dz; public boolean stumpRemoved; public boolean planted;
    public int prunedOnDay = -1;
    public List<TreeScars.Scar> scars = new ArrayList<>();
    transient List<TreeShape.Segment> shape;
    /**
     * Because NaN never equals any float, a `shapeAngle` of NaN cannot match a real angle in the
     * cache check.
     */
    transient float shapeAngle = Float.NaN; transient int shapeRemaining;
    transient boolean shapeStump; transient boolean shapeStanding;

    public static TreeRecord fresh(TreeDefinition tree) {
        TreeRecord r = new TreeRecord(); r.tree = tree; r.remaining = tree.logYield();
        if (tree.deadfall()) {
            r.phase = "FALLEN"; r.stumpRemoved = true; r.angle = FastMath.HALF_PI;
            // `floorMod` of the xor is 0 or 1, so deadfall lies along x or along z; for example
            // x=3, z=5 gives 3^5=6, so dx=0 and dz=1.
            r.dx = Math.floorMod(tree.x() ^ tree.z(), 2); r.dz = 1f - r.dx;
        } return r;
    }

    public TreeRecord copy() {
        TreeRecord r = new TreeRecord(); r.tree = tree; r.phase = phase; r.cut = cut;
        r.remaining = remaining; r.angle = angle; r.angularSpeed = angularSpeed;
        r.dx = dx; r.dz = dz; r.stumpRemoved = stumpRemoved; r.planted = planted;
        r.prunedOnDay = prunedOnDay;
        // A new list means scar edits on the copy never reach this record; a null list becomes an
        // empty one.
        r.scars = scars == null ? new ArrayList<>() : new ArrayList<>(scars); return r;
    }

    public boolean standing() { return "STANDING".equals(phase); }
    public boolean falling() { return "FALLING".equals(phase); }
    public boolean harvested() { return "HARVESTED".equals(phase); }
    public float length() {
        // The visible trunk shrinks in proportion to the remaining logs, but never below 8% of the
        // height; for example height 10 with 0 of 6 logs left gives 0.8.
        return tree.height() * Math.max(.08f, remaining / (float) tree.logYield());
    }

    /** Rejects impossible state before it reaches simulation. */
    public boolean valid() {
        // Each check must pass for the record to be accepted: angle within 0 to HALF_PI, angular
        // speed below 10, and a direction of near-unit length, so (0, 0) is rejected.
        return tree != null && tree.y() > 0 && tree.y() < 250
                && tree.height() >= 2 && tree.height() <= 24
                && Set.of("ASH", "SILVERBIRCH", "PINESPIRE", "REDBARK", "WILLOWBIND", "DEADFALL")
                        .contains(tree.species())
                && phase != null && Set.of("STANDING", "FALLING", "FALLEN", "HARVESTED").contains(phase)
                && remaining >= 0 && remaining <= tree.logYield()
                && Float.isFinite(cut) && cut >= 0 && Float.isFinite(angle)
                && angle >= 0 && angle <= FastMath.HALF_PI && Float.isFinite(angularSpeed)
                && angularSpeed >= 0 && angularSpeed < 10f && Float.isFinite(dx)
                && Float.isFinite(dz) && dx * dx + dz * dz > .5f && dx * dx + dz * dz < 1.5f;
    }
}
