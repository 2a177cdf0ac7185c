package mygame.world;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BoxShapeBlock;
import mygame.blocks.FirelayBlock;
import mygame.blocks.FrameJoint;
import mygame.blocks.GrassBlock;
import mygame.blocks.PlantBlock;
import mygame.blocks.RoofSlope;
import mygame.blocks.ShapeBox;
import mygame.blocks.ShellPieceBlock;
import mygame.blocks.SignBlock;
import mygame.blocks.SpikesBlock;
import mygame.blocks.TimberBraceBlock;
import mygame.blocks.TorchBlock;

/**
 * Ray picking against block shapes: which block a ray hits first, and through which face it enters.
 *
 * <p>Each block's shape is derived from {@link Block#getRenderShape()}: cubes use their shell insets, the
 * other kinds are assembled from boxes, crossed plant planes and sloped bands.
 */
public final class BlockTargeting {

    private static final float EPS = 1.0e-5f;
    private static final float SQRT_TWO = 1.4142135f;
    /** Centre x, centre z and outward lean of each spike stake. */
    private static final float[][] STAKES = {{0.5f, 0.5f, 0.1f}, {0.24f, 0.34f, 0.3f}, {0.74f, 0.28f, 0.26f},
            {0.3f, 0.76f, 0.28f}, {0.78f, 0.7f, 0.32f}};

    private interface Sink {
        void box(float x0, float y0, float z0, float x1, float y1, float z1);
        /** A crossed-planes plant of {@code height}, {@code half} along the diagonal and {@code bladeHalf} thick. */
        void plant(float half, float height, float bladeHalf, boolean otherDiagonal);
        /** A band of height {@code h} along a rising brace; {@code d0}/{@code d1} bound it across the run. */
        void band(TimberBraceBlock brace, float h, float d0, float d1);
    }

    /**
     * Mutable trace result. It also carries the shape tester reused for every cell of a trace.
     */
    public static final class Hit {
        public int x, y, z;
        /** Face of the hit part the ray entered through. */
        public int face;
        public float distance;

        /** Fills every field and returns this hit. */
        public Hit set(int x, int y, int z, int face, float distance) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
            this.distance = distance;
            return this;
        }

