package mygame.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.crafting.CraftingRecipes;

/**
 * Container for a player's items and quantities.
 * Maintains a fixed number of slots.
 */
public class Inventory {
    /**
     * Slots 0 to HOTBAR_SIZE-1 form the hotbar and are filled before any backpack slot; an
     * inventory smaller than this is all hotbar.
     */
    public static final int HOTBAR_SIZE = 7;
    private final List<InventorySlot> slots;

    /** Names of every item that has arrived in one of the slots. */
    private final Set<String> discoveredMaterials = new HashSet<>();

    public boolean hasDiscovered(String itemId) {
        return discoveredMaterials.contains(itemId);
    }

    public int discoveredMaterialCount() {
        return discoveredMaterials.size();
    }

    /** A recipe counts as discovered when every material and the held tool have been discovered. */
    public boolean hasDiscovered(CraftingRecipes.Recipe recipe) {
        // A null held item means the recipe needs no tool.
        return discoveredMaterials.containsAll(recipe.ingredients.keySet())
            && (recipe.requiredHeldItemName == null
                   || hasDiscovered(recipe.requiredHeldItemName));
    }

    /** Sorted so the exported list has a stable order. */
    public List<String> exportDiscoveredMaterials() {
        return discoveredMaterials.stream().sorted().toList();
    }

    /**
     * Replaces the discovered names with the saved ones plus everything currently held.
     */
    public void restoreDiscoveredMaterials(Collection<String> saved) {
        // Cleared first so restoring replaces the set instead of merging into it; null saved names
        // are skipped.
        discoveredMaterials.clear();
        if (saved != null) {
            for (String id : saved) {
                if (id != null) {
                    discoveredMaterials.add(id);
                }
            }
        }
        // Held items are re-added so a save that omits something currently held cannot make it
        // undiscovered.
        for (InventorySlot slot : slots) {
            if (!slot.isEmpty() && slot.getQuantity() > 0) {
                discoveredMaterials.add(slot.getItem().getName());
            }
        }
    }

    /**
     * Observes successful inventory deliveries.
     */
    @FunctionalInterface
    public interface DeliveryListener {
        void onDelivered(mygame.items.Item item, int amount);
    }

    private final List<DeliveryListener> deliveryListeners = new ArrayList<>();

    public void addDeliveryListener(DeliveryListener listener) {
        if (listener != null) {
            deliveryListeners.add(listener);
        }
    }

    public void removeDeliveryListener(DeliveryListener listener) {
        deliveryListeners.remove(listener);
    }

    private boolean delivered(mygame.items.Item item, int amount) {
        // Iterates a copy so a listener may add or remove listeners while being notified.
        for (DeliveryListener listener : List.copyOf(deliveryListeners)) {
            listener.onDelivered(item, amount);
        }
        // Always true, so a successful add can end with "return delivered(...)".
        return true;
    }

    /**
     * Damage given to items placed into empty slots by the current addItem
     * call. Set only for the duration of that call, then reset to zero.
     */
    private int pendingDamage;

