package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.ChipboardPanelBlock;
import mygame.world.PlacementContext;

/** A stack of pressed-wood sheets, placed as a floor, ceiling or wall panel;
 *  the ring offers FLOOR, CEILING and then the four walls. */
public class ChipboardItem extends Item {
    public ChipboardItem() { super("chipboard", null); }

    /**
     * Needed because the constructor passes no block; placement goes through ring and autoPose.
     */
    @Override public boolean placesBlock() { return true; }

    private static final java.util.List<Block> RING = java.util.List.of(
            Blocks.CHIPBOARD_FLOOR, Blocks.CHIPBOARD_CEILING,
            Blocks.CHIPBOARD_WALL_NEG_X, Blocks.CHIPBOARD_WALL_POS_X,
            Blocks.CHIPBOARD_WALL_NEG_Z, Blocks.CHIPBOARD_WALL_POS_Z);
    @Override public java.util.List<Block> ring(PlacementContext ctx) { return RING; }
    @Override public int autoPose(PlacementContext ctx) {
        // A pose taken from a stacked neighbouring panel wins; negative means none.
        int stacked = ctx.stackedWallPose(RING);
        if (stacked >= 0) return stacked;
        // indexOf gives -1 when the face maps to no ring entry.
        int i = RING.indexOf(blockForFace(ctx.faceNormal));
        return i < 0 ? 0 : i;    // unknown faces fall back to the floor
    }
    @Override public Block blockForFace(Vector3f faceNormal) {
        return ChipboardPanelBlock.forFace(faceNormal);
    }
}
