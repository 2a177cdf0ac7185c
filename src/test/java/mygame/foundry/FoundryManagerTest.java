/*
 * Checks that using a cooling casting table while holding a worn copper pickaxe counts as handled
 * but changes nothing. The table keeps its phase and cast, and the smelter keeps its molten metal.
 * Main and ChunkManager are stubbed so that only the table and smelter exist, and getPlayer reads
 * the field.
 */
package mygame.foundry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import org.junit.jupiter.api.Test;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.inventory.Inventory;
import mygame.items.Items;

class FoundryManagerTest {
    /**
     * The player is built after main, because Player needs it, so the anonymous Main reads this
     * field when called.
     */
    private Player player;

    @Test
    void aWornToolHeldToACoolingTableLeavesItsCastAndMetalAlone() {
        Main main = new Main() {
            @Override public Player getPlayer() { return player; }
            @Override public void playSfx(String name, Vector3f pos, float volume) {}
        };
        // A casting table at (0, 64, 0) fed by a smelter at (1, 64, 0).
        ChunkManager chunks = new ChunkManager(main, null) {
            // Every cell except the two blocks is empty.
            @Override public Block getBlockAt(int x, int y, int z) {
                if (y != 64 || z != 0) return null;
                return x == 0 ? Blocks.CASTING_TABLE : x == 1 ? Blocks.SMELTER : null;
            }
        };
        player = new Player(main, new Inventory(9));
        FoundryStore store = new FoundryStore();
        CastingRecord table = store.getOrCreateCasting(0, 64, 0);
        table.castItemName = "pickCast";
        table.castDamage = 5;                                   // one pour left in it
        table.phase = CastingRecord.COOLING;
        table.metalId = "copper";
        table.resultItemName = "copperPickHead";
        FoundryRecord smelter = store.getOrCreateFoundry(1, 64, 0);
        smelter.moltenMetalId = "copper";
        smelter.moltenUnits = 6;
        player.getInventory().addItem(Items.COPPER_PICKAXE, 1, 20);

        // true means the interaction was handled, even though nothing changed.
        assertTrue(new FoundryManager(main, chunks, store).interactCastingTable(new Vector3f(0, 64, 0), 0));
        assertEquals(CastingRecord.COOLING, table.phase);
        assertEquals("pickCast", table.castItemName);
        assertEquals(6, smelter.moltenUnits);
    }
}
