package mygame.blocks;

/** Leaf block for young trees. */
public class YoungLeafBlock extends LeafBlock {
    /**
     * All leaf behaviour comes from LeafBlock; only name and atlas are set here.
     */
    public YoungLeafBlock() { super("youngLeaf", "Textures/Blocks/leafAtlas.png"); }
}
