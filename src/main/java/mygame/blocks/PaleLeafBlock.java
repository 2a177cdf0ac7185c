/*
 * Declares the pale tree's leaves, setting LeafBlock's apple and pear chance hooks to 0.06 and
 * 0.03.
 */
package mygame.blocks;

/** Leaves of the pale tree. */
public class PaleLeafBlock extends LeafBlock {
    public PaleLeafBlock() {
        super("paleLeaf", "Textures/Blocks/paleLeafAtlas.png");
    }
    @Override protected double appleChance() { return 0.06; }
    @Override protected double pearChance()  { return 0.03; }
}
