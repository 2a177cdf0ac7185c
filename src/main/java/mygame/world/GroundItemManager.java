package mygame.world;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mygame.ChunkManager;
import mygame.inventory.CoinPurse;
import mygame.inventory.Inventory;
import mygame.items.CoinItem;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Creates and cleans up physical {@link GroundItem}s and owns the "which one is the
 * crosshair aiming at" query. Falling physics lives in {@link GroundItem}.
 *
 * <p>Each item name gets its own material, tinted by the current ambient brightness;
 * items shown with the fallback model are additionally tinted by their fallback color.
 */
public class GroundItemManager {

    /** Reach for collecting an item. */
    public static final float PICKUP_REACH = 3.2f;
    /** Cone (degrees) that targets an item. */
    public static final float PICKUP_CONE_DEG = 40f;
    /**
     * Horizontal range within which the nearest item is targeted when none lies inside
     * the aiming cone.
     */
    public static final float PICKUP_UNDERFOOT = 1.6f;

    /** Hard cap on ground items; spawns beyond it are refused. */
    private static final int MAX_ITEMS = 512;
    /** Items beyond this from the player stop falling. */
    private static final float ACTIVE_RANGE = 96f;

    private final AssetManager assets;
    private final Node parent;
    /**
     * Indices here match positionView, which is how bestCandidate's result maps back to an item.
     */
    private final List<GroundItem> items = new ArrayList<>();
    /**
     * One material per item name, shared by every item of that name. An atlas set on it in
     * loadModel shows on all of them.
     */
    private final Map<String, Material> materials = new HashMap<>();
    /** Last brightness multiplied into every material by update(), reused by new items. */
    private final ColorRGBA tint = new ColorRGBA();
    /**
     * -1 differs from any brightness of -0.99 or more by over 0.01, so the first update always
     * applies a tint.
     */
    private float lastBrightness = -1f;
    /** Re-check timer for resting items whose support block may have disappeared (see update()). */
    private float revalidateTimer;
    private static final float REVALIDATE_INTERVAL = 0.4f;
    /** Resting items beyond this are not re-validated. */
    private static final float REVALIDATE_RANGE = 40f;
    /** Fixed seed so spawn yaw and scatter are repeatable. */
    private final Random spawnRandom = new Random(24301L);

    private GroundItem target;

    public GroundItemManager(AssetManager assets, Node parent) {
        this.assets = assets;
        this.parent = parent;
    }

    /** Spawns an item with random yaw; returns false once the item cap is reached. */
    public boolean spawn(Item item, Vector3f where) {
        // Yaw is in [0, 2π).
        return spawn(item, where, spawnRandom.nextFloat() * FastMath.TWO_PI);
    }

    public boolean spawn(Item item, Vector3f where, float yaw) {
        return spawn(item, where, yaw, null) != null;
    }

    /**
     * Spawns an item and returns the new entity (null when refused). The entity comes back so
     * callers can attach identity right away (a premade-bin {@link GroundItem.Origin}).
     */
    public GroundItem spawn(Item item, Vector3f where, float yaw, GroundItem.Origin origin) {
        // A null item, or a full cap, spawns nothing.
        if (item == null || items.size() >= MAX_ITEMS) return null;
        GroundItem spawned = new GroundItem(assets, parent, item, where, yaw, materialFor(item));
        spawned.setOrigin(origin);
        items.add(spawned);
        return spawned;
    }

    /** Whether the 16-block chunk under an item is loaded. */
    private static boolean isWorldLoadedUnder(GroundItem item, ChunkManager world) {
        Vector3f p = item.getPosition();
        // floorDiv rounds toward negative infinity, so x = -0.5 maps to chunk -1; plain division
        // would give 0.
        return world.isChunkLoaded(
                Math.floorDiv((int) Math.floor(p.x), ChunkData.CHUNK_SIZE),
                Math.floorDiv((int) Math.floor(p.z), ChunkData.CHUNK_SIZE));
    }

