/*
 * Defines a sand block with tile {1, 0} on top and bottom and {0, 0} on sides; it breaks in 1.5
 * seconds and drops sand.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class SandBlock extends Block {
    public SandBlock() {
        super("sand", new int[]{1, 0}, new int[]{1, 0}, new int[]{0, 0},
                "Textures/Blocks/sandAtlas.png");
    }

    @Override public Item createDrop() { return Items.SAND; }
    @Override public float getBreakDuration() { return 1.5f; }
    @Override public boolean isBiteable() { return true; }
}
