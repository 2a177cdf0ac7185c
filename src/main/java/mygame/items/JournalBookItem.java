package mygame.items;

import mygame.Main;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.lore.NoteRegistry;

/**
 * The field journal: opening it files any carried note pages as read and shows the collected
 * notes.
 */
public final class JournalBookItem extends Item {

    public JournalBookItem() { super("fieldJournal"); }

    /**
     * Kept unstackable even though it has no durability.
     */
    @Override public boolean isStackable() { return false; }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }

    @Override public String provenanceLine() {
        return "Right-click to file carried pages and read your collected notes and ember history.";
    }

    /** Right-click: file any carried pages, then open the book. */
    @Override public boolean useInAir(Main app) {
        // Needs both the journal UI and the note registry; without either nothing is filed and the
        // use is unhandled.
        if (app.getJournalUI() == null || app.getNoteRegistry() == null) return false;
        filePages(app.getPlayer().getInventory(), app.getNoteRegistry());
        app.getJournalUI().openBook();
        return true;
    }

    /** Marks every carried {@link NoteItem} with a known note id as read and clears its slot.
     *  Returns the count of pages filed. */
    public static int filePages(Inventory inventory,
                                NoteRegistry registry) {
        int filed = 0;
        // Slots are cleared in place while iterating, and each slot adds its full quantity, so a
        // stack of 3 pages counts 3.
        for (InventorySlot slot : inventory.getSlots()) {
            if (!(slot.getItem() instanceof NoteItem page)) continue;
            // Filing keys on the page's note id.
            if (NoteRegistry.byId(page.getNoteId()) != null) {
                // Pages with an unknown id are skipped and stay carried.
                registry.markRead(page.getNoteId()); filed += slot.getQuantity(); slot.clear();
            }
        }
        return filed;
    }
}
