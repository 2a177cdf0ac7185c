package mygame.cooking;

import com.jme3.math.Ray;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.CampfireBlock;
import mygame.blocks.RackBlock;
import mygame.fire.FireManager;
import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;
import mygame.settings.GameSettings;
import mygame.world.BlockTargeting;

/**
 * Hanging food on cooking racks over campfires, cooking it, and taking it off.
 */
public class RackManager {

    private final Main main;
    private final ChunkManager chunks;
    private final RackStore store;
    private RackFx fx;
    /** Rebuild decoration on a cadence, not every tick: cooking is slow. */
    private static final int FX_INTERVAL_FRAMES = 12;
    private int frame = 0;

    public RackManager(Main main, ChunkManager chunks, RackStore store) {
        this.main = main;
        this.chunks = chunks;
        this.store = store;
    }

    public RackStore getStore() {
        return store;
    }

    /**
     * The rack cell the crosshair rests on, within six blocks of the player,
     * or null.
     */
    public Vector3f targetedRack() {
        if (main.getPlayer() == null || chunks == null) {
            return null;
        }
        Vector3f o = main.getCamera().getLocation();
        Vector3f d = main.getCamera().getDirection();
        // First the block trace; a hit also shortens the reach for the props.
        BlockTargeting.Hit h = new BlockTargeting.Hit();
        // Reach starts at 24, but the result is limited to six blocks from the player further
        // down.
        float reach = 24f;
        Vector3f best = null;
        if (BlockTargeting.trace(chunks, o.x, o.y, o.z, d.x, d.y, d.z, reach, h)) {
            // A block hit shortens the reach, so food behind a wall is not picked.
            reach = h.distance;
            if (chunks.getBlockAt(h.x, h.y, h.z) instanceof RackBlock) {
                best = new Vector3f(h.x, h.y, h.z);
            }
        }
        // Otherwise the hung food and hooks, which the block trace cannot see.
        if (best == null && fx != null) {
            Vector3f hang = fx.target(new Ray(o, d), reach);
            if (hang != null) best = hang;
        }
        if (best == null) return null;
        // The distance is measured from the player to the cell centre and compared squared: 6
        // blocks, so 36.
        if (main.getPlayer().getPosition().distanceSquared(best.add(0.5f, 0.5f, 0.5f))
                > 6f * 6f) {
            return null;
        }
        return best;
    }

    /** The pickup hint, or null when the rack holds nothing. */
    public String pickupPrompt(Vector3f cell) {
        if (cell == null) return null;
        int[] a = anchorFor(cell);
        RackRecord r = (a == null) ? null : store.get(a[0], a[1], a[2]);
        if (r == null || r.slots == null || r.slots.isEmpty()) return null;
        return "[" + GameSettings.keyName(GameSettings.get().key("Pickup"))
                + "]  Take one item from rack";
    }

    /**
     * Advance every unsettled rack by one tick of heat from the fire below it,
     * and refresh the decoration on a cadence or when a stage changed.
     */
    public void update(float tpf) {
        // A zero or negative frame time does nothing, not even a redraw.
        if (chunks == null || tpf <= 0f) return;
        FireManager fm = main.getFireManager();
        boolean changed = false;
        for (RackRecord r : store.allSorted()) {
            // Empty racks and racks holding only burnt food are skipped, since nothing on them can
            // change.
            if (RackMath.settled(r)) continue;
            boolean lit = fireLitUnder(fm, r);
            changed |= RackMath.advance(r, tpf, lit);
        }
        // The decoration is redrawn on every twelfth call, or at once when some food turned a
        // stage.
        if (++frame % FX_INTERVAL_FRAMES == 0 || changed) {
            syncProps();
        }
    }

    private boolean fireLitUnder(FireManager fm, RackRecord r) {
        // The fire counts only in the cell directly under the rack.
        return fm != null && fm.isHearthLit(r.x, r.y - 1, r.z);
    }

