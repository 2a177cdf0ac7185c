/*
 * Flies a small orange sphere from a start point toward a lit hearth at a fixed speed and ends it
 * in a short impact animation. Each update traces the frame's movement in short samples and stops
 * at the first sample that is inside a sight-blocking block (the hearth's own cell excepted) or
 * within the hit radius of the aim point. Only a target hit applies goblin fuel damage through
 * FireManager and reports it to Main. Blocks, a hearth no longer lit and an expired lifetime all
 * end the flight without damage. After the impact animation the sphere is detached and update
 * returns true, so the caller can drop the projectile.
 */
package mygame.raid;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Sphere;

import java.util.function.Predicate;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.fire.FireManager;

/** A thrown fire ball. Fuel damage is applied only when the projectile reaches its target hearth. */
public final class RaidFireProjectile {
    /**
     * Largest gap between trace samples: a shot at speed 12 with tpf 0.05 moves 0.6 units, so
     * ceil(0.6 / 0.2) = 3 samples are tested.
     */
    private static final float TRACE_STEP = 0.2f;
    private static final float IMPACT_LIFETIME = 0.24f;

    private final Main main;
    private final FireManager.HearthKey targetKey;
    private final Geometry geometry;
    private final Material material;
    private final Vector3f position;
    private final Vector3f velocity;
    private float age;
    /**
     * Negative while flying; from zero upward it counts the seconds since the impact began.
     */
    private float impactAge = -1f;

    enum TraceResult { CLEAR, BLOCKED, TARGET }
    private record TraceHit(TraceResult result, Vector3f point) {}

    public RaidFireProjectile(Main main, Vector3f start, FireManager.HearthTarget target) {
        this.main = main;
        this.targetKey = target.key();
        this.position = start.clone();
        // Aims 0.35 above the hearth center, the same offset update uses for its hit point, so the
        // launch heading matches what is later tested.
        Vector3f aim = target.center().addLocal(0f, 0.35f, 0f);
        Vector3f direction = aim.subtract(start);
        // A start on the aim point would normalize a zero vector, so the shot goes straight up
        // instead.
        if (direction.lengthSquared() < 0.000001f) direction.set(Vector3f.UNIT_Y);
        this.velocity = direction.normalizeLocal().multLocal(RaidCombatTuning.PROJECTILE_SPEED);

        geometry = new Geometry("RaidFireShot", new Sphere(8, 8, 0.18f));
        material = new Material(main.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", new ColorRGBA(1f, 0.35f, 0.08f, 1f));
        geometry.setMaterial(material);
        geometry.setLocalTranslation(position);
        main.getRootNode().attachChild(geometry);
    }

    /** Returns true once the impact visual has finished and the projectile has been disposed. */
    public boolean update(float tpf, ChunkManager world, FireManager fires) {
        // Impact phase: the sphere grows linearly from scale 1 to 3.5, e.g. at 0.12 s progress is
        // 0.5 and the scale is 2.25.
        if (impactAge >= 0f) {
            impactAge += tpf;
            float progress = Math.min(1f, impactAge / IMPACT_LIFETIME);
            geometry.setLocalScale(1f + progress * 2.5f);
            if (impactAge >= IMPACT_LIFETIME) {
                dispose();
                return true;
            }
            return false;
        }

        age += tpf;
        // The hearth is looked up by key every frame, so one put out mid-flight ends the shot
        // without damage.
        FireManager.HearthTarget liveTarget = fires.litHearth(targetKey);
        if (liveTarget == null || age >= RaidCombatTuning.PROJECTILE_LIFETIME) {
            beginImpact(false);
            return false;
        }
        // The velocity never changes, so the shot does not home; only the hit point follows the
        // live hearth.
        Vector3f next = position.add(velocity.mult(tpf));
        Vector3f targetPoint = liveTarget.center().addLocal(0f, 0.35f, 0f);
        TraceHit trace = traceSegmentHit(position, next,
                point -> blocksShot(world, point, targetKey),
                targetPoint, RaidCombatTuning.PROJECTILE_HIT_RADIUS);
        if (trace.result() == TraceResult.BLOCKED) {
            position.set(trace.point());
            geometry.setLocalTranslation(position);
            main.playSfx("hit", position, 0.25f);
            beginImpact(false);
        } else if (trace.result() == TraceResult.TARGET) {
            position.set(trace.point());
            geometry.setLocalTranslation(position);
            // The hearth is attacked only when FireManager reports the damage as applied, and that
            // flag also picks the impact color.
            FireManager.FuelDamageResult result = fires.damageHearthFuel(targetKey, RaidCombatTuning.GOBLIN_FUEL_DAMAGE);
            if (result.applied()) main.onHearthAttacked(result);
            beginImpact(result.applied());
        } else {
            position.set(next);
            geometry.setLocalTranslation(position);
        }
        return false;
    }

    /**
     * The target hearth's own cell never blocks, otherwise the hearth block would stop the shot
     * before it enters the hit sphere.
     */
    private static boolean blocksShot(ChunkManager world, Vector3f point, FireManager.HearthKey target) {
        // Flooring maps negative coordinates to the right cell, e.g. -0.5 to -1, where a cast
        // would give 0.
        int x = (int) Math.floor(point.x);
        int y = (int) Math.floor(point.y);
        int z = (int) Math.floor(point.z);
        if (x == target.x() && y == target.y() && z == target.z()) return false;
        Block block = world.getBlockAt(point);
        return block != null && block.blocksSight();
    }

    /**
     * Package-level wrapper that exposes only the outcome, without the hit point.
     */
    static TraceResult traceSegment(Vector3f start, Vector3f end, Predicate<Vector3f> blocked,
                                    Vector3f target, float targetRadius) {
        return traceSegmentHit(start, end, blocked, target, targetRadius).result();
    }

    private static TraceHit traceSegmentHit(Vector3f start, Vector3f end, Predicate<Vector3f> blocked,
                                            Vector3f target, float targetRadius) {
        Vector3f delta = end.subtract(start);
        float distance = delta.length();
        // At least one step, so a zero-length move still tests the end point. Sampling starts at i
        // = 1, so the start point is never tested again.
        int steps = Math.max(1, (int) Math.ceil(distance / TRACE_STEP));
        float radiusSquared = targetRadius * targetRadius;
        for (int i = 1; i <= steps; i++) {
            Vector3f sample = start.add(delta.mult((float) i / steps));
            // The block test runs before the target test, so a sample that meets both counts as
            // blocked.
            if (blocked != null && blocked.test(sample)) return new TraceHit(TraceResult.BLOCKED, sample);
            if (target != null && sample.distanceSquared(target) <= radiusSquared) {
                return new TraceHit(TraceResult.TARGET, sample);
            }
        }
        return new TraceHit(TraceResult.CLEAR, end.clone());
    }

    /**
     * Stopping the velocity freezes the sphere in place. The color turns pale yellow on a damaging
     * hit and brown otherwise.
     */
    private void beginImpact(boolean fireHit) {
        impactAge = 0f;
        velocity.set(0f, 0f, 0f);
        material.setColor("Color", fireHit
                ? new ColorRGBA(1f, 0.9f, 0.35f, 1f)
                : new ColorRGBA(0.35f, 0.28f, 0.22f, 1f));
    }

    public void dispose() {
        geometry.removeFromParent();
    }
}