    /**
     * Periodically unsettles resting items near the eye whose support point is no longer solid.
     * Items over unloaded chunks are left alone.
     */
    private void revalidateResting(float tpf, Vector3f eye, ChunkManager world) {
        // Without an eye the timer also stops counting down.
        if (eye == null) return;
        revalidateTimer -= tpf;
        if (revalidateTimer > 0f) return;
        // Runs at most once per interval; a frame longer than 0.4 s still triggers only one pass.
        revalidateTimer = REVALIDATE_INTERVAL;
        for (GroundItem item : items) {
            if (!item.isResting()) continue;
            Vector3f p = item.getPosition();
            // Compared squared, so the limit is 40² = 1600.
            if (p.distanceSquared(eye) > REVALIDATE_RANGE * REVALIDATE_RANGE) continue;
            if (!isWorldLoadedUnder(item, world)) continue;
            if (!world.isSolidAt(item.supportPoint())) item.unsettle();
        }
    }

    /** Per-item base tint, multiplied with the ambient tint. */
    private final Map<String, ColorRGBA> baseTints = new HashMap<>();

    private Material materialFor(Item item) {
        // The first item of a name fixes its material and base tint; later items of that name
        // reuse both.
        return materials.computeIfAbsent(item.getName(), name -> {
            Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setBoolean("VertexColor", true);
            // usesFallbackModel loads the models again, once per new name.
            baseTints.put(name, GroundItem.usesFallbackModel(assets, item)
                    ? item.getHeldFallbackTint() : ColorRGBA.White);
            // Starts from the current ambient tint so new items match before brightness next
            // changes.
            mat.setColor("Color", tint.mult(baseTints.get(name)));
            return mat;
        });
    }

    /** Removes the given items from the scene and from this manager. */
    public void despawn(Collection<GroundItem> doomed) {
        for (GroundItem item : doomed) {
            item.remove();
            if (item == target) target = null;
        }
        // Removed after the loop so the collection being iterated is not changed while it is
        // walked.
        items.removeAll(doomed);
    }

    /** Spawns an item centred in a block cell, slightly above its bottom, to fall naturally. */
    public boolean spawnAtBlock(Item item, int x, int y, int z) {
        // Centred in the cell, 0.4 above its bottom.
        return spawn(item, new Vector3f(x + 0.5f, y + 0.4f, z + 0.5f));
    }

    /**
     * Scatters loot around a point. Returns the items that could not be spawned.
     */
    public List<Item> spawnLoot(List<Item> loot, Vector3f where) {
        List<Item> rejected = new ArrayList<>();
        for (Item item : loot) {
            float angle = spawnRandom.nextFloat() * FastMath.TWO_PI;
            // The radius is in [0.15, 0.5).
            float radius = 0.15f + spawnRandom.nextFloat() * 0.35f;
            boolean placed = spawn(item, new Vector3f(
                    where.x + FastMath.cos(angle) * radius,
                    where.y + 0.35f,
                    where.z + FastMath.sin(angle) * radius));
            // Later items are still tried. Once the cap is reached, each one is rejected.
            if (!placed) rejected.add(item);
        }
        return rejected;
    }

    public int count() { return items.size(); }

    /** Whether {@code count} more items fit under the cap. */
    public boolean hasRoomFor(int count) {
        // A negative count always reports no room.
        return count >= 0 && items.size() + count <= MAX_ITEMS;
    }

    /** The item currently under the crosshair, or {@code null}. */
    public GroundItem getTarget() { return target; }

    /**
     * @param brightness multiplied into every item material so items wear the same
     *                   darkening as blocks
     */
    public void update(float tpf, Vector3f eye, Vector3f look,
                       ChunkManager world, float brightness) {
        // Without a world nothing moves; the target and the tint keep their last values.
        if (world == null) return;

        for (GroundItem item : items) {
            // Far items are skipped only when an eye is given; with no eye every item falls.
            if (item.isResting()) continue;

            // Freeze items far from the player.
            if (eye != null && item.getPosition().distanceSquared(eye) > ACTIVE_RANGE * ACTIVE_RANGE)
                continue;
            // Items over unloaded chunks wait instead of falling through.
            if (!isWorldLoadedUnder(item, world)) continue;

            item.update(tpf, world);
        }

        // Falling runs first, so revalidation and targeting see this frame's positions.
        revalidateResting(tpf, eye, world);

        applyAmbient(brightness);
        // The target is cleared when the eye or look direction is missing.
        target = eye != null && look != null ? findTarget(eye, look) : null;
    }

    /** Live view of item positions for the targeting helper, without copying. */
    private final List<Vector3f> positionView = new AbstractList<>() {
        @Override
        public Vector3f get(int index) { return items.get(index).getPosition(); }

        @Override
        public int size() { return items.size(); }
    };

