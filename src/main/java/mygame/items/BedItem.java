package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/** Places a timber bed. */
public final class BedItem extends Item {
    /**
     * The first foot-half block serves as this item's default block.
     */
    public BedItem() { super("timberBed", Blocks.BED_FEET[0]); }

    @Override public List<Block> ring(PlacementContext context) {
        return List.of(Blocks.BED_FEET);
    }

    /** Picks the bed's pose from the face the player is looking at. */
    @Override public int autoPose(PlacementContext context) {
        // Every look face maps to a pose, so placement always gets one. Faces not listed fall to
        // pose 3.
        return switch (context.lookFace) {
            case 0 -> 1;
            case 4 -> 2;
            case 5 -> 0;
            default -> 3;
        };
    }

    /** Places the bed's partner half in the neighbouring cell. */
    @Override public void onPlaced(mygame.Main app, Vector3f position) {
        // Acts only if a bed half now sits at the position. The partner goes at the offset that
        // half reports, at the same height and with the same placement offset.
        if (app.getChunkManager().getBlockAt(position) instanceof BedBlock bed) {
            app.getChunkManager().placeBlockAt(position.add(bed.partnerX(), 0, bed.partnerZ()),
                                               bed.partner(), app.getChunkManager().placementOffset(position));
        }
    }

    @Override public String provenanceLine() {
        return "A timber bed with wool bedding. Right-click at night to sleep until morning.";
    }
}
