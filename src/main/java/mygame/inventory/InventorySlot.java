package mygame.inventory;

/**
 * Represents a single slot in the player's inventory.
 */
public class InventorySlot {
    private mygame.items.Item item;
    private int quantity;
    // Notified whenever an item arrives in this slot; wired by Inventory.
    private java.util.function.Consumer<mygame.items.Item> acquisition;
    private int damage;

    void observeAcquisitions(java.util.function.Consumer<mygame.items.Item> listener) {
        acquisition = listener;
    }

    private void acquired() {
        // Fires only when the slot ends up holding at least one item. Filling an empty slot with
        // setItem then setQuantity notifies once, on setQuantity.
        if (acquisition != null && item != null && quantity > 0) {
            acquisition.accept(item);
        }
    }

    public InventorySlot(mygame.items.Item item, int quantity) {
        this.item = item;
        this.quantity = quantity;
    }

    public mygame.items.Item getItem() { return item; }
    public int getQuantity() { return quantity; }

    /**
     * Wear recorded for the item in this slot; reset when the slot is cleared.
     */
    public int getDamage() { return damage; }

    /**
     * Negative damage is stored as zero.
     */
    public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    public void setItem(mygame.items.Item item) { this.item = item; acquired(); }
    public void setQuantity(int quantity) { this.quantity = quantity; acquired(); }
    public void clear() { item = null; quantity = 0; damage = 0; }

    public void addQuantity(int amount) { quantity += amount; acquired(); }
    public void removeQuantity(int amount) {
        // Never goes below zero; reaching zero clears the item and its damage.
        quantity = Math.max(0, quantity - amount);
        if (quantity == 0) clear();
    }

    /** Remove half the quantity; returns the amount removed. */
    public int removeHalf() {
        // Rounds down: 5 gives up 2 and keeps 3; 1 gives up nothing.
        int half = quantity / 2;
        quantity -= half;
        if (quantity == 0) clear();
        return half;
    }

    /** Overwrite this slot's content from another slot. */
    public void copyFrom(InventorySlot other) {
        // The acquisition listener is not copied, so each slot keeps reporting to its own
        // inventory.
        this.item = other.item;
        this.quantity = other.quantity;
        this.damage = other.damage;
        acquired();
    }

    /** True when both slots hold the same stackable item. */
    public boolean canStackWith(InventorySlot other) {
        return this.item != null && other.item != null
            && this.item.isStackable() && other.item.isStackable()
            && this.item.canStackWith(other.item);
    }

    public boolean isEmpty() { return item == null; }
}