        /**
         * traceCell reuses this for every block it tests. Because the tester lives in the Hit, one
         * Hit must not serve two traces at the same time.
         */
        private final ShapeHit shape = new ShapeHit();
    }

    private BlockTargeting() {
    }

    /**
     * Walk a ray against the blocks it crosses.
     *
     * @param out receives the hit, when there is one
     * @return {@code true} with {@code out} filled when something targetable lies within {@code maxDist}
     */
    public static boolean trace(BodyCollision.ColumnSource source,
                                float ox, float oy, float oz,
                                float dx, float dy, float dz,
                                float maxDist, Hit out) {
        return trace(source, ox, oy, oz, dx, dy, dz, maxDist, out, false);
    }

    /**
     * Walk a ray against the blocks it crosses.
     *
     * @param ignorePlants treat plant blocks as absent
     * @param out          receives the hit, when there is one
     * @return {@code true} with {@code out} filled when something targetable lies within {@code maxDist}
     */
    public static boolean trace(BodyCollision.ColumnSource source,
                                float ox, float oy, float oz,
                                float dx, float dy, float dz,
                                float maxDist, Hit out, boolean ignorePlants) {
        // A null source or out, or a negative range, is a miss rather than an error.
        if (source == null || out == null || maxDist < 0f) {
            return false;
        }
        float lenSq = dx * dx + dy * dy + dz * dz;
        // A near-zero direction has no heading and counts as a miss.
        if (lenSq < 1.0e-10f) {
            return false;
        }
        // With a unit direction, every t along the ray is a distance in blocks and can be compared
        // with maxDist.
        float invLen = 1f / (float) Math.sqrt(lenSq);
        dx *= invLen;
        dy *= invLen;
        dz *= invLen;

        // floor, not a cast, so negative coordinates land in the right cell: -0.3 gives -1.
        int x = (int) Math.floor(ox);
        int y = (int) Math.floor(oy);
        int z = (int) Math.floor(oz);
        int stepX = dx >= 0f ? 1 : -1;
        int stepY = dy >= 0f ? 1 : -1;
        int stepZ = dz >= 0f ? 1 : -1;
        // Each delta is how far the ray travels to cross one whole cell on that axis, and it is
        // infinite for an axis the ray does not move along. For example, ox 2.3 and dx 0.6 give
        // deltaX ≈ 1.667 and a first boundary at 0.7 × 1.667 ≈ 1.167.
        float deltaX = dx != 0f ? Math.abs(1f / dx) : Float.POSITIVE_INFINITY;
        float deltaY = dy != 0f ? Math.abs(1f / dy) : Float.POSITIVE_INFINITY;
        float deltaZ = dz != 0f ? Math.abs(1f / dz) : Float.POSITIVE_INFINITY;
        // Distance to the next cell boundary along each axis.
        float maxX = dx != 0f ? ((dx > 0f ? (x + 1f - ox) : (ox - x)) * deltaX) : Float.POSITIVE_INFINITY;
        float maxY = dy != 0f ? ((dy > 0f ? (y + 1f - oy) : (oy - y)) * deltaY) : Float.POSITIVE_INFINITY;
        float maxZ = dz != 0f ? ((dz > 0f ? (z + 1f - oz) : (oz - z)) * deltaZ) : Float.POSITIVE_INFINITY;

        // The origin cell, where parts the origin already lies inside are skipped.
        if (traceCell(source, x, y, z, ox, oy, oz, dx, dy, dz, 0f,
                Math.min(maxDist, Math.min(maxX, Math.min(maxY, maxZ))), 0, true, ignorePlants, out)) {
            return true;
        }
        // Step into the next cell; entryFace is the cell face the ray crosses to enter it.
        while (true) {
            float enter;
            int entryFace;
            // On ties, x steps before y and y before z. A ray through an edge or a corner
            // therefore visits one side neighbour first rather than the diagonal cell.
            if (maxX <= maxY && maxX <= maxZ) {
                x += stepX;
                enter = maxX;
                maxX += deltaX;
                // Face numbers are 0/1 for the -x/+x face of the new cell, 2/3 for bottom/top and
                // 4/5 for -z/+z. Stepping +x enters through face 0. ShapeHit and the wall and link
                // masks use the same numbering.
                entryFace = stepX > 0 ? 0 : 1;
            } else if (maxY <= maxZ) {
                y += stepY;
                enter = maxY;
                maxY += deltaY;
                entryFace = stepY > 0 ? 2 : 3;
            } else {
                z += stepZ;
                enter = maxZ;
                maxZ += deltaZ;
                entryFace = stepZ > 0 ? 4 : 5;
            }
            // The walk ends once the next cell starts beyond maxDist. Each cell's exit is clamped
            // to maxDist, so hits past it are never taken.
            if (enter > maxDist) {
                return false;
            }
            float exit = Math.min(maxDist, Math.min(maxX, Math.min(maxY, maxZ)));
            if (traceCell(source, x, y, z, ox, oy, oz, dx, dy, dz, enter, exit, entryFace,
                    false, ignorePlants, out)) {
                return true;
            }
        }
    }

    /**
     * Tests the blocks of this cell and of the cells just above and below it whose shapes can reach into
     * it, keeping the nearest hit within the ray's span through the cell.
     */
    private static boolean traceCell(BodyCollision.ColumnSource source, int x, int y, int z,
                                     float ox, float oy, float oz, float dx, float dy, float dz,
                                     float enter, float exit, int entryFace, boolean initial,
                                     boolean ignorePlants, Hit out) {
        float nearest = Float.POSITIVE_INFINITY;
        // The neighbours above and below are tested because a placement offset or a tall plant can
        // make their shapes reach into this cell.
        for (int by = y - 1; by <= y + 1; by++) {
            Block block = blockAt(source, x, by, z);
            if (block == null || !block.isTargetable()) {
                continue;
            }
            if (ignorePlants && block instanceof PlantBlock) {
                continue;
            }
            float offset = PlacementHeight.offset(source, x, by, z);
            // The block above counts only when it sits at a placement offset.
            if (by > y && offset == 0.0f) {
                continue;
            }
            // The block below counts only when it is a plant tall enough to reach into this cell.
            if (by < y && !(block instanceof PlantBlock plant
                    && !(plant.plantHeight() + offset <= 1f))) {
                continue;
            }
            // Moves the ray into the block's own frame by subtracting the cell corner and the
            // placement offset, so parts are tested unshifted. For example, oy 10.7 at by 10 with
            // offset 0.2 gives a local y of 0.5.
            ShapeHit shape = out.shape.set(ox - x, oy - by - offset, oz - z, dx, dy, dz, enter, exit, entryFace);
            // This must come after set(), because set() clears entryOnly.
            shape.entryOnly = initial;
            addShape(source, block, x, by, z, shape);
            if (shape.hit && shape.distance < nearest) {
                nearest = shape.distance;
                // This records by, not y, so the reported block may be the one above or below the
                // walked cell.
                out.set(x, by, z, shape.face, shape.distance);
            }
        }
        return nearest != Float.POSITIVE_INFINITY;
    }

    /**
     * The bounding box of the block's shape at a coordinate, cell-local, with the placement offset
     * applied to its heights.
     *
     * @return {@code true} when the block occupies space; {@code out} then holds
     *         {@code {x0,y0,z0, x1,y1,z1}}
     */
    public static boolean bounds(BodyCollision.ColumnSource source, int x, int y, int z, float[] out) {
        if (source == null || out == null || out.length < 6) {
            return false;
        }
        Block block = blockAt(source, x, y, z);
        if (block == null || !block.isTargetable()) {
            return false;
        }
        Bounds b = new Bounds();
        addShape(source, block, x, y, z, b);
        // any stays false when the shape emits no parts, for example a fire lay with no kindling
        // and no sticks, or a shape the switch does not handle.
        if (!b.any) {
            return false;
        }
        out[0] = b.x0;
        // Only the heights carry the offset; x and z stay cell-local.
        out[1] = b.y0 + PlacementHeight.offset(source, x, y, z);
        out[2] = b.z0;
        out[3] = b.x1;
        out[4] = b.y1 + PlacementHeight.offset(source, x, y, z);
        out[5] = b.z1;
        return true;
    }

    /** Feeds the block's parts, in cell-local coordinates, to {@code hit}. */
    private static void addShape(BodyCollision.ColumnSource source, Block block, int x, int y, int z, Sink hit) {
        // Ladders are built from their mount face rather than their render shape.
        if (Blocks.isLadder(block)) {
            // Relies on every ladder being a ShellPieceBlock, since the cast throws otherwise.
            addLadder(hit, ((ShellPieceBlock) block).mountFace());
            return;
        }
        Block.RenderShape shape = block.getRenderShape();
        if (shape == Block.RenderShape.CUBE) {
            int shell = shellAt(source, block, x, y, z);
            // The shell gives each edge: faceLo for the -x, bottom and -z faces, and faceHi for
            // the +x, top and +z faces.
            hit.box(ChunkData.faceLo(shell, 0), ChunkData.faceLo(shell, 2),
                    ChunkData.faceLo(shell, 4), ChunkData.faceHi(shell, 1),
                    ChunkData.faceHi(shell, 3), ChunkData.faceHi(shell, 5));
            // Framed joint stubs grown toward the neighbours.
            if (FrameJoint.canOwe(block)) {
                // Joint bits come from the four sides and below only, so the top never gets a
                // stub.
                addJoints(hit, block,
                        joint(block, blockAt(source, x - 1, y, z), 0)
                                | joint(block, blockAt(source, x + 1, y, z), 1)
                                | joint(block, blockAt(source, x, y, z - 1), 4)
                                | joint(block, blockAt(source, x, y, z + 1), 5)
                                | joint(block, blockAt(source, x, y - 1, z), 2));
            }
            return;
        }
        // Only the non-cube shapes read these masks, which is why they are computed after the cube
        // return.
        int walls = wallMask(source, x, y, z);
        int links = linkMask(source, block, x, y, z);
        switch (shape) {
            case BOXES -> {
                for (ShapeBox box : ((BoxShapeBlock) block).boxes()) {
                    hit.box(box.x0(), box.y0(), box.z0(), box.x1(), box.y1(), box.z1());
                }
            }
            case COMPOST_BIN -> hit.box(0f, 0f, 0f, 1f, 0.82f, 1f);
            // A sign-shaped block that is not a SignBlock gets facing 0.
            case SIGN -> addSign(hit, walls, block instanceof SignBlock sign ? sign.facing() : 0);
            case PLANT -> addPlant(hit, block);
            case FENCE -> addFence(hit, links);
            case RACK -> addRack(hit, links);
            case PIPE -> addPipe(hit, block, links);
            case VINE -> addVine(hit, walls);
            case BAND -> {
                TimberBraceBlock brace = (TimberBraceBlock) block;
                hit.band(brace, 0.35f, brace.d0(), brace.d1());
            }
            case SLOPE -> addSlope(hit, block, links);
            case POST -> {
                float pLo = 0.375f;
                float pHi = 0.625f;
                float shoeTop = 0.35f;
                hit.box(pLo, 0f, pLo, pHi, 1f, pHi);
                if ((links & 1) != 0) {
                    hit.box(0f, 0f, pLo, pLo, shoeTop, pHi);
                }
                if ((links & 2) != 0) {
                    hit.box(pHi, 0f, pLo, 1f, shoeTop, pHi);
                }
                if ((links & 4) != 0) {
                    hit.box(pLo, 0f, 0f, pHi, shoeTop, pLo);
                }
                if ((links & 8) != 0) {
                    hit.box(pLo, 0f, pHi, pHi, shoeTop, 1f);
                }
                // links already carries the frame joint bits, so addJoints reads them from the
                // same mask.
                addJoints(hit, block, links);
            }
            case SPIKES -> addSpikes(hit, block);
            case FIRELAY -> addFirelay(hit, (FirelayBlock) block);
            // A campfire always uses the fire lay of Blocks.FIRELAY_LIT, whatever the block is.
            case CAMPFIRE -> addFirelay(hit, Blocks.FIRELAY_LIT);
            case TORCH -> addTorch(hit, walls);
            case DOORWAY -> addDoorway(hit, walls);
            case NOTE -> addNote(hit, walls);
            case LANTERN -> addLantern(hit);
            default -> {
            }
        }
    }

    /**
     * A roof slope as eight stair steps rising toward the face {@link RoofSlope#faceAt} reads from the
     * link bits, or a full box between the shell heights when it has no rise.
     */
    private static void addSlope(Sink hit, Block block, int links) {
        int rise = RoofSlope.faceAt(links);
        int shell = block.getShapeShell();
        float y0 = ChunkData.faceLo(shell, 2);
        float y1 = ChunkData.faceHi(shell, 3);
        // A negative rise face means there is no slope direction, so the shape is a flat box
        // between the shell heights.
        if (rise < 0) {
            hit.box(0f, y0, 0f, 1f, y1, 1f);
            return;
        }
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            float s0 = i / (float) steps;
            float s1 = (i + 1) / (float) steps;
            // Step i is 1/8 wide and reaches the height of its outer edge. With y0 0 and y1 1,
            // step 0 tops out at 0.125 and step 7 at 1.
            float top = y0 + (y1 - y0) * s1;
            switch (rise) {
                // Face 0 rises toward -x, 1 toward +x and 5 toward +z. Every other value rises
                // toward -z.
                case 0 -> hit.box(1f - s1, y0, 0f, 1f - s0, top, 1f);
                case 1 -> hit.box(s0, y0, 0f, s1, top, 1f);
                case 5 -> hit.box(0f, y0, s0, 1f, top, s1);
                default -> hit.box(0f, y0, 1f - s1, 1f, top, 1f - s0);
            }
        }
    }

    /** One stub box per face with a joint, the top face excepted. */
    private static void addJoints(Sink hit, Block block, int joints) {
        // stubBox refills this array for each face.
        float[] box = new float[6];
        for (int f = 0; f <= 5; f++) {
            if (f == 3) {
                continue;
            }
            int kind = FrameJoint.kindAt(joints, f);
            if (!FrameJoint.any(kind, block, f)) {
                continue;
            }
            FrameJoint.stubBox(block, f, kind, box);
            hit.box(box[0], box[1], box[2], box[3], box[4], box[5]);
        }
    }

    /** The lantern: foot, four corner posts, cap, handle and the flame. */
    private static void addLantern(Sink hit) {
        // Foot, corner posts and cap.
        float in0 = 0.34f;
        float in1 = 0.66f;
        float t = 0.045f;
        float lid = 0.54f;
        hit.box(in0 - 0.04f, 0f, in0 - 0.04f, in1 + 0.04f, 0.06f, in1 + 0.04f);
        // Each post is 2t = 0.09 wide. The second post starts 0.09 before in1 so that its far edge
        // sits on in1.
        for (float px : new float[]{in0, in1 - 2f * t}) {
            for (float pz : new float[]{in0, in1 - 2f * t}) {
                hit.box(px, 0.06f, pz, px + 2f * t, lid, pz + 2f * t);
            }
        }
        hit.box(in0 - 0.05f, lid, in0 - 0.05f, in1 + 0.05f, lid + 0.07f, in1 + 0.05f);
        // The handle: two legs up from the cap and a bar across their tops.
        float ly = lid + 0.07f;
        float hy = ly + 0.11f;
        float leg0 = 0.38f;
        // The second leg ends at 0.62, where the bar ends.
        float leg1 = 0.62f - 2f * t;
        hit.box(leg0, ly, 0.5f - t, leg0 + 2f * t, hy, 0.5f + t);
        hit.box(leg1, ly, 0.5f - t, leg1 + 2f * t, hy, 0.5f + t);
        hit.box(leg0, hy, 0.5f - t, 0.62f, hy + 2f * t, 0.5f + t);
        // The flame inside the cage.
        float fh = 0.34f;
        hit.box(0.425f, fh - 0.17f, 0.425f, 0.575f, fh, 0.575f);
    }

    /** A plant as two crossed planes at the cell centre. */
    private static void addPlant(Sink hit, Block block) {
        // A plant-shaped block that is not a PlantBlock uses height 0.6.
        float height = block instanceof PlantBlock plant ? plant.plantHeight() : 0.6f;
        // Except for grass, each plane is as wide as the plant is tall, reaching height/2 along
        // the diagonal. Height 0.6 gives half ≈ 0.212 and along 0.3. The 0.46 cap keeps the plane
        // inside [0.04, 0.96] on x and z.
        float half = block instanceof GrassBlock ? 0.34f : Math.min(0.46f, height * 0.5f / SQRT_TWO);
        float along = half * SQRT_TWO;
        hit.plant(along, height, 0.035f, false);
        hit.plant(along, height, 0.035f, true);
    }

    /** A standing sign on a post when there is no wall, otherwise a board with two rails on the wall. */
    private static void addSign(Sink hit, int walls, int facing) {
        int face = SignBlock.pickFace((walls & 1) != 0, (walls & 2) != 0, (walls & 4) != 0, (walls & 8) != 0);
        // -1 from pickFace means no wall was chosen, which gives a post with a free-standing
        // board.
        if (face == -1) {
            hit.box(0.46f, 0f, 0.46f, 0.54f, 0.52f, 0.54f);
            // An odd facing turns the board to span z; an even one spans x.
            if ((facing & 1) == 1) {
                hit.box(0.44f, 0.4f, 0.12f, 0.56f, 0.86f, 0.88f);
            } else {
                hit.box(0.12f, 0.4f, 0.44f, 0.88f, 0.86f, 0.56f);
            }
            return;
        }
        // The board comes first, then the top and bottom rails, which are slightly wider and
        // deeper than the board.
        wallBox(hit, face, 0.09f, 0.91f, 0.27f, 0.75f, 0.0f, 0.10f);
        wallBox(hit, face, 0.06f, 0.94f, 0.71f, 0.79f, 0.0f, 0.13f);
        wallBox(hit, face, 0.06f, 0.94f, 0.23f, 0.31f, 0.0f, 0.13f);
    }

    /** Map a board box from board-local (across, depth, height) to cell coordinates on {@code face}. */
    private static void wallBox(Sink hit, int face, float across0, float across1, float y0, float y1,
                                float depth0, float depth1) {
        // Faces 1 and 3 put depth along x, measured from x 0 and from x 1. Face 2 measures from z
        // 0, and every other face from z 1.
        switch (face) {
            case 1 -> hit.box(depth0, y0, across0, depth1, y1, across1);
            case 2 -> hit.box(across0, y0, depth0, across1, y1, depth1);
            case 3 -> hit.box(1f - depth1, y0, across0, 1f - depth0, y1, across1);
            default -> hit.box(across0, y0, 1f - depth1, across1, y1, 1f - depth0);
        }
    }

    /** Lower and upper heights of the two fence rails. */
    private static final float[] RAIL_HEIGHTS = {0.28f, 0.40f, 0.62f, 0.74f};

    private static void addFence(Sink hit, int links) {
        hit.box(0.38f, 0f, 0.38f, 0.62f, 1f, 0.62f);
        // Entries are read in pairs, so RAIL_HEIGHTS must keep an even length.
        for (int i = 0; i < RAIL_HEIGHTS.length; i += 2) {
            float y0 = RAIL_HEIGHTS[i];
            float y1 = RAIL_HEIGHTS[i + 1];
            // Each rail runs from the cell edge to the post on its linked side.
            if ((links & 1) != 0) {
                hit.box(0f, y0, 0.44f, 0.38f, y1, 0.56f);
            }
            if ((links & 2) != 0) {
                hit.box(0.62f, y0, 0.44f, 1f, y1, 0.56f);
            }
            if ((links & 4) != 0) {
                hit.box(0.44f, y0, 0f, 0.56f, y1, 0.38f);
            }
            if ((links & 8) != 0) {
                hit.box(0.44f, y0, 0.62f, 0.56f, y1, 1f);
            }
        }
    }

    /**
     * A rack: a through bar when linked on two or more sides, otherwise a central pole with an arm and a
     * brace toward each linked side.
     */
    private static void addRack(Sink hit, int links) {
        // With two or more links, the bar runs along x whenever either x side is linked. A corner
        // with one x link and one z link therefore also gets an x bar.
        boolean xAxis = (links & 3) != 0;
        // Only the four side bits count, so above, below and any other bits packed into links are
        // ignored.
        int count = Integer.bitCount(links & 0xF);
        float t = 0.075f;
        if (count >= 2) {
            // A single bar along the linked axis.
            if (xAxis) {
                hit.box(0f, 0.72f, 0.5f - t, 1f, 0.87f, 0.5f + t);
            } else {
                hit.box(0.5f - t, 0.72f, 0f, 0.5f + t, 0.87f, 1f);
            }
            return;
        }
        // With zero or one link there is a full-height pole.
        hit.box(0.5f - t, 0f, 0.5f - t, 0.5f + t, 1f, 0.5f + t);
        if (count == 0) {
            return;
        }
        if ((links & 1) != 0) {
            hit.box(0f, 0.72f, 0.5f - t, 0.5f, 0.87f, 0.5f + t);
            hit.box(0.16f, 0.58f, 0.5f - t * 0.7f, 0.4f, 0.72f, 0.5f + t * 0.7f);
        }
        if ((links & 2) != 0) {
            hit.box(0.5f, 0.72f, 0.5f - t, 1f, 0.87f, 0.5f + t);
            hit.box(0.6f, 0.58f, 0.5f - t * 0.7f, 0.84f, 0.72f, 0.5f + t * 0.7f);
        }
        if ((links & 4) != 0) {
            hit.box(0.5f - t, 0.72f, 0f, 0.5f + t, 0.87f, 0.5f);
            hit.box(0.5f - t * 0.7f, 0.58f, 0.16f, 0.5f + t * 0.7f, 0.72f, 0.4f);
        }
        if ((links & 8) != 0) {
            hit.box(0.5f - t, 0.72f, 0.5f, 0.5f + t, 0.87f, 1f);
            hit.box(0.5f - t * 0.7f, 0.58f, 0.6f, 0.5f + t * 0.7f, 0.72f, 0.84f);
        }
    }

    /** A pipe: a centre piece at the block's pipe radius and height, with an arm toward each linked side. */
    private static void addPipe(Sink hit, Block block, int links) {
        float radius = block.pipeRadius();
        float lo = 0.5f - radius;
        float hi = 0.5f + radius;
        float top = block.pipeHeight();
        hit.box(lo, 0f, lo, hi, top, hi);
        if ((links & 1) != 0) {
            hit.box(0f, 0f, lo, lo, top, hi);
        }
        if ((links & 2) != 0) {
            hit.box(hi, 0f, lo, 1f, top, hi);
        }
        if ((links & 4) != 0) {
            hit.box(lo, 0f, 0f, hi, top, lo);
        }
        if ((links & 8) != 0) {
            hit.box(lo, 0f, hi, hi, top, 1f);
        }
    }

    /** A vine: a thin sheet on every neighbouring wall, or a central stem when there is none. */
    private static void addVine(Sink hit, int walls) {
        float t = 0.07f;
        boolean any = false;
        if ((walls & 1) != 0) {
            hit.box(0f, 0f, 0f, t, 1f, 1f);
            any = true;
        }
        if ((walls & 2) != 0) {
            hit.box(1f - t, 0f, 0f, 1f, 1f, 1f);
            any = true;
        }
        if ((walls & 4) != 0) {
            hit.box(0f, 0f, 0f, 1f, 1f, t);
            any = true;
        }
        if ((walls & 8) != 0) {
            hit.box(0f, 0f, 1f - t, 1f, 1f, 1f);
            any = true;
        }
        if (!any) {
            hit.box(0.43f, 0f, 0.43f, 0.57f, 1f, 0.57f);
        }
    }

    /** Spikes: each stake leaning outward, tapering in three pieces for the upper half. */
    private static void addSpikes(Sink hit, Block block) {
        boolean upper = block instanceof SpikesBlock spikes && spikes.isUpper();
        for (float[] stake : STAKES) {
            float cx = stake[0];
            float cz = stake[1];
            // The lean scales with the stake's offset from the centre. Stakes near an edge lean
            // further outward, while the central stake barely moves.
            float dx = (cx - 0.5f) * stake[2];
            float dz = (cz - 0.5f) * stake[2];
            if (!upper) {
                stakeBox(hit, cx, cz, dx, dz, 0f, 1f, 0.062f);
                continue;
            }
            stakeBox(hit, cx, cz, dx, dz, 0f, 0.34f, 0.062f);
            stakeBox(hit, cx, cz, dx, dz, 0.34f, 0.60f, 0.042f);
            stakeBox(hit, cx, cz, dx, dz, 0.60f, 0.78f, 0.020f);
        }
    }

    /** One stake piece between two heights of its lean, clamped into the cell. */
    private static void stakeBox(Sink hit, float cx, float cz, float dx, float dz, float y0, float y1, float half) {
        // The stake centre moves by (dx, dz) per unit of height, so a piece covers the segment
        // between its two heights. For stake {0.24, 0.34, 0.3}, dx is -0.078 and dz is -0.048,
        // which puts the centre at (0.162, 0.292) at height 1.
        float ax = cx + dx * y0;
        float az = cz + dz * y0;
        float bx = cx + dx * y1;
        float bz = cz + dz * y1;
        float x0 = Math.max(0f, Math.min(ax, bx) - half);
        float x1 = Math.min(1f, Math.max(ax, bx) + half);
        float z0 = Math.max(0f, Math.min(az, bz) - half);
        float z1 = Math.min(1f, Math.max(az, bz) + half);
        // Pieces clamped to less than 0.01 wide are dropped.
        if (x1 - x0 >= 0.01f && z1 - z0 >= 0.01f) {
            hit.box(x0, y0, z0, x1, y1, z1);
        }
    }

    /** A fire lay: the kindling beds on the ground and a box around each leaning stick. */
    private static void addFirelay(Sink hit, FirelayBlock lay) {
        float[][] beds = {
                {0.28f, 0.34f, 0.62f, 0.50f},
                {0.40f, 0.52f, 0.74f, 0.66f},
                {0.32f, 0.42f, 0.50f, 0.72f},
        };
        // Only three beds exist, so kindling() must be at most 3.
        for (int i = 0; i < lay.kindling(); i++) {
            float[] b = beds[i];
            hit.box(b[0], 0f, b[1], b[2], 0.07f, b[3]);
        }
        for (int i = 0; i < lay.sticks(); i++) {
            // Sticks sit 60° apart starting at 22°, so a seventh stick lands on the first one's
            // angle. Each base is 0.34 out from the centre and each tip is 0.07 past the centre on
            // the far side. For i 0, the base is at (0.815, 0.628) and the tip at (0.435, 0.474).
            double angle = Math.toRadians(60.0 * i + 22.0);
            float bx = 0.5f + (float) Math.cos(angle) * 0.34f;
            float bz = 0.5f + (float) Math.sin(angle) * 0.34f;
            float tx = 0.5f - (float) Math.cos(angle) * 0.07f;
            float tz = 0.5f - (float) Math.sin(angle) * 0.07f;
            // Tip heights cycle through 0.58, 0.615 and 0.65.
            float tip = 0.58f + i % 3 * 0.035f;
            // Padding goes across the stick. A stick running along x (sin ≈ 0) gets no x padding
            // and the full 0.032 on z.
            float px = Math.abs((float) Math.sin(angle) * 0.032f);
            float pz = Math.abs((float) Math.cos(angle) * 0.032f);
            hit.box(Math.min(bx, tx) - px, 0f, Math.min(bz, tz) - pz,
                    Math.max(bx, tx) + px, tip, Math.max(bz, tz) + pz);
        }
    }

    /**
     * A torch: a standing stick without a wall, otherwise a wall arm, a shaft leaning away from the wall
     * and its head; the flame sits at the tip either way.
     */
    private static void addTorch(Sink hit, int walls) {
        int wall = TorchBlock.pickWall((walls & 1) != 0, (walls & 2) != 0, (walls & 4) != 0, (walls & 8) != 0);
        float leanX = TorchBlock.leanX(wall);
        float leanZ = TorchBlock.leanZ(wall);
        // -1 from pickWall means a standing torch.
        if (wall == -1) {
            hit.box(0.44f, 0f, 0.44f, 0.56f, 0.62f, 0.56f);
        } else {
            float h = 0.06f;
            float shaftX = TorchBlock.shaftCentre(leanX);
            float shaftZ = TorchBlock.shaftCentre(leanZ);
            if (leanX != 0f) {
                hit.box(TorchBlock.armLow(leanX), 0.30f, 0.5f - h, TorchBlock.armHigh(leanX), 0.42f, 0.5f + h);
            } else {
                hit.box(0.5f - h, 0.30f, TorchBlock.armLow(leanZ), 0.5f + h, 0.42f, TorchBlock.armHigh(leanZ));
            }
            hit.box(shaftX - h, 0.34f, shaftZ - h, shaftX + h, 0.70f, shaftZ + h);
            float headX = 0.5f + leanX;
            float headZ = 0.5f + leanZ;
            hit.box(Math.min(shaftX, headX) - h * 0.8f, 0.62f, Math.min(shaftZ, headZ) - h * 0.8f,
                    Math.max(shaftX, headX) + h * 0.8f, 0.76f, Math.max(shaftZ, headZ) + h * 0.8f);
        }
        // The flame at the tip.
        float cx = 0.5f + leanX;
        float cz = 0.5f + leanZ;
        float tip = TorchBlock.tipHeight(wall);
        // The flame is 0.2 wide and reaches 0.25 down from the tip height.
        hit.box(cx - 0.10f, tip - 0.25f, cz - 0.10f, cx + 0.10f, tip, cz + 0.10f);
    }

    /**
     * A doorway: a jamb against each neighbouring wall (both x sides when there is none), and a lintel
     * when the cell above occludes.
     */
    private static void addDoorway(Sink hit, int walls) {
        float jamb = 0.18f;
        // When the cell above occludes, the jambs stop at 0.84 and a lintel fills 0.84 to 1.
        float head = (walls & 16) != 0 ? 0.84f : 1f;
        int sides = walls & 15;
        if (sides == 0) {
            // With no side wall, both x jambs are used.
            sides = 1 | 2;
        }
        if ((sides & 1) != 0) {
            hit.box(0f, 0f, 0f, jamb, head, 1f);
        }
        if ((sides & 2) != 0) {
            hit.box(1f - jamb, 0f, 0f, 1f, head, 1f);
        }
        if ((sides & 4) != 0) {
            hit.box(0f, 0f, 0f, 1f, head, jamb);
        }
        if ((sides & 8) != 0) {
            hit.box(0f, 0f, 1f - jamb, 1f, head, 1f);
        }
        if (head < 1f) {
            hit.box(0f, head, 0f, 1f, 1f, 1f);
        }
    }

    private static void addNote(Sink hit, int walls) {
        // The first match wins, in the order -x, +x, -z, +z. With no wall the note lies flat on
        // the floor, 0.035 thick.
        if ((walls & 1) != 0) {
            hit.box(0.015f, 0.16f, 0.20f, 0.050f, 0.84f, 0.80f);
        } else if ((walls & 2) != 0) {
            hit.box(0.95f, 0.16f, 0.20f, 0.985f, 0.84f, 0.80f);
        } else if ((walls & 4) != 0) {
            hit.box(0.20f, 0.16f, 0.015f, 0.80f, 0.84f, 0.050f);
        } else if ((walls & 8) != 0) {
            hit.box(0.20f, 0.16f, 0.95f, 0.80f, 0.84f, 0.985f);
        } else {
            hit.box(0.20f, 0f, 0.16f, 0.80f, 0.035f, 0.84f);
        }
    }

    /** The block at a world coordinate, or {@code null} outside the height range or in an unloaded chunk. */
    private static Block blockAt(BodyCollision.ColumnSource source, int x, int y, int z) {
        // Heights outside 0..255 hold no block.
        if (y < 0 || y >= ChunkData.HEIGHT) {
            return null;
        }
        // floorDiv and floorMod keep negative coordinates correct: x -1 is chunk -1, column 15.
        ChunkData data = source.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        if (data == null) {
            return null;
        }
        return data.getBlock(Math.floorMod(x, ChunkData.CHUNK_SIZE), y, Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }

    /** Shell of a cell through {@link ChunkData#effectiveShell}, or 0 in an unloaded chunk. */
    private static int shellAt(BodyCollision.ColumnSource source, Block block, int x, int y, int z) {
        ChunkData data = source.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        // An unloaded chunk gives shell 0.
        return data == null ? 0 : ChunkData.effectiveShell(data, block,
                Math.floorMod(x, ChunkData.CHUNK_SIZE), y, Math.floorMod(z, ChunkData.CHUNK_SIZE));
    }

    /**
     * Which neighbours are occluding walls: bits 1, 2, 4, 8 for -x, +x, -z, +z and 16 for above. An
     * unloaded neighbour counts as a wall.
     */
    public static int wallMask(BodyCollision.ColumnSource source, int x, int y, int z) {
        return (occludes(source, x - 1, y, z) ? 1 : 0)
                | (occludes(source, x + 1, y, z) ? 2 : 0)
                | (occludes(source, x, y, z - 1) ? 4 : 0)
                | (occludes(source, x, y, z + 1) ? 8 : 0)
                | (occludes(source, x, y + 1, z) ? 16 : 0);
    }

    private static boolean occludes(BodyCollision.ColumnSource source, int x, int y, int z) {
        // Below the world counts as a wall, above the world as open, and an unloaded chunk as a
        // wall.
        if (y < 0) {
            return true;
        }
        if (y >= ChunkData.HEIGHT) {
            return false;
        }
        ChunkData data = source.chunkAt(Math.floorDiv(x, ChunkData.CHUNK_SIZE), Math.floorDiv(z, ChunkData.CHUNK_SIZE));
        if (data == null) {
            return true;
        }
        // A block placed at an offset never occludes, whatever its id.
        return data.placementOffset(Math.floorMod(x, ChunkData.CHUNK_SIZE), y,
                Math.floorMod(z, ChunkData.CHUNK_SIZE)) == 0 && ChunkData.occludes(
                        data.getId(Math.floorMod(x, ChunkData.CHUNK_SIZE), y, Math.floorMod(z, ChunkData.CHUNK_SIZE)));
    }

    /**
     * The block's link bits: 1, 2, 4, 8, 16, 32 for -x, +x, -z, +z, above and below, combined with the
     * frame joint, roof slope and brace bits.
     */
    public static int linkMask(BodyCollision.ColumnSource source, Block self, int x, int y, int z) {
        // The face numbers passed to linksWith follow the trace's numbering: 0/1 for -x/+x, 2/3
        // for below/above and 4/5 for -z/+z. All parts are ORed into one int, and the shapes test
        // bits 1, 2, 4 and 8 directly.
        return (self.linksWith(blockAt(source, x - 1, y, z), 0) ? 1 : 0)
                | (self.linksWith(blockAt(source, x + 1, y, z), 1) ? 2 : 0)
                | (self.linksWith(blockAt(source, x, y, z - 1), 4) ? 4 : 0)
                | (self.linksWith(blockAt(source, x, y, z + 1), 5) ? 8 : 0)
                | (self.linksWith(blockAt(source, x, y + 1, z), 3) ? 16 : 0)
                | (self.linksWith(blockAt(source, x, y - 1, z), 2) ? 32 : 0)
                // Frame joints toward the four sides and below.
                | joint(self, blockAt(source, x - 1, y, z), 0)
                | joint(self, blockAt(source, x + 1, y, z), 1)
                | joint(self, blockAt(source, x, y, z - 1), 4)
                | joint(self, blockAt(source, x, y, z + 1), 5)
                | joint(self, blockAt(source, x, y - 1, z), 2)
                // Roof slope rise face.
                | rise(self, source, x, y, z)
                // Brace continuing up the slope.
                | runUp(self, source, x, y, z);
    }

    /**
     * Bit 64 when this is a brace, the cell above is empty and the next cell up the slope holds the same
     * block.
     */
    private static int runUp(Block self, BodyCollision.ColumnSource source, int x, int y, int z) {
        if (self instanceof TimberBraceBlock brace) {
            // Any block above breaks the run, not just a brace.
            if (blockAt(source, x, y + 1, z) != null) {
                return 0;
            }
            // This compares identity with self, so only the same block instance continues the run.
            return blockAt(source, x + brace.riseStepX(), y + 1, z + brace.riseStepZ()) == self ? (1 << 6) : 0;
        }
        return 0;
    }

    /** The roof course's rise face packed into link bits, or 0 for anything that is not a course. */
    private static int rise(Block self, BodyCollision.ColumnSource source, int x, int y, int z) {
        if (!RoofSlope.isCourse(self)) {
            return 0;
        }
        return RoofSlope.bits(RoofSlope.riseFace(self, (dx, dy, dz) -> blockAt(source, x + dx, y + dy, z + dz)));
    }

    private static int joint(Block self, Block neighbour, int towardFace) {
        return FrameJoint.bits(towardFace, FrameJoint.kindOf(self, neighbour, towardFace));
    }

    /** Accumulates the union box of all parts. */
    private static final class Bounds implements Sink {
        boolean any;
        /**
         * The corners start at infinity so that the first box sets them. They stay meaningless
         * unless any is true.
         */
        float x0 = Float.POSITIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY;
        float z0 = Float.POSITIVE_INFINITY;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = Float.NEGATIVE_INFINITY;
        float z1 = Float.NEGATIVE_INFINITY;

        @Override
        public void box(float bx0, float by0, float bz0, float bx1, float by1, float bz1) {
            any = true;
            x0 = Math.min(x0, bx0);
            y0 = Math.min(y0, by0);
            z0 = Math.min(z0, bz0);
            x1 = Math.max(x1, bx1);
            y1 = Math.max(y1, by1);
            z1 = Math.max(z1, bz1);
        }

        @Override
        public void plant(float half, float height, float bladeHalf, boolean otherDiagonal) {
            // A plane reaching half along the diagonal, plus its blade thickness, covers (half +
            // bladeHalf)/√2 on x and z. For grass, along ≈ 0.481 gives r ≈ 0.365, spanning 0.135
            // to 0.865.
            float r = (half + bladeHalf) / SQRT_TWO;
            box(0.5f - r, 0f, 0.5f - r, 0.5f + r, height, 0.5f + r);
        }

        @Override
        public void band(TimberBraceBlock brace, float h, float d0, float d1) {
            // Band bounds cover the full height and the full run, and d0 to d1 across it.
            if (brace.risesAlongZ()) {
                box(d0, 0f, 0f, d1, 1f, 1f);
            } else {
                box(0f, 0f, d0, 1f, 1f, d1);
            }
        }
    }

    /** A ladder's two rails and three rungs, given in 128-pixel texture coordinates. */
    private static void addLadder(Sink hit, int mount) {
        ladderPart(hit, mount, 26, 8, 45, 120);
        ladderPart(hit, mount, 84, 8, 103, 120);
        ladderPart(hit, mount, 45, 26, 84, 40);
        ladderPart(hit, mount, 45, 60, 84, 74);
        ladderPart(hit, mount, 45, 94, 84, 108);
    }

    /**
     * One pixel rectangle as a thin box against the mount face, mirrored horizontally for mounts 0 and 5.
     */
    private static void ladderPart(Sink hit, int mount, int left, int top, int right, int bottom) {
        float u0 = left / 128f;
        float u1 = right / 128f;
        // Texture rows count down from the top, so y is flipped. Bottom row 120 gives y 0.0625,
        // and top row 8 gives 0.9375.
        float y0 = 1f - bottom / 128f;
        float y1 = 1f - top / 128f;
        if (mount == 0 || mount == 5) {
            float low = 1f - u1;
            u1 = 1f - u0;
            u0 = low;
        }
        // Even mounts sit against the low side (0 to 0.125), and odd ones against the high side
        // (0.875 to 1).
        float d0 = (mount & 1) == 0 ? 0f : 0.875f;
        float d1 = d0 + 0.125f;
        // Mounts 0 and 1 lie flat against an x face; all others lie against a z face.
        if (mount < 2) {
            hit.box(d0, y0, u0, d1, y1, u1);
        } else {
            hit.box(u0, y0, d0, u1, y1, d1);
        }
    }

    /**
     * Tests one cell's parts against a ray given in cell-local coordinates, keeping the nearest hit inside
     * the ray's span through the cell.
     */
    private static final class ShapeHit implements Sink {
        float ox, oy, oz;
        float dx, dy, dz;
        float enter;
        float exit;
        int entryFace;
        boolean hit;
        boolean entryOnly;
        float distance = Float.POSITIVE_INFINITY;
        int face;

        ShapeHit set(float ox, float oy, float oz, float dx, float dy, float dz,
                     float enter, float exit, int entryFace) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.enter = enter;
            this.exit = exit;
            this.entryFace = entryFace;
            hit = false;
            entryOnly = false;
            distance = Float.POSITIVE_INFINITY;
            face = entryFace;
            return this;
        }

        @Override
        public void box(float x0, float y0, float z0, float x1, float y1, float z1) {
            float near = Float.NEGATIVE_INFINITY;
            float far = Float.POSITIVE_INFINITY;
            // Stays the cell's entry face when no axis raises near.
            int nearFace = entryFace;
            // When the ray barely moves along an axis, that axis becomes a containment test with
            // EPS slack instead of a division.
            if (Math.abs(dx) < EPS) {
                if (ox < x0 - EPS || ox > x1 + EPS) {
                    return;
                }
            } else {
                float a = (x0 - ox) / dx;
                float b = (x1 - ox) / dx;
                // fa is the face entered on this axis: the low face when moving in +, otherwise
                // the high face.
                int fa = dx > 0f ? 0 : 1;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                // The face of the axis entered last wins, since the ray is inside the box only
                // after crossing every slab.
                if (a > near) {
                    near = a;
                    nearFace = fa;
                }
                far = Math.min(far, b);
                // An empty overlap is a miss. A box lying wholly behind the ray passes here and is
                // rejected in candidate.
                if (near > far + EPS) {
                    return;
                }
            }
            if (Math.abs(dy) < EPS) {
                if (oy < y0 - EPS || oy > y1 + EPS) {
                    return;
                }
            } else {
                float a = (y0 - oy) / dy;
                float b = (y1 - oy) / dy;
                int fa = dy > 0f ? 2 : 3;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                if (a > near) {
                    near = a;
                    nearFace = fa;
                }
                far = Math.min(far, b);
                if (near > far + EPS) {
                    return;
                }
            }
            if (Math.abs(dz) < EPS) {
                if (oz < z0 - EPS || oz > z1 + EPS) {
                    return;
                }
            } else {
                float a = (z0 - oz) / dz;
                float b = (z1 - oz) / dz;
                int fa = dz > 0f ? 4 : 5;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                if (a > near) {
                    near = a;
                    nearFace = fa;
                }
                far = Math.min(far, b);
                if (near > far + EPS) {
                    return;
                }
            }
            candidate(near, far, nearFace);
        }

        @Override
        public void plant(float along, float height, float thick, boolean otherDiagonal) {
            // Rotate the ray into the plane's frame so the slab test is axis-aligned there too.
            float cx = ox - 0.5f;
            float cz = oz - 0.5f;
            // u runs along the plane and w across its thickness, and otherDiagonal swaps the two
            // diagonals. The 45° rotation keeps lengths, so t values stay in blocks.
            float uo = otherDiagonal ? (cx - cz) / SQRT_TWO : (cx + cz) / SQRT_TWO;
            float wo = otherDiagonal ? (cx + cz) / SQRT_TWO : (cx - cz) / SQRT_TWO;
            float du = otherDiagonal ? (dx - dz) / SQRT_TWO : (dx + dz) / SQRT_TWO;
            float dw = otherDiagonal ? (dx + dz) / SQRT_TWO : (dx - dz) / SQRT_TWO;
            float near = Float.NEGATIVE_INFINITY;
            float far = Float.POSITIVE_INFINITY;
            if (Math.abs(du) < EPS) {
                if (uo < -along - EPS || uo > along + EPS) {
                    return;
                }
            } else {
                float a = (-along - uo) / du;
                float b = (along - uo) / du;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            if (Math.abs(dy) < EPS) {
                if (oy < -EPS || oy > height + EPS) {
                    return;
                }
            } else {
                float a = -oy / dy;
                float b = (height - oy) / dy;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            if (Math.abs(dw) < EPS) {
                if (wo < -thick - EPS || wo > thick + EPS) {
                    return;
                }
            } else {
                float a = (-thick - wo) / dw;
                float b = (thick - wo) / dw;
                if (a > b) {
                    float swap = a;
                    a = b;
                    b = swap;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            if (near <= far + EPS) {
                // Plants report the cell's entry face, not a face of the plane.
                candidate(near, far, entryFace);
            }
        }

        @Override
        public void band(TimberBraceBlock brace, float h, float d0, float d1) {
            // A sloped band: position along the run, height above the slope line and position across
            // the run are each a slab test, clipped to the cell's height.
            boolean alongZ = brace.risesAlongZ();
            // Foot faces 1 and 5 mirror the run coordinate so that s always increases up the
            // slope.
            boolean flipped = brace.footFace() == 1
                    || brace.footFace() == 5;
            float rawO = alongZ ? oz : ox;
            float rawD = alongZ ? dz : dx;
            float so = flipped ? 1f - rawO : rawO;
            float ds = flipped ? -rawD : rawD;
            float across = alongZ ? ox : oz;
            float dd = alongZ ? dx : dz;
            float near = Float.NEGATIVE_INFINITY;
            float far = Float.POSITIVE_INFINITY;
            if (Math.abs(ds) < EPS) {
                if (so < -EPS || so > 1f + EPS) {
                    return;
                }
            } else {
                float a = -so / ds;
                float b = (1f - so) / ds;
                if (a > b) {
                    float t = a;
                    a = b;
                    b = t;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            // The slope line is y = s, rising one block per block along the run. Subtracting s
            // turns the band into a slab from 0 to h. At s 0.5 with h 0.35, the band covers y 0.5
            // to 0.85.
            float yo = oy - so;
            float dyp = dy - ds;
            if (Math.abs(dyp) < EPS) {
                if (yo < -EPS || yo > h + EPS) {
                    return;
                }
            } else {
                float a = -yo / dyp;
                float b = (h - yo) / dyp;
                if (a > b) {
                    float t = a;
                    a = b;
                    b = t;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            if (Math.abs(dd) < EPS) {
                if (across < d0 - EPS || across > d1 + EPS) {
                    return;
                }
            } else {
                float a = (d0 - across) / dd;
                float b = (d1 - across) / dd;
                if (a > b) {
                    float t = a;
                    a = b;
                    b = t;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            // The block's full height, along Y.
            if (Math.abs(dy) < EPS) {
                if (oy < -EPS || oy > 1f + EPS) {
                    return;
                }
            } else {
                float a = -oy / dy;
                float b = (1f - oy) / dy;
                if (a > b) {
                    float t = a;
                    a = b;
                    b = t;
                }
                near = Math.max(near, a);
                far = Math.min(far, b);
            }
            if (near <= far + EPS) {
                // Bands report the cell's entry face, not a face of the band.
                candidate(near, far, entryFace);
            }
        }

        /**
         * Takes the part's entry distance, or its exit when the entry lies before the cell, and keeps it
         * when it falls within the cell's span and is nearer than the current hit.
         */
        private void candidate(float near, float far, int candidateFace) {
            // In the origin cell, a part whose entry lies behind the origin is skipped. A ray that
            // starts inside a part, or past it, therefore does not pick that part.
            if (entryOnly && near < -EPS) {
                return;
            }
            // A part entered before this cell's span counts at its exit distance instead. Either
            // way the distance must lie within [enter, exit], so hits are taken only inside the
            // cell being walked, and the first cell that reports a hit holds the nearest one.
            float t = near >= enter - EPS ? near : far;
            // t >= distance keeps the first of equally near parts.
            if (t < enter - EPS || t > exit + EPS || t < 0f || t >= distance) {
                return;
            }
            hit = true;
            distance = t;
            face = candidateFace;
        }
    }
}