    private GroundItem findTarget(Vector3f eye, Vector3f look) {
        int index = bestCandidate(eye, look, positionView, PICKUP_REACH,
                FastMath.cos(PICKUP_CONE_DEG * FastMath.DEG_TO_RAD), PICKUP_UNDERFOOT);
        // The index is valid because positionView reads from the same list.
        return index < 0 ? null : items.get(index);
    }

    private void applyAmbient(float brightness) {
        // Changes of 0.01 or less leave every material untouched.
        if (Math.abs(brightness - lastBrightness) <= 0.01f) return;
        lastBrightness = brightness;
        // Items never go darker than 0.28, and brightness above 1 is capped.
        float lit = FastMath.clamp(brightness, 0.28f, 1f);
        tint.set(lit, lit, lit, 1f);
        for (Map.Entry<String, Material> e : materials.entrySet()) {
            e.getValue().setColor("Color",
                    tint.mult(baseTints.getOrDefault(e.getKey(), ColorRGBA.White)));
        }
    }

    /**
     * Pure target pick (no engine state): among candidates within reach, the one inside the
     * forward cone with the largest cosine wins, nearer ones breaking near-ties. When none is
     * in the cone, the horizontally nearest candidate within {@code underfoot} wins.
     *
     * @param look a non-zero look direction (not necessarily unit length)
     * @return index of the target in {@code positions}, or {@code -1} when nothing is in reach
     */
    static int bestCandidate(Vector3f eye, Vector3f look, List<Vector3f> positions,
                             float reach, float minCos, float underfoot) {
        float len = look.length();
        // A zero look returns -1 even when an item lies underfoot.
        if (len < 1e-6f) return -1;
        // A unit forward vector makes the dot product divided by the distance a cosine. At 40°,
        // minCos is about 0.766.
        float fx = look.x / len, fy = look.y / len, fz = look.z / len;

        // Cosines within 1e-4 of each other count as a tie, and the nearer item wins.
        final float cosEpsilon = 1e-4f;

        int best = -1;
        // Starting at minCos lets any item inside the cone win the first comparison.
        float bestCos = minCos;
        float bestDist = Float.MAX_VALUE;
        int nearest = -1;
        float nearestDist = Float.MAX_VALUE;
        for (int i = 0; i < positions.size(); i++) {
            Vector3f p = positions.get(i);
            float dx = p.x - eye.x, dy = p.y - eye.y, dz = p.z - eye.z;
            float dist = FastMath.sqrt(dx * dx + dy * dy + dz * dz);
            // Items beyond reach are ignored. Items at the eye are ignored too, which avoids
            // dividing by zero below.
            if (dist > reach || dist < 1e-4f) continue;
            float flatDist = FastMath.sqrt(dx * dx + dz * dz);  // distance ignoring height
            // The fallback is tracked before the cone test, so items outside the cone still count.
            // On equal horizontal distance, the earlier item is kept.
            if (flatDist < nearestDist && flatDist <= underfoot) {
                nearest = i;
                nearestDist = flatDist;
            }
            float cos = (dx * fx + dy * fy + dz * fz) / dist;  // cosine of angle to the ray
            if (cos < minCos) continue;
            if (cos > bestCos + cosEpsilon
                    || (cos > bestCos - cosEpsilon && dist < bestDist)) {
                bestCos = cos;
                bestDist = dist;
                best = i;
            }
        }
        // The cone winner always beats the underfoot fallback.
        return best >= 0 ? best : nearest;
    }

    /**
     * Collects the targeted item: coins go to the purse, anything else to the inventory.
     * Returns the collected item, or {@code null} when nothing was taken.
     *
     * @param inventory may be null, in which case only coins can be collected
     */
    public GroundItem collectTarget(Inventory inventory, CoinPurse purse) {
        if (target == null) return null;
        // Coins reach the purse only when one is given; otherwise they go through the inventory.
        if (purse != null && CoinItem.is(target.getItem())) {
            purse.add(target.getQuantity());
        } else if (inventory == null
                || !inventory.addItem(target.getItem(), target.getQuantity(), target.getDamage())) {
            // When the inventory refuses the item, it stays on the ground and stays targeted.
            return null;
        }
        GroundItem taken = target;
        taken.remove();
        items.remove(taken);
        target = null;
        return taken;
    }

