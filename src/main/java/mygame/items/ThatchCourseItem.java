/*
 * Thatch version of the slat course item, overriding its ring and the low and high hooks with the
 * thatch course blocks.
 */
package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/** Thatch course item; the pose selects the low or high slot. */
public class ThatchCourseItem extends SlatCourseItem {

    /**
     * Index 0 is the low slot and index 1 the high one, matching what low() and high() return.
     */
    private static final List<Block> RING = List.of(Blocks.THATCH_COURSE_LOW, Blocks.THATCH_COURSE_HIGH);

    public ThatchCourseItem() {
        super("thatchCourse", Blocks.THATCH_COURSE_LOW);
    }

    @Override
    public List<Block> ring(PlacementContext ctx) {
        return RING;
    }

    @Override
    protected Block low() {
        return Blocks.THATCH_COURSE_LOW;
    }

    @Override
    protected Block high() {
        return Blocks.THATCH_COURSE_HIGH;
    }
}
