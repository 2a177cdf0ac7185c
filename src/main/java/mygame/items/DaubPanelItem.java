package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.ChunkData;
import mygame.world.PlacementContext;

/** A daub panel filling a timber bay. The ring holds three positions for
 *  each of the X- and Z-aligned panels; the starting pose follows
 *  neighbouring timber, and otherwise the view direction and aim. */
public class DaubPanelItem extends Item {
    public DaubPanelItem() { super("daubPanel", Blocks.DAUB_PANEL_X); }

    private static final java.util.List<Block> RING = java.util.List.of(
            Blocks.DAUB_PANEL_X_LOW, Blocks.DAUB_PANEL_X, Blocks.DAUB_PANEL_X_HIGH,
            Blocks.DAUB_PANEL_Z_LOW, Blocks.DAUB_PANEL_Z, Blocks.DAUB_PANEL_Z_HIGH);
    @Override public java.util.List<Block> ring(PlacementContext ctx) { return RING; }
    @Override public int autoPose(PlacementContext ctx) {
        int stacked = ctx.stackedWallPose(RING);
        if (stacked >= 0) return stacked;
        // Index is facing * 3 + aimedThird + 1, so aimedThird must give -1..1 to stay within the
        // ring; facing 1 with 0 gives 4, DAUB_PANEL_Z.
        return facing(ctx) * 3 + (ctx.aimedThird(facing(ctx) == 0) + 1);
    }
    /** 0 = X-aligned panel, 1 = Z-aligned. Timber on only one axis decides;
     *  otherwise the view direction does. */
    private int facing(PlacementContext ctx) {
        boolean xNeighbour = isTimber(ctx, -1, 0) || isTimber(ctx, 1, 0);
        boolean zNeighbour = isTimber(ctx, 0, -1) || isTimber(ctx, 0, 1);
        // Timber on both axes or on neither leaves the view direction to decide.
        if (xNeighbour != zNeighbour) return xNeighbour ? 0 : 1;
        // Looking along Z picks the X-aligned panel.
        return ctx.lookingAlongZ() ? 0 : 1;
    }
    private static boolean isTimber(PlacementContext ctx, int dx, int dz) {
        Block b = ctx.blockAt(ctx.placeX() + dx, ctx.placeY(), ctx.placeZ() + dz);
        if (b == null) return false;
        // Besides the named timber, any occluding solid cube whose shell reaches 1 at faceHi index
        // 3 counts.
        return b == Blocks.WOOD_POST
                || b == Blocks.DAUB_PANEL_X || b == Blocks.DAUB_PANEL_Z
                || b == Blocks.TIMBER_BEAM_X || b == Blocks.TIMBER_BEAM_Z
                || b == Blocks.TIMBER_SILL_X || b == Blocks.TIMBER_SILL_Z
                || (b.isOccluding() && b.isSolidObstacle()
                    && b.getRenderShape() == Block.RenderShape.CUBE
                    && ChunkData.faceHi(b.getShapeShell(), 3) == 1f);
    }
}
