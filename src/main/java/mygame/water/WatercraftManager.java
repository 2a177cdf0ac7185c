/*
 * Places, rides, packs and saves rafts and rowboats on water blocks. launch takes a craft item
 * from the inventory, finds water along the camera ray and builds the model through add. interact
 * boards or leaves the craft the camera aims at. update, called each frame with the movement keys,
 * steers the ridden craft, moves it in short sub-steps that halt at unnavigable ground, poses the
 * paddle and pins the player to the seat. The crafts list and the single ridden craft are shared
 * by all methods; export and restore save and load position and yaw as colon-separated rows.
 */
package mygame.water;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.WaterBlock;
import mygame.items.Items;
import mygame.items.WatercraftItem;
import mygame.render.ActorLighting;
import mygame.settings.GameSettings;
import mygame.world.ChunkData;

public final class WatercraftManager {
    /**
     * Top speeds in blocks per second with W held; holding S alone gives 0.45 of these in reverse.
     */
    public static final float RAFT_SPEED = 2.6f;
    public static final float BOAT_SPEED = 5.2f;
    /**
     * Per-craft state: stroke accumulates paddle phase, effort eases between 0 and 1 while
     * paddling, and model and paddle are filled in by add before any other use.
     */
    private static final class Craft {
        boolean boat;
        Vector3f pos;
        float yaw;
        float speed;
        float stroke;
        float effort;
        Node model;
        Node paddle;
        Craft(boolean boat, Vector3f pos, float yaw) {
            this.boat = boat;
            // Cloned so the craft never shares a vector with the caller, since update changes pos
            // in place.
            this.pos = pos.clone();
            this.yaw = yaw;
        }
    }

    private final Main app;
    private final List<Craft> crafts = new ArrayList<>();
    /**
     * The craft being ridden, or null; only one can be ridden at a time.
     */
    private Craft riding;

    public WatercraftManager(Main app) { this.app = app; }
    public boolean riding() { return riding != null; }
    public float ridingYaw() { return riding == null ? 0f : riding.yaw; }

    public float paddlePhase() { return riding == null ? 0f : riding.stroke; }

    public float paddleEffort() { return riding == null ? 0f : riding.effort; }

    /** Where the seated rider's feet sit, in craft-local space. */
    public static Vector3f seatFeet(boolean boat) { return new Vector3f(0, boat ? -0.09f : 0.16f, boat ? -0.45f : -0.32f); }

    /**
     * A craft counts as reachable when a point 0.3 above it is within 4 blocks of the eye and
     * within about 49 degrees of the view direction (cosine 0.65). The ray to it is sampled every
     * 0.2 blocks, stopping 0.3 short, and must meet no solid block.
     */
    private boolean reachable(Craft c) {
        Vector3f eye = app.getCamera().getLocation();
        Vector3f delta = c.pos.add(0, 0.3f, 0).subtract(eye);
        float distance = delta.length();
        // The tiny-distance guard keeps normalize away from a zero vector.
        if (distance > 4f || distance < 1e-3f || delta.normalize().dot(app.getCamera().getDirection()) < 0.65f) return false;
        for (float d = 0.2f; d < distance - 0.3f; d += 0.2f)
            if (app.getChunkManager().isSolidAt(eye.add(delta.mult(d / distance)))) return false;
        return true;
    }

    /**
     * Returns the hint for riding or for the first reachable craft, or null when neither applies.
     */
    public String prompt() {
        String key = GameSettings.keyName(GameSettings.get().key("Pickup"));
        if (riding != null) return "[" + key + "] Step off - W/S paddle - A/D steer";
        for (Craft c : crafts) if (reachable(c)) return "[" + key + "] Board " + (c.boat ? "rowboat" : "raft") + " - Right-click to pack";
        return null;
    }

    private void notice(String text) {
        if (app.getLoreManager() != null) app.getLoreManager().speakWorldNotice(text);
    }

