/*
 * Builds a Main whose overrides return the test's fields, then checks that right-clicks on STOOK
 * and NEST_BOX reach the pen manager. The overrides read pens and player when they are called, not
 * when Main is built, so setUp can create them afterwards.
 */
package mygame.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.husbandry.PenManager;
import mygame.husbandry.PenRecord;
import mygame.inventory.Inventory;
import mygame.items.Item;

/** A right-click on a stook or a nest box is handed on to the pen manager. */
class PenBlocksTest {
    private PenManager pens;
    private Player player;
    private ChunkManager chunks;
    private Main main;

    @BeforeEach
    void setUp() {
        main = new Main() {
            @Override public PenManager getPenManager() { return pens; }
            @Override public Player getPlayer() { return player; }
            @Override public int getSelectedHotbarIndex() { return 0; }
        };
        // The same ChunkManager is handed to the PenManager, so the pen store it exposes is the
        // one the nest box test fills.
        chunks = new ChunkManager(main, null);
        pens = new PenManager(main, chunks, 7L);
        player = new Player(main, new Inventory(9));
    }

    @Test
    void aStookTakesGreenFodderFromTheHandAndCuresIt() {
        player.getInventory().addItem(Item.getByName("greenFodder"), 5);
        Vector3f at = new Vector3f(3, 10, 4);
        assertTrue(Blocks.STOOK.onInteract(main, at));
        // All five fodder leave the hand in one click.
        assertEquals(0, player.getInventory().countItem("greenFodder"));
        // The assertion message is the actual probe text, so a mismatch shows what was reported.
        assertTrue(pens.probeText(Blocks.STOOK, at).startsWith("STOOK - 5 fodder curing"),
                pens.probeText(Blocks.STOOK, at));
    }

    @Test
    void aNestBoxBesideAHenPenAnswersARightClick() {
        // A hen pen is created at (20, 10, 20), and the nest box is clicked at (22, 10, 21) beside
        // it.
        PenRecord hens = chunks.getPenStore().create(20, 10, 20, 0);
        hens.species = "HEN";
        hens.head = 3;
        assertTrue(Blocks.NEST_BOX.onInteract(main, new Vector3f(22, 10, 21)));
    }
}
