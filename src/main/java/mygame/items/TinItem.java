/*
 * Placeable tin ore, registered under the id tinOreBlock and placing the tin-ore block.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class TinItem extends Item {
    public TinItem() {
        super("tinOreBlock", Blocks.TIN_ORE);
    }
}