    /**
     * Marches from 1 to 5 blocks along the view in 0.15 steps, gives up at the first solid block
     * and tries the first water sample it meets. Every path returns true.
     */
    public boolean launch(boolean boat) {
        if (riding != null) { notice("Press E to step off first."); return true; }
        Vector3f eye = app.getCamera().getLocation(), dir = app.getCamera().getDirection();
        for (float d = 1; d <= 5; d += 0.15f) {
            Vector3f p = eye.add(dir.mult(d));
            if (app.getChunkManager().isSolidAt(p)) break;
            if (!(app.getChunkManager().getBlockAt(p) instanceof WaterBlock)) continue;
            // Snaps to the block centre one block up, e.g. a water sample at (3.7, 62.4, -1.2)
            // becomes (3.5, 63, -1.5).
            p.set((float) Math.floor(p.x) + 0.5f, (float) Math.floor(p.y) + 1f, (float) Math.floor(p.z) + 0.5f);
            // Needs clear water all round and no other craft within 3 blocks (distance squared 9).
            if (!navigable(p) || crafts.stream().anyMatch(other -> other.pos.distanceSquared(p) < 9f)) break;
            WatercraftItem item = boat ? Items.BOAT : Items.RAFT;
            // The item is taken only after the placement checks pass.
            if (!app.getPlayer().getInventory().removeItem(item.getName(), 1)) return true;
            // The yaw uses atan2(x, z) so that update's sin/cos motion heads where the player was
            // looking.
            Craft c = new Craft(boat, p, FastMath.atan2(dir.x, dir.z)); add(c);
            notice("Craft launched. Look at it and press E to board. W/S paddle; A/D steer; E steps off.");
            return true;
        }
        notice("Launch on open water with room for the hull.");
        return true;
    }

    /**
     * Tests a 3x3 grid of points 1.3 blocks apart around p. Every point needs a loaded chunk,
     * water 0.2 below p, and no solid block at 0.15, 1 or 2 above.
     */
    private boolean navigable(Vector3f p) {
        ChunkManager world = app.getChunkManager();
        for (float x : new float[] {-1.3f, 0f, 1.3f}) for (float z : new float[] {-1.3f, 0f, 1.3f}) {
            int bx = (int) Math.floor(p.x + x), bz = (int) Math.floor(p.z + z);
            if (!world.isChunkLoaded(Math.floorDiv(bx, ChunkData.CHUNK_SIZE), Math.floorDiv(bz, ChunkData.CHUNK_SIZE))) return false;
            if (!(world.getBlockAt(new Vector3f(p.x + x, p.y - 0.2f, p.z + z)) instanceof WaterBlock)) return false;
            for (float y : new float[] {0.15f, 1f, 2f}) if (world.isSolidAt(p.add(x, y, z))) return false;
        }
        return true;
    }

    /**
     * When riding, tries the eight spots 2 blocks out, starting with +x, and leaves the player at
     * the first one with two clear blocks. Returns false only when not riding and no craft is
     * reachable.
     */
    public boolean interact() {
        if (riding != null) {
            for (float dx : new float[] {2f, -2f, 0f}) for (float dz : new float[] {0f, 2f, -2f}) {
                if (dx == 0 && dz == 0) continue;
                Vector3f p = riding.pos.add(dx, 0.5f, dz);
                if (!app.getChunkManager().isSolidAt(p) && !app.getChunkManager().isSolidAt(p.add(0, 1f, 0))) {
                    // Speed is zeroed and the paddle stowed so the empty craft sits still with its
                    // paddle laid down.
                    riding.speed = 0; stow(riding); riding = null; app.getPlayer().setPosition(p); return true;
                }
            }
            notice("No room to step off here.");
            return true;
        }
        for (Craft c : crafts)
            if (reachable(c)) {
                riding = c;
                notice("W/S paddle - A/D steer - E step off. Right-click an empty craft to pack it.");
                return true;
            }
        return false;
    }

