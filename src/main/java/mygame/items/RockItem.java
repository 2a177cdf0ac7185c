package mygame.items;

import mygame.blocks.Blocks;

/** Rock display name is just "Rock". */
public class RockItem extends Item {
    /**
     * Registers as "rockBlock" and places Blocks.ROCK.
     */
    public RockItem() { super("rockBlock", Blocks.ROCK); }
    @Override public String getDisplayName() { return "Rock"; }
}
