/*
 * Keeps one fixed-size chest inventory per block coordinate in a map keyed by a single packed
 * long, and converts that map to and from plain record objects for saving. `getOrCreate`, `get`
 * and `remove` all go through the same `pack` key, while `export` unpacks keys back to
 * coordinates. `apply` rebuilds the whole map from records, so it replaces rather than merges with
 * current contents.
 */
package mygame.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;

/**
 * Stores chest inventories by block coordinate. Save data is decoupled from JME/world objects.
 */
public class ChestStore {

    public static final int CHEST_COLUMNS = 7;
    public static final int CHEST_SIZE = 14;

    private final Map<Long, Inventory> chests = new HashMap<>();

    /**
     * Packs x into the top 26 bits, z into the next 26 and y into the low 12. Out-of-range values
     * are masked, so distinct coordinates can share a key.
     */
    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38)
             | ((long) (z & 0x3FFFFFF) << 12)
             | ((long) (y & 0xFFF));
    }

    public Inventory getOrCreate(int x, int y, int z) {
        return chests.computeIfAbsent(pack(x, y, z), ignored -> new Inventory(CHEST_SIZE));
    }

    public Inventory get(int x, int y, int z) {
        return chests.get(pack(x, y, z));
    }

    public Inventory remove(int x, int y, int z) {
        return chests.remove(pack(x, y, z));
    }

    /** Removes every coin from all placed chests and returns the count removed. */
    public int sweepCoins() {
        int total = 0;
        // A coin total is added only when `removeItem` reports success, so a failed removal leaves
        // the count unchanged.
        for (Inventory chest : chests.values()) {
            int held = chest.countItem("coin");
            if (held > 0 && chest.removeItem("coin", held)) total += held;
        }
        return total;
    }

    public static class SlotRecord {
        /**
         * -1 is out of range, so `apply` sends a record with no slot index through `addItem`.
         */
        public int slot = -1;
        public String itemId;
        public int quantity;
        public int damage;
    }

    public static class ChestRecord {
        public int x;
        public int y;
        public int z;
        public List<SlotRecord> slots = new ArrayList<>();
    }

    public List<ChestRecord> export() {
        List<ChestRecord> out = new ArrayList<>();
        for (var e : chests.entrySet()) {
            long k = e.getKey();
            ChestRecord r = new ChestRecord();
            // The arithmetic shift sign-extends the 26-bit field, e.g. x = -1 packs to all ones in
            // bits 38-63 and shifts back to -1.
            r.x = (int) (k << 0 >> 38);
            // Shifting left 26 moves z's top bit to bit 63 so the right shift sign-extends z the
            // same way.
            r.z = (int) (k << 26 >> 38);
            // y is read unsigned, so only y in 0..4095 comes back as stored.
            r.y = (int) (k & 0xFFF);
            for (int i = 0; i < e.getValue().getSlots().size(); i++) {
                InventorySlot slot = e.getValue().getSlots().get(i);
                if (slot == null || slot.isEmpty()) continue;
                SlotRecord s = new SlotRecord();
                s.slot = i;
                s.itemId = slot.getItem().getName();
                s.quantity = slot.getQuantity();
                s.damage = slot.getDamage();
                r.slots.add(s);
            }
            out.add(r);
        }
        return out;
    }

    public void apply(List<ChestRecord> records) {
        // A null list leaves existing chests untouched; an empty list clears them all.
        if (records == null) return;
        chests.clear();
        for (ChestRecord r : records) {
            if (r == null) continue;
            // The chest is created before the slot check, so a record with null slots still
            // restores an empty chest. Duplicate coordinates fill the same inventory.
            Inventory inv = getOrCreate(r.x, r.y, r.z);
            if (r.slots == null) continue;
            for (SlotRecord s : r.slots) {
                if (s == null || s.itemId == null || s.quantity <= 0) continue;
                Item item = Item.getByName(s.itemId);
                if (item == null) continue;
                // The saved index is used only when it is in range and still empty. Otherwise, for
                // example with index -1 or a repeated index, the stack goes to `addItem` instead.
                if (s.slot >= 0 && s.slot < inv.getSize() && inv.getSlots().get(s.slot).isEmpty()) {
                    inv.getSlots().get(s.slot).setItem(item);
                    inv.getSlots().get(s.slot).setQuantity(s.quantity);
                    inv.getSlots().get(s.slot).setDamage(s.damage);
                } else {
                    inv.addItem(item, s.quantity, s.damage);
                }
            }
        }
    }
}
