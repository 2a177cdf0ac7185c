package mygame.blocks;

/**
 * A water pipe in one of two bores, thin or thick. Pipes link with other
 * pipes of either bore and with water vessels.
 */
public class PipeBlock extends Block {

    private final float radius;
    private final float height;
    /** Cost for water to cross one block of this bore. */
    private final int hopCost;
    private final boolean thick;

    /**
     * @param thick true for the wide bore, false for the thin one
     */
    public PipeBlock(String name, String atlasPath, boolean thick) {
        // The top uses tile {1, 0}; the bottom and sides use {0, 0}.
        super(name, new int[] {1, 0}, new int[] {0, 0}, new int[] {0, 0}, atlasPath);
        this.thick = thick;
        // Read through pipeRadius and pipeHeight: the thick bore is 0.30 by 0.46 and the thin bore
        // is 0.15 by 0.28.
        this.radius = thick ? 0.30f : 0.15f;
        this.height = thick ? 0.46f : 0.28f;
        // For example, water crossing three thin blocks costs 6, and crossing three thick blocks
        // costs 3.
        this.hopCost = thick ? 1 : 2;        // the thick bore is cheaper to cross
    }

    public boolean isThick() { return thick; }

    /** Cost to cross one block of this bore (1 for thick, 2 for thin). */
    public int hopCost() { return hopCost; }

    @Override public boolean isSolidObstacle()    { return false; }
    @Override public boolean isOccluding()        { return false; }
    @Override public float   getBreakDuration()   { return thick ? 1.1f : 0.8f; }
    @Override public boolean isWearable()         { return false; }
    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.PIPE; }
    @Override public float pipeRadius() { return radius; }
    @Override public float pipeHeight() { return height; }

    /** Links to other pipes and to water vessels. */
    @Override public boolean linksWith(Block other) {
        // Bore is not compared, so thin and thick pipes join each other.
        return other instanceof PipeBlock || other instanceof WaterVesselBlock;
    }
}
