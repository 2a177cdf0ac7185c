package mygame.blocks;

/** The filled variant of the trough. */
public class TroughFullBlock extends TroughBlock {
    public TroughFullBlock() {
        // Only the top tile changes. Interaction, shell and drop are inherited, so breaking it
        // drops an ordinary trough.
        super("troughFull", FULL_TOP);
    }
}
