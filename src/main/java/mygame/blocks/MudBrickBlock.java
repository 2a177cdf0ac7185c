/*
 * A biteable mud brick cube that drops the mud brick item and takes 2.0 seconds to break, longer
 * than raw mud's 1.5.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class MudBrickBlock extends Block {
    public MudBrickBlock() {
        super("mud_brick", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/mudBrickAtlas.png");
    }

    @Override
    public Item createDrop() {
        return Items.MUD_BRICK;
    }

    @Override
    public float getBreakDuration() {
        return 2.0f;
    }

    @Override public boolean isBiteable() { return true; }
}
