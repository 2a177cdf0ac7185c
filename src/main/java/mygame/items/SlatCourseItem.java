package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/**
 * Slat course. Places one of two poses from its ring — a low and a high
 * course. The pose is picked from the clicked block and face: clicking along
 * the look axis on an existing course continues its pitch, alternating the
 * level.
 */
public class SlatCourseItem extends Item {

    /** Ring slots. */
    protected static final int LOW = 0;
    /**
     * Slot numbers index RING: LOW is SLAT_COURSE_LOW at 0 and HIGH is SLAT_COURSE_HIGH at 1.
     */
    protected static final int HIGH = 1;

    /** The two poses this item places from. */
    private static final List<Block> RING = List.of(
            Blocks.SLAT_COURSE_LOW,
            Blocks.SLAT_COURSE_HIGH);

    /**
     * Registers as "slatCourse" and places the low pose first.
     */
    public SlatCourseItem() { this("slatCourse", Blocks.SLAT_COURSE_LOW); }

    /** Shared constructor so subclasses can supply their own registry name and
     *  first placed block. */
    protected SlatCourseItem(String name, Block firstPose) {
        super(name, firstPose);
    }

    /**
     * Returns the same two poses whatever the context.
     */
    @Override
    public List<Block> ring(PlacementContext ctx) {
        return RING;
    }

    /** The per-pose blocks; subclasses may override them. */
    protected Block low() { return Blocks.SLAT_COURSE_LOW; }
    protected Block high() { return Blocks.SLAT_COURSE_HIGH; }

    /** The ring slot the clicked block fills, or -1 when the click wasn't on a
     *  course at all. */
    private int clickedLevel(PlacementContext ctx) {
        Block b = ctx.clickedBlock();
        // Identity comparison against the pose blocks; any other block returns -1.
        if (b == low()) return LOW;
        if (b == high()) return HIGH;
        return -1;
    }

    /** True when a course was clicked along the look axis, continuing its
     *  pitch. */
    private boolean continuesThePitch(PlacementContext ctx) {
        return clickedLevel(ctx) >= 0 && ctx.clickedAlongLookAxis();
    }

    @Override
    public int autoPose(PlacementContext ctx) {
        // Along the look axis a LOW course yields HIGH in the target cell, and a HIGH course
        // yields LOW one cell up, so the run climbs.
        if (continuesThePitch(ctx)) {
            // Continue the pitch: alternate the level.
            return clickedLevel(ctx) == LOW ? HIGH : LOW;
        }
        // Clicking another face of a course matches its level.
        int level = clickedLevel(ctx);
        // On any other face of a course, the new course copies its level.
        if (level >= 0) return level;
        // Off a course, a top face gives LOW and a bottom face gives HIGH.
        if (ctx.clickedHorizontalFace()) {
            // Top face -> low, bottom face -> high.
            return ctx.clickedTop() ? LOW : HIGH;
        }
        // On a side face, clicks at or above half height give HIGH. For example, localY 0.7 gives
        // HIGH and 0.3 gives LOW.
        return ctx.localY >= 0.5f ? HIGH : LOW;
    }

    @Override
    public int[] targetCell(PlacementContext ctx, int[] out) {
        // Starts from the default target cell; only the HIGH continuation moves it.
        super.targetCell(ctx, out);
        // Continuing a pitch from the HIGH slot steps the target up one cell.
        if (continuesThePitch(ctx) && clickedLevel(ctx) == HIGH) out[1]++;
        return out;
    }
}
