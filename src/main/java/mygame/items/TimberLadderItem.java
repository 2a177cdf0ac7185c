package mygame.items;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.ShellPieceBlock;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;
import mygame.world.PlacementContext;

/**
 * A ladder mounted on one of four side faces. It can only be placed where it is held:
 * against a full wall face, or on top of a ladder below with the same mount face.
 */
public class TimberLadderItem extends Item {

    /**
     * Order is mount faces 0, 1, 4 and 5, the same order autoPose and canPlaceAt probe.
     */
    private static final List<Block> RING =
            List.of(Blocks.LADDER_NEG_X, Blocks.LADDER_POS_X, Blocks.LADDER_NEG_Z, Blocks.LADDER_POS_Z);

    public TimberLadderItem() {
        super("timberLadder", Blocks.LADDER_NEG_X);
    }

    @Override
    public String getDropPath() { return "Textures/Icons/timberLadder_drop.png"; }

    @Override
    public List<Block> ring(PlacementContext ctx) { return RING; }

    /** Mounts on the clicked side face; otherwise on the first face that holds the ladder,
     *  falling back to the face opposite the look direction. */
    @Override
    public int autoPose(PlacementContext ctx) {
        if (!ctx.clickedHorizontalFace() && ctx.faceNormal != null)
            return poseFor(shared(ctx.faceNormal));
        int x = ctx.placeX(), y = ctx.placeY(), z = ctx.placeZ();
        // The first face that holds the ladder wins, tried in ring order.
        for (int face : new int[]{0, 1, 4, 5})
            if (holds(ctx, x, y, z, face)) return poseFor(face);
        // lookFace ^ 1 is the face opposite the look direction.
        return poseFor(ctx.lookFace ^ 1);
    }

    /** The mount face that faces the clicked block, from the clicked face's normal. */
    private static int shared(Vector3f n) {
        if (Math.abs(n.x) > 0.5f) return n.x > 0 ? 0 : 1;
        return n.z > 0 ? 4 : 5;
    }

    private static int poseFor(int mount) {
        Block want = Blocks.ladderOn(mount);
        for (int i = 0; i < RING.size(); i++) if (RING.get(i) == want) return i;
        return 0;
    }

    private static boolean holds(PlacementContext ctx, int x, int y, int z, int mount) {
        return holds(ctx.world, x, y, z, mount);
    }

    /** Whether a ladder at (x,y,z) with the given mount face is held, either by a solid
     *  cube wall reaching the shared face or by a ladder below with the same mount face. */
    private static boolean holds(BodyCollision.ColumnSource world, int x, int y, int z, int mount) {
        // Mount 0 looks for the wall at x-1, 1 at x+1, 4 at z-1 and 5 at z+1.
        int dx = mount == 0 ? -1 : mount == 1 ? 1 : 0;
        int dz = mount == 4 ? -1 : mount == 5 ? 1 : 0;
        // Wall directly behind the ladder.
        Block wall = at(world, x + dx, y, z + dz);
        if (wall != null && wall.isSolidObstacle() && wall.getRenderShape() == Block.RenderShape.CUBE
                && reachesTheSharedFace(wall, mount)) return true;
        // Ladder directly below with the same mount face.
        Block below = at(world, x, y - 1, z);
        // A ladder below with a different mount face does not hold this one.
        return below instanceof ShellPieceBlock p && Blocks.isLadder(p) && p.mountFace() == mount;
    }

    /** The block at (x,y,z) read from the given column source, or null outside the world. */
    private static Block at(BodyCollision.ColumnSource world, int x, int y, int z) {
        // Heights run 0..255 and chunks are 16 wide. floorDiv and floorMod handle negatives, so
        // x=-1 is chunk -1, local 15.
        if (world == null || y < 0 || y >= ChunkData.HEIGHT) return null;
        ChunkData data = world.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        return data == null ? null
                : data.getBlock(Math.floorMod(x, ChunkData.CHUNK_SIZE), y, Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }

    /** Whether the wall's shell reaches the face shared with the ladder's cell. */
    private static boolean reachesTheSharedFace(Block wall, int mount) {
        int shell = wall.getShapeShell();
        // The wall meets the ladder on its own opposite face; for example, mount 0 reads the
        // wall's face 1.
        int theirFace = mount ^ 1;
        // Odd faces are positive sides, so the shell must reach 1.0 there. Even faces need the
        // shell to start at 0.0.
        return (theirFace & 1) == 1
                ? ChunkData.faceHi(shell, theirFace) == 1.0f
                : ChunkData.faceLo(shell, theirFace) == 0.0f;
    }

    @Override
    public boolean canPlaceAt(BodyCollision.ColumnSource world, int x, int y, int z) {
        // Placement is allowed if any one of the four mount faces holds the ladder.
        for (int shared : new int[]{0, 1, 4, 5})
            if (holds(world, x, y, z, shared)) return true;
        return false;
    }
}
