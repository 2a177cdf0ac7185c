package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.TimberBraceBlock;
import mygame.world.PlacementContext;

/**
 * A diagonal brace with four foot faces, each in three slots. Clicking an existing brace
 * continues its run one cell up along the rise (see {@link #targetCell}).
 */
public class TimberBraceItem extends Item {

    /**
     * Rows follow foot faces 0, 1, 4 and 5. Each row holds three slots, with the named middle-slot
     * brace in the centre.
     */
    private static final List<Block> RING = List.of(
            Blocks.brace(0, Blocks.OFF_LOW), Blocks.BRACE_NEG_X, Blocks.brace(0, Blocks.OFF_HIGH),
            Blocks.brace(1, Blocks.OFF_LOW), Blocks.BRACE_POS_X, Blocks.brace(1, Blocks.OFF_HIGH),
            Blocks.brace(4, Blocks.OFF_LOW), Blocks.BRACE_NEG_Z, Blocks.brace(4, Blocks.OFF_HIGH),
            Blocks.brace(5, Blocks.OFF_LOW), Blocks.BRACE_POS_Z, Blocks.brace(5, Blocks.OFF_HIGH));

    public TimberBraceItem() {
        super("timberBrace", Blocks.BRACE_NEG_X);
    }

    @Override
    public String getDropPath() { return "Textures/Icons/timberBrace_drop.png"; }

    @Override
    public List<Block> ring(PlacementContext ctx) { return RING; }

    @Override
    public int autoPose(PlacementContext ctx) {
        // Continuing a run: keep the clicked brace's pose.
        TimberBraceBlock run = clickedBrace(ctx);
        if (run != null) {
            int i = RING.indexOf(run);
            // indexOf gives -1 for a brace that isn't in the ring, so this falls back to pose 0.
            return i < 0 ? 0 : i;
        }
        // Otherwise the foot faces away from the clicked side face, or from the look direction.
        int foot = !ctx.clickedHorizontalFace() && ctx.faceNormal != null
                ? opposite(faceOfNormal(ctx.faceNormal)) : opposite(ctx.lookFace);
        // poseFor returns the middle of the foot's row, and aimedThird shifts within it. For
        // example, foot face 1 gives 4, and aimedThird -1 then gives 3.
        return poseFor(foot) + ctx.aimedThird(foot == 0 || foot == 1);
    }

    @Override
    public int[] targetCell(PlacementContext ctx, int[] out) {
        // Clicking a brace places the next one a cell up along its rise, if that cell is free.
        if (continuesARun(ctx, out)) return out;
        return super.targetCell(ctx, out);
    }

    /** The clicked block when it is a brace, otherwise null. */
    private static TimberBraceBlock clickedBrace(PlacementContext ctx) {
        return ctx.clickedBlock() instanceof TimberBraceBlock b ? b : null;
    }

    private static boolean continuesARun(PlacementContext ctx, int[] out) {
        TimberBraceBlock run = clickedBrace(ctx);
        if (run == null) return false;
        int rise = opposite(run.footFace());
        // The next brace sits one cell up and one cell toward the rise face. Faces pair as 0/1 and
        // 4/5, so opposite flips the low bit; foot 0 gives rise 1, so x+1.
        out[0] = ctx.clickedX + (rise == 1 ? 1 : rise == 0 ? -1 : 0);
        out[1] = ctx.clickedY + 1;
        out[2] = ctx.clickedZ + (rise == 5 ? 1 : rise == 4 ? -1 : 0);
        Block there = ctx.blockAt(out[0], out[1], out[2]);
        // A null target block counts as free, like a displaceable one.
        return there == null || there.isDisplaceable();
    }

    /** The horizontal face index a block normal points to. */
    private static int faceOfNormal(Vector3f n) {
        // Faces 0 and 1 are -X and +X, and 4 and 5 are -Z and +Z. Y is never read, since this is
        // only called for side-face clicks.
        if (Math.abs(n.x) > 0.5f) return n.x > 0 ? 1 : 0;
        return n.z > 0 ? 5 : 4;
    }

    /** The face opposite the given one. */
    private static int opposite(int face) { return face ^ 1; }

    /** The ring index of the middle-slot brace with the given foot face. */
    private static int poseFor(int footFace) {
        TimberBraceBlock want = Blocks.brace(footFace);
        for (int i = 0; i < RING.size(); i++) if (RING.get(i) == want) return i;
        // Falls back to index 1, the middle-slot -X brace.
        return 1;
    }
}
