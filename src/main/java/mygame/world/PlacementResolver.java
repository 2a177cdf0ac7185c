package mygame.world;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.BoxShapeBlock;
import mygame.blocks.ShapeBox;
import mygame.blocks.WoodDoorwayBlock;
import mygame.items.Item;

/**
 * Decides where an item places its block and whether it may: the final cell,
 * its height offset, and every gate that can refuse it.
 *
 * <p>A refused plan carries the reason of the gate that refused it; an
 * allowed plan has none. The gates run in order: the cell within the world
 * height, a block to place, occupancy, the height offset, floor space, the
 * player's body, the second cell of a bed or doorway, then the veto.
 */
public final class PlacementResolver {

    /** The target cell, or a cell the block would fill, is taken. */
    public static final String OCCUPIED = "something is already there";
    /** The block would overlap the player's body. */
    public static final String IN_THE_BODY = "no room: you are standing there";
    /** The target cell is outside the world's height. */
    public static final String OUT_OF_WORLD = "too high";
    /** The veto refused the placement. */
    public static final String ITEM_REFUSED = "it will not go there";

    private PlacementResolver() {}

    /** An outside check that may refuse a placement. */
    @FunctionalInterface
    public interface ItemVeto {
        boolean canPlace(Item item, Vector3f cell, float yOffset);
    }

    /** The resolved placement. */
    public static final class Plan {
        /** Whether the placement may proceed. */
        public boolean allowed;
        /** Why the placement was refused, or null. */
        public String reason;
        public int cellX, cellY, cellZ;
        /** Height offset of the placed block within its cell. */
        public float yOffset;
        /** The block that would be placed. */
        public Block block;
        /** Wall mask around the target cell. */
        public int walls;
        /** Link mask of the placed block at the target cell. */
        public int links;
        /** True when a non-displaceable block already stands in the target cell. */
        public boolean cellTaken;
        /** The item's preview pose count. */
        public int poses;
        // Scratch buffer for the item's target cell.
        final int[] scratch = new int[3];

        Plan set(boolean allowed, String msg, int cellX, int cellY, int cellZ,
                 Block block) {
            this.allowed = allowed; this.reason = msg;
            this.cellX = cellX; this.cellY = cellY; this.cellZ = cellZ;
            this.block = block; return this;
        }
    }

