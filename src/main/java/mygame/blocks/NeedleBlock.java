package mygame.blocks;

/** Conifer needles: the leaf drops, without any fruit. */
public class NeedleBlock extends LeafBlock {

    public NeedleBlock() {
        super("needle", "Textures/Blocks/needleAtlas.png");
    }

    /**
     * Both zero, so addFruit() never adds fruit; the stick and sapling chances are inherited.
     */
    @Override protected double appleChance() { return 0.0; }
    @Override protected double pearChance() { return 0.0; }
}
