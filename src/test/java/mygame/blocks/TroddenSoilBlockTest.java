/*
 * Two checks on TRODDEN_SOIL: a sapling may be placed on it, and FarmManager.till refuses it and
 * asks the lore manager for the trodden-ground hint.
 */
package mygame.blocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import org.junit.jupiter.api.Test;

import mygame.ChunkManager;
import mygame.Main;
import mygame.farm.FarmManager;
import mygame.items.Items;
import mygame.lore.LoreManager;
import mygame.world.ChunkData;

/** Trail ground: a sapling roots in it, the hoe will not till it. */
class TroddenSoilBlockTest {
    @Test
    void aSaplingRootsInTroddenSoil() {
        ChunkData data = new ChunkData();
        data.setGen(5, 20, 7, Blocks.TRODDEN_SOIL);
        // The lookup answers only chunk (0, 0), so the sapling at (5, 21, 7) sits directly on the
        // soil written at y 20.
        assertTrue(Items.SAPLING.canPlaceAt((cx, cz) -> cx == 0 && cz == 0 ? data : null, 5, 21, 7));
    }

    @Test
    void theHoeRefusesTroddenSoilAndSaysWhy() {
        // A one-element array lets the anonymous override set a flag the test can read.
        boolean[] hinted = {false};
        Main main = new Main() {
            final LoreManager lore = new LoreManager(null, null) {
                @Override public void speakTroddenGroundHint() { hinted[0] = true; }
            };
            @Override public LoreManager getLoreManager() { return lore; }
        };
        // Trodden soil is a SoilBlock, so it has to be told apart from plain soil.
        ChunkManager chunks = new ChunkManager(main, null) {
            // Every cell at y 20 is trodden soil and every other cell is null.
            @Override public Block getBlockAt(int x, int y, int z) {
                return y == 20 ? Blocks.TRODDEN_SOIL : null;
            }
        };
        assertFalse(new FarmManager(main, chunks, 7L).till(new Vector3f(5, 20, 7)));
        assertTrue(hinted[0]);
    }
}