    public Inventory(int size) {
        slots = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            InventorySlot slot = new InventorySlot(null, 0);
            // Record every item that arrives in a slot as discovered.
            slot.observeAcquisitions(item -> discoveredMaterials.add(item.getName()));
            slots.add(slot);
        }
    }

    public mygame.items.Item getItem(int index) {
        if (index < 0 || index >= slots.size()) return null;
        return slots.get(index).getItem();
    }

    public int getSize() {
        return slots.size();
    }

    /**
     * Returns the live list: changing slots directly still records discoveries but notifies no
     * delivery listener.
     */
    public List<InventorySlot> getSlots() {
        return slots;
    }

    public boolean addItem(mygame.items.Item item, int amount) {
        return addItem(item, amount, 0);
    }

    public boolean addItem(mygame.items.Item item, int amount, int damage) {
        pendingDamage = damage;
        try {
            return addItemInternal(item, amount);
        } finally {
            pendingDamage = 0;
        }
    }

    private boolean addItemInternal(mygame.items.Item item, int amount) {
        // Null item or non-positive amount: nothing changes and false is returned.
        if (item == null || amount <= 0) return false;

        int hotbarSize = Math.min(HOTBAR_SIZE, slots.size());

        // First, try to stack with existing items in HOTBAR
        for (int i = 0; i < hotbarSize; i++) {
            InventorySlot slot = slots.get(i);
            // The whole amount joins the first matching stack with no upper limit, and the stack
            // keeps its own damage.
            if (!slot.isEmpty() && item.isStackable() && slot.getItem().canStackWith(item)) {
                slot.addQuantity(amount);
                return delivered(item, amount);
            }
        }

        // Second, try to find an empty slot in HOTBAR, unless a backpack stack takes the item
        for (int i = 0; i < hotbarSize; i++) {
            InventorySlot slot = slots.get(i);
            if (slot.isEmpty() && (!item.isStackable() || countItem(item.getName()) == 0)) {
                slot.setItem(item);
                slot.setQuantity(amount);
                slot.setDamage(pendingDamage);
                return delivered(item, amount);
            }
        }

        // Third, try to stack with existing items in BACKPACK
        for (int i = hotbarSize; i < slots.size(); i++) {
            InventorySlot slot = slots.get(i);
            if (!slot.isEmpty() && item.isStackable() && slot.getItem().canStackWith(item)) {
                slot.addQuantity(amount);
                return delivered(item, amount);
            }
        }

        // Fourth, try to find an empty slot in BACKPACK
        for (int i = hotbarSize; i < slots.size(); i++) {
            InventorySlot slot = slots.get(i);
            if (slot.isEmpty()) {
                slot.setItem(item);
                slot.setQuantity(amount);
                slot.setDamage(pendingDamage);
                return delivered(item, amount);
            }
        }
        return false;
    }

    /**
     * Null collection returns false; a null item inside the collection needs no slot.
     */
    public boolean canAddItems(Collection<? extends mygame.items.Item> items) {
        if (items == null) return false;
        int emptySlots = 0;
        Set<String> existing = new HashSet<>();
        for (InventorySlot slot : slots) {
            if (slot.isEmpty()) {
                emptySlots++;
            } else {
                existing.add(slot.getItem().getName());
            }
        }
        return slotsNeededFor(items, existing) <= emptySlots;
    }

    /**
     * Empty slots the items need: one per unstackable item, and one per
     * stackable name that is not already held.
     */
    private static int slotsNeededFor(Collection<? extends mygame.items.Item> items,
                                      Set<String> existing) {
        // Example: two of a stackable name not held, plus two unstackable items, need 1 + 2 = 3
        // empty slots.
        int needed = 0;
        Set<String> newStacks = new HashSet<>();
        for (mygame.items.Item item : items) {
            if (item == null) continue;
            if (!item.isStackable()) {
                needed++;
            } else if (!existing.contains(item.getName()) && newStacks.add(item.getName())) {
                needed++;
            }
        }
        return needed;
    }

    /** Add all items, or none if they do not fit. */
    public boolean addItems(Collection<? extends mygame.items.Item> items) {
        // Items are added one unit at a time; if an add fails after the check passed, earlier
        // items stay added and IllegalStateException is thrown.
        if (!canAddItems(items)) return false;
        for (mygame.items.Item item : items) {
            if (item != null && !addItem(item, 1)) {
                throw new IllegalStateException("Inventory preflight disagreed for " + item.getName());
            }
        }
        return true;
    }

    /**
     * Checks whether the additions fit once the removed items are gone;
     * slots emptied by the removal count as free.
     */
    public boolean canExchange(String removeName, int removeAmount,
                               Collection<? extends mygame.items.Item> additions) {
        if (removeName == null || removeAmount <= 0 || additions == null) return false;
        // Checked before the simulation so it never has to remove more than is held.
        if (countItem(removeName) < removeAmount) return false;

        List<String> names = new ArrayList<>(slots.size());
        List<Integer> quantities = new ArrayList<>(slots.size());
        for (InventorySlot slot : slots) {
            names.add(slot.isEmpty() ? null : slot.getItem().getName());
            quantities.add(slot.isEmpty() ? 0 : slot.getQuantity());
        }
        // Simulates removeItem on copies, lowest slot first, so it frees the same slots. Example:
        // removing 5 from stacks of 3 and 4 frees the first slot and leaves 2 in the second.
        int remaining = removeAmount;
        for (int i = 0; i < names.size() && remaining > 0; i++) {
            if (!removeName.equals(names.get(i))) continue;
            int take = Math.min(remaining, quantities.get(i));
            int after = quantities.get(i) - take;
            quantities.set(i, after);
            if (after == 0) names.set(i, null);
            remaining -= take;
        }
        int emptySlots = 0;
        Set<String> existing = new HashSet<>();
        for (String name : names) {
            if (name == null) emptySlots++;
            else existing.add(name);
        }
        return slotsNeededFor(additions, existing) <= emptySlots;
    }

    /** Consume one exchange and add its result only if validation said both succeed. */
    public boolean exchange(String removeName, int removeAmount,
                            Collection<? extends mygame.items.Item> additions) {
        if (!canExchange(removeName, removeAmount, additions)) return false;
        // Runs only after the check passed, so any failure here throws and leaves changes already
        // made.
        if (removeItem(removeName, removeAmount) && addItems(additions)) return true;
        throw new IllegalStateException("Inventory exchange preflight disagreed");
    }

    /**
     * Like canExchange, but removes from one given slot; that slot counts as
     * free when its whole quantity is removed.
     */
    public boolean canExchangeSlot(int slotIndex, int removeAmount,
                                   Collection<? extends mygame.items.Item> additions) {
        if (slotIndex < 0 || slotIndex >= slots.size()
                || removeAmount <= 0 || additions == null) return false;
        InventorySlot source = slots.get(slotIndex);
        if (source.isEmpty() || source.getQuantity() < removeAmount) return false;
        int emptySlots = 0;
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < slots.size(); i++) {
            InventorySlot slot = slots.get(i);
            // A source slot emptied by the removal counts as free; a partial removal keeps its
            // name held.
            boolean removedSource = i == slotIndex && slot.getQuantity() == removeAmount;
            if (slot.isEmpty() || removedSource) emptySlots++;
            else existing.add(slot.getItem().getName());
        }
        return slotsNeededFor(additions, existing) <= emptySlots;
    }

    /** Release the selected slot and add the result, or restore the slot's item and quantity. */
    public boolean exchangeSlot(int slotIndex, int removeAmount,
                                Collection<? extends mygame.items.Item> additions) {
        if (!canExchangeSlot(slotIndex, removeAmount, additions)) return false;
        InventorySlot source = slots.get(slotIndex);
        mygame.items.Item sourceItem = source.getItem();
        // Item and quantity are saved because removing the whole quantity clears the slot.
        int sourceQuantity = source.getQuantity();
        source.removeQuantity(removeAmount);
        if (addItems(additions)) return true;
        source.setItem(sourceItem);
        source.setQuantity(sourceQuantity);
        return false;
    }

    public boolean removeItem(String itemName, int amount) {
        // A non-positive amount passes this test and returns true with nothing removed.
        if (countItem(itemName) < amount) return false;

        int remaining = amount;
        // Takes from the lowest-index slots first.
        for (InventorySlot slot : slots) {
            if (remaining <= 0) break;
            if (!slot.isEmpty() && slot.getItem().getName().equals(itemName)) {
                int take = Math.min(remaining, slot.getQuantity());
                slot.removeQuantity(take);
                remaining -= take;
            }
        }
        return true;
    }

    public int countItem(String itemName) {
        // Summed in int; crafting and supply use countLong so large totals cannot overflow.
        int total = 0;
        for (InventorySlot slot : slots) {
            if (!slot.isEmpty() && slot.getItem().getName().equals(itemName)) {
                total += slot.getQuantity();
            }
        }
        return total;
    }

    /** True if every ingredient of the recipe is held in the required quantity. */
    public boolean hasIngredients(CraftingRecipes.Recipe recipe) {
        // Ignores any required held item.
        for (Map.Entry<String, Integer> e : recipe.ingredients.entrySet()) {
            if (countItem(e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Largest number of complete batches this inventory can hold both before and after crafting. */
    public int maxCraftable(CraftingRecipes.Recipe recipe) {
        if (!validCraft(recipe)) return 0;
        mygame.items.Item result = mygame.items.Item.getByName(recipe.resultItemName);
        // Caps batches so resultAmount * batches fits an int.
        long limit = Integer.MAX_VALUE / recipe.resultAmount;
        for (Map.Entry<String, Integer> e : recipe.ingredients.entrySet()) {
            // Example: 3 per batch with 10 held allows 3 batches; the second cap keeps each
            // ingredient total within int.
            limit = Math.min(limit, countLong(e.getKey()) / e.getValue());
            limit = Math.min(limit, Integer.MAX_VALUE / e.getValue());
        }
        if (result.isStackable()) {
            // Stack growth is linear, so the bound has a closed form.
            int consumedResult = recipe.ingredients.getOrDefault(
                recipe.resultItemName, 0);
            // net is what each batch adds to the held result after the recipe uses some of it.
            // Example: making 4 while using 1 adds 3, so with 10 held the cap is
            // (Integer.MAX_VALUE - 10) / 3.
            long net = (long) recipe.resultAmount - consumedResult;
            if (net > 0) limit = Math.min(limit,
                (Integer.MAX_VALUE - countLong(recipe.resultItemName)) / net);
            int batches = (int) Math.max(0, limit);
            // Only the bound itself is tried; if it fails, 0 is returned rather than a smaller
            // count.
            return canCraft(recipe, batches) ? batches : 0;
        }
        // Unstackable results take a slot each; search down from the slot-count bound.
        limit = Math.min(limit, slots.size() / recipe.resultAmount);
        // Tries each count from the bound downward until one fully fits.
        for (int batches = (int) limit; batches > 0; batches--) {
            if (canCraft(recipe, batches)) return batches;
        }
        return 0;
    }

    public boolean canCraft(CraftingRecipes.Recipe recipe, int batches) {
        return prepareCraft(recipe, batches) != null;
    }

    public boolean craft(CraftingRecipes.Recipe recipe, int batches) {
        Inventory prepared = prepareCraft(recipe, batches);
        if (prepared == null) return false;
        for (int i = 0; i < slots.size(); i++) {
            // Copying every slot applies the staged result in one step; copyFrom also records the
            // result as discovered here.
            slots.get(i).copyFrom(prepared.slots.get(i));
        }
        // Staged adds notify no listeners, so this is the only delivery event; the product was
        // checked to fit an int.
        delivered(mygame.items.Item.getByName(recipe.resultItemName),
                recipe.resultAmount * batches);
        return true;
    }

    private static boolean validCraft(CraftingRecipes.Recipe recipe) {
        return recipe != null && recipe.resultAmount > 0
            && recipe.requiredHeldItemName == null
            && mygame.items.Item.getByName(recipe.resultItemName) != null
            && !recipe.ingredients.isEmpty()
            && recipe.ingredients.values().stream().allMatch(n -> n != null && n > 0);
    }

    public boolean canSupply(mygame.items.Item item, int count) {
        return prepareSupply(item, count) != null;
    }

    /** Atomically add an exact item quantity, including one-per-slot tools. */
    public boolean supply(mygame.items.Item item, int count) {
        Inventory prepared = prepareSupply(item, count);
        if (prepared == null) return false;
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).copyFrom(prepared.slots.get(i));
        }
        delivered(item, count);
        return true;
    }

    private Inventory prepareSupply(mygame.items.Item item, int count) {
        // Accepts 1 to 64 units, and the held total after supplying must still fit an int.
        if (item == null || count <= 0 || count > 64
                || countLong(item.getName()) + count > Integer.MAX_VALUE) return null;
        // Works on a copy so a failed supply leaves this inventory unchanged.
        Inventory staged = new Inventory(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            staged.slots.get(i).copyFrom(slots.get(i));
        }
        if (item.isStackable()) {
            return staged.addItem(item, count) ? staged : null;
        }
        // Unstackable items take one slot per unit.
        for (int i = 0; i < count; i++) {
            if (!staged.addItem(item, 1)) return null;
        }
        return staged;
    }

    private long countLong(String name) {
        long total = 0;
        for (InventorySlot slot : slots) {
            // name must not be null.
            if (!slot.isEmpty() && name.equals(slot.getItem().getName())) {
                total += slot.getQuantity();
            }
        }
        return total;
    }

    /** Stage ingredient release and output acquisition as a single transaction. */
    private Inventory prepareCraft(CraftingRecipes.Recipe recipe, int batches) {
        if (batches <= 0 || !validCraft(recipe)) return null;
        long output = (long) recipe.resultAmount * batches;
        // Computed in long so the product cannot overflow before the check.
        if (output > Integer.MAX_VALUE) return null;
        for (Map.Entry<String, Integer> e : recipe.ingredients.entrySet()) {
            long need = (long) e.getValue() * batches;
            if (need > Integer.MAX_VALUE || countLong(e.getKey()) < need) return null;
        }

        mygame.items.Item result = mygame.items.Item.getByName(recipe.resultItemName);
        // Quick rejection: each unstackable unit needs its own slot.
        if (!result.isStackable() && output > slots.size()) return null;
        Inventory staged = new Inventory(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            staged.slots.get(i).copyFrom(slots.get(i));
        }
        for (Map.Entry<String, Integer> e : recipe.ingredients.entrySet()) {
            // Cannot overflow: the product was checked above.
            int remaining = e.getValue() * batches;
            for (InventorySlot slot : staged.slots) {
                if (remaining == 0) break;
                if (!slot.isEmpty() && e.getKey().equals(slot.getItem().getName())) {
                    int taken = Math.min(remaining, slot.getQuantity());
                    slot.removeQuantity(taken);
                    remaining -= taken;
                }
            }
        }
        if (result.isStackable()) {
            // Checked after removal, since the recipe may consume some of its own result.
            if (staged.countLong(result.getName()) + output > Integer.MAX_VALUE
                    || !staged.addItem(result, (int) output)) return null;
        } else {
            // Simple gear is not stackable; only reached when output ≤ all slots.
            for (int i = 0; i < output; i++) {
                if (!staged.addItem(result, 1)) return null;
            }
        }
        return staged;
    }

    /**
     * Take the recipe's ingredients out of the inventory. Returns false (and
     * changes nothing) if the player can't afford it. The crafted result is
     * not added here.
     */
    public boolean consume(CraftingRecipes.Recipe recipe) {
        // Takes one batch of ingredients; the held tool is not checked.
        if (!hasIngredients(recipe)) return false;
        for (Map.Entry<String, Integer> e : recipe.ingredients.entrySet()) {
            int remaining = e.getValue();
            for (InventorySlot slot : slots) {
                if (remaining <= 0) break;
                if (!slot.isEmpty() && slot.getItem().getName().equals(e.getKey())) {
                    int take = Math.min(remaining, slot.getQuantity());
                    slot.removeQuantity(take);
                    remaining -= take;
                }
            }
        }
        return true;
    }
}
