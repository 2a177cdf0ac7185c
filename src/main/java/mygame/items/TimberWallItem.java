package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/** Six variants (three slots × two run directions), chosen by the look direction and
 *  the aimed third, or by the stacking pose when placed onto an existing wall piece. */
public final class TimberWallItem extends Item {

    private static final List<Block> RING = List.of(
            Blocks.TIMBER_WALL_LOW, Blocks.TIMBER_WALL, Blocks.TIMBER_WALL_HIGH,
            Blocks.TIMBER_WALL_Z_LOW, Blocks.TIMBER_WALL_Z, Blocks.TIMBER_WALL_Z_HIGH);

    public TimberWallItem() {
        super("timberWall", Blocks.TIMBER_WALL);
    }

    @Override public List<Block> ring(PlacementContext context) { return RING; }

    @Override
    public int autoPose(PlacementContext context) {
        // Stacking onto an existing wall piece takes the pose the context picks for it.
        int stacked = context.stackedWallPose(RING);
        if (stacked >= 0) return stacked;
        boolean alongZ = context.lookingAlongZ();
        // Indexes 0..2 are X runs and 3..5 are Z runs. For example, looking along X with
        // aimedThird 1 gives 2, TIMBER_WALL_HIGH.
        return (alongZ ? 3 : 0) + context.aimedThird(!alongZ) + 1;
    }
}
