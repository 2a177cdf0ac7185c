package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.blocks.Block;
import mygame.world.PlacementContext;

/**
 * A furnishing: a worked item that sets down as one of several furniture poses. All poses are
 * offered in the placement ring; the first is the item's associated block.
 */
public final class FurnitureItem extends Item {

    private final List<Block> poses;

    public FurnitureItem(String name, Block... poses) {
        // An empty poses array throws here; the first pose becomes the associated block, so the
        // item places blocks.
        super(name, poses[0]);
        // List.of copies the array and rejects null poses.
        this.poses = List.of(poses);
    }

    @Override public List<Block> ring(PlacementContext ctx) { return poses; }

    /** Two poses pick by whether the look runs along Z; otherwise the pose follows the looked-at
     *  face. */
    @Override public int autoPose(PlacementContext ctx) {
        if (poses.size() == 2) return ctx.lookingAlongZ() ? 1 : 0;
        // Face codes map to indices 0 to 3; blockFor wraps the result, so index 3 with three poses
        // picks pose 0.
        switch (ctx.lookFace) {
            case 4: return 0;
            case 1: return 1;
            case 5: return 2;
            default: return 3;
        }
    }

    @Override public String provenanceLine() {
        return "Worked timber furniture. Turn to choose its facing before placing.";
    }

    /** Records the placement with the trials progress, when present. */
    @Override public void onPlaced(Main app, Vector3f pos) {
        if (app.getTrialsProgress() != null) {
            app.getTrialsProgress().recordFurnishingPlaced(getName());
        }
    }
}
