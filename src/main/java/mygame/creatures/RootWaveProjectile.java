/*
 * A ground-hugging root projectile. The constructor builds a vine visual and attaches it under the
 * root node. update moves it along a flattened heading in 0.1m substeps, up to 14m, snapping each
 * step to the supporting surface. It retires on an unloaded chunk, on missing support or on
 * collision. On touching the player it stuns them for 1.2s and follows them until the hold ends.
 * retire detaches the visual and makes every later update return SPENT.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Cylinder;

import mygame.ChunkManager;
import mygame.Player;
import mygame.world.ChunkData;

/** Mobile ranged hazard for Woodrot Hollows roots: glides, then grips the player. */
public final class RootWaveProjectile {
    /**
     * FLYING covers both gliding and holding a caught player; HIT is returned once, on the
     * catching frame; SPENT comes after retirement.
     */
    public enum Result { FLYING, HIT, SPENT }
    private static final float SPEED = 9f;
    private static final float RANGE = 14f;
    private static final float RADIUS = 0.38f;
    private static final float HEIGHT = 0.72f;
    private static final float HOLD_SECONDS = 1.2f;
    /**
     * At 9 m/s a 0.15s frame covers 0.15 × 9 = 1.35m, so fourteen substeps of 0.10m and one of
     * 0.05m.
     */
    private static final float STEP = 0.10f;
    private final Node visual = new Node("WoodrotRoots");
    private final Vector3f position;
    private final Vector3f heading;
    private float travelled;
    private float hold;
    private boolean caught;
    private boolean retired;

    public RootWaveProjectile(SimpleApplication app, Vector3f origin, Vector3f direction) {
        // Cloned because position is mutated every step.
        position = origin.clone();
        // Flattened to XZ; a near-vertical or zero direction falls back to +Z.
        heading = new Vector3f(direction.x, 0, direction.z);
        if (heading.lengthSquared() < 0.0001f) heading.set(0, 0, 1);
        heading.normalizeLocal();
        // Visuals are built only with an asset manager; the node is then left unattached and
        // update still works.
        if (app != null && app.getAssetManager() != null) {
            Material bark = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            bark.setColor("Color", new ColorRGBA(0.32f, 0.22f, 0.09f, 1f));
            Material growth = bark.clone();
            growth.setColor("Color", new ColorRGBA(0.45f, 0.68f, 0.14f, 1f));
            // Three vines at x offsets of -0.26, 0 and 0.26, each with seven wavy segments from
            // z=-0.9 to 0.5. The last two segments are green and every even segment sprouts a side
            // shoot.
            for (int vine = 0; vine < 3; vine++) {
                Vector3f previous = new Vector3f((vine - 1) * 0.26f, 0.04f, -0.9f);
                for (int segment = 1; segment <= 7; segment++) {
                    float z = -0.9f + segment * 0.20f;
                    Vector3f next = new Vector3f((vine - 1) * 0.26f + 0.12f
                        * FastMath.sin(segment * 1.7f + vine), 0.08f
                        + 0.38f * FastMath.abs(FastMath.sin(segment * 1.15f + vine)), z);
                    stem(previous, next, segment >= 6 ? growth : bark, 0.045f);
                    if (segment % 2 == 0) stem(
                        next, next.add((vine - 1) * 0.15f, 0.22f, 0.08f), growth, 0.028f);
                    previous = next;
                }
            }
            app.getRootNode().attachChild(visual);
        }
        // lookAt turns the node's local +Z, along which the vines run, toward the heading.
        visual.setLocalRotation(new Quaternion().lookAt(heading, Vector3f.UNIT_Y));
        visual.setLocalTranslation(position);
    }

    private void stem(Vector3f from, Vector3f to, Material material, float radius) {
        Vector3f direction = to.subtract(from);
        // Tapered cylinder, from radius × 0.55 to radius, as long as the segment.
        Geometry stem = new Geometry("RootTendril",
            new Cylinder(2, 6, radius * 0.55f, radius, direction.length(), true, false));
        stem.setMaterial(material);
        // Cylinders are centred on their origin, so each is placed at the midpoint and its axis
        // turned along the segment.
        stem.setLocalTranslation(from.add(to).multLocal(0.5f));
        stem.setLocalRotation(new Quaternion().lookAt(direction.normalizeLocal(), Vector3f.UNIT_Y));
        visual.attachChild(stem);
    }