    /**
     * Hang one held raw food on the rack, paying the fire's cook cost. Returns
     * a refusal message, or null on success or when nothing applies.
     */
    public String hang(Vector3f cell, Item held) {
        int[] a = anchorFor(cell);
        if (a == null) return null; // not a rack -- say nothing
        int x = a[0], y = a[1], z = a[2];
        CookSpec spec = (held == null) ? null : CookSpec.forRaw(held.getName());
        // Food that is not raw and cookable is ignored without a message, just like a non-rack.
        if (spec == null) return null;

        FireManager fm = main.getFireManager();
        // The order is campfire, lit, free hook, then fuel, so a full rack costs no fuel. The
        // record is created and stored before the hook and fuel checks, and it stays even when
        // those checks refuse.
        if (!(chunks.getBlockAt(x, y - 1, z) instanceof CampfireBlock)) {
            return "nothing under it to cook on";
        }
        if (fm == null || !fm.isLit(x, y - 1, z)) {
            return "the fire is out";
        }
        RackRecord r = store.get(x, y, z);
        if (r == null) {
            r = new RackRecord();
            r.x = x; r.y = y; r.z = z;
            r.slots = new ArrayList<>();
            store.put(r);
        }
        int hook = RackMath.freeHook(r);
        if (hook < 0) {
            return "the rack is full";
        }
        float cost = fm.cookCostAt(x, y - 1, z);
        if (!fm.consumeFuel(x, y - 1, z, cost)) {
            return "not enough fire left";
        }
        // Fuel is paid before the item leaves the inventory.
        main.getPlayer().getInventory().removeItem(held.getName(), 1);
        RackSlot s = new RackSlot();
        s.hook = hook; s.spec = spec.name(); s.seconds = 0f;
        r.slots.add(s);
        main.playSfx("ui_click", new Vector3f(x, y, z), 0.5f);
        syncProps();
        return null;
    }

    /**
     * Take one piece off the rack: cooked food first, then burnt, then raw.
     * Returns a refusal message, or null on success.
     */
    public String take(Vector3f cell) {
        int[] a = anchorFor(cell);
        if (a == null) return "nothing on it";
        int x = a[0], y = a[1], z = a[2];
        RackRecord r = store.get(x, y, z);
        if (r == null || r.slots == null || r.slots.isEmpty()) {
            return "nothing on it";
        }
        Inventory inv = main.getPlayer().getInventory();
        List<RackSlot> slots = RackMath.ordered(r);
        RackSlot best = slots.stream()
                .filter(s -> CookSpec.byName(s.spec) != null)
                .min(Comparator.comparingInt(s -> {
                    int st = CookSpec.byName(s.spec).stageAt(s.seconds);
                    return st == 1 ? 0 : (st == 2 ? 1 : 2); // COOKED, then BURNT, then raw
                }))
                .orElse(null);
        if (best == null) return "nothing on it";
        CookSpec spec = CookSpec.byName(best.spec);
        Item out = spec.itemAt(best.seconds);
        // The item is added before the slot is removed, so a full inventory leaves the food on the
        // rack.
        if (out == null || !inv.addItem(out, 1)) {
            return "no room for it"; // the food stays on the rack
        }
        r.slots.remove(best);
        // Only cooked food earns credit; burnt food gives charcoal without it.
        if (spec.stageAt(best.seconds) == 1) {
            creditCooked(out);
        }
        main.playSfx("ui_click", new Vector3f(x, y, z), 0.5f);
        syncProps();
        return null;
    }

