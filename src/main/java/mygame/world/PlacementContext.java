package mygame.world;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.blocks.Block;

/**
 * Everything about a placement attempt the player aimed at, in one immutable
 * snapshot: the clicked cell, the face normal, where on the face the ray
 * struck, the compass look face, the turn, and the world (so anything can look
 * a block up).
 *
 * <p>The local aim point is the hit point relative to the clicked cell,
 * clamped to [0,1] on each axis, or 0.5 when there is no hit point.
 */
public final class PlacementContext {

    public final Vector3f faceNormal;
    public final int clickedX, clickedY, clickedZ;
    public final float localX, localY, localZ;
    public final int lookFace;
    public final int turn;
    public final BodyCollision.ColumnSource world;

    public PlacementContext(Vector3f faceNormal, int clickedX, int clickedY, int clickedZ,
                            Vector3f hit, int lookFace, int turn,
                            BodyCollision.ColumnSource world) {
        this.faceNormal = faceNormal;
        this.clickedX = clickedX; this.clickedY = clickedY; this.clickedZ = clickedZ;
        // With no hit point the aim is the face centre, so aimedThird answers 0.
        this.localX = hit == null ? 0.5f : clamp01(hit.x - clickedX);
        // Measured from the clicked cell's placement offset, not its grid floor.
        this.localY = hit == null ? 0.5f : clamp01(hit.y - clickedY
                - PlacementHeight.offset(world, clickedX, clickedY, clickedZ));
        this.localZ = hit == null ? 0.5f : clamp01(hit.z - clickedZ);
        this.lookFace = lookFace;
        this.turn = turn;
        this.world = world;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** Builds a context from a raycast hit on the cell (hitX, hitY, hitZ). */
    public static PlacementContext fromHit(int hitX, int hitY, int hitZ, Vector3f faceNormal,
                                           Vector3f hit, int lookFace, int turn,
                                           BodyCollision.ColumnSource world) {
        return new PlacementContext(faceNormal, hitX, hitY, hitZ, hit, lookFace, turn, world);
    }

    /** The cell adjacent to the clicked one across the clicked face (the
     *  clicked cell itself when there is no face normal). */
    public int targetX() { return clickedX + Math.round(faceNormal == null ? 0f : faceNormal.x); }
    /**
     * A unit axis normal rounds to -1, 0 or +1 per axis. For example, 0.99 rounds to 1 and 0.4
     * rounds to 0.
     */
    public int targetY() { return clickedY + Math.round(faceNormal == null ? 0f : faceNormal.y); }
    public int targetZ() { return clickedZ + Math.round(faceNormal == null ? 0f : faceNormal.z); }

    /** Where the block should actually go: into the clicked cell when the
     *  clicked block is placed into, otherwise the target cell. */
    public int placeX() { return placedInto() ? clickedX : targetX(); }
    public int placeY() { return placedInto() ? clickedY : targetY(); }
    public int placeZ() { return placedInto() ? clickedZ : targetZ(); }

    /** True when the clicked block is one that placement goes into. */
    private boolean placedInto() {
        // When the clicked column is not loaded the block is null, so placement goes to the target
        // cell.
        Block b = clickedBlock();
        return b != null && b.isPlacedInto();
    }

    /** Which third of the aimed face the ray struck, along one horizontal axis
     *  (-1 low / 0 middle / +1 high). */
    public int aimedThird(boolean acrossZ) {
        float t = acrossZ ? localZ : localX;
        // For example, 0.2 gives -1, 0.5 gives 0 and 0.9 gives +1. Exactly 1/3 and 2/3 count as
        // the middle.
        return t < 1f / 3f ? -1 : (t > 2f / 3f ? 1 : 0);
    }

    /** Block at the clicked cell, or null when the column isn't loaded. */
    public Block clickedBlock() {
        return blockAt(clickedX, clickedY, clickedZ);
    }

    /** Block at any world cell, or null outside the world or loaded columns. */
    public Block blockAt(int wx, int wy, int wz) {
        // Columns are 16 cells wide. floorDiv and floorMod keep negative cells right: x -1 is
        // column -1, local 15.
        if (world == null || wy < 0 || wy >= ChunkData.HEIGHT) return null;
        ChunkData d = world.chunkAt(Math.floorDiv(wx, ChunkData.CHUNK_SIZE),
                                    Math.floorDiv(wz, ChunkData.CHUNK_SIZE));
        return d == null ? null : d.getBlock(Math.floorMod(wx, ChunkData.CHUNK_SIZE), wy,
                                             Math.floorMod(wz, ChunkData.CHUNK_SIZE));
    }

    /** True when the aim struck the top or bottom face. */
    public boolean clickedHorizontalFace() { return faceNormal != null && Math.abs(faceNormal.y) > 0.5f; }

    /** True when the aim struck the TOP face. */
    public boolean clickedTop() { return faceNormal != null && faceNormal.y > 0.5f; }

    /**
     * Picks the pose that stacks onto the wall block below the placement cell.
     * The block below must be a cube shape at least half a cell tall with a
     * non-empty footprint; the first pose with the same footprint wins.
     * Returns the index into {@code poses}, or -1.
     */
    public int stackedWallPose(List<Block> poses) {
        // Reads below the place cell, which is the clicked cell itself when the click goes into
        // it.
        Block under = blockAt(placeX(), placeY() - 1, placeZ());
        if (under == null || under.getRenderShape() != Block.RenderShape.CUBE) return -1;
        int shell = under.getShapeShell();
        // Face 2 is the bottom and face 3 the top, so this is the block's filled height.
        float height = ChunkData.faceHi(shell, 3) - ChunkData.faceLo(shell, 2);
        // Only a block at least half a cell tall can carry a stacked piece.
        int footprint = wallFootprint(shell);
        if (height < 0.5f || footprint == 0) return -1;
        for (int i = 0; i < poses.size(); i++) {
            // Both footprints have bottom and top cleared, so a pose matches whatever its own
            // height.
            if (wallFootprint(poses.get(i).getShapeShell()) == footprint) return i;
        }
        return -1;
    }

    /** A shell with its bottom and top faces cleared, heights aside. */
    private static int wallFootprint(int shell) {
        return ChunkData.withFace(ChunkData.withFace(shell,
                2, 0), 3, 0);
    }

    /** True when the look face lies on the Z axis (4 or 5). */
    public boolean lookingAlongZ() { return lookFace >= 4; }

    /** True when a side face was clicked whose axis matches the look axis. */
    public boolean clickedAlongLookAxis() {
        // With no normal, or a top or bottom click, there is no side face to compare.
        if (faceNormal == null || clickedHorizontalFace()) return false;
        boolean faceIsZ = Math.abs(faceNormal.z) > 0.5f;
        return faceIsZ == lookingAlongZ();
    }

    /** One step along X for the look face: +1 for face 1, -1 for face 0,
     *  0 when looking along Z. */
    public int lookStepX() { return lookFace == 1 ? 1 : lookFace == 0 ? -1 : 0; }
    /** Z-step twin of {@link #lookStepX}. */
    public int lookStepZ() { return lookFace == 5 ? 1 : lookFace == 4 ? -1 : 0; }

    /** The look face for a look direction: 0/1 for -X/+X, 4/5 for -Z/+Z.
     *  Exact diagonals resolve to the X faces. */
    public static int lookFace(Vector3f look) {
        if (look == null) return 5; // no look direction: +Z
        // Ties go to the X faces. A zero vector gives face 1, while a null look gives face 5.
        if (Math.abs(look.x) >= Math.abs(look.z)) return look.x >= 0f ? 1 : 0;
        return look.z >= 0f ? 5 : 4;
    }
}
