package mygame.items;

import mygame.blocks.Blocks;

/** A wood log item; sets down as the log block. */
public class LogItem extends Item {

    public LogItem() {
        // The name logBlock also sets the held and ground model paths.
        super("logBlock", Blocks.LOG);
    }

    /** Shown as "Log" rather than the derived "Log block". */
    @Override public String getDisplayName() { return "Log"; }


}
