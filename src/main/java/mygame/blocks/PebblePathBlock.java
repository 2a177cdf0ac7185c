/*
 * Defines a pebble path block with atlas tile {0, 0} on every face; it breaks in 1.2 seconds,
 * drops gravel and is not wearable.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class PebblePathBlock extends Block {
    public PebblePathBlock() {
        super("pebblePath", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/pebblePathAtlas.png");
    }
    @Override public Item createDrop() { return Items.GRAVEL; }
    @Override public float getBreakDuration() { return 1.2f; }
    @Override public boolean isWearable() { return false; }
}