    /** Swept simulation keeps a fast projectile from tunnelling through the hero. */
    public Result update(float tpf, Player player, ChunkManager world) {
        if (retired) return Result.SPENT;
        // A non-finite or negative frame time retires the projectile instead of moving it.
        if (!Float.isFinite(tpf) || tpf < 0f) { retire(); return Result.SPENT; }
        if (caught) {
            hold -= tpf;
            // The hold ends when the player is gone, dead or the timer runs out.
            if (player == null || player.isDead() || hold <= 0f) {
                retire();
                return Result.SPENT;
            }
            visual.setLocalTranslation(player.getPosition());
            return Result.FLYING;
        }
        // Capped by the range left; e.g. at 13.8m travelled only 0.2m remains.
        float remaining = Math.min(RANGE - travelled, SPEED * tpf);
        while (remaining > 0.00001f) {
            float step = Math.min(STEP, remaining);
            Vector3f next = position.add(heading.mult(step));
            if (world != null) {
                // floorDiv of the floored coordinates gives the correct chunk for negative
                // positions; leaving loaded chunks retires it.
                if (!world.isChunkLoaded(Math.floorDiv((int) Math.floor(next.x), ChunkData.CHUNK_SIZE),
                    Math.floorDiv((int) Math.floor(next.z), ChunkData.CHUNK_SIZE))) {
                    retire(); return Result.SPENT;
                }
                // Searches a 0.24m square for a support top within ±0.4m of the current height, so
                // a larger step up or down finds nothing (NaN) and retires it.
                float top = world.highestSupportTop(next.x - 0.12f, next.z - 0.12f,
                    next.x + 0.12f, next.z + 0.12f, position.y - 0.4f, position.y + 0.4f);
                if (Float.isNaN(top)) { retire(); return Result.SPENT; }
                // Rides 0.025m above the surface.
                next.y = top + 0.025f;
                // The collision box starts 0.04m up so the floor it rides on does not count as a
                // hit.
                if (world.isBoxColliding(next.x - RADIUS, next.y + 0.04f, next.z - RADIUS,
                        next.x + RADIUS, next.y + HEIGHT, next.z + RADIUS)) {
                    retire();
                    return Result.SPENT;
                }
            }
            position.set(next);
            travelled += step;
            remaining -= step;
            visual.setLocalTranslation(position);
            // Pulses the height with distance for a rippling look.
            visual.setLocalScale(1f, 1f + 0.15f * FastMath.sin(travelled * 9f), 1f);
            // Tested after every substep so the fast projectile cannot pass through the player in
            // one frame.
            if (player != null && !player.isDead() && touches(player)) {
                caught = true;
                hold = HOLD_SECONDS;
                // The stun lasts the full hold, during which the visual follows the player.
                player.stun(hold);
                visual.setLocalScale(1f, 1.35f, 1f);
                visual.setLocalTranslation(player.getPosition());
                return Result.HIT;
            }
        }
        // Small tolerance so float error from summed steps still retires it at 14m.
        if (travelled >= RANGE - 0.001f) { retire(); return Result.SPENT; }
        return Result.FLYING;
    }

    private boolean touches(Player player) {
        Vector3f p = player.getPosition();
        // Reach 0.68m per axis on a square footprint, plus vertical overlap with a 1.8m player
        // column.
        float reach = RADIUS + 0.3f;
        return Math.abs(p.x - position.x) <= reach && Math.abs(p.z - position.z) <= reach
            && p.y < position.y + HEIGHT && p.y + 1.8f > position.y;
    }

    /**
     * Public so an owner can remove it early; calling it again only repeats the detach.
     */
    public void retire() {
        retired = true;
        visual.removeFromParent();
    }
}
