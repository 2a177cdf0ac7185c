/*
 * Checks that CompostBinBlock.originOf maps any cell of a 2x2 bin to the bin's lowest corner even
 * when two bins touch, using a lambda world of bin blocks over x 4..7 and z 7..8 at y 64.
 */
package mygame.blocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class CompostBinBlockTest {
    @Test
    void eachOfTwoBinsSideBySideFindsItsOwnOrigin() {
        // Bin A covers x 4..5 and bin B x 6..7, both over z 7..8.
        CompostBinBlock.Cells world = (x, y, z) ->
                x >= 4 && x <= 7 && z >= 7 && z <= 8 && y == 64 ? Blocks.COMPOST_BIN : null;
        assertArrayEquals(new int[]{4, 64, 7}, CompostBinBlock.originOf(world, 5, 64, 8));
        assertArrayEquals(new int[]{6, 64, 7}, CompostBinBlock.originOf(world, 6, 64, 8));
        // Bin B's far corner must resolve to x 6, not to 4, the start of the four-wide run of bin
        // cells.
        assertArrayEquals(new int[]{6, 64, 7}, CompostBinBlock.originOf(world, 7, 64, 7));
    }
}
