/*
 * Declares the channel as a pipe block with its own atlas that drops the channel item.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class ChannelBlock extends PipeBlock {

    public ChannelBlock() {
        super("channel", "Textures/Blocks/channelAtlas.png", false);
    }

    @Override
    public Item createDrop() {
        return Items.CHANNEL;
    }
}
