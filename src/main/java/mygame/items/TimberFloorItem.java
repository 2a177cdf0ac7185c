package mygame.items;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.ShellPieceBlock;
import mygame.world.PlacementContext;

/**
 * A timber floor plank. Clicking the side of a plain timber beam lays the floor in the
 * cell above the beam.
 */
public class TimberFloorItem extends Item {

    public TimberFloorItem() {
        super("timberFloor", Blocks.TIMBER_FLOOR);
    }

    /** Clicking the side of a joist with a free cell above places the floor above it. */
    @Override
    public int[] targetCell(PlacementContext ctx, int[] out) {
        // Top and bottom clicks, non-joists, and an occupied cell above all keep the default
        // target cell.
        if (!ctx.clickedHorizontalFace() && isJoist(ctx) && topFree(ctx)) {
            out[0] = ctx.clickedX; out[1] = ctx.clickedY + 1; out[2] = ctx.clickedZ;
            return out;
        }
        return super.targetCell(ctx, out);
    }

    private static boolean topFree(PlacementContext ctx) {
        Block above = ctx.blockAt(ctx.clickedX, ctx.clickedY + 1, ctx.clickedZ);
        return above == null || above.isDisplaceable();
    }

    /** Only the middle-slot timber beams count as joists. */
    private static boolean isJoist(PlacementContext ctx) {
        Object clicked = ctx.clickedBlock();
        // This is an identity check, so low and high beams and sills never act as joists.
        return clicked == Blocks.TIMBER_BEAM_X || clicked == Blocks.TIMBER_BEAM_Z;
    }

    /**
     * Returns the same block this item places.
     */
    public static ShellPieceBlock deck() {
        return Blocks.TIMBER_FLOOR;
    }
}
