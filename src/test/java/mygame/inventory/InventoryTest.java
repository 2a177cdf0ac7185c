/*
 * Checks that adding a stick and a fishing rod puts the stick onto an existing stack past the
 * hotbar, leaving the only empty slot for the rod.
 */
package mygame.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mygame.items.Items;
import org.junit.jupiter.api.Test;

class InventoryTest {

    @Test
    void aStackHeldInTheBackpackTakesItsNameSoTheLastHotbarSlotStaysForTheTool() {
        Items.init();
        // The one slot past the hotbar, index HOTBAR_SIZE, holds the stick stack.
        Inventory inventory = new Inventory(Inventory.HOTBAR_SIZE + 1);
        // Starting at 1 leaves slot 0 as the only empty slot.
        for (int i = 1; i < Inventory.HOTBAR_SIZE; i++) {
            inventory.getSlots().get(i).setItem(Items.FISHING_ROD);
            inventory.getSlots().get(i).setQuantity(1);
        }
        inventory.getSlots().get(Inventory.HOTBAR_SIZE).setItem(Items.STICK);
        inventory.getSlots().get(Inventory.HOTBAR_SIZE).setQuantity(3);

        assertTrue(inventory.addItems(List.of(Items.STICK, Items.FISHING_ROD)));
        // Three existing sticks plus one added makes 4.
        assertEquals(4, inventory.getSlots().get(Inventory.HOTBAR_SIZE).getQuantity());
        assertEquals(Items.FISHING_ROD, inventory.getItem(0));
    }
}
