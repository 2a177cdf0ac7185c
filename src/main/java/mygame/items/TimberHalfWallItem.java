package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/** Six variants (three slots × two run directions). Stacking onto an existing wall piece
 *  uses the pose the context picks for it; otherwise the look direction and the aimed
 *  third choose the variant. */
public class TimberHalfWallItem extends Item {
    private static final List<Block> RING = List.of(
            Blocks.TIMBER_HALF_WALL_LOW, Blocks.TIMBER_HALF_WALL, Blocks.TIMBER_HALF_WALL_HIGH,
            Blocks.TIMBER_HALF_WALL_Z_LOW, Blocks.TIMBER_HALF_WALL_Z, Blocks.TIMBER_HALF_WALL_Z_HIGH);

    @Override public List<Block> ring(PlacementContext ctx) { return RING; }

    @Override
    public int autoPose(PlacementContext ctx) {
        int stacked = ctx.stackedWallPose(RING);
        // A negative result means no stacking pose applies, so the look direction decides.
        if (stacked >= 0) return stacked;
        boolean alongZ = ctx.lookingAlongZ();
        // Indexes 0..2 are X runs and 3..5 are Z runs. For example, along Z with aimedThird -1
        // gives 3, TIMBER_HALF_WALL_Z_LOW.
        return (alongZ ? 3 : 0) + (ctx.aimedThird(!alongZ) + 1);
    }

    public TimberHalfWallItem() {
        super("timberHalfWall", Blocks.TIMBER_HALF_WALL);
    }
}
