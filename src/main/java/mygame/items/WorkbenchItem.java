package mygame.items;

import mygame.blocks.Blocks;

/** The workbench, placed from inventory as the workbench block. */
public class WorkbenchItem extends Item {

    public WorkbenchItem() {
        super("workbench", Blocks.WORKBENCH);
    }
}
