/*
 * A placed lantern that uses the LANTERN render shape and the torch atlas. It does not occlude and
 * is not a solid obstacle. It takes 0.4 seconds to break and drops a lantern item.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** A lantern placed in the world. */
public class LanternBlock extends Block {

    /** Height of the flame, in block units. */
    public static final float FLAME_HEIGHT = 0.34f;

    public LanternBlock() {
        super("lantern", new int[]{0, 0}, new int[]{1, 0}, new int[]{1, 0},
                "Textures/Blocks/torchAtlas.png");
    }

    @Override public float getBreakDuration() { return 0.4f; }
    @Override public boolean isOccluding() { return false; }
    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.LANTERN; }
    @Override public boolean isSolidObstacle() { return false; }

    @Override public Item createDrop() { return Items.LANTERN; }

}
