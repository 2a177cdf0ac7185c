package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

public class FenceBlock extends Block {

    public FenceBlock() {
        super("fence", new int[]{0, 1}, new int[]{0, 1}, new int[]{0, 0}, "Textures/Blocks/fenceAtlas.png");
    }

    /** The height band the rails span. */
    public static final float RAIL_LOW = 0.28f;
    public static final float RAIL_HIGH = 0.74f;

    @Override
    public RenderShape getRenderShape() {
        return RenderShape.FENCE;
    }

    /**
     * A fence joins another fence, or a solid whose shell reaches its rail band.
     * Everything else terminates it.
     */
    @Override
    public boolean linksWith(Block other) {
        if (other == null) return false;
        if (other instanceof FenceBlock) return true;
        // Only solid cubes that are not ground cover are considered; fences are handled above.
        if (!other.isSolidObstacle() || other.isGroundCover()
                || other.getRenderShape() != RenderShape.CUBE) {
            return false;
        }
        // Judged by the shell, not isOccluding(): the neighbour must reach the rail band.
        int shell = other.getShapeShell();
        // The bounds read from faces 2 and 3 must cover the whole rail band, so a shell spanning 0
        // to 0.5 fails the upper bound and ends the fence.
        return ChunkData.faceLo(shell, 2) <= RAIL_LOW
                && ChunkData.faceHi(shell, 3) >= RAIL_HIGH;
    }

    @Override
    public boolean isOccluding() {
        return false;
    }

    @Override
    public Item createDrop() {
        return Items.FENCE;
    }

    @Override
    public float getBreakDuration() {
        return 1.0f;
    }
}
