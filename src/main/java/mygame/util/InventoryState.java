/*
 * Mutable holder for one inventory slot's item id, quantity and damage, with damage defaulting to
 * zero in the shorter constructor.
 */
package mygame.util;

public class InventoryState {
	public int slot;
	public String itemId;
	public int quantity;
	public int damage;

	public InventoryState() {
	}

	public InventoryState(int slot, String itemId, int quantity) {
		this(slot, itemId, quantity, 0);
	}

	public InventoryState(int slot, String itemId, int quantity, int damage) {
		this.slot = slot;
		this.itemId = itemId;
		this.quantity = quantity;
		this.damage = damage;
	}
}