    /**
     * Packing is refused while riding. Only the first reachable craft is considered, and it is
     * returned to the inventory as an item.
     */
    public boolean pack() {
        if (riding != null) return false;
        for (Iterator<Craft> it = crafts.iterator(); it.hasNext();) {
            Craft c = it.next();
            if (reachable(c)) {
                if (app.getPlayer().getInventory().addItem(c.boat ? Items.BOAT : Items.RAFT, 1)) {
                    // The model is detached only after the item fits; the iterator removes the
                    // craft safely during the loop.
                    c.model.removeFromParent(); it.remove();
                } else notice("Make room in your bag first.");
                return true;
            }
        }
        return false;
    }

    public void update(float dt, boolean forward, boolean back, boolean left, boolean right) {
        if (riding == null) return;
        if (app.getPlayer().isDead()) { stow(riding); riding = null; return; }
        Craft c = riding;
        // Capping dt keeps a long frame from moving or turning the craft too far at once.
        dt = Math.min(dt, 0.1f);
        // Turns at 1.2 radians per second; holding A and D together cancels out.
        c.yaw += (left ? 1 : 0) * dt * 1.2f - (right ? 1 : 0) * dt * 1.2f;
        // For a boat, W alone gives 5.2, S alone gives -2.34, and both give 0.55 × 5.2 = 2.86.
        float desired = ((forward ? 1 : 0) - (back ? 0.45f : 0f)) * (c.boat ? BOAT_SPEED : RAFT_SPEED);
        // Eases speed toward the target at rate 2 per second, e.g. dt 0.05 from rest toward 5.2
        // gives 0.52.
        c.speed += (desired - c.speed) * Math.min(1f, dt * 2f);
        c.effort += (((forward || back) ? 1f : 0f) - c.effort) * Math.min(1f, dt * 5f);
        // The stroke phase advances only with effort and runs backward while S is held.
        c.stroke += dt * 3.8f * c.effort * (back ? -1 : 1);
        // Splits the move into steps of at most 0.15 blocks, e.g. speed 5.2 with dt 0.1 gives 0.52
        // / 0.15 = 3.47, so 4 steps of 0.13.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(c.speed) * dt / 0.15f));
        for (int i = 0; i < steps; i++) {
            Vector3f next = c.pos.add(FastMath.sin(c.yaw) * c.speed * dt / steps, 0, FastMath.cos(c.yaw) * c.speed * dt / steps);
            // A blocked step stops the craft at its last navigable position.
            if (!navigable(next)) { c.speed = 0; break; }
            c.pos.set(next);
        }
        c.model.setLocalTranslation(c.pos);
        c.model.setLocalRotation(new Quaternion().fromAngles(0, c.yaw, 0));
        Vector3f seat = seatFeet(c.boat);
        PaddleVisual.pose(c.paddle, PaddleVisual.upper(c.stroke, c.effort).add(seat), PaddleVisual.lower(c.stroke, c.effort).add(seat));
        // Clearing the velocity and setting the position each frame keeps the player fixed to the
        // seat, which is rotated by the craft's yaw.
        app.getPlayer().getVelocity().set(0, 0, 0);
        app.getPlayer().setPosition(c.pos.add(c.model.getLocalRotation().mult(seat)));
    }

