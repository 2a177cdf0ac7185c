package mygame.world;

import mygame.ChunkManager;
import mygame.blocks.Block;

/** Support height for placement plans. */
public final class PlacementHeight {

    private PlacementHeight() {}

    /**
     * The placement offset at a cell: the chunk manager's own when the source
     * is one, otherwise the loaded chunk's, and 0 when nothing is known.
     */
    public static float offset(BodyCollision.ColumnSource source, int x, int y, int z) {
        if (source == null) return 0f;
        // A ChunkManager answers for the world cell directly, without the 16-wide column lookup.
        if (source instanceof ChunkManager chunks) return chunks.placementOffset(x, y, z);
        ChunkData chunk = source.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE),
                Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        // An unloaded column counts as no offset.
        return chunk == null ? 0f : chunk.placementOffset(
                Math.floorMod(x, ChunkData.CHUNK_SIZE), y, Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }

    /**
     * The top of a block that serves as a floor: a solid cube-shaped block
     * with no inset on its four sides. {@link Float#NaN} means "not a floor".
     */
    public static float floorTop(Block b) {
        if (b == null || !b.isSolidObstacle()
                || b.getRenderShape() != Block.RenderShape.CUBE) return Float.NaN;
        int s = b.getShapeShell();
        // Any side inset disqualifies the block as a floor.
        for (int f : new int[]{ 0, 1, 4, 5 })
            if (ChunkData.faceOf(s, f) != 0) return Float.NaN;
        return ChunkData.faceHi(s, 3);
    }

    /** Height offset for a block placed at (x, y, z): from a floor below it,
     *  else the offset of the block below, else, for a side click, the
     *  clicked cell's own offset. */
    public static float forPlacement(PlacementContext ctx, int x, int y, int z) {
        Block substrate = ctx.blockAt(x, y - 1, z);
        float floor = floorTop(substrate);
        float support = offset(ctx.world, x, y - 1, z);
        // The floor's top is measured against a full cell. For example, support 0 and top 0.5 give
        // -0.5, so the block sits half a cell down.
        if (!Float.isNaN(floor)) return support + floor - 1f;
        // With no floor below, a nonzero offset of the block below is carried up.
        if (substrate != null && support != 0f) return support;
        // A top or bottom click with nothing to carry gives 0. A side click takes the clicked
        // cell's offset so the new block lines up with it.
        return ctx.clickedHorizontalFace() ? 0f : offset(ctx.world, ctx.clickedX,
                ctx.clickedY, ctx.clickedZ);
    }
}
