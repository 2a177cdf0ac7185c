package mygame.items;

import mygame.blocks.Blocks;

/** Mud brick block item. */
public class MudBrickItem extends Item {
    /**
     * Registers as "mudBrick" and places Blocks.MUD_BRICK.
     */
    public MudBrickItem() { super("mudBrick", Blocks.MUD_BRICK); }
}