    /**
     * jME Box sizes are half-extents, so sx, sy and sz are half the part's width, height and
     * depth.
     */
    private void part(Node n, float x, float y, float z, float sx, float sy, float sz, ColorRGBA color) {
        Geometry g = new Geometry("Hull timber", new Box(sx, sy, sz));
        Material m = ActorLighting.material(app.getAssetManager());
        m.setBoolean("UseVertexColor", false); m.setColor("Diffuse", color);
        g.setMaterial(m); g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive); g.setLocalTranslation(x, y, z); n.attachChild(g);
    }

    /**
     * Builds the raft from five alternating-colour logs, two cross slats and a seat, or the boat
     * from seven tapering bottom planks with sides and two thwarts. It then attaches the model to
     * the root node and records the craft.
     */
    private void add(Craft c) {
        Node n = new Node(c.boat ? "Rowboat" : "Log raft");
        ColorRGBA wood = new ColorRGBA(0.34f, 0.19f, 0.085f, 1);
        ColorRGBA light = new ColorRGBA(0.56f, 0.35f, 0.16f, 1);
        if (!c.boat) {
            for (int i = -2; i <= 2; i++) part(n, i * 0.32f, 0, 0, 0.15f, 0.15f, 1.2f, i % 2 == 0 ? wood : light);
            for (float z : new float[] {-0.8f, 0.8f}) part(n, 0, 0.16f, z, 0.86f, 0.035f, 0.06f, new ColorRGBA(0.7f, 0.6f, 0.4f, 1));
            for (float x : new float[] {-0.43f, 0.43f}) part(n, x, 0.36f, -0.32f, 0.055f, 0.2f, 0.1f, wood);
            part(n, 0, 0.56f, -0.32f, 0.59f, 0.04f, 0.18f, light);
        } else {
            for (int i = -3; i <= 3; i++) {
                // The boat tapers from 0.65 half-width at the middle plank to 0.29 at the ends.
                float z = i * 0.34f, width = 0.65f - Math.abs(i) * 0.12f;
                part(n, 0, -0.05f, z, width, 0.1f, 0.18f, wood);
                for (int side : new int[] {-1, 1}) part(n, side * width, 0.15f, z, 0.07f, 0.23f, 0.18f, light);
            }
            for (float z : new float[] {-0.45f, 0.45f}) part(n, 0, 0.3f, z, 0.57f, 0.055f, 0.12f, light);
        }
        c.paddle = PaddleVisual.create(app.getAssetManager()); n.attachChild(c.paddle); stow(c);
        n.setShadowMode(RenderQueue.ShadowMode.CastAndReceive); n.addControl(new ActorLighting(app, 0.6f)); c.model = n; n.setLocalTranslation(c.pos);
        n.setLocalRotation(new Quaternion().fromAngles(0, c.yaw, 0)); app.getRootNode().attachChild(n); crafts.add(c);
    }

    /**
     * Lays the paddle flat at a fixed spot and zeroes effort; used when a craft is built, left or
     * its rider dies.
     */
    private static void stow(Craft c) { c.effort = 0; c.paddle.setLocalTranslation(0.6f, c.boat ? 0.44f : 0.25f, 0.75f);
        c.paddle.setLocalRotation(new Quaternion().fromAngles(FastMath.HALF_PI, 0, 0)); }

    /**
     * Each row is boat:x:y:z:yaw, e.g. "true:3.5:63.0:-1.5:0.78".
     */
    public List<String> export() {
        List<String> rows = new ArrayList<>();
        for (Craft c : crafts) rows.add(c.boat + ":" + c.pos.x + ":" + c.pos.y + ":" + c.pos.z + ":" + c.yaw);
        return rows;
    }

    /**
     * A row that is malformed or too short throws and is skipped. Any first field other than
     * "true" (ignoring case) loads as a raft.
     */
    public void restore(List<String> rows) {
        if (rows == null) return;
        for (String row : rows)
            try {
                String[] parts = row.split(":");
                Vector3f p = new Vector3f(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                float yaw = Float.parseFloat(parts[4]);
                // Rejects NaN or infinite coordinates and yaw.
                if (!Vector3f.isValidVector(p) || !Float.isFinite(yaw)) continue;
                add(new Craft(Boolean.parseBoolean(parts[0]), p, yaw));
            } catch (RuntimeException ignored) {}
    }

    /**
     * Detaches every model, then clears the list and drops the ridden craft.
     */
    public void shutdown() {
        for (Craft c : crafts) c.model.removeFromParent(); crafts.clear(); riding = null;
    }
}
