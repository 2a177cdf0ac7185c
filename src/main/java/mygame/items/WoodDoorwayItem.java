package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.WoodDoorwayBlock;
import mygame.world.BlockTargeting;
import mygame.world.PlacementContext;

/**
 * The wooden doorway. Places as a PAIR: the lower door piece at the targeted cell and
 * the top piece directly above, both sharing the same axis and hinge side. The cell
 * above must be placeable.
 *
 * <p><b>The pose ring.</b> Four shut-door variants: two axes, each plain or flipped.
 *
 * <p><b>Axis.</b> Read off the wall via {@link BlockTargeting#wallMask}.
 */
public class WoodDoorwayItem extends Item {

    /**
     * Blocks.DOOR_SHUT is the block this item stands for, and it is also the first entry of the
     * ring.
     */
    public WoodDoorwayItem() {
        super("woodDoorway", Blocks.DOOR_SHUT);
    }

    @Override
    public String getDisplayName() {
        return "Wooden Door";
    }

    @Override
    public List<Block> ring(PlacementContext ctx) {
        // The two unflipped variants come first, then their flipped forms in the same axis order.
        return List.of(Blocks.DOOR_SHUT, Blocks.DOOR_SHUT_Z,
                Blocks.DOOR_SHUT_FLIPPED, Blocks.DOOR_SHUT_Z_FLIPPED);
    }

    @Override
    public int autoPose(PlacementContext ctx) {
        // With no world there is no wall to read, so the mask is 0 and the look face decides.
        int mask = ctx.world == null ? 0
                : BlockTargeting.wallMask(ctx.world, ctx.targetX(), ctx.targetY(), ctx.targetZ());
        // A wall in the low two mask bits picks pose 0, one in the next two bits pose 1.
        if ((mask & 3) != 0) {
            return 0;
        } else if ((mask & 0xc) != 0) {
            return 1;
        }
        // No wall to read off: the look face decides.
        return ctx.lookFace == 0 || ctx.lookFace == 1 ? 1 : 0;
    }

    @Override
    public boolean canPlaceAt(Main app, Vector3f worldPos) {
        ChunkManager cm = app.getChunkManager();
        if (cm == null) return false;
        // Only the cell for the top piece is tested here.
        return cm.isPlaceableAt(worldPos.add(0, 1, 0));
    }

    @Override
    public void onPlaced(Main app, Vector3f worldPos) {
        ChunkManager cm = app.getChunkManager();
        if (cm == null) return;
        // The top cell keeps the lower piece's axis AND hinge side. Read them from the
        // placed block when it is a doorway; otherwise derive the axis from the wall
        // and leave it unflipped.
        boolean axisX;
        boolean flipped;
        // If the lower cell already holds a doorway in the chosen pose, keep its axis and hinge
        // side so the pair matches.
        if (cm.getBlockAt(worldPos) instanceof WoodDoorwayBlock pose) {
            axisX = pose.isAxisX();
            flipped = pose.isFlipped();
        } else {
            axisX = wallRunsAlongX(cm, worldPos);
            flipped = false;
        }
        // The second argument is the only one that differs between the lower piece and the top
        // piece.
        cm.placeBlockAt(worldPos, WoodDoorwayBlock.variant(false, false, axisX, flipped));
        // The top piece reuses the lower cell's placement offset, so both pieces line up.
        cm.placeBlockAt(worldPos.add(0, 1, 0),
                WoodDoorwayBlock.variant(false, true, axisX, flipped), cm.placementOffset(worldPos));
    }

    /**
     * Whether the wall at {@code worldPos} runs along X (true) or along Z (false),
     * read off the occluding blocks beside the cell. With no neighbours either way,
     * X is assumed.
     */
    private static boolean wallRunsAlongX(ChunkManager cm, Vector3f worldPos) {
        // Math.floor rather than a cast, so -0.5 maps to cell -1 and not 0.
        int wx = (int) Math.floor(worldPos.x);
        int wy = (int) Math.floor(worldPos.y);
        int wz = (int) Math.floor(worldPos.z);
        boolean alongX = occludes(cm.getBlockAt(wx - 1, wy, wz))
                || occludes(cm.getBlockAt(wx + 1, wy, wz));
        boolean alongZ = occludes(cm.getBlockAt(wx, wy, wz - 1))
                || occludes(cm.getBlockAt(wx, wy, wz + 1));
        // A wall on both axes, or on neither, counts as running along X.
        return alongX || !alongZ;
    }

    private static boolean occludes(Block b) {
        return b != null && b.isOccluding();
    }
}