    /**
     * Resolve a placement into {@code out}, or into a fresh Plan when
     * {@code out} is null.
     */
    public static Plan resolve(BodyCollision.ColumnSource w, PlacementContext ctx,
                               Item item, BoundingBox body, ItemVeto veto, Plan out) {
        Plan p = (out == null) ? new Plan() : out;
        // out may be a reused plan, so these are cleared each call. walls and links are written
        // only once the floor-space gate passes, so earlier refusals leave what out already held.
        p.cellTaken = false; p.poses = 0; p.yOffset = 0f;

        if (item == null || !item.placesBlock()) {
            // No block to place is a refusal with no reason, at the context's target cell.
            return p.set(false, null, ctx.targetX(), ctx.targetY(), ctx.targetZ(), null);
        }

        p.poses = item.previewPoses(ctx);
        // The cell coordinates are read out at once from the returned array. scratch is handed in
        // as the buffer.
        int[] target = item.targetCell(ctx, p.scratch);
        int cellX = target[0];
        int cellY = target[1];
        int cellZ = target[2];
        // The world's height is 0 to 255.
        if (cellY < 0 || cellY >= ChunkData.HEIGHT) {
            return p.set(false, OUT_OF_WORLD, cellX, cellY, cellZ, null);
        }
        Block block = item.blockFor(ctx);
        // Like a non-placing item, this is refused without a reason.
        if (block == null) return p.set(false, null, cellX, cellY, cellZ, null);
        p.cellTaken = false;
        Block incumbent = blockAt(w, cellX, cellY, cellZ);
        // A displaceable block in the cell does not stop placement.
        if (incumbent != null && !incumbent.isDisplaceable()) {
            p.cellTaken = true;
            return p.set(false, OCCUPIED, cellX, cellY, cellZ, block);
        }
        p.yOffset = PlacementHeight.forPlacement(ctx, cellX, cellY, cellZ);
        // The block must stay within its cell: not a full cell down, not raised.
        if (p.yOffset <= -1f || p.yOffset > 0f) {
            return p.set(false, "not enough space above this floor", cellX, cellY, cellZ, block);
        }
        // The block is tested at its offset height, so a lowered block is checked where it will
        // sit.
        if (overlapsFloorSpace(w, block,
                cellX, cellY, cellZ, p.yOffset)) {
            return p.set(false, OCCUPIED, cellX, cellY, cellZ, block);
        }
        p.walls = BlockTargeting.wallMask(w, cellX, cellY, cellZ);
        p.links = BlockTargeting.linkMask(w, block, cellX, cellY, cellZ);

        // The foot is the cell raised by the offset, which matches where overlapsFloorSpace tested
        // it.
        if (bodyBlocks(block, cellX, cellY + p.yOffset, cellZ, body)) {
            return p.set(false, IN_THE_BODY, cellX, cellY, cellZ, block);
        }
        // A bed also fills its partner cell, which needs a loaded, clear cell,
        // the same solid ground, no body overlap and free floor space.
        if (block instanceof BedBlock bed) {
            int partnerX = cellX + bed.partnerX();
            int partnerZ = cellZ + bed.partnerZ();
            Block partnerCell = blockAt(w, partnerX, cellY, partnerZ);
            // An unloaded partner column reads as a null block, which would look clear. Loading is
            // therefore checked on its own.
            boolean partnerLoaded = w.chunkAt(Math.floorDiv(partnerX, ChunkData.CHUNK_SIZE),
                    Math.floorDiv(partnerZ, ChunkData.CHUNK_SIZE)) != null;
            if (!partnerLoaded || (partnerCell != null && !partnerCell.isDisplaceable())) {
                return p.set(false, "the bed needs two clear blocks", cellX, cellY, cellZ, block);
            }
            // Both ends must rest at the head's offset, so the bed stays level.
            if (!supportsBed(w, cellX, cellY - 1, cellZ, p.yOffset)
                    || !supportsBed(w, partnerX, cellY - 1, partnerZ, p.yOffset)) {
                return p.set(false, "both ends of the bed need solid ground", cellX, cellY, cellZ, block);
            }
            if (bodyBlocks(bed.partner(), partnerX, cellY + p.yOffset, partnerZ, body)) {
                return p.set(false, IN_THE_BODY, cellX, cellY, cellZ, block);
            }
            if (overlapsFloorSpace(w, bed.partner(),
                    partnerX, cellY, partnerZ, p.yOffset)) {
                return p.set(false, OCCUPIED, cellX, cellY, cellZ, block);
            }
        }
        // A doorway also fills the cell above with its upper half.
        if (block instanceof WoodDoorwayBlock lower) {
            int upperY = cellY + 1;
            // A top half above height 255 is refused as OCCUPIED, not OUT_OF_WORLD. An unloaded
            // cell above reads as clear.
            if (upperY >= ChunkData.HEIGHT || blockAt(w, cellX, upperY, cellZ) != null
                    && !blockAt(w, cellX, upperY, cellZ).isDisplaceable()) {
                return p.set(false, OCCUPIED, cellX, cellY, cellZ, block);
            }
            // The top half copies the lower half's open state, axis and flip; true selects the
            // upper variant.
            Block upper = WoodDoorwayBlock.variant(lower.isOpen(), true,
                    lower.isAxisX(), lower.isFlipped());
            if (bodyBlocks(upper, cellX, upperY + p.yOffset, cellZ, body)) {
                return p.set(false, IN_THE_BODY, cellX, cellY, cellZ, block);
            }
            if (overlapsFloorSpace(w, upper,
                    cellX, upperY, cellZ, p.yOffset)) {
                return p.set(false, OCCUPIED, cellX, cellY, cellZ, block);
            }
        }
        // The veto runs only after every other gate has passed. It gets the integer cell as a
        // vector, plus the offset.
        if (veto != null && !veto.canPlace(item, new Vector3f(cellX, cellY, cellZ),
                p.yOffset)) {
            return p.set(false, ITEM_REFUSED, cellX, cellY, cellZ, block);
        }
        return p.set(true, null, cellX, cellY, cellZ, block);
    }

