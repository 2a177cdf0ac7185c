package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.WoodPostBlock;
import mygame.world.PlacementContext;

/**
 * A hewn beam with twelve poses: beam or sill, lying along X or Z, in the low, middle
 * or high slot of the cell. Clicking the side of a wood post whose top cell is free
 * places the beam on top of the post (see {@link #targetCell}).
 */
public class TimberBeamItem extends Item {

    private static final List<Block> RING = List.of(
            Blocks.TIMBER_BEAM_X_LOW,    Blocks.TIMBER_BEAM_X,    Blocks.TIMBER_BEAM_X_HIGH,
            Blocks.TIMBER_BEAM_Z_LOW,    Blocks.TIMBER_BEAM_Z,    Blocks.TIMBER_BEAM_Z_HIGH,
            Blocks.TIMBER_SILL_X_LOW,    Blocks.TIMBER_SILL_X,    Blocks.TIMBER_SILL_X_HIGH,
            Blocks.TIMBER_SILL_Z_LOW,    Blocks.TIMBER_SILL_Z,    Blocks.TIMBER_SILL_Z_HIGH);

    public TimberBeamItem() {
        super("timberBeam", Blocks.TIMBER_BEAM_X);
    }

    @Override
    public List<Block> ring(PlacementContext ctx) { return RING; }

    @Override
    public int autoPose(PlacementContext ctx) {
        boolean alongZ = ctx.lookingAlongZ();
        // Adding 2 selects the sill rows of the ring, and adding 1 selects the Z rows.
        int pose = (plate(ctx) ? 2 : 0) + (alongZ ? 1 : 0);
        // Each group of three is low, middle and high. For example, a sill along Z with aimedThird
        // 1 gives (2+1)*3 + 2 = 11, TIMBER_SILL_Z_HIGH.
        return pose * 3 + (ctx.aimedThird(!alongZ) + 1);
    }

    /** Sill pose when placed onto a post top, when the top face was clicked, or when a
     *  side face was clicked in its lower half. */
    private static boolean plate(PlacementContext ctx) {
        // Checked first, so a side click on a post gives a sill even in the upper half of the
        // face.
        if (ontoPostTop(ctx)) return true;
        if (ctx.clickedHorizontalFace()) return ctx.clickedTop();
        return ctx.localY < 0.5f;
    }

    /** Whether a side face of a wood post was clicked and the cell above the post is free. */
    static boolean ontoPostTop(PlacementContext ctx) {
        if (ctx.clickedHorizontalFace()) return false;
        if (!(ctx.clickedBlock() instanceof WoodPostBlock)) return false;
        Block above = ctx.blockAt(ctx.clickedX, ctx.clickedY + 1, ctx.clickedZ);
        // A null block above counts as free, like a displaceable one.
        return above == null || above.isDisplaceable();
    }

    @Override
    public int[] targetCell(PlacementContext ctx, int[] out) {
        // Onto a post: the beam goes into the cell above the post.
        if (ontoPostTop(ctx)) {
            out[0] = ctx.clickedX; out[1] = ctx.clickedY + 1; out[2] = ctx.clickedZ;
            return out;
        }
        return super.targetCell(ctx, out);
    }
}