    /**
     * The rack cell with a campfire under it that the clicked rack block
     * belongs to, searched at the clicked cell, its four neighbours and the
     * cells one above. Null if the click is not on a rack or none is found.
     */
    private int[] anchorFor(Vector3f cell) {
        // floor keeps negative coordinates in the right cell.
        int cx = (int) Math.floor(cell.x), cy = (int) Math.floor(cell.y), cz = (int) Math.floor(cell.z);
        if (!(chunks.getBlockAt(cx, cy, cz) instanceof RackBlock)) return null;
        // The clicked level is searched before the level above, and the first rack with a campfire
        // under it wins.
        int[][] seek = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int dy : new int[]{0, 1}) {
            for (int[] d : seek) {
                int x = cx + d[0], y = cy + dy, z = cz + d[1];
                if (chunks.getBlockAt(x, y, z) instanceof RackBlock
                        && chunks.getBlockAt(x, y - 1, z) instanceof CampfireBlock) {
                    return new int[]{x, y, z};
                }
            }
        }
        return null;
    }

    /** A rack bar was placed: store an empty record for it. */
    public void onRackRaised(Vector3f pos, boolean axisX) {
        RackRecord r = new RackRecord();
        r.axisX = axisX;
        r.x = (int) Math.floor(pos.x);
        r.y = (int) Math.floor(pos.y);
        r.z = (int) Math.floor(pos.z);
        r.slots = new ArrayList<>();
        store.put(r);
    }

    /** Credit lore and trials progress for one cooked item. */
    private void creditCooked(Item cooked) {
        if (main.getLoreManager() != null) main.getLoreManager().onCooked();
        if (main.getTrialsProgress() != null) {
            main.getTrialsProgress().recordCooked(cooked.getName());
        }
    }

    /**
     * A one-line summary of the rack: hooks used, counts of ready, burnt and
     * cooking food, and the seconds of fire until the next change.
     */
    public String probeText(Vector3f cell) {
        int[] a = anchorFor(cell);
        RackRecord r = (a == null) ? null : store.get(a[0], a[1], a[2]);
        if (r == null || r.slots == null || r.slots.isEmpty()) {
            return "cooking rack  ·  empty";
        }
        int raw = 0, done = 0, burnt = 0;
        // next stays at MAX_VALUE when every piece is burnt or unknown.
        float next = Float.MAX_VALUE;
        for (RackSlot s : r.slots) {
            CookSpec c = CookSpec.byName(s.spec);
            if (c == null) continue;
            switch (c.stageAt(s.seconds)) {
                case 0 -> { raw++; next = Math.min(next, c.cookSeconds() - s.seconds); }
                case 1 -> { done++; next = Math.min(next, c.burnSeconds() - s.seconds); }
                default -> burnt++;
            }
        }
        StringBuilder b = new StringBuilder("cooking rack  ·  ");
        // The count covers all slots, including any whose spec is unknown.
        b.append(r.slots.size()).append('/').append(RackMath.HOOKS);
        if (done > 0) b.append("  ·  ").append(done).append(" READY");
        if (burnt > 0) b.append("  ·  ").append(burnt).append(" burnt");
        if (raw > 0) b.append("  ·  ").append(raw).append(" cooking");
        // Time to the next change, rounded; hidden when nothing is left to turn.
        if (next < Float.MAX_VALUE && (raw > 0 || done > 0)) {
            // "burns in" is shown only when nothing is still raw; otherwise "~" shows the soonest
            // change of either kind. The value is rounded and is at least 1, so 0.4 s shows as
            // "1s".
            b.append(done > 0 && raw == 0 ? "  ·  burns in " : "  ·  ~")
             .append(Math.max(1, Math.round(next))).append("s of fire");
        }
        return b.toString();
    }

    // ---------- view ----------

    private void syncProps() {
        if (fx == null) {
            if (main.getAssetManager() == null || main.getRootNode() == null) return;
            // The view is made lazily on the first sync, once the asset manager and root node
            // exist.
            fx = new RackFx(main.getAssetManager(), main.getRootNode(), main.getChunkManager());
        }
        List<RackRecord> all = store.allSorted();
        // With no player, the range filter is off.
        fx.sync(all, (main.getPlayer() == null) ? null : main.getPlayer().getPosition());
    }

    public void clear() {
        if (fx != null) fx.clear();
    }

    /** What burnt food becomes: charcoal. */
    public static Item burntResult() {
        return Items.CHARCOAL;
    }
}
