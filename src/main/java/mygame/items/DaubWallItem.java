package mygame.items;

import mygame.blocks.Blocks;

/** A slab of wattle and daub. */
public class DaubWallItem extends Item {
    /**
     * Carries Blocks.DAUB_WALL; unlike DaubPanelItem it has no ring override.
     */
    public DaubWallItem() { super("daubWall", Blocks.DAUB_WALL); }
}