    /**
     * True when the block's boxes (or its shell), raised by {@code offset} and
     * shrunk by a hair on every side, collide with the world.
     */
    private static boolean overlapsFloorSpace(BodyCollision.ColumnSource w, Block block,
                                              int x, int y, int z, float offset) {
        if (block instanceof BoxShapeBlock boxes) {
            for (ShapeBox box : boxes.boxes()) {
                // Each box is shrunk by 0.0001 per side, so faces that merely touch a neighbour or
                // the floor at a cell boundary do not count.
                if (BodyCollision.boxColliding(w, x + box.x0() + 0.0001f, y + offset + box.y0() + 0.0001f,
                        z + box.z0() + 0.0001f, x + box.x1() - 0.0001f, y + offset + box.y1() - 0.0001f,
                        z + box.z1() - 0.0001f)) {
                    return true;
                }
            }
            return false;
        }
        int s = block.getShapeShell();
        // Face 0 and 1 bound X, 2 and 3 bound Y, and 4 and 5 bound Z, each shrunk the same hair.
        return BodyCollision.boxColliding(w, x + ChunkData.faceLo(s, 0) + 0.0001f,
                y + offset + ChunkData.faceLo(s, 2) + 0.0001f, z + ChunkData.faceLo(s, 4) + 0.0001f,
                x + ChunkData.faceHi(s, 1) - 0.0001f, y + offset + ChunkData.faceHi(s, 3) - 0.0001f,
                z + ChunkData.faceHi(s, 5) - 0.0001f);
    }

    /**
     * True when a solid block set at the cell with its foot at {@code footY}
     * would overlap the body. {@link BoxShapeBlock} tests each of its boxes;
     * other blocks test their cube shell, or the plain cell when not
     * cube-shaped.
     */
    static boolean bodyBlocks(Block block, int cellX, float footY, int cellZ,
                               BoundingBox body) {
        // A null body, or a block that is not a solid obstacle, never blocks.
        if (body == null || !block.isSolidObstacle()) return false;
        if (block instanceof BoxShapeBlock boxes) {
            Vector3f center = body.getCenter();
            // The body box is moved into block-local coordinates, with the cell corner and foot as
            // origin.
            return boxes.intersects(
                    center.x - body.getXExtent() - cellX, center.y - body.getYExtent() - footY,
                    center.z - body.getZExtent() - cellZ, center.x + body.getXExtent() - cellX,
                    center.y + body.getYExtent() - footY, center.z + body.getZExtent() - cellZ);
        }
        // A shell of 0 stands for the plain cell when the block is not cube-shaped.
        int localShell = block.getRenderShape() == Block.RenderShape.CUBE
                ? block.getShapeShell() : 0;
        float minX = cellX + ChunkData.faceLo(localShell, 0);
        float minY = footY + ChunkData.faceLo(localShell, 2);
        float minZ = cellZ + ChunkData.faceLo(localShell, 4);
        float maxX = cellX + ChunkData.faceHi(localShell, 1);
        float maxY = footY + ChunkData.faceHi(localShell, 3);
        float maxZ = cellZ + ChunkData.faceHi(localShell, 5);
        Vector3f c = body.getCenter();
        // Touching counts as overlap here, since the comparisons are strict and nothing is shrunk.
        return !(maxX < c.x - body.getXExtent() || minX > c.x + body.getXExtent()
                || maxY < c.y - body.getYExtent() || minY > c.y + body.getYExtent()
                || maxZ < c.z - body.getZExtent() || minZ > c.z + body.getZExtent());
    }

    /** A bed end needs a solid cube below with no inset on its four sides,
     *  whose resting top matches the bed's height offset. */
    private static boolean supportsBed(BodyCollision.ColumnSource world, int x, int y, int z,
                                       float bedOffset) {
        Block block = blockAt(world, x, y, z);
        if (block == null || !block.isSolidObstacle()
                || block.getRenderShape() != Block.RenderShape.CUBE) return false;
        ChunkData data = world.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE),
                Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        // The effective shell comes from the chunk data at the cell, not from the block's own
        // shape shell.
        int shell = ChunkData.effectiveShell(data, Math.floorMod(x, ChunkData.CHUNK_SIZE), y,
                Math.floorMod(z, ChunkData.CHUNK_SIZE));
        for (int horizontal : new int[]{ 0, 1, 4, 5 }) {
            if (ChunkData.faceOf(shell, horizontal) != 0) return false;
        }
        // For example, offset 0 and top 0.5 give -0.5, which matches a bed at -0.5. The tolerance
        // is 0.001.
        return Math.abs(PlacementHeight.offset(world, x, y, z)
                + ChunkData.faceHi(shell, 3) - 1f - bedOffset) < 0.001f;
    }

    private static Block blockAt(BodyCollision.ColumnSource w, int x, int y, int z) {
        if (w == null || y < 0 || y >= ChunkData.HEIGHT) return null;
        ChunkData d = w.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE),
                                Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        return d == null ? null : d.getBlock(Math.floorMod(x, ChunkData.CHUNK_SIZE), y,
                                             Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }
}
