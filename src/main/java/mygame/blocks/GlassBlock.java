/*
 * Registers the glass cube with its own atlas cells; it takes 0.45 seconds to break and drops the
 * glass item.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/**
 * Clear glass: it neither occludes nor blocks sight.
 */
public final class GlassBlock extends Block {
    public GlassBlock() {
        // The arguments are the top, bottom and side atlas cells, then the atlas path.
        super("glass", new int[] {1, 1}, new int[] {1, 0}, new int[] {0, 0},
                "Textures/Blocks/glassAtlas.png");
    }

    @Override public float getBreakDuration() { return 0.45f; }
    @Override public boolean isOccluding() { return false; }
    @Override public boolean blocksSight() { return false; }
    @Override public Item createDrop() { return Items.GLASS; }
}