    public void clear() {
        for (GroundItem item : items) {
            item.remove();
        }
        items.clear();
        target = null;
    }

    // ------------------------------------------------------------------
    // Persistence — dropped items only. Items with an origin are not saved.
    // ------------------------------------------------------------------

    /**
     * One {@code name:x:y:z:yaw:damage} line per dropped item, followed by the embedding
     * and a {@code :q=} quantity when present.
     */
    public List<String> export() {
        List<String> out = new ArrayList<>();
        for (GroundItem item : items) {
            // Items with an origin are skipped, and export() writes the rest.
            if (item.getOrigin() != null) continue;
            Vector3f p = item.getPosition();
            // Format is name:x:y:z:yaw:damage, then six embedding values, then q=n when more than
            // one.
            out.add(item.getItem().getName() + ":" + p.x + ":" + p.y + ":" + p.z
                    + ":" + item.getYaw()
                    + ":" + item.getDamage() + item.embeddedSave()
                    + (item.getQuantity() > 1 ? ":q=" + item.getQuantity() : ""));
        }
        return out;
    }

    /** Spawns an item carrying the given durability damage; null when refused. */
    public GroundItem spawnWorn(Item item, Vector3f where, float yaw, int damage) {
        GroundItem g = spawn(item, where, yaw, null);
        if (g != null) g.setDamage(damage);
        return g;
    }

    /**
     * Places a stack of {@code quantity} items with the given damage, without checking the
     * item cap.
     */
    public GroundItem spawnDeathStack(Item item, int quantity, Vector3f where, float yaw, int damage) {
        if (item == null || quantity <= 0) {
            // Rejects an empty stack instead of making one that carries nothing.
            throw new IllegalArgumentException("Empty death stack");
        }
        // Skips the cap so that death drops and restored entries are never lost.
        GroundItem dropped = new GroundItem(assets, parent, item, where, yaw, materialFor(item));
        dropped.setQuantity(quantity);
        dropped.setDamage(damage);
        items.add(dropped);
        return dropped;
    }

    /** Number of items without an origin, i.e. those that are saved. */
    public int droppedCount() {
        int n = 0;
        for (GroundItem item : items) if (item.getOrigin() == null) n++;
        return n;
    }

    /** Recreates dropped items from exported lines; unknown names and bad entries are skipped. */
    public void restore(List<String> saved) {
        if (saved == null) return;
        for (String entry : saved) {
            String[] parts = entry.split(":");
            // Needs at least a name and three coordinates; yaw and damage default to zero.
            if (parts.length < 4) continue;
            Item item = Item.getByName(parts[0]);
            if (item == null) continue;
            try {
                float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0f;
                int damage = parts.length > 5 ? Integer.parseInt(parts[5]) : 0;
                // The quantity is read from the last field. An embedded arrow with quantity has 13
                // parts.
                int quantity = parts[parts.length - 1].startsWith("q=")
                        ? Integer.parseInt(parts[parts.length - 1].substring(2)) : 1;
                Vector3f position = new Vector3f(Float.parseFloat(parts[1]),
                        Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
                // Float.parseFloat accepts "NaN" and "Infinity", so these values are rejected
                // here.
                if (quantity <= 0 || !Vector3f.isValidVector(position) || !Float.isFinite(yaw)) {
                    continue;
                }
                Vector3f support = null;
                Vector3f direction = null;
                // An embedding is read only for arrows with all six extra values present.
                if (parts.length >= 12 && item == Items.ARROW) {
                    support = new Vector3f(Float.parseFloat(parts[6]),
                            Float.parseFloat(parts[7]), Float.parseFloat(parts[8]));
                    direction = new Vector3f(Float.parseFloat(parts[9]),
                            Float.parseFloat(parts[10]), Float.parseFloat(parts[11]));
                    // A bad embedding drops the whole entry, not just the embedding.
                    if (!Vector3f.isValidVector(support) || !Vector3f.isValidVector(direction)) continue;
                }

                // Restoring bypasses the cap, so a save with more than 512 entries comes back in
                // full.
                GroundItem restored = spawnDeathStack(item, quantity, position, yaw, damage);
                // Embedding replaces the model and leaves the arrow resting.
                if (support != null) restored.embedArrow(assets, support, direction);
            } catch (NumberFormatException ignored) {}
        }
    }
}
