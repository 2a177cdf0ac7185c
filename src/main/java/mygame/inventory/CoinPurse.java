package mygame.inventory;

import mygame.items.CoinItem;

/** Coins kept outside the inventory bag. */
public final class CoinPurse {

    private int coins;

    /** Spendable coins currently in the purse. */
    public int count() {
        return coins;
    }

    /** Adds a positive amount; other amounts are ignored. */
    public void add(int amount) {
        if (amount > 0) {
            coins += amount;
        }
    }

    /** Removes an exact amount, never leaving the purse overdrawn. */
    public boolean spend(int amount) {
        // Zero and negative amounts are rejected, so spend can never raise the balance.
        if (amount <= 0 || coins < amount) {
            return false;
        }
        coins -= amount;
        return true;
    }

    /** Empties the purse and returns the amount taken. */
    public int takeAll() {
        int taken = coins;
        coins = 0;
        return taken;
    }

    /** Moves a coin stack from a slot into the purse; other items are left alone. */
    public boolean collect(InventorySlot slot) {
        if (slot == null || slot.isEmpty() || !CoinItem.is(slot.getItem())) {
            return false;
        }
        int amount = slot.getQuantity();
        // A stack with no positive quantity is left untouched and reported as not collected.
        if (amount <= 0) {
            return false;
        }
        slot.removeQuantity(amount);
        add(amount);
        return true;
    }

    /**
     * Moves coins held in the inventory into the purse.
     *
     * @return amount transferred
     */
    public int absorb(Inventory inventory) {
        if (inventory == null) {
            return 0;
        }
        int held = inventory.countItem("coin");
        // Coins are credited only after the removal succeeds, so a failed removal never duplicates
        // coins.
        if (held <= 0 || !inventory.removeItem("coin", held)) {
            return 0;
        }
        coins += held;
        return held;
    }
}
