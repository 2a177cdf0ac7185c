/*
 * Worn armor seen per piece: read, unequip and a total reduction; equipping from a slot refuses
 * unless an implementation overrides it.
 */
package mygame.inventory;

import mygame.items.ArmorPiece;
import mygame.items.Item;

/** Narrow worn-armor view. */
public interface ArmorSlot {

    Item getWornArmor(ArmorPiece piece);

    boolean unequipArmor(ArmorPiece piece);

    default boolean equipArmorFromSlot(int inventorySlot, ArmorPiece piece) {
        return false;
    }

    float totalArmorReduction();
}
