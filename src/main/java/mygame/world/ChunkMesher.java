/*
 * Turns the block cells of a chunk into jME3 geometry under one Node. The main meshChunk walks
 * every cell, or one selected cell, and sends each block down one of four paths. Water goes into a
 * sloped-surface builder, glass into a transparent builder with its own atlas, non-cube shapes
 * into box and triangle emitters, and cubes into face emitters that cull against neighbours. Cells
 * outside the chunk are read from the four side chunks (and, for water and ambient light, the four
 * diagonal ones), with a null chunk meaning an unloaded column. Each builder then becomes one
 * Geometry whose Material comes from a static cache, and full-chunk meshes also get baked sky
 * light. applySeasonGrading pushes season and snow values onto those cached materials, and
 * materials created later start from the last values pushed.
 */
package mygame.world;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BoxShapeBlock;
import mygame.blocks.CactusBlock;
import mygame.blocks.CompostBinBlock;
import mygame.blocks.DeepstoneBlock;
import mygame.blocks.FirelayBlock;
import mygame.blocks.FrameJoint;
import mygame.blocks.GlassBlock;
import mygame.blocks.GypsumBlock;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;
import mygame.blocks.PlantBlock;
import mygame.blocks.RockBlock;
import mygame.blocks.RoofSlope;
import mygame.blocks.SandBlock;
import mygame.blocks.ShapeBox;
import mygame.blocks.SignBlock;
import mygame.blocks.SoilBlock;
import mygame.blocks.SpikesBlock;
import mygame.blocks.TilledSoilBlock;
import mygame.blocks.TimberBraceBlock;
import mygame.blocks.TorchBlock;
import mygame.blocks.VineBlock;
import mygame.blocks.WaterBlock;
import mygame.environment.WaterMaterialUpdater;
import mygame.forestry.TreeVisual;

/**
 * Holds only static state, so every chunk mesh shares the same cached Material instances and the
 * same last-applied season grade.
 */
public final class ChunkMesher {
    /**
     * Horizontal chunk edge in cells: local x and z run 0..SIZE-1, and anything one step outside
     * is read from a neighbour chunk.
     */
    private static final int SIZE = ChunkData.CHUNK_SIZE;
    /**
     * Vertical cell count: the neighbour tests treat y below 0 as ground and y at or above HEIGHT
     * as open air.
     */
    private static final int HEIGHT = ChunkData.HEIGHT;

    /**
     * Indexed by how many of a corner's three neighbours are free: 3 means none occupied (1.0), 0
     * means fully enclosed (0.55). For example, one solid side plus the solid diagonal gives level
     * 3 - 2 = 1, which is 0.72.
     */
    private static final float[] AO_LEVELS = new float[] { 0.55f, 0.72f, 0.86f, 1.0f };

    /**
     * Keyed by the texture path of the opaque builder; applySeasonGrading walks these values, and
     * its size change forces a regrade after a new entry.
     */
    private static final Map<String, Material> MATERIAL_CACHE = new ConcurrentHashMap<>();
    /**
     * Created lazily by getClutterMaterial; kept outside MATERIAL_CACHE, so applySeasonGrading
     * updates it separately.
     */
    private static volatile Material clutterMaterial;
    /**
     * Lazily created by getWaterMaterial under double-checked locking; volatile so a fully
     * configured instance is what other threads see.
     */
    private static volatile Material waterMaterial;
    /**
     * Lazily created by getGlassMaterial with the same double-checked pattern as the water
     * material.
     */
    private static volatile Material glassMaterial;
    /**
     * Shares the builders map with the atlas-path key, so this key must never equal a texture path
     * that reaches getMaterial.
     */
    private static final String WATER_KEY = "##water";
    /**
     * Same rule as WATER_KEY: a distinct key keeps glass out of the opaque atlas builder.
     */
    private static final String GLASS_KEY = "##glass";

    /**
     * Face bits for addBoxFaces and the glass face mask; 63 (all six OR-ed) selects every face of
     * a box.
     */
    private static final int WFACE_POS_X = 1;
    private static final int WFACE_NEG_X = 2;
    private static final int WFACE_TOP = 4;
    private static final int WFACE_BOTTOM = 8;
    private static final int WFACE_POS_Z = 16;
    private static final int WFACE_NEG_Z = 32;

    /**
     * Width of one atlas tile in UV units; tile (col, row) starts at sheet origin plus col * TILE
     * and row * TILE.
     */
    private static final float TILE = Blocks.atlasLayout().tileSize();

    /**
     * Inset applied on each tile edge so sampling stays inside the tile and neighbouring tiles do
     * not bleed in at the border.
     */
    private static final float TILE_INSET = Blocks.atlasLayout().halfTexel();

    // Four corners per face (x, y, z each), followed by the outward normal.
    private static final float[] FACE_POS_X = {1,0,1,  1,0,0,  1,1,0,  1,1,1,   1,0,0};
    /**
     * Each table lists its corners counter-clockwise when seen from outside, the front-face
     * winding jME3 draws. Every coordinate is 0 or 1, which later code relies on when it casts to
     * int or tests == 1f.
     */
    private static final float[] FACE_NEG_X = {0,0,0,  0,0,1,  0,1,1,  0,1,0,  -1,0,0};
    private static final float[] FACE_POS_Y = {0,1,1,  1,1,1,  1,1,0,  0,1,0,   0,1,0};
    private static final float[] FACE_NEG_Y = {0,0,0,  1,0,0,  1,0,1,  0,0,1,   0,-1,0};
    private static final float[] FACE_POS_Z = {0,0,1,  1,0,1,  1,1,1,  0,1,1,   0,0,1};
    private static final float[] FACE_NEG_Z = {1,0,0,  0,0,0,  0,1,0,  1,1,0,   0,0,-1};

    /**
     * Indexed by face id: 0 = -X, 1 = +X, 2 = -Y, 3 = +Y, 4 = -Z, 5 = +Z. So f ^ 1 is the opposite
     * face and an odd id is a positive face.
     */
    private static final float[][] FACE_TABLES = {
        FACE_NEG_X, FACE_POS_X, FACE_NEG_Y, FACE_POS_Y, FACE_NEG_Z, FACE_POS_Z
    };

    // The axis each face is perpendicular to: 0=X, 1=Y, 2=Z.
    private static final int[] FACE_AXIS = {0, 0, 1, 1, 2, 2};

    // The face's neighbour: [dx, dy, dz] one voxel out along its axis, same order as FACE_TABLES.
    private static final int[][] FACE_STEP = {
        {-1,0,0}, {1,0,0}, {0,-1,0}, {0,1,0}, {0,0,-1}, {0,0,1}
    };

    /**
     * Only sets the order in which emitShell visits faces, and so the order of quads in the
     * buffer; every face is still visited.
     */
    private static final int[] FACE_ORDER = {
        1, 0, 3, 2, 5, 4 // +X -X TOP BOTTOM +Z -Z
    };

    /**
     * Not instantiable; all entry points are static.
     */
    private ChunkMesher() {
    }

    /**
     * Shell code of a cell as drawn: emitShell treats 0 as the full cube, and ChunkData.faceOf
     * reads the per-face inset out of it.
     */
    private static int renderedShell(ChunkData data, int x, int y, int z) {
        return ChunkData.effectiveShell(data, x, y, z);
    }

    /** The shell's lower and upper bounds per axis, in cell units. */
    private static void shellBounds(int shell, float[] lo, float[] hi) {
        // Face ids pair as negative/positive per axis (0/1 for X, 2/3 for Y, 4/5 for Z), so lo
        // takes the negative face's bound and hi the positive one's.
        lo[0] = ChunkData.faceLo(shell, 0); hi[0] = ChunkData.faceHi(shell, 1);
        lo[1] = ChunkData.faceLo(shell, 2); hi[1] = ChunkData.faceHi(shell, 3);
        lo[2] = ChunkData.faceLo(shell, 4); hi[2] = ChunkData.faceHi(shell, 5);
    }

    /**
     * The chunk holding grid cell (x, z) and the wrapped local coordinates within it,
     * looked up among the chunk itself and its four horizontal neighbours (null neighbour =
     * unloaded).
     */
    private static ChunkData resolve(ChunkData c, ChunkData negX, ChunkData posX,
                                     ChunkData negZ, ChunkData posZ, int x, int z,
                                     int[] localOut) {
        // Starts from the chunk itself; an out-of-range coordinate switches to that side's
        // neighbour and wraps by SIZE. For example, x = -1 reads negX at local x = SIZE - 1.
        ChunkData src = c;
        int lx = x;
        int lz = z;
        if (x < 0) { src = negX; lx = x + SIZE; }
        else if (x >= SIZE) { src = posX; lx = x - SIZE; }
        if (z < 0) { src = negZ; lz = z + SIZE; }
        else if (z >= SIZE) { src = posZ; lz = z - SIZE; }
        // Written even when the chosen neighbour is null, so callers must test the returned chunk
        // before using these values.
        localOut[0] = lx;
        localOut[1] = lz;
        return src;
    }

    /**
     * Without the diagonal chunks, the water neighbourhood reads cells in those four corner chunks
     * as rock and the ambient light gets nulls there.
     */
    public static Node meshChunk(ChunkData chunk, ChunkData negX, ChunkData posX,
                                 ChunkData negZ, ChunkData posZ, int chunkX, int chunkZ,
                                 AssetManager assetManager) {
        return meshChunk(chunk, negX, posX, negZ, posZ, null, null, null, null,
            chunkX, chunkZ, assetManager, null);
    }

    /**
     * Meshes only the cell at world (x, y, z), placed at its chunk's position. Cells in
     * unloaded columns or outside the height range get an empty node.
     */
    public static Node meshSelection(BodyCollision.ColumnSource source, int x, int y, int z,
                                     AssetManager assets) {
        // floorDiv and floorMod keep negative world coordinates in the right chunk: x = -1 lands
        // in chunk -1 at local SIZE - 1, not chunk 0.
        int cx = Math.floorDiv(x, SIZE), cz = Math.floorDiv(z, SIZE);
        ChunkData data = source.chunkAt(cx, cz);
        // A missing chunk or an out-of-range y returns an empty node instead of reaching
        // meshChunk, which reads chunk fields directly.
        if (data == null || y < 0 || y >= HEIGHT) return new Node("emptySelection");
        // All eight neighbours are passed so faces, ambient occlusion and water on the selected
        // cell match the full chunk mesh at that spot.
        Node node = meshChunk(data,
            source.chunkAt(cx - 1, cz), source.chunkAt(cx + 1, cz),
            source.chunkAt(cx, cz - 1), source.chunkAt(cx, cz + 1),
            source.chunkAt(cx - 1, cz - 1), source.chunkAt(cx + 1, cz - 1),
            source.chunkAt(cx - 1, cz + 1), source.chunkAt(cx + 1, cz + 1),
            cx, cz, assets, new int[]{Math.floorMod(x, SIZE), y, Math.floorMod(z, SIZE)});
        // Mesh positions are chunk-local, so the node is moved to the chunk's world origin; the
        // full-chunk overloads leave this translation to the caller.
        node.setLocalTranslation(cx * SIZE, 0, cz * SIZE);
        return node;
    }

    /**
     * Full-chunk entry point with diagonals; selection stays null, so every cell is meshed and
     * light is baked.
     */
    public static Node meshChunk(ChunkData chunk, ChunkData negX, ChunkData posX,
                                 ChunkData negZ, ChunkData posZ,
                                 ChunkData negXnegZ, ChunkData posXnegZ,
                                 ChunkData negXposZ, ChunkData posXposZ,
                                 int chunkX, int chunkZ, AssetManager assetManager) {
        return meshChunk(chunk, negX, posX, negZ, posZ, negXnegZ, posXnegZ,
            negXposZ, posXposZ, chunkX, chunkZ, assetManager, null);
    }

    /**
     * @param selection null for a full chunk mesh; {x, y, z} local cell to mesh alone,
     *   without light baking.
     */
    private static Node meshChunk(ChunkData chunk, ChunkData negX, ChunkData posX,
                                  ChunkData negZ, ChunkData posZ,
                                  ChunkData negXnegZ, ChunkData posXnegZ,
                                  ChunkData negXposZ, ChunkData posXposZ,
                                  int chunkX, int chunkZ, AssetManager assetManager,
                                  int[] selection) {
        // One builder per material key; each becomes its own geometry.
        Map<String, MeshBuilder> builders = new HashMap<>();
        // One scratch set serves every emitShell call in this mesh, avoiding per-cell allocation;
        // it is made per call, so concurrent meshChunk calls never share it.
        ShellScratch shellScratch = new ShellScratch();
        // Ordered row by row in z and then x, matching the index chunkZ * 3 + chunkX that
        // WaterNeighborhood.at computes.
        WaterNeighborhood waterNeighbors = new WaterNeighborhood(
            negXnegZ, negZ, posXnegZ, negX, chunk, posX, negXposZ, posZ, posXposZ);
        // Collects flat-coloured triangles from every custom shape in the chunk; it becomes a
        // single geometry after the walk.
        TriBuilder clutter = new TriBuilder();
        // World origin of this chunk; per-cell tint hashes and grass seeds use world positions, so
        // they line up across chunk borders.
        int wx0 = chunkX * SIZE, wz0 = chunkZ * SIZE;
        // Neighbour wear counts because emitShell reads neighbour shells when it culls faces,
        // while the plain cube path only asks whether a neighbour occludes.
        boolean anyWear = chunk.hasWear()
            || (negX != null && negX.hasWear()) || (posX != null && posX.hasWear())
            || (negZ != null && negZ.hasWear()) || (posZ != null && posZ.hasWear());

        // Rows above getMaxY are never visited; the loop includes yMax itself.
        int yMax = chunk.getMaxY();
        // With a selection each range collapses to one value: selection {3, 10, 5} runs y =
        // 10..10, z = 5..5 and x = 3..3.
        for (int y = selection == null ? 0 : selection[1];
             y <= (selection == null ? yMax : selection[1]); y++) {
            for (int z = selection == null ? 0 : selection[2];
                 z < (selection == null ? SIZE : selection[2] + 1); z++) {
                for (int x = selection == null ? 0 : selection[0];
                     x < (selection == null ? SIZE : selection[0] + 1); x++) {
                    // Id 0 produces no geometry.
                    short id = chunk.getId(x, y, z);
                    if (id == 0) continue;
                    Block b = Blocks.byId(id);
                    // Water always takes its own path and continues, so it never reaches the cube
                    // or shape code.
                    if (b instanceof WaterBlock water) {
                        addWater(builders.computeIfAbsent(WATER_KEY, key -> new MeshBuilder()),
                            waterNeighbors, water, x, y, z);
                        continue;
                    }
                    // Glass goes into its own transparent geometry; only exposed faces are emitted.
                    if (b instanceof GlassBlock) {
                        // localAtlas sets a 0.5 tile size, matching the 2x2 glassAtlas texture the
                        // glass material loads; u0 and v0 are 0 below for the same reason.
                        MeshBuilder gb = builders.computeIfAbsent(GLASS_KEY, key -> MeshBuilder.localAtlas());
                        // The same offset is passed to glassFaceOpen, so a face toward a neighbour
                        // at a different placement offset is always drawn.
                        gb.yOffset = chunk.placementOffset(x, y, z);
                        int faces = 0;
                        // Each test looks at the cell one step out on that face; the results build
                        // the face mask that addBoxFaces expects.
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x + 1, y, z, gb.yOffset)) faces |= WFACE_POS_X;
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x - 1, y, z, gb.yOffset)) faces |= WFACE_NEG_X;
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x, y + 1, z, gb.yOffset)) faces |= WFACE_TOP;
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x, y - 1, z, gb.yOffset)) faces |= WFACE_BOTTOM;
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x, y, z + 1, gb.yOffset)) faces |= WFACE_POS_Z;
                        if (glassFaceOpen(chunk, negX, posX, negZ, posZ, x, y, z - 1, gb.yOffset)) faces |= WFACE_NEG_Z;
                        // No faces open (glass fully surrounded by glass or occluders) emits
                        // nothing, although the glass builder still exists in the map.
                        if (faces != 0) gb.addBoxFaces(x, y, z, 0, 0, 0, 1, 1, 1,
                            b.getSideUV(), 0, 0, faces);
                        continue;
                    }
                    // Every other block shares this one builder; its key doubles as the DiffuseMap
                    // texture path in getMaterial.
                    MeshBuilder mb = builders.computeIfAbsent(
                        "Textures/Blocks/atlas.png", key -> new MeshBuilder());
                    // The builder's per-cell state must be set before any add call, because
                    // stampSeason copies it onto each quad as it is written.
                    mb.yOffset = chunk.placementOffset(x, y, z);
                    mb.worldX = wx0;
                    mb.worldZ = wz0;
                    // 1 marks soil, and addFace and addRect then drop the tint and keep only
                    // ambient occlusion; addGrass switches it to 2 for blades.
                    mb.natureSurface = b instanceof SoilBlock ? 1 : 0;
                    // Keeps flat-coloured clutter at the same placement offset as the textured
                    // parts of this cell.
                    clutter.yOffset = mb.yOffset;
                    mb.season(seasonalityOf(b), snowabilityOf(b));
                    // Logs get 0.85, rock and deepstone 1.15, everything else 0; the value is
                    // stamped into the relief channel.
                    mb.surfaceRelief = b instanceof LogBlock ? 0.85f
                        : b instanceof RockBlock || b instanceof DeepstoneBlock ? 1.15f : 0f;
                    // Multiplies the vertex colour of every quad from this cell in stampSeason; 1
                    // leaves colours unchanged.
                    mb.soilBrightness = b instanceof TilledSoilBlock soil
                        ? soil.surfaceBrightness() : 1f;
                    Block.RenderShape shape = b.getRenderShape();
                    // Non-cube shapes do no face culling; they draw from wall and link bits
                    // gathered from the neighbours.
                    if (shape != Block.RenderShape.CUBE) {
                        // Solid neighbours the shape can attach to.
                        int walls = (isSolid(chunk, negX, posX, negZ, posZ, x - 1, y, z) ? WALL_NEG_X : 0)
                            | (isSolid(chunk, negX, posX, negZ, posZ, x + 1, y, z) ? WALL_POS_X : 0)
                            | (isSolid(chunk, negX, posX, negZ, posZ, x, y, z - 1) ? WALL_NEG_Z : 0)
                            | (isSolid(chunk, negX, posX, negZ, posZ, x, y, z + 1) ? WALL_POS_Z : 0)
                            | (isSolid(chunk, negX, posX, negZ, posZ, x, y + 1, z) ? WALL_ABOVE : 0);
                        // Neighbours the shape connects to, plus joint, rise and run bits.
                        int links = (linksTo(b, chunk, negX, posX, negZ, posZ, x - 1, y, z, 0) ? LINK_NEG_X : 0)
                            | (linksTo(b, chunk, negX, posX, negZ, posZ, x + 1, y, z, 1) ? LINK_POS_X : 0)
                            | (linksTo(b, chunk, negX, posX, negZ, posZ, x, y, z - 1, 4) ? LINK_NEG_Z : 0)
                            | (linksTo(b, chunk, negX, posX, negZ, posZ, x, y, z + 1, 5) ? LINK_POS_Z : 0)
                            | (linksTo(b, chunk, negX, posX, negZ, posZ, x, y + 1, z, 3) ? LINK_ABOVE : 0)
                            | (linksTo(b, chunk, negX, posX, negZ, posZ, x, y - 1, z, 2) ? LINK_BELOW : 0)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x - 1, y, z, 0)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x + 1, y, z, 1)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y, z - 1, 4)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y, z + 1, 5)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y - 1, z, 2)
                            | riseOf(b, chunk, negX, posX, negZ, posZ, x, y, z)
                            | runUp(b, chunk, negX, posX, negZ, posZ, x, y, z);
                        // The towardFace arguments above use the face ids of FACE_TABLES (0 = -X,
                        // 1 = +X, 2 = below, 3 = above, 4 = -Z, 5 = +Z). LINK_ABOVE shares value
                        // 16 with WALL_ABOVE but lives in a separate mask.
                        addCustomShape(mb, clutter, shape, b, x, y, z, walls, links);
                        continue;
                    }
                    // Computed once because it picks both the top face and the side tile of grassy
                    // soil.
                    boolean topExposed = !isSolid(chunk, negX, posX, negZ, posZ, x, y + 1, z);
                    // Sheet origin of the block's atlas region; tile indices are offsets from it.
                    float u0 = b.getSheetU0();
                    float v0 = b.getSheetV0();
                    int[] sideUV = soilSideUV(b, topExposed);
                    // The plain path only holds when nothing nearby is worn, the block has a full
                    // shell and it sits at no placement offset. Otherwise emitShell handles
                    // partial faces and offsets.
                    if (!anyWear && b.getShapeShell() == 0 && mb.yOffset == 0) {
                        // Plain full cube: one face per open side.
                        if (!isSolid(chunk, negX, posX, negZ, posZ, x + 1, y, z))
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_POS_X, x, y, z, wx0, wz0, sideUV, false, u0, v0, 0f, 1f, 0);
                        // Each side is emitted only when the neighbour does not occlude; an
                        // unloaded neighbour counts as solid, so faces toward it are skipped.
                        if (!isSolid(chunk, negX, posX, negZ, posZ, x - 1, y, z))
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_NEG_X, x, y, z, wx0, wz0, sideUV, false, u0, v0, 0f, 1f, 0);
                        // Top and bottom pass topOrBottom = true so their tile row is not flipped
                        // the way side rows are.
                        if (topExposed)
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_POS_Y, x, y, z, wx0, wz0, b.getTopUV(), true, u0, v0, 0f, 1f, 0);
                        // At y = 0 the cell below counts as solid, so bottom faces on the world
                        // floor are never emitted.
                        if (!isSolid(chunk, negX, posX, negZ, posZ, x, y - 1, z))
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_NEG_Y, x, y, z, wx0, wz0, b.getBottomUV(), true, u0, v0, 0f, 1f, 0);
                        if (!isSolid(chunk, negX, posX, negZ, posZ, x, y, z + 1))
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_POS_Z, x, y, z, wx0, wz0, sideUV, false, u0, v0, 0f, 1f, 0);
                        if (!isSolid(chunk, negX, posX, negZ, posZ, x, y, z - 1))
                            addFaceAo(mb, chunk, negX, posX, negZ, posZ, FACE_NEG_Z, x, y, z, wx0, wz0, sideUV, false, u0, v0, 0f, 1f, 0);
                        // f0 = 0 and f1 = 1 above make every face span the full cell height.
                        continue;
                    }
                    // Worn, shaped or offset cube: emit the visible parts of its shell.
                    emitShell(mb, chunk, negX, posX, negZ, posZ, b, x, y, z, wx0, wz0, u0, v0, shellScratch);
                    // Cubes that can carry frame joints get their stubs after the shell, using
                    // only the four sides and the face below.
                    if (FrameJoint.canOwe(b)) {
                        int joints = jointTo(b, chunk, negX, posX, negZ, posZ, x - 1, y, z, 0)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x + 1, y, z, 1)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y, z - 1, 4)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y, z + 1, 5)
                            | jointTo(b, chunk, negX, posX, negZ, posZ, x, y - 1, z, 2);
                        // The top face (3) is not queried above, so no stub is drawn upward.
                        emitJoints(mb, b, x, y, z, joints, u0, v0);
                    }
                }
            }
        }

        // Skipped for a selection, which is never light-baked.
        int[] skyHeights = selection == null ? SkyLight.skyHeights(chunk, negX, posX, negZ, posZ) : null;
        // Same 3x3 chunk order as the water neighbourhood.
        SkyAmbientLight skyAmbient = selection == null
            ? new SkyAmbientLight(new ChunkData[]{negXnegZ, negZ, posXnegZ, negX, chunk, posX,
                negXposZ, posZ, posXposZ}) : null;
        Node chunkNode = new Node("ChunkMesh");
        // Only full-chunk meshes carry the light probe, built from the same sky data used for
        // baking.
        if (selection == null) chunkNode.addControl(new ChunkLightProbe(skyAmbient, skyHeights));
        // Each builder key becomes exactly one geometry; the key decides material, bucket and
        // shadows.
        for (Map.Entry<String, MeshBuilder> e : builders.entrySet()) {
            // build trims the growable arrays to the used size.
            Geometry geom = new Geometry("ChunkPart", e.getValue().build());
            // Water renders transparent, casts no shadow and gets a control that updates its
            // material each frame.
            if (WATER_KEY.equals(e.getKey())) {
                geom.setMaterial(getWaterMaterial(assetManager));
                geom.addControl(new WaterMaterialUpdater());
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
                geom.setShadowMode(RenderQueue.ShadowMode.Off);
            } else if (GLASS_KEY.equals(e.getKey())) {
                // Glass shares the transparent bucket and casts no shadow, so light passes through
                // it.
                geom.setName("ChunkGlass");
                geom.setMaterial(getGlassMaterial(assetManager));
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
                geom.setShadowMode(RenderQueue.ShadowMode.Off);
            } else {
                // Sky light and ambient light are baked into the vertex data before the material
                // is set.
                if (selection == null) {
                    SkyLight.bake(geom.getMesh(), skyHeights);
                    skyAmbient.bake(geom.getMesh());
                }
                // The key is the atlas texture path.
                geom.setMaterial(getMaterial(e.getKey(), assetManager));
                geom.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
                if (selection == null) {
                    // Full meshes attach raised surface detail through RaisedBlockSurfaces.attach;
                    // selections build it for one cell below.
                    RaisedBlockSurfaces.attach(chunkNode, geom);
                } else {
                    // Selection mesh: build the raised surface detail for the selected cell only.
                    geom.getMesh().setBuffer(VertexBuffer.Type.TexCoord5, 1,
                        BufferUtils.createFloatBuffer(geom.getMesh().getVertexCount()));
                    // The centre of the selected cell tells the builder which surfaces to raise; a
                    // zero-filled one-component TexCoord5 buffer is set on the mesh beforehand.
                    Mesh detail = RaisedBlockSurfaces.build(geom.getMesh(),
                        new Vector3f(selection[0] + 0.5f, selection[1] + 0.5f,
                            selection[2] + 0.5f));
                    // Detail with no vertices is dropped rather than attached as an empty
                    // geometry.
                    if (detail.getVertexCount() > 0) {
                        Geometry raised = new Geometry("SelectedSurfaceDetail", detail);
                        // Shares the terrain material, so the raised detail is graded with the
                        // rest of the chunk.
                        raised.setMaterial(geom.getMaterial());
                        chunkNode.attachChild(raised);
                    }
                }
            }
            chunkNode.attachChild(geom);
        }
        // A chunk with no flat-coloured parts gets no clutter geometry at all.
        if (!clutter.isEmpty()) {
            Geometry geom = new Geometry("ChunkClutter", clutter.build());
            // Clutter is baked the same way as the opaque terrain on full meshes.
            if (selection == null) {
                SkyLight.bake(geom.getMesh(), skyHeights);
                skyAmbient.bake(geom.getMesh());
            }
            geom.setMaterial(getClutterMaterial(assetManager));
            geom.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            chunkNode.attachChild(geom);
        }
        return chunkNode;
    }

    // Reusable working arrays for emitShell and emitFaceRect.
    private static final class ShellScratch {
        /**
         * This cell's shell bounds per axis, filled by shellBounds and passed into emitFaceRect.
         */
        final float[] lo = new float[3];
        final float[] hi = new float[3];
        /**
         * The neighbour's shell bounds, used to find the part of a face the neighbour covers.
         */
        final float[] nlo = new float[3];
        final float[] nhi = new float[3];
        /**
         * Corner ambient occlusion for the current face, in FACE_TABLES corner order.
         */
        final float[] ao = new float[4];
        /**
         * Wrapped local (x, z) output of resolve.
         */
        final int[] local = new int[2];
        /**
         * Rectangle corner positions written by emitFaceRect; kept apart from lo, hi and ao, which
         * emitShell passes in at the same time.
         */
        final float[] px = new float[4], py = new float[4], pz = new float[4];
        final float[] us = new float[4], vs = new float[4];
        /**
         * Ambient occlusion interpolated at the rectangle corners.
         */
        final float[] faceAo = new float[4];
        /**
         * Tint output of blockTint; used by both the workbench branch and emitFaceRect, which
         * never run for the same face.
         */
        final float[] rgb = new float[3];
    }

    /**
     * For each face: a flush face with a matching occluding neighbour is clipped against the
     * neighbour's opposite face, and only the uncovered strips are emitted. An inset face is
     * always drawn, with ambient occlusion sampled around the cell itself.
     */
    private static void emitShell(MeshBuilder mb, ChunkData chunk,
                                  ChunkData negX, ChunkData posX, ChunkData negZ,
                                  ChunkData posZ, Block b, int ux, int uy, int uz,
                                  int wx0, int wz0, float u0, float v0,
                                  ShellScratch s) {
        // 0 is the full cube; anything else insets one or more faces.
        int myShell = renderedShell(chunk, ux, uy, uz);
        // a full block surrounded by full occluders shows nothing
        if (myShell == 0 && fullyEnclosed(chunk, negX, posX, negZ, posZ, ux, uy, uz, s.local)) return;
        // Per-face wear amounts, read with ChunkData.faceOf.
        int myWear = ChunkData.effectiveWear(chunk, ux, uy, uz);
        float[] lo = s.lo, hi = s.hi;
        shellBounds(myShell, lo, hi);
        // Normaliser for wear grain: the larger of wear slices and bite depth. For example, denom
        // 4 and face wear 2 gives grain 0.5.
        int denom = Math.max(b.getMaxWearSlices(),
            b.isBiteable() ? BiteMining.maxEaten(b) : 0);
        int[] n = s.local;
        float[] nlo = s.nlo, nhi = s.nhi;
        float[] ao = s.ao;
        // The loop keeps one set of ambient occlusion and UV values per face before splitting it
        // into strips.
        for (int fi = 0; fi < 6; fi++) {
            int f = FACE_ORDER[fi];
            int a = FACE_AXIS[f];
            // Tangent axes: an X face uses Y and Z, a Y face uses X and Z, a Z face uses X and Y.
            int ta = a == 0 ? 1 : 0; // the two tangent axes of the face
            int tb = a == 2 ? 1 : 2;
            // A nonzero inset means the face sits inside the cell, so no neighbour can cover it
            // and occlusion is not checked.
            int faceInset = ChunkData.faceOf(myShell, f);
            boolean positiveFace = (f & 1) == 1;
            // The face's plane in cell units: the shell's high bound on positive faces, its low
            // bound on negative ones.
            float plane = positiveFace ? hi[a] : lo[a];
            // the part of this face covered by the neighbour's shell, if any
            boolean hasOcc = false;
            float occStart = 0, occEnd = 0, occLay0 = 0, occLay1 = 0;
            // For a flush face this moves to the neighbour cell, so ambient occlusion is sampled
            // in front of the face.
            int cx = ux, cy = uy, cz = uz; // cell the corner AO is sampled around
            if (faceInset == 0) {
                int nx = ux + FACE_STEP[f][0], ny = uy + FACE_STEP[f][1], nz = uz + FACE_STEP[f][2];
                cx = nx; cy = ny; cz = nz;
                // A face at the world floor is never drawn.
                if (ny < 0) continue;
                // A face above the top of the world skips the neighbour check, keeps hasOcc false
                // and is drawn whole.
                if (ny < HEIGHT) {
                    ChunkData src = resolve(chunk, negX, posX, negZ, posZ, nx, nz, n);
                    // Faces toward an unloaded column are skipped.
                    if (src == null) continue;
                    short nid = src.getId(n[0], ny, n[1]);
                    // Only an occluder at the same placement offset can cover the face; offset
                    // blocks leave it fully drawn.
                    if (occludes(nid) && src.placementOffset(n[0], ny, n[1]) == chunk.placementOffset(ux, uy, uz)) {
                        int nshell = renderedShell(src, n[0], ny, n[1]);
                        // The neighbour only covers this face if its opposite face (f ^ 1) is
                        // flush with the boundary too.
                        if (ChunkData.faceOf(nshell, f ^ 1) == 0) {
                            shellBounds(nshell, nlo, nhi);
                            hasOcc = true;
                            // The overlap of both shells on the two tangent axes. For example,
                            // with this face 0..1 on both axes and a neighbour spanning 0..0.5 on
                            // ta, the covered part is ta 0..0.5 and tb 0..1.
                            occLay0 = Math.max(nlo[ta], lo[ta]);
                            occLay1 = Math.min(nhi[ta], hi[ta]);
                            occStart = Math.max(nlo[tb], lo[tb]);
                            occEnd = Math.min(nhi[tb], hi[tb]);
                            // An empty overlap draws the whole face; an overlap that spans the
                            // full face drops it entirely.
                            if (occLay1 <= occLay0 || occEnd <= occStart) hasOcc = false;
                            else if (occLay0 <= lo[ta] && occLay1 >= hi[ta]
                                && occStart <= lo[tb] && occEnd >= hi[tb]) continue; // fully covered
                        }
                    }
                }
            }
            // Sampled after the occlusion test, so fully covered faces cost no ambient occlusion
            // lookups.
            faceCornerAo(chunk, negX, posX, negZ, posZ, FACE_TABLES[f], cx, cy, cz, ao);
            // The workbench top replaces its face with the surface quads, with no wear tint.
            if (b == Blocks.WORKBENCH && f == 3) {
                float[] tint = s.rgb;
                blockTint(wx0 + ux, uy, wz0 + uz, 0f, null, tint);
                mb.addWorkbenchSurface(ux, uy, uz, u0, v0, ao, tint[0], tint[1], tint[2]);
            } else {
                // worn faces show the block's cut texture, if it has one
                int wf = ChunkData.faceOf(myWear, f);
                // A worn face uses the block's cut tile when one exists; otherwise it keeps its
                // normal tile.
                int[] cut = wf > 0 ? b.getCutUV(f) : null;
                // Bottom faces keep the bottom tile and worn tops get the worn-top tile.
                int[] faceUV = cut != null ? cut : switch (f) {
                    case 2 -> b.getBottomUV();
                    case 3 -> wf > 0 ? b.getWornTopUV() : b.getTopUV();
                    // Grassy side tiles need an open top that is also unworn.
                    default -> soilSideUV(b, !isSolid(chunk, negX, posX, negZ, posZ, ux, uy + 1, uz)
                        && ChunkData.faceOf(myWear, 3) == 0);
                };
                boolean isTB = a == 1;
                // Wear fraction capped at 1; a block with no wear or bite range gets 0, which
                // leaves only the hash tint.
                float grain = denom <= 0 ? 0f : Math.min(1f, (float) wf / denom);
                // With no covered part, one rectangle spans the whole shell face.
                if (!hasOcc) {
                    emitFaceRect(mb, f, ux, uy, uz, wx0, wz0, plane, ta, tb,
                        lo[ta], hi[ta], lo[tb], hi[tb], faceUV, isTB, u0, v0, ao, grain, b.getCutTint(), s);
                } else {
                    // emit the uncovered strips around the covered rectangle
                    if (occStart > lo[tb])
                        emitFaceRect(mb, f, ux, uy, uz, wx0, wz0, plane, ta, tb,
                            lo[ta], hi[ta], lo[tb], occStart, faceUV, isTB, u0, v0, ao, grain, b.getCutTint(), s);
                    // The first two strips run the full ta width below and above the covered band
                    // on tb.
                    if (hi[tb] > occEnd)
                        emitFaceRect(mb, f, ux, uy, uz, wx0, wz0, plane, ta, tb,
                            lo[ta], hi[ta], occEnd, hi[tb], faceUV, isTB, u0, v0, ao, grain, b.getCutTint(), s);
                    // The side strips fill ta only inside occStart..occEnd, so no strip overlaps
                    // another. For example, an occluder at ta 0..0.5, tb 0.25..0.75 gives strips
                    // tb 0..0.25, tb 0.75..1 and the right strip ta 0.5..1.
                    if (occLay0 > lo[ta])
                        emitFaceRect(mb, f, ux, uy, uz, wx0, wz0, plane, ta, tb,
                            lo[ta], occLay0, occStart, occEnd, faceUV, isTB, u0, v0, ao, grain, b.getCutTint(), s);
                    if (hi[ta] > occLay1)
                        emitFaceRect(mb, f, ux, uy, uz, wx0, wz0, plane, ta, tb,
                            occLay1, hi[ta], occStart, occEnd, faceUV, isTB, u0, v0, ao, grain, b.getCutTint(), s);
                }
            }
        }
    }

    /**
     * Bare soil side tile (column 0, row 1), used for every soil side except the grassy one.
     */
    private static final int[] BARE_SOIL_SIDE = {0, 1};
    private static final int WALL_NEG_X = 1;
    private static final int WALL_POS_X = 2;
    private static final int WALL_NEG_Z = 4;
    private static final int WALL_POS_Z = 8;
    private static final int WALL_ABOVE = 16;
    /**
     * Value 16 is shared with WALL_ABOVE, but walls and links are separate masks, so the two never
     * mix.
     */
    private static final int LINK_ABOVE = 16;
    private static final int LINK_BELOW = 32;

    /** Soil shows its bare side tile unless it is the grassy soil block with an open top. */
    private static int[] soilSideUV(Block block, boolean topExposed) {
        // Example: SOIL under air uses its own side tile; SOIL under a block, or any other
        // SoilBlock, uses the bare tile.
        return block instanceof SoilBlock
            && (block != Blocks.SOIL || !topExposed) ? BARE_SOIL_SIDE : block.getSideUV();
    }

    /**
     * True when every neighbour is below the world, in an unloaded column, or an occluding cell
     * with a full shell at the same placement offset. A cell in the top layer is never enclosed.
     */
    private static boolean fullyEnclosed(ChunkData chunk, ChunkData negX, ChunkData posX,
                                         ChunkData negZ, ChunkData posZ,
                                         int x, int y, int z, int[] local) {
        // Checks the six face neighbours in FACE_STEP order and stops at the first visible one.
        for (int[] step : FACE_STEP) {
            int ny = y + step[1];
            if (ny < 0) continue;     // below the world counts as covered
            // The top layer always counts as exposed.
            if (ny >= HEIGHT) return false;
            // Each step moves one axis at most, so only one neighbour chunk is involved.
            ChunkData neighbor = resolve(chunk, negX, posX, negZ, posZ,
                x + step[0], z + step[2], local);
            // A null neighbour (unloaded) is treated as covering this side.
            if (neighbor != null && (!occludes(neighbor.getId(local[0], ny, local[1]))
                || renderedShell(neighbor, local[0], ny, local[1]) != 0
                || neighbor.placementOffset(local[0], ny, local[1]) != chunk.placementOffset(x, y, z)))
                return false;
        }
        // All six sides covered: the cell emits nothing.
        return true;
    }

    /**
     * Emits one rectangle of a face; each corner's AO is bilinearly interpolated from the
     * face's four corner AO values.
     */
    private static void emitFaceRect(MeshBuilder mb, int f, int ux, int uy, int uz,
                                     int wx0, int wz0, float plane, int ta, int tb,
                                     float a0, float a1, float b0, float b1,
                                     int[] faceUV, boolean isTB, float u0, float v0,
                                     float[] ptAo, float grain, float[] tint, ShellScratch s) {
        // Tables and scratch arrays are read and written per corner; the face normal comes from
        // table[12..14].
        float[] table = FACE_TABLES[f], rx = s.px, ry = s.py, rz = s.pz, us = s.us, vs = s.vs, rectAo = s.faceAo;
        int fa = FACE_AXIS[f];
        // Tile origin plus the inset; span below is the usable width inside it.
        float uMin = u0 + faceUV[0] * TILE + TILE_INSET;
        // Side tiles flip the row (1 - row) while top and bottom do not, matching addFace.
        float vLow = v0 + (isTB ? faceUV[1] : 1 - faceUV[1]) * TILE + TILE_INSET;
        float span = TILE - 2f * TILE_INSET;
        for (int c = 0; c < 4; c++) {
            // A corner at 1 on a tangent axis takes the rectangle's upper bound there, and a
            // corner at 0 its lower bound.
            float fa2 = table[c * 3 + ta] == 1f ? a1 : a0;
            float fb = table[c * 3 + tb] == 1f ? b1 : b0;
            // Rebuilds cell-local x, y, z from the face plane on the face's own axis and the two
            // tangent bounds.
            float fx = fa == 0 ? plane : ta == 0 ? fa2 : fb;
            float fy = fa == 1 ? plane : ta == 1 ? fa2 : fb;
            float fz = fa == 2 ? plane : tb == 2 ? fb : fa2;
            rx[c] = ux + fx;
            ry[c] = uy + fy;
            rz[c] = uz + fz;
            float gu, gv;
            // UVs come from the cell-local position, so a partial rectangle samples the matching
            // part of the tile. For example, a -X strip with y 0..0.5 gets V 0..0.5, the lower
            // half.
            switch (f) {
                case 0 -> { gu = fz; gv = fy; }
                case 1 -> { gu = 1f - fz; gv = fy; }
                case 3 -> { gu = fx; gv = 1f - fz; }
                case 4 -> { gu = 1f - fx; gv = fy; }
                case 5 -> { gu = fx; gv = fy; }
                default -> { gu = fx; gv = fz; }
            }
            // Scaled into the inset tile: gu = 0 maps to uMin, 1 to uMin + span.
            us[c] = uMin + gu * span;
            vs[c] = vLow + gv * span;
            // The corner's position inside the cell along both tangents, reused as bilinear
            // weights.
            float sa = table[c * 3 + ta] == 1f ? a1 : a0;
            float sb = table[c * 3 + tb] == 1f ? b1 : b0;
            float aoAcc = 0f;
            // Bilinear blend of the face's four corner values. For example, sa = 0.5 and sb = 0
            // gives half of each corner at tb = 0 and nothing from the corners at tb = 1.
            for (int k = 0; k < 4; k++) {
                float wa = table[k * 3 + ta] == 1f ? sa : 1f - sa;
                float wb = table[k * 3 + tb] == 1f ? sb : 1f - sb;
                aoAcc += ptAo[k] * wa * wb;
            }
            rectAo[c] = aoAcc;
        }
        float[] rgb = s.rgb;
        // The tint shifts toward the cut tint by grain; the same cell always gets the same base
        // variation.
        blockTint(wx0 + ux, uy, wz0 + uz, grain, tint, rgb);
        // addRect applies the tint times ambient occlusion per corner.
        mb.addRect(rx, ry, rz, table[12], table[13], table[14], us, vs, rectAo, rgb[0], rgb[1], rgb[2]);
    }

    /** Per-cell brightness and warmth variation, shifted toward the cut tint on worn faces. */
    private static void blockTint(int bwx, int y, int bwz, float grain, float[] tint,
                                  float[] out) {
        // Two hashes with different salts give independent brightness and warmth for the same
        // cell.
        float block = hash01(bwx, y, bwz, 7);
        float hue = hash01(bwx, y, bwz, 11);
        // Brightness between 0.975 and 1.0.
        float brightness = 0.975f + block * 0.025f;
        // Warmth between -0.0075 and +0.0075, added to red and taken from blue below.
        float warmth = (hue - 0.5f) * 0.015f;
        // Wear scales brightness by tint[0], scales warmth by tint[1] and adds tint[2], all in
        // proportion to grain. For example, grain 0.5 with tint {-0.2, 0, 0.04} gives brightness
        // times 0.9 and warmth + 0.02.
        if (grain > 0f && tint != null) {
            brightness *= 1f + tint[0] * grain;
            warmth = warmth * (1f + tint[1] * grain) + tint[2] * grain;
        }
        // Each channel is clamped separately, so strong tints saturate instead of wrapping.
        out[0] = clamp01(brightness + warmth);
        out[1] = clamp01(brightness);
        out[2] = clamp01(brightness - warmth);
    }

    /** Four corner AO levels for a face, sampled around the given cell. */
    private static void faceCornerAo(ChunkData c, ChunkData negX, ChunkData posX, ChunkData negZ,
                                     ChunkData posZ, float[] face, int baseX, int baseY,
                                     int baseZ, float[] out) {
        // The face normal picks which two axes the corner offsets run along.
        int nx = (int) face[12], ny = (int) face[13], nz = (int) face[14];
        // Each corner looks at the two cells beside it and the diagonal between them, all one step
        // out from the base cell.
        for (int cIdx = 0; cIdx < 4; cIdx++) {
            int ox = (int) face[cIdx * 3], oy = (int) face[cIdx * 3 + 1], oz = (int) face[cIdx * 3 + 2];
            int dxA = 0, dyA = 0, dzA = 0, dxB = 0, dyB = 0, dzB = 0;
            if (nx != 0) {
                dyA = oy == 1 ? 1 : -1;
                dzB = oz == 1 ? 1 : -1;
            } else if (ny != 0) {
                dxA = ox == 1 ? 1 : -1;
                dzB = oz == 1 ? 1 : -1;
            } else {
                dxA = ox == 1 ? 1 : -1;
                dyB = oy == 1 ? 1 : -1;
            }
            // isSolid counts offset cells as open, below-world cells as solid and above-world
            // cells as open.
            boolean side1 = isSolid(c, negX, posX, negZ, posZ, baseX + dxA, baseY + dyA, baseZ + dzA);
            boolean side2 = isSolid(c, negX, posX, negZ, posZ, baseX + dxB, baseY + dyB, baseZ + dzB);
            boolean corner = isSolid(c, negX, posX, negZ, posZ,
                baseX + dxA + dxB, baseY + dyA + dyB, baseZ + dzA + dzB);
            // Two solid sides force the darkest level whatever the diagonal holds; otherwise each
            // occupied cell lowers the level by one.
            int level = side1 && side2 ? 0 : 3 - ((side1 ? 1 : 0) + (side2 ? 1 : 0) + (corner ? 1 : 0));
            out[cIdx] = AO_LEVELS[level];
        }
    }

    /**
     * Emits a full cube face with per-corner ambient occlusion: each corner is darkened by
     * the solidity of its two flanking cells and the diagonal cell in front of the face.
     */
    private static void addFaceAo(MeshBuilder mb, ChunkData c, ChunkData negX, ChunkData posX,
                                  ChunkData negZ, ChunkData posZ,
                                  float[] face, int x, int y, int z, int wx0, int wz0,
                                  int[] uvTile, boolean topOrBottom, float uBase, float vBase,
                                  float f0, float f1, float wearFrac) {
        // Unlike the scratch-based shell path, this allocates its colour and ambient occlusion
        // arrays per face.
        float[] rgb = new float[3];
        // A null cut tint means wearFrac cannot shift the colour; only the per-cell hash variation
        // applies.
        blockTint(wx0 + x, y, wz0 + z, wearFrac, null, rgb);
        float tr = rgb[0], tg = rgb[1], tb = rgb[2];
        int nx = (int) face[12], ny = (int) face[13], nz = (int) face[14];
        float[] ao = new float[4];
        // Ambient occlusion is sampled around the cell the face looks into, one step along the
        // normal.
        int baseX = x + nx, baseY = y + ny, baseZ = z + nz;
        for (int cIdx = 0; cIdx < 4; cIdx++) {
            int ox = (int) face[cIdx * 3], oy = (int) face[cIdx * 3 + 1], oz = (int) face[cIdx * 3 + 2];
            int dxA = 0, dyA = 0, dzA = 0, dxB = 0, dyB = 0, dzB = 0;
            if (nx != 0) {                       // X-facing: corner spans Y and Z
                dyA = oy == 1 ? 1 : -1;
                dzB = oz == 1 ? 1 : -1;
            } else if (ny != 0) {                // Y-facing: corner spans X and Z
                dxA = ox == 1 ? 1 : -1;
                dzB = oz == 1 ? 1 : -1;
            } else {                              // Z-facing: corner spans X and Y
                dxA = ox == 1 ? 1 : -1;
                dyB = oy == 1 ? 1 : -1;
            }
            boolean side1 = isSolid(c, negX, posX, negZ, posZ, baseX + dxA, baseY + dyA, baseZ + dzA);
            boolean side2 = isSolid(c, negX, posX, negZ, posZ, baseX + dxB, baseY + dyB, baseZ + dzB);
            boolean corner = isSolid(c, negX, posX, negZ, posZ,
                baseX + dxA + dxB, baseY + dyA + dyB, baseZ + dzA + dzB);
            int level = side1 && side2 ? 0 : 3 - ((side1 ? 1 : 0) + (side2 ? 1 : 0) + (corner ? 1 : 0));
            ao[cIdx] = AO_LEVELS[level];
        }
        // Compares the face table by reference, so only FACE_POS_Y itself triggers the workbench
        // surface.
        if (face == FACE_POS_Y && c.getBlock(x, y, z) == Blocks.WORKBENCH)
            mb.addWorkbenchSurface(x, y, z, uBase, vBase, ao, tr, tg, tb);
        else mb.addFace(face, x, y, z, wx0, wz0, uvTile, topOrBottom, uBase, vBase,
            f0, f1, ao, tr, tg, tb);
    }

    /** Whether self connects to the block at (x, y, z) across the given face. */
    private static boolean linksTo(Block self, ChunkData c, ChunkData negX, ChunkData posX,
                                   ChunkData negZ, ChunkData posZ, int x, int y, int z, int towardFace) {
        // Cells above or below the world never link.
        if (y < 0 || y >= HEIGHT) return false;
        short id;
        // An unloaded neighbour never links.
        if (x < 0) { if (negX == null) return false; id = negX.getId(x + SIZE, y, z); }
        else if (x >= SIZE) { if (posX == null) return false; id = posX.getId(x - SIZE, y, z); }
        else if (z < 0) { if (negZ == null) return false; id = negZ.getId(x, y, z + SIZE); }
        else if (z >= SIZE) { if (posZ == null) return false; id = posZ.getId(x, y, z - SIZE); }
        else id = c.getId(x, y, z);
        // The block decides; towardFace tells it which side the neighbour is on.
        return self.linksWith(Blocks.byId(id), towardFace);
    }

    /** Draws the joint stubs marked in joints for every face except the top. */
    private static void emitJoints(MeshBuilder mb, Block b, int x, int y, int z,
                                   int joints, float u0, float v0) {
        // One box array is reused for every stub.
        float[] box = new float[6];
        for (int f = 0; f <= 5; f++) {
            // Stubs are never drawn on the top face.
            if (f == 3) continue;
            int kind = FrameJoint.kindAt(joints, f);
            // Only faces whose joint kind FrameJoint.any accepts get a stub.
            if (FrameJoint.any(kind, b, f)) {
                FrameJoint.stubBox(b, f, kind, box);
                mb.addBox(x, y, z, box[0], box[1], box[2], box[3], box[4], box[5], b.getSideUV(), u0, v0);
            }
        }
    }

    /** A brace runs up when the cell above is empty and the same brace sits one step up along its rise. */
    private static int runUp(Block self, ChunkData c, ChunkData negX, ChunkData posX,
                             ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        // Only timber braces can run; the pattern binding provides the rise direction.
        if (!(self instanceof TimberBraceBlock run)) return 0;
        // A cell above that resolves to a block stops the run; out-of-range and unloaded cells
        // resolve to null and do not.
        if (blockOrNull(c, negX, posX, negZ, posZ, x, y + 1, z) != null) return 0;
        // Looks one step up and one step along the brace's rise.
        Block up = blockOrNull(c, negX, posX, negZ, posZ,
            x + run.riseStepX(), y + 1, z + run.riseStepZ());
        // An identity test, so the brace above must be the same block instance.
        return up == self ? LINK_RISE_RUN : 0;
    }

    private static int riseOf(Block self, ChunkData c, ChunkData negX, ChunkData posX,
                              ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        // Only roof courses get rise bits.
        if (!RoofSlope.isCourse(self)) return 0;
        // RoofSlope queries neighbours through this lambda with offsets relative to the cell.
        return RoofSlope.bits(RoofSlope.riseFace(self,
            (dx, dy, dz) -> blockOrNull(c, negX, posX, negZ, posZ, x + dx, y + dy, z + dz)));
    }

    private static Block blockOrNull(ChunkData c, ChunkData negX, ChunkData posX,
                                     ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        // Out-of-range y gives null, the same as an unloaded column.
        if (y < 0 || y >= HEIGHT) return null;
        short id;
        if (x < 0) { if (negX == null) return null; id = negX.getId(x + SIZE, y, z); }
        else if (x >= SIZE) { if (posX == null) return null; id = posX.getId(x - SIZE, y, z); }
        else if (z < 0) { if (negZ == null) return null; id = negZ.getId(x, y, z + SIZE); }
        else if (z >= SIZE) { if (posZ == null) return null; id = posZ.getId(x, y, z - SIZE); }
        else id = c.getId(x, y, z);
        return Blocks.byId(id);
    }

    /** Joint bits for the given face, packed via FrameJoint.bits; unloaded neighbours give none. */
    private static int jointTo(Block self, ChunkData c, ChunkData negX, ChunkData posX,
                               ChunkData negZ, ChunkData posZ, int x, int y, int z, int towardFace) {
        // Out-of-range y and unloaded neighbours contribute no joint bits.
        if (y < 0 || y >= HEIGHT) return 0;
        short id;
        if (x < 0) { if (negX == null) return 0; id = negX.getId(x + SIZE, y, z); }
        else if (x >= SIZE) { if (posX == null) return 0; id = posX.getId(x - SIZE, y, z); }
        else if (z < 0) { if (negZ == null) return 0; id = negZ.getId(x, y, z + SIZE); }
        else if (z >= SIZE) { if (posZ == null) return 0; id = posZ.getId(x, y, z - SIZE); }
        else id = c.getId(x, y, z);
        // The joint kind toward that face, packed into that face's bit range.
        return FrameJoint.bits(towardFace, FrameJoint.kindOf(self, Blocks.byId(id), towardFace));
    }

    private static boolean isSolid(ChunkData c, ChunkData negX, ChunkData posX,
                                   ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        if (y < 0) return true;            // below the world is solid
        if (y >= HEIGHT) return false;
        // An unloaded neighbour counts as solid, so faces toward it are culled and corners near it
        // darken.
        if (x < 0) return negX == null || gridOccludes(negX, x + SIZE, y, z);
        if (x >= SIZE) return posX == null || gridOccludes(posX, x - SIZE, y, z);
        if (z < 0) return negZ == null || gridOccludes(negZ, x, y, z + SIZE);
        if (z >= SIZE) return posZ == null || gridOccludes(posZ, x, y, z - SIZE);
        // Inside the chunk only the cell's own occlusion and placement offset matter.
        return gridOccludes(c, x, y, z);
    }

    /** Cells with a placement offset never occlude their neighbours. */
    private static boolean gridOccludes(ChunkData data, int x, int y, int z) {
        // Any nonzero offset, however small, makes the cell non-occluding.
        return data.placementOffset(x, y, z) == 0f && occludes(data.getId(x, y, z));
    }

    /** Whether a glass face toward cell (x, y, z) is exposed and should be drawn. */
    static boolean glassFaceOpen(ChunkData c, ChunkData negX, ChunkData posX,
                                 ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        // Package-level check for cells at no placement offset.
        return glassFaceOpen(c, negX, posX, negZ, posZ, x, y, z, 0f);
    }

    private static boolean glassFaceOpen(ChunkData c, ChunkData negX, ChunkData posX,
                                         ChunkData negZ, ChunkData posZ,
                                         int x, int y, int z, float expectedOffset) {
        // Glass faces toward below the world stay hidden.
        if (y < 0) return false;
        // Glass faces toward above the world are drawn.
        if (y >= HEIGHT) return true;
        ChunkData src = c; int lx = x; int lz = z;
        if (x < 0) { src = negX; lx += SIZE; } else if (x >= SIZE) { src = posX; lx -= SIZE; }
        else if (z < 0) { src = negZ; lz += SIZE; } else if (z >= SIZE) { src = posZ; lz -= SIZE; }
        // Unloaded neighbours count as closed; a cell outside both x and z ranges at once fails
        // the bounds check and counts as closed too.
        if (src == null || lx < 0 || lx >= SIZE || lz < 0 || lz >= SIZE) return false;
        // A neighbour at a different placement offset cannot seal the face.
        if (src.placementOffset(lx, y, lz) != expectedOffset) return true;
        Block neighbour = Blocks.byId(src.getId(lx, y, lz));
        // faces between two glass blocks are hidden
        if (neighbour instanceof GlassBlock) return false;
        // A null block or a non-occluding one leaves the face open.
        return neighbour == null || !neighbour.isOccluding();
    }

    /** Whether the cell at (x, y, z) leaves a water face next to it visible. */
    static boolean waterSurfaceOpen(ChunkData c, ChunkData negX, ChunkData posX,
                                    ChunkData negZ, ChunkData posZ, int x, int y, int z) {
        // Faces toward below the world stay hidden and faces toward above it stay open.
        if (y < 0) return false;
        if (y >= HEIGHT) return true;
        ChunkData src = c; int lx = x; int lz = z;
        if (x < 0) { src = negX; lx += SIZE; } else if (x >= SIZE) { src = posX; lx -= SIZE; }
        else if (z < 0) { src = negZ; lz += SIZE; } else if (z >= SIZE) { src = posZ; lz -= SIZE; }
        // An unloaded neighbour hides the face.
        if (src == null) return false;
        short id = src.getId(lx, y, lz);
        // Water next to water and water against an occluding cell both stay hidden.
        return !(Blocks.byId(id) instanceof WaterBlock) && !occludes(id);
    }

    // The 3x3 chunks around the meshed chunk, addressed by coordinates relative to its origin.
    private static final class WaterNeighborhood {
        /**
         * Nine entries, indexed chunkZ * 3 + chunkX with the meshed chunk at index 4.
         */
        private final ChunkData[] chunks;

        WaterNeighborhood(ChunkData... chunks) { this.chunks = chunks; }

        /**
         * Coordinates are relative to the meshed chunk's origin: -1 maps to column 0, 0..SIZE-1 to
         * column 1 and SIZE to column 2.
         */
        ChunkData at(int worldX, int worldZ) {
            int chunkX = Math.floorDiv(worldX, SIZE) + 1;
            int chunkZ = Math.floorDiv(worldZ, SIZE) + 1;
            // Anything beyond one chunk away reads as null.
            return chunkX < 0 || chunkX > 2 || chunkZ < 0 || chunkZ > 2
                ? null : chunks[chunkZ * 3 + chunkX];
        }

        // Below the world and unloaded columns read as rock; above the world is empty.
        Block block(int worldX, int y, int worldZ) {
            // Treating the outside as rock closes water sides at unloaded borders and at the world
            // floor.
            if (y < 0) return Blocks.ROCK;
            if (y >= HEIGHT) return null;
            ChunkData source = at(worldX, worldZ);
            return source == null ? Blocks.ROCK
                : source.getBlock(Math.floorMod(worldX, SIZE), y, Math.floorMod(worldZ, SIZE));
        }

        boolean surfaceOpen(int worldX, int y, int worldZ) {
            // The top is open unless water or an occluding block sits above.
            Block above = block(worldX, y, worldZ);
            return !(above instanceof WaterBlock) && (above == null || !above.isOccluding());
        }

        // An opaque neighbour hides the water side only while its shell is intact.
        boolean sideOpen(int worldX, int y, int worldZ) {
            Block neighbor = block(worldX, y, worldZ);
            // Water against water never draws a side.
            if (neighbor instanceof WaterBlock) return false;
            if (neighbor != null && neighbor.isOccluding()) {
                ChunkData source = at(worldX, worldZ);
                // A full shell hides the side; any inset shell exposes it.
                return source != null && y >= 0 && y < HEIGHT
                    && renderedShell(source, Math.floorMod(worldX, SIZE), y,
                    Math.floorMod(worldZ, SIZE)) != 0;
            }
            // Empty or non-occluding neighbours leave the side open.
            return true;
        }

        float cornerHeight(int cornerX, int y, int cornerZ) {
            // A vertex corner is shared by the four cells at offsets -1..0 on x and z, and its
            // height is their average water surface.
            float total = 0f;
            int count = 0;
            for (int sz = -1; sz <= 0; sz++) {
                for (int sx = -1; sx <= 0; sx++) {
                    if (block(cornerX + sx, y, cornerZ + sz) instanceof WaterBlock water) {
                        Block above = block(cornerX + sx, y + 1, cornerZ + sz);
                        // Falling water, or water with water or an occluder above, pins the corner
                        // to full height. This keeps columns and covered water flush with the cell
                        // top.
                        if (water.isFalling() || above instanceof WaterBlock
                            || (above != null && above.isOccluding())) return 1f;
                        total += water.getSurfaceHeight();
                        count++;
                    }
                }
            }
            return count == 0 ? 0f : total / count;
        }
    }

    private static void addWater(MeshBuilder mesh, WaterNeighborhood neighbors,
                                 WaterBlock water, int x, int y, int z) {
        // Corner heights named by x and z offset: h10 sits at (x + 1, z) and h01 at (x, z + 1).
        float h00 = neighbors.cornerHeight(x, y, z);
        float h10 = neighbors.cornerHeight(x + 1, y, z);
        float h01 = neighbors.cornerHeight(x, y, z + 1);
        float h11 = neighbors.cornerHeight(x + 1, y, z + 1);
        // Average rise across the cell on each axis. For example, h00 = h01 = 0.5 and h10 = h11 =
        // 0.9 gives slopeX 0.4.
        float slopeX = (h10 + h11 - h00 - h01) * 0.5f;
        float slopeZ = (h01 + h11 - h00 - h10) * 0.5f;
        // Normalises (-slopeX, 1, -slopeZ); for slopeX 0.4 and slopeZ 0 this is 1 / sqrt(1.16),
        // about 0.928.
        float slopeScale = 1f / (float) Math.sqrt(1f + slopeX * slopeX + slopeZ * slopeZ);
        // Flow points downhill, four times the slope: slopeX 0.4 gives flowX -1.6.
        float flowX = -slopeX * 4f;
        float flowZ = -slopeZ * 4f;
        float fallingFace = water.isFalling() ? 1f : 0f;
        float fallingSide = fallingFace;
        // sides above falling water render as falling too
        if (neighbors.block(x, y - 1, z) instanceof WaterBlock below && below.isFalling())
            fallingSide = 1f;
        // Per-corner ripple weight derived from the corner height.
        float w00 = waterRippleWeight(h00);
        float w10 = waterRippleWeight(h10);
        float w01 = waterRippleWeight(h01);
        float w11 = waterRippleWeight(h11);

        // The top quad takes the sloped normal and the four corner heights.
        if (neighbors.surfaceOpen(x, y + 1, z)) {
            mesh.waterQuad(x, y + h01, z + 1, x + 1, y + h11, z + 1,
                x + 1, y + h10, z, x, y + h00, z, -slopeX * slopeScale,
                slopeScale, -slopeZ * slopeScale, flowX, flowZ, fallingFace,
                w01, w11, w10, w00);
        }
        // Side quads take ripple weights only at their upper corners; the bottom edge gets 0.
        if (neighbors.sideOpen(x + 1, y, z)) mesh.waterQuad(x + 1, y, z + 1,
            x + 1, y, z, x + 1, y + h10, z, x + 1, y + h11, z + 1,
            1, 0, 0, flowX, flowZ, fallingSide, 0f, 0f, w10, w11);
        if (neighbors.sideOpen(x - 1, y, z)) mesh.waterQuad(x, y, z, x, y, z + 1,
            x, y + h01, z + 1, x, y + h00, z, -1, 0, 0, flowX, flowZ, fallingSide,
            0f, 0f, w01, w00);
        if (neighbors.sideOpen(x, y, z + 1)) mesh.waterQuad(x, y, z + 1,
            x + 1, y, z + 1, x + 1, y + h11, z + 1, x, y + h01, z + 1,
            0, 0, 1, flowX, flowZ, fallingSide, 0f, 0f, w11, w01);
        if (neighbors.sideOpen(x, y, z - 1)) mesh.waterQuad(x + 1, y, z,
            x, y, z, x, y + h00, z, x + 1, y + h10, z,
            0, 0, -1, flowX, flowZ, fallingSide, 0f, 0f, w00, w10);
        // The underside is drawn only when the cell below resolves to null; rock below the world
        // or in unloaded columns keeps it hidden.
        if (neighbors.block(x, y - 1, z) == null)
            mesh.waterQuad(x, y, z, x + 1, y, z, x + 1, y, z + 1,
                x, y, z + 1, 0, -1, 0, flowX, flowZ, fallingFace,
                0f, 0f, 0f, 0f);
    }

    /**
     * Full-height surfaces do not ripple; lower ones ramp up to 1 at half height. For example,
     * 0.25 gives 0.5 and 0.6 gives 1.
     */
    private static float waterRippleWeight(float surface) {
        return surface >= 0.999f ? 0f : Math.min(1f, surface * 2f);
    }

    /**
     * Single place all occlusion tests go through, delegating to ChunkData.
     */
    private static boolean occludes(short id) {
        return ChunkData.occludes(id);
    }

    // Fence rails as {bottom, top} pairs.
    private static final float[] RAIL_HEIGHTS =
        {0.28f, 0.40f, 0.62f, 0.74f};

    // Spike stakes: centre x, centre z and outward lean.
    private static final float[][] STAKES = {
        {0.50f, 0.50f, 0.10f},   // centre
        {0.24f, 0.34f, 0.30f},
        {0.74f, 0.28f, 0.26f},
        {0.30f, 0.76f, 0.28f},
        {0.78f, 0.70f, 0.32f},
    };
    /**
     * Thickness of a vine sheet against its wall, and half-width of a free-hanging strand.
     */
    private static final float VINE_THICKNESS = 0.07f;
    /**
     * Doorway jamb thickness measured in from the cell side.
     */
    private static final float JAMB = 0.18f;
    /**
     * Doorway header height, taken from the top of the cell when a solid block sits above.
     */
    private static final float HEADER = 0.16f;

    // One leaning stake segment between heights y0 and y1, approximated by a clamped box.
    private static void stake(MeshBuilder mb, int x, int y, int z, float cx, float cz,
                              float dx, float dz, float y0, float y1, float half,
                              int[] tile, float u0, float v0) {
        // Stake centre at heights y0 and y1. For example, a stake at x 0.24 with lean 0.3 moves
        // (0.24 - 0.5) * 0.3 = -0.078 per unit height, so it sits at 0.24 at the bottom and 0.162
        // at the top.
        float ax = cx + dx * y0, az = cz + dz * y0;
        float bx = cx + dx * y1, bz = cz + dz * y1;
        // The box encloses both ends plus half the thickness: 0.162 - 0.062 = 0.1 up to 0.24 +
        // 0.062 = 0.302.
        float x0 = Math.min(ax, bx) - half, x1 = Math.max(ax, bx) + half;
        float z0 = Math.min(az, bz) - half, z1 = Math.max(az, bz) + half;
        // Clamped to the cell so stakes near an edge do not poke into neighbours.
        x0 = Math.max(0f, x0);
        x1 = Math.min(1f, x1);
        z0 = Math.max(0f, z0);
        z1 = Math.min(1f, z1);
        // Boxes thinner than 0.01 after clamping are skipped.
        if (x1 - x0 < 0.01f || z1 - z0 < 0.01f) return;
        mb.addBox(x, y, z, x0, y0, z0, x1, y1, z1, tile, u0, v0);
    }

    /** Two crossed, double-sided planes for plants; grass gets generated blades instead. */
    private static void addPlant(MeshBuilder mb, Block b, int x, int y, int z,
                                 float uBase, float vBase) {
        // Short and tall grass get generated blades instead of crossed planes.
        if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS) {
            addGrass(mb, b, x, y, z);
            return;
        }
        // Blocks that are not PlantBlock get a height of 0.6.
        float h = b instanceof PlantBlock p ? p.plantHeight() : 0.6f;
        int[] tile = b.getSideUV();
        float uMin = uBase + tile[0] * TILE + TILE_INSET;
        float vLow = vBase + (1 - tile[1]) * TILE + TILE_INSET;
        float span = TILE - 2f * TILE_INSET;
        // Each diagonal plane is 2 * half * sqrt 2 wide, so a plane's width equals its height
        // until capped at 0.46. For example, h 0.6 gives half 0.212 and a 0.6-wide plane.
        float half = Math.min(0.46f, h * 0.5f / 1.4142135f);
        float lo = 0.5f - half;
        float hi = 0.5f + half;
        // The two cell diagonals, as x and z pairs of start and end.
        float[][] planes = {
            {x + lo, z + lo, x + hi, z + hi},
            {x + hi, z + lo, x + lo, z + hi}
        };
        // Plants get no ambient occlusion.
        float[] ao = {1f, 1f, 1f, 1f};
        float[] px = new float[4];
        float[] py = new float[4];
        float[] pz = new float[4];
        float[] us = new float[4];
        float[] vs = new float[4];
        for (float[] pl : planes) {
            for (int side = 0; side < 2; side++) {
                // the second side swaps the end points so it faces the other way
                boolean flip = side == 1;
                // Swapping the ends reverses winding, so the second copy faces the opposite way.
                float ax = flip ? pl[2] : pl[0], az = flip ? pl[3] : pl[1];
                float bx = flip ? pl[0] : pl[2], bz = flip ? pl[1] : pl[3];
                px[0] = ax; py[0] = y; pz[0] = az;
                px[1] = bx; py[1] = y; pz[1] = bz;
                px[2] = bx; py[2] = y + h; pz[2] = bz;
                px[3] = ax; py[3] = y + h; pz[3] = az;
                us[0] = uMin; vs[0] = vLow;
                us[1] = uMin + span; vs[1] = vLow;
                us[2] = uMin + span; vs[2] = vLow + span;
                us[3] = uMin; vs[3] = vLow + span;
                // Both sides use an upward normal, so plants are lit like the ground rather than
                // by their facing.
                mb.addRect(px, py, pz, 0f, 1f, 0f, us, vs, ao, 1f, 1f, 1f);
            }
        }
    }

    // Grass blades are seeded from the world position, so each cell's tuft is stable.
    private static void addGrass(MeshBuilder mb, Block block, int x, int y, int z) {
        // The seed mixes world cell coordinates with large odd multipliers, so a cell regrows the
        // same tuft on every remesh.
        Random random = new Random((long) (mb.worldX + x) * 73856093L
            ^ (long) (mb.worldZ + z) * 19349663L ^ y * 83492791L);
        float height = ((PlantBlock) block).plantHeight();
        // Tall grass gets 13 blades, short grass 10.
        int blades = block == Blocks.TALL_GRASS ? 13 : 10;
        // Blade quads are stamped with natureSurface 2; the previous value is restored at the end
        // so later quads of the chunk are unaffected.
        int previous = mb.natureSurface;
        mb.natureSurface = 2;
        float[] px = new float[4];
        float[] py = new float[4];
        float[] pz = new float[4];
        float[] uv = new float[4];
        float[] ao = new float[4];
        for (int blade = 0; blade < blades; blade++) {
            // Random direction for the blade's lean and orientation.
            float angle = random.nextFloat() * 6.2831855f;
            float dx = (float) Math.cos(angle), dz = (float) Math.sin(angle);
            // Roots fall in 0.28..0.72 of the cell on both axes.
            float rootX = x + 0.28f + random.nextFloat() * 0.44f;
            float rootZ = z + 0.28f + random.nextFloat() * 0.44f;
            // The first blade always takes the full plant height; the others take 55% to 98% of
            // it.
            float h = height * (blade == 0 ? 1f : 0.55f + random.nextFloat() * 0.43f);
            float width = 0.022f + random.nextFloat() * 0.018f;
            float lean = 0.08f + random.nextFloat() * 0.10f;
            float tone = 0.82f + random.nextFloat() * 0.32f;
            // Two segments (0..0.55 and 0.55..1 of the blade) times two sides make four quads per
            // blade.
            for (int segment = 0; segment < 2; segment++) {
                for (int side = 0; side < 2; side++) {
                    float lo = segment * 0.55f, hi = segment == 0 ? 0.55f : 1f;
                    for (int c = 0; c < 4; c++) {
                        float t = c < 2 ? lo : hi;
                        // The side sign mirrors the width offset, which reverses the winding of
                        // the back face.
                        float edge = (c == 0 || c == 3 ? -1f : 1f) * (side == 0 ? 1f : -1f);
                        // Width tapers linearly to 0 at the tip.
                        float w = width * (1f - t) * edge;
                        // The lean grows with t squared, so the blade curves; the width runs
                        // across it along (-dz, dx).
                        px[c] = rootX + dx * lean * t * t - dz * w;
                        pz[c] = rootZ + dz * lean * t * t + dx * w;
                        py[c] = y + h * t;
                        // Darker at the root (0.67), full brightness at the tip.
                        ao[c] = 0.67f + 0.33f * t;
                    }
                    // Remembered so the nature channel of these four vertices can be overwritten
                    // after stampSeason zeroed it.
                    int first = mb.vertCount;
                    // Texture coordinates are all zero. The normal (0.3 dx, 0.953939, 0.3 dz) has
                    // unit length, since 0.09 + 0.91 = 1.
                    mb.addRect(px, py, pz, dx * 0.3f, 0.953939f, dz * 0.3f, uv, uv, ao,
                        tone, tone, tone * 0.94f);
                    // relative height along the blade
                    for (int c = 0; c < 4; c++) {
                        // Stores each vertex's height as a fraction of the plant height; the tip
                        // of a full-height blade gets 1.
                        mb.nature[(first + c) * 2] = (py[c] - y) / height;
                    }
                }
            }
        }
        // Restoring here keeps the cell's own surface code for anything else the builder emits.
        mb.natureSurface = previous;
    }

    /**
     * Horizontal link bits; LINK_ABOVE and LINK_BELOW are defined with the wall bits.
     */
    private static final int LINK_NEG_X = 1;
    private static final int LINK_POS_X = 2;
    private static final int LINK_NEG_Z = 4;
    private static final int LINK_POS_Z = 8;
    /**
     * Set by runUp when a brace continues upward along its rise.
     */
    private static final int LINK_RISE_RUN = 64;

    // A box against the wall on the given side: a0..a1 along the wall, m0..m1 out from it.
    private static void onWall(MeshBuilder mb, int x, int y, int z, int wall,
                               int[] s, float su0, float sv0, float a0, float a1,
                               float y0, float y1, float m0, float m1) {
        // 1 puts the box against the x = 0 side, 2 against z = 0, 3 against x = 1, and any other
        // value against z = 1.
        switch (wall) {
            case 1 -> {
                mb.addBox(x, y, z, m0, y0, a0, m1, y1, a1, s, su0, sv0);
            }
            case 2 -> {
                mb.addBox(x, y, z, a0, y0, m0, a1, y1, m1, s, su0, sv0);
            }
            case 3 -> {
                mb.addBox(x, y, z, 1 - m1, y0, a0, 1 - m0, y1, a1, s, su0, sv0);
            }
            default -> {
                mb.addBox(x, y, z, a0, y0, 1 - m1, a1, y1, 1 - m0, s, su0, sv0);
            }
        }
    }

    /** Mesh of a single block at the origin; null when it emits no geometry. */
    public static Mesh buildPieceMesh(Block b, int walls, int links) {
        // A null block yields null, like a block with no geometry.
        if (b == null) return null;
        MeshBuilder mb = new MeshBuilder();
        // Seasonality and snowability 0, so the piece does not follow season or snow.
        mb.season(0f, 0f);
        float su0 = b.getSheetU0(), sv0 = b.getSheetV0();
        // Cubes are drawn as their shell box with all six faces; there are no neighbours to cull
        // against.
        if (b.getRenderShape() == Block.RenderShape.CUBE) {
            int shell = b.getShapeShell();
            float x0 = ChunkData.faceLo(shell, 0), y0 = ChunkData.faceLo(shell, 2),
                z0 = ChunkData.faceLo(shell, 4), x1 = ChunkData.faceHi(shell, 1),
                y1 = ChunkData.faceHi(shell, 3), z1 = ChunkData.faceHi(shell, 5);
            // Three calls, one per tile: sides, top and bottom.
            mb.addBoxFaces(0, 0, 0, x0, y0, z0, x1, y1, z1,
                b.getSideUV(), su0, sv0, WFACE_POS_X | WFACE_NEG_X | WFACE_POS_Z | WFACE_NEG_Z);
            mb.addBoxFaces(0, 0, 0, x0, y0, z0, x1, y1, z1,
                b.getTopUV(), su0, sv0, WFACE_TOP);
            mb.addBoxFaces(0, 0, 0, x0, y0, z0, x1, y1, z1,
                b.getBottomUV(), su0, sv0, WFACE_BOTTOM);
        } else addCustomShape(mb, new TriBuilder(), b.getRenderShape(), b, 0, 0, 0, walls, links);
        // Flat-coloured parts of a custom shape went into a throwaway TriBuilder;
        // buildPieceColorMesh returns those.
        if (mb.vertCount == 0) return null;
        return mb.build();
    }

    /**
     * The flat-coloured triangles of a single custom-shaped block at the origin; null for
     * cubes or when the shape has none.
     */
    public static Mesh buildPieceColorMesh(Block b, int walls, int links) {
        // Cubes never have flat-coloured parts.
        if (b == null || b.getRenderShape() == Block.RenderShape.CUBE) return null;
        MeshBuilder mb = new MeshBuilder();
        mb.season(0f, 0f);
        TriBuilder tris = new TriBuilder();
        // The textured boxes written to mb are discarded here.
        addCustomShape(mb, tris, b.getRenderShape(), b, 0, 0, 0, walls, links);
        // Shapes without flames or sticks return null.
        return tris.isEmpty() ? null : tris.build();
    }

    /**
     * Atlas tile used by box parts whose material is not 0.
     */
    private static final int[] FURNITURE_FRAME_TILE = {1, 0};

    /** Emits a non-cube block shape; textured boxes go to mb, flat-coloured parts to tb. */
    private static void addCustomShape(MeshBuilder mb, TriBuilder tb, Block.RenderShape shape,
                                       Block b, int x, int y, int z, int walls, int links) {
        // These may be replaced below (the FIRELAY case uses another block's sheet).
        float u0 = b.getSheetU0(), v0 = b.getSheetV0();
        switch (shape) {
            // Material 0 boxes use the block's top tile, every other material the furniture frame
            // tile.
            case BOXES -> {
                for (ShapeBox box : ((BoxShapeBlock) b).boxes())
                    mb.addBox(x, y, z, box.x0(), box.y0(), box.z0(), box.x1(), box.y1(), box.z1(),
                        box.material() == 0 ? b.getTopUV() : FURNITURE_FRAME_TILE, u0, v0);
            }
            // A full-height post 0.38..0.62, plus rails toward each linked side.
            case FENCE -> {
                int[] s = b.getSideUV();
                mb.addBox(x, y, z, 0.38f, 0, 0.38f, 0.62f, 1, 0.62f, s, u0, v0);
                // Rails come in pairs from RAIL_HEIGHTS, giving two rails: 0.28..0.40 and
                // 0.62..0.74.
                for (int i = 0; i < RAIL_HEIGHTS.length; i += 2) {
                    float lo = RAIL_HEIGHTS[i], hi = RAIL_HEIGHTS[i + 1];
                    if ((links & LINK_NEG_X) != 0) mb.addBox(x, y, z, 0, lo, 0.44f, 0.38f, hi, 0.56f, s, u0, v0);
                    if ((links & LINK_POS_X) != 0) mb.addBox(x, y, z, 0.62f, lo, 0.44f, 1, hi, 0.56f, s, u0, v0);
                    if ((links & LINK_NEG_Z) != 0) mb.addBox(x, y, z, 0.44f, lo, 0, 0.56f, hi, 0.38f, s, u0, v0);
                    if ((links & LINK_POS_Z) != 0) mb.addBox(x, y, z, 0.44f, lo, 0.62f, 0.56f, hi, 1, s, u0, v0);
                }
            }
            // A linked side means a neighbouring bin shares the wall, so no board or post is drawn
            // there.
            case COMPOST_BIN -> {
                int[] side = b.getSideUV();
                boolean nx = (links & LINK_NEG_X) != 0, px = (links & LINK_POS_X) != 0;
                boolean nz = (links & LINK_NEG_Z) != 0, pz = (links & LINK_POS_Z) != 0;
                // Post height 0.72, post width 0.12, boards 0.072 thick and 0.5184 high.
                float wall = 0.72f;
                float t = 0.12f;
                float lip = t * 0.6f;
                float low = wall * 0.72f;
                // low boards on the sides not joined to another bin
                if (!nz) mb.addBox(x, y, z, 0, 0, 0, 1, low, lip, side, u0, v0);
                if (!pz) mb.addBox(x, y, z, 0, 0, 1 - lip, 1, low, 1, side, u0, v0);
                if (!nx) mb.addBox(x, y, z, 0, 0, 0, lip, low, 1, side, u0, v0);
                if (!px) mb.addBox(x, y, z, 1 - lip, 0, 0, 1, low, 1, side, u0, v0);
                // corner posts where two open sides meet
                if (!nx && !nz) mb.addBox(x, y, z, 0, 0, 0, t, wall, t, side, u0, v0);
                if (!px && !nz) mb.addBox(x, y, z, 1 - t, 0, 0, 1, wall, t, side, u0, v0);
                if (!nx && !pz) mb.addBox(x, y, z, 0, 0, 1 - t, t, wall, 1, side, u0, v0);
                if (!px && !pz) mb.addBox(x, y, z, 1 - t, 0, 1 - t, 1, wall, 1, side, u0, v0);
                mb.addBox(x, y, z, 0, 0, 0, 1, 0.06f, 1, side, u0, v0);   // the floor board
                // the fill rises with the bin's fill fraction
                float fill = b instanceof CompostBinBlock bin ? bin.fillFraction() : 0f;
                if (fill > 0f) {
                    int[] muck = b.getTopUV();
                    // The fill rises from the floor board; a fill of 0.5 gives a top at 0.06 + 0.5
                    // * 0.62 = 0.37.
                    float top = 0.06f + fill * (wall - 0.1f);
                    float in = t * 0.7f;
                    // On linked sides the fill reaches the cell edge, so neighbouring bins' fill
                    // meets.
                    mb.addBox(x, y, z, nx ? 0 : in, 0.06f, nz ? 0 : in,
                        px ? 1 : 1 - in, top, pz ? 1 : 1 - in, muck, u0, v0);
                }
            }
            // Wall-mounted or standing, depending on which solid sides SignBlock.pickFace accepts.
            case SIGN -> {
                int[] plank = b.getSideUV();
                // -1 means no wall was picked and the sign stands on a post.
                int chosen = SignBlock.pickFace(
                    (walls & WALL_NEG_X) != 0, (walls & WALL_POS_X) != 0,
                    (walls & WALL_NEG_Z) != 0, (walls & WALL_POS_Z) != 0);
                if (chosen != -1) {
                    // Board plus two battens, all flush against the chosen wall.
                    onWall(mb, x, y, z, chosen, plank, u0, v0, 0.09f, 0.91f, 0.27f, 0.75f, 0f, 0.1f);
                    onWall(mb, x, y, z, chosen, plank, u0, v0, 0.06f, 0.94f, 0.71f, 0.79f, 0f, 0.13f);
                    onWall(mb, x, y, z, chosen, plank, u0, v0, 0.06f, 0.94f, 0.23f, 0.31f, 0f, 0.13f);
                } else {
                    mb.addBox(x, y, z, 0.46f, 0, 0.46f, 0.54f, 0.52f, 0.54f, plank, u0, v0);
                    // An odd facing turns the standing board to run along z.
                    if (b instanceof SignBlock sign && (sign.facing() & 1) == 1) {
                        mb.addBox(x, y, z, 0.44f, 0.4f, 0.12f, 0.56f, 0.86f, 0.88f, plank, u0, v0);
                    } else {
                        mb.addBox(x, y, z, 0.12f, 0.4f, 0.44f, 0.88f, 0.86f, 0.56f, plank, u0, v0);
                    }
                }
            }
            // Two or more links: a rail through the cell; otherwise a post with an arm per link.
            case RACK -> {
                // All parts use the side tile.
                int[] wood = b.getSideUV();
                boolean xAxis = (links & (LINK_NEG_X | LINK_POS_X)) != 0;
                boolean zAxis = (links & (LINK_NEG_Z | LINK_POS_Z)) != 0;
                // Counts only the four horizontal links.
                int arms = Integer.bitCount(links & (LINK_NEG_X | LINK_POS_X | LINK_NEG_Z | LINK_POS_Z));
                float bar = 0.075f;
                float rail0 = 0.72f, rail1 = 0.72f + bar * 2f;
                // With two or more arms, any X link makes a single rail along X; only otherwise
                // does it run along Z.
                if (arms >= 2) {
                    if (xAxis) mb.addBox(x, y, z, 0, rail0, 0.5f - bar, 1, rail1, 0.5f + bar,
                        wood, u0, v0);
                    else mb.addBox(x, y, z, 0.5f - bar, rail0, 0, 0.5f + bar, rail1, 1,
                        wood, u0, v0);
                } else {
                    mb.addBox(x, y, z, 0.5f - bar, 0, 0.5f - bar, 0.5f + bar, 1, 0.5f + bar,
                        wood, u0, v0);
                    // One arm gets a half rail toward the link plus a brace below it; no arm
                    // leaves only the post.
                    if (arms == 1) {
                        if ((links & LINK_NEG_X) != 0) {
                            mb.addBox(x, y, z, 0, rail0, 0.5f - bar,
                                0.5f, rail1, 0.5f + bar, wood, u0, v0);
                            mb.addBox(x, y, z, 0.16f, 0.58f,
                                0.5f - bar * 0.7f, 0.4f, rail0, 0.5f + bar * 0.7f, wood, u0, v0);
                        }
                        if ((links & LINK_POS_X) != 0) {
                            mb.addBox(x, y, z, 0.5f, rail0, 0.5f - bar,
                                1, rail1, 0.5f + bar, wood, u0, v0);
                            mb.addBox(x, y, z, 0.6f, 0.58f,
                                0.5f - bar * 0.7f, 0.84f, rail0, 0.5f + bar * 0.7f, wood, u0, v0);
                        }
                        if ((links & LINK_NEG_Z) != 0) {
                            mb.addBox(x, y, z, 0.5f - bar, rail0, 0,
                                0.5f + bar, rail1, 0.5f, wood, u0, v0);
                            mb.addBox(x, y, z, 0.5f - bar * 0.7f, 0.58f,
                                0.16f, 0.5f + bar * 0.7f, rail0, 0.4f, wood, u0, v0);
                        }
                        if ((links & LINK_POS_Z) != 0) {
                            mb.addBox(x, y, z, 0.5f - bar, rail0, 0.5f,
                                0.5f + bar, rail1, 1, wood, u0, v0);
                            mb.addBox(x, y, z, 0.5f - bar * 0.7f, 0.58f, 0.6f,
                                0.5f + bar * 0.7f, rail0, 0.84f, wood, u0, v0);
                        }
                    }
                }
            }
            // Leaning stakes; the upper block tapers each stake in three segments.
            case SPIKES -> {
                // The upper spike block tapers its stakes; the lower one draws full-height stakes.
                boolean upper = b instanceof SpikesBlock sp && sp.isUpper();
                int[] s = b.getSideUV();
                for (float[] st : STAKES) {
                    float cx = st[0], cz = st[1], lean = st[2];
                    // Stakes lean outward in proportion to their distance from the centre; the
                    // centre stake at 0.5 stays upright.
                    float sdx = (cx - 0.5f) * lean, sdz = (cz - 0.5f) * lean;
                    if (!upper) {
                        // Lower block: one segment per stake, 0.062 thick, from floor to ceiling.
                        stake(mb, x, y, z, cx, cz, sdx, sdz, 0f, 1.0f, 0.062f, s, u0, v0);
                    } else {
                        // Upper block: three segments of decreasing thickness ending at 0.78, so
                        // the stakes narrow to a point.
                        stake(mb, x, y, z, cx, cz, sdx, sdz, 0.00f, 0.34f, 0.062f, s, u0, v0);
                        stake(mb, x, y, z, cx, cz, sdx, sdz, 0.34f, 0.60f, 0.042f, s, u0, v0);
                        stake(mb, x, y, z, cx, cz, sdx, sdz, 0.60f, 0.78f, 0.020f, s, u0, v0);
                    }
                }
            }
            // A centre channel with arms toward linked sides, and a water strip along the top.
            case PIPE -> {
                // Radius and height come from the block, so pipe sizes vary per block type.
                float rad = b.pipeRadius(), lo = 0.5f - rad, hi = 0.5f + rad;
                float top = b.pipeHeight();
                int[] hanger = b.getSideUV(), bore = b.getTopUV();
                mb.addBox(x, y, z, lo, 0, lo, hi, top, hi, hanger, u0, v0);
                boolean tongue = false;
                if ((links & LINK_NEG_X) != 0) {
                    mb.addBox(x, y, z, 0.0f, 0, lo, lo, top, hi, hanger, u0, v0);
                    tongue = true;
                }
                if ((links & LINK_POS_X) != 0) {
                    mb.addBox(x, y, z, hi, 0, lo, 1, top, hi, hanger, u0, v0);
                    tongue = true;
                }
                if ((links & LINK_NEG_Z) != 0) {
                    mb.addBox(x, y, z, lo, 0, 0.0f, hi, top, lo, hanger, u0, v0);
                    tongue = true;
                }
                if ((links & LINK_POS_Z) != 0) {
                    mb.addBox(x, y, z, lo, 0, hi, hi, top, 1.0f, hanger, u0, v0);
                    tongue = true;
                }
                // The water strip sits 0.02..0.07 below the pipe top, 0.04 inside the walls.
                float wlo = lo + 0.04f, whi = hi - 0.04f, y0 = top - 0.07f, y1 = top - 0.02f;
                float x0 = (links & LINK_NEG_X) != 0 ? 0.0f : wlo;
                float x1 = (links & LINK_POS_X) != 0 ? 1.0f : whi;
                float z0 = (links & LINK_NEG_Z) != 0 ? 0.0f : wlo;
                float z1 = (links & LINK_POS_Z) != 0 ? 1.0f : whi;
                // With no links the strip stays a square inside the centre channel.
                if (!tongue) {
                    x0 = wlo; x1 = whi; z0 = wlo; z1 = whi;
                }
                // The first strip runs along X, reaching linked X sides.
                mb.addBox(x, y, z, x0, y0, wlo, x1, y1, whi, bore, u0, v0);
                // A second strip along Z is added only when a Z link extends it.
                if (z0 < wlo || z1 > whi) {
                    mb.addBox(x, y, z, wlo, y0, z0, whi, y1, z1, bore, u0, v0);
                }
            }
            // A thin sheet on each adjacent solid wall, or a free-hanging strand.
            case VINE -> {
                // A sheet goes on every adjacent solid side, so a vine in a corner shows on both
                // walls.
                int[] s = b.getSideUV();
                float t = VINE_THICKNESS;
                boolean side = false;
                if ((walls & WALL_NEG_X) != 0) { mb.addBox(x, y, z, 0, 0, 0, t, 1, 1, s, u0, v0); side = true; }
                if ((walls & WALL_POS_X) != 0) { mb.addBox(x, y, z, 1 - t, 0, 0, 1, 1, 1, s, u0, v0); side = true; }
                if ((walls & WALL_NEG_Z) != 0) { mb.addBox(x, y, z, 0, 0, 0, 1, 1, t, s, u0, v0); side = true; }
                if ((walls & WALL_POS_Z) != 0) { mb.addBox(x, y, z, 0, 0, 1 - t, 1, 1, 1, s, u0, v0); side = true; }
                // No wall found: a square strand through the cell centre, 2 * t wide.
                if (!side) mb.addBox(x, y, z, 0.5f - t, 0, 0.5f - t, 0.5f + t, 1, 0.5f + t, s, u0, v0);
            }
            // Plants and grass go through addPlant, which routes grass to addGrass.
            case PLANT -> addPlant(mb, b, x, y, z, u0, v0);
            // A sloped prism along the rise direction; without a rise it is the block's shell box.
            case SLOPE -> {
                // A negative face means no rise was found among the link bits.
                int rise = RoofSlope.faceAt(links);
                int[] s = b.getSideUV();
                // Without a rise the slope draws its shell box like a shaped cube.
                if (rise < 0) {
                    int shell = b.getShapeShell();
                    mb.addBox(x, y, z, ChunkData.faceLo(shell, 0), ChunkData.faceLo(shell, 2),
                        ChunkData.faceLo(shell, 4), ChunkData.faceHi(shell, 1), ChunkData.faceHi(shell, 3),
                        ChunkData.faceHi(shell, 5), s, u0, v0);
                } else {
                    // A four-point profile is extruded from 0 to 1 along the slope's run, then
                    // turned into cell space for the rise direction.
                    float[][] prof = RoofSlope.profile(RoofSlope.isHigh(b));
                    float[][] lo = new float[4][3], hi = new float[4][3];
                    for (int i = 0; i < 4; i++) {
                        RoofSlope.toCell(rise, prof[i][0], prof[i][1], 0f, lo[i]);
                        RoofSlope.toCell(rise, prof[i][0], prof[i][1], 1f, hi[i]);
                    }
                    float[] n = new float[3];
                    // End caps face -Z and +Z in profile space, turned the same way as the points.
                    RoofSlope.dirToCell(rise, 0f, 0f, -1f, n);
                    mb.quadFacing(x, y, z, lo[0], lo[1], lo[2], lo[3], n, s, u0, v0);
                    RoofSlope.dirToCell(rise, 0f, 0f, 1f, n);
                    mb.quadFacing(x, y, z, hi[0], hi[1], hi[2], hi[3], n, s, u0, v0);
                    // One normal per profile edge, used for the four side quads.
                    float[][] edge = RoofSlope.edgeNormals(prof);
                    for (int e = 0; e < 4; e++) {
                        // Edge e joins profile points e and e + 1, wrapping back to 0.
                        int a = e, c = (e + 1) % 4;
                        RoofSlope.dirToCell(rise, edge[e][0], edge[e][1], 0f, n);
                        mb.quadFacing(x, y, z, lo[a], lo[c], hi[c], hi[a], n, s, u0, v0);
                    }
                }
            }
            // A square post 0.375..0.625 with end caps and stubs.
            case POST -> {
                float lo = 0.375f, hi = 0.625f;
                // Starts from all six faces.
                int mask = 63;
                // no end cap where the post continues above or below
                if ((links & LINK_ABOVE) != 0) mask &= ~WFACE_TOP;
                if ((links & LINK_BELOW) != 0) mask &= ~WFACE_BOTTOM;
                mb.addBoxFaces(x, y, z, lo, 0, lo, hi, 1, hi, b.getSideUV(), u0, v0, mask);
                // The links mask also carries the joint bits from jointTo, so emitJoints reads
                // them from here.
                emitJoints(mb, b, x, y, z, links, u0, v0);
                // Short feet, 0.35 high, toward linked sides.
                float sh = 0.35f;
                if ((links & LINK_NEG_X) != 0) mb.addBox(x, y, z, 0, 0, lo, lo, sh, hi, b.getSideUV(), u0, v0);
                if ((links & LINK_POS_X) != 0) mb.addBox(x, y, z, hi, 0, lo, 1, sh, hi, b.getSideUV(), u0, v0);
                if ((links & LINK_NEG_Z) != 0) mb.addBox(x, y, z, lo, 0, 0, hi, sh, lo, b.getSideUV(), u0, v0);
                if ((links & LINK_POS_Z) != 0) mb.addBox(x, y, z, lo, 0, hi, hi, sh, 1, b.getSideUV(), u0, v0);
            }
            // Kindling boxes plus leaning sticks drawn as flat-coloured quads.
            case FIRELAY, CAMPFIRE -> {
                // A block that is not a FirelayBlock (a campfire shape) borrows the lit fire lay's
                // kindling, sticks and tiles.
                FirelayBlock lay = b instanceof FirelayBlock fl
                    ? fl : Blocks.FIRELAY_LIT;
                int[] wood = lay.getSideUV();
                // The sheet origin switches to match the borrowed tiles.
                u0 = lay.getSheetU0();
                v0 = lay.getSheetV0();
                // Three kindling beds as x0, z0, x1, z1 in the cell.
                float[][] beds = {{.28f,.34f,.62f,.50f}, {.40f,.52f,.74f,.66f}, {.32f,.42f,.50f,.72f}};
                // Draws the first kindling() beds.
                for (int i = 0; i < lay.kindling(); i++) mb.addBox(x, y, z,
                    beds[i][0], 0f, beds[i][1], beds[i][2], .07f, beds[i][3], wood, u0, v0);
                // Sticks are flat-coloured double-sided quads, not textured boxes.
                int sticks = lay.sticks();
                float cx0 = x + .5f, cz0 = z + .5f;
                for (int i = 0; i < sticks; i++) {
                    // Sticks sit 60 degrees apart starting at 22 degrees.
                    double a = Math.toRadians(60 * i + 22);
                    // Foot on the ground at radius 0.34, head just past the centre at height 0.58
                    // plus a 0..0.07 stagger. px and pz give a half-width of 0.032, halved at the
                    // head.
                    float hx = cx0 + (float) Math.cos(a) * .34f, hz = cz0 + (float) Math.sin(a) * .34f,
                        tx = cx0 - (float) Math.cos(a) * .07f, tz = cz0 - (float) Math.sin(a) * .07f,
                        hy = y + .58f + (i % 3) * .035f, px = -(float) Math.sin(a) * .032f,
                        pz = (float) Math.cos(a) * .032f;
                    // lit sticks are charred; unlit ones alternate between two wood tones
                    float g = (i % 2 == 0) ? 1f : .82f;
                    // Lit sticks are dark char; unlit sticks use a wood brown, dimmed to 82% on
                    // odd sticks.
                    float r = lay.isLit() ? .20f : .52f * g;
                    float gr = lay.isLit() ? .13f : .38f * g;
                    float bl = lay.isLit() ? .10f : .24f * g;
                    // Drawn double-sided, so sticks are visible from both sides without culling
                    // changes.
                    tb.addDoubleQuad(hx - px, y, hz - pz, hx + px, y, hz + pz,
                        tx + px * .5f, hy, tz + pz * .5f, tx - px * .5f, hy, tz - pz * .5f,
                        r, gr, bl);
                }
            }
            // A standing shaft, or an arm, leaning shaft and collar when mounted on a wall;
            // the flame is a small flat-coloured pyramid at the tip.
            case TORCH -> {
                // -1 means no suitable wall and the torch stands upright.
                int chosen = TorchBlock.pickWall(
                    (walls & WALL_NEG_X) != 0, (walls & WALL_POS_X) != 0,
                    (walls & WALL_NEG_Z) != 0, (walls & WALL_POS_Z) != 0);
                // The lean offsets the flame and collar toward the torch head.
                float lx = TorchBlock.leanX(chosen), lz = TorchBlock.leanZ(chosen);
                int[] wood = b.getSideUV();
                // The standing torch is a single shaft 0.62 high.
                if (chosen == -1) {
                    mb.addBox(x, y, z, 0.44f, 0, 0.44f, 0.56f, 0.62f, 0.56f, wood, u0, v0);
                } else {
                    float h = 0.06f;
                    float sxc = TorchBlock.shaftCentre(lx), szc = TorchBlock.shaftCentre(lz);
                    // The arm runs along the lean axis from the wall to the shaft.
                    if (lx != 0) {
                        mb.addBox(x, y, z, TorchBlock.armLow(lx), 0.30f, 0.5f - h,
                            TorchBlock.armHigh(lx), 0.42f, 0.5f + h, wood, u0, v0);
                    } else {
                        mb.addBox(x, y, z, 0.5f - h, 0.30f,
                            TorchBlock.armLow(lz), 0.5f + h, 0.42f,
                            TorchBlock.armHigh(lz), wood, u0, v0);
                    }
                    // Shaft from 0.34 to 0.7, centred where TorchBlock places it.
                    mb.addBox(x, y, z, sxc - h, 0.34f, szc - h, sxc + h, 0.7f, szc + h, wood, u0, v0);
                    float hxc = 0.5f + lx, hzc = 0.5f + lz;
                    // The collar box covers both the shaft centre and the leaned head centre.
                    mb.addBox(x, y, z, Math.min(sxc, hxc) - h * 0.8f, 0.62f,
                        Math.min(szc, hzc) - h * 0.8f, Math.max(sxc, hxc) + h * 0.8f, 0.76f,
                        Math.max(szc, hzc) + h * 0.8f, wood, u0, v0);
                }
                // Flame centre follows the lean.
                float cx = x + 0.5f + lx, cz = z + 0.5f + lz;
                float tip = TorchBlock.tipHeight(chosen);
                // The flame is 0.25 tall, ending at the torch's tip height.
                float tipBase = y + tip - .25f, tipTop = y + tip;
                float rr = .10f;
                // Each triangle uses the base centre as reference point, so addTriangle winds it
                // to face outward. The four sides alternate two flame colours, and there is no
                // base.
                tb.addTriangle(cx - rr, tipBase, cz - rr, cx + rr, tipBase, cz - rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.76f, 0.30f);
                tb.addTriangle(cx + rr, tipBase, cz - rr, cx + rr, tipBase, cz + rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.70f, 0.25f);
                tb.addTriangle(cx + rr, tipBase, cz + rr, cx - rr, tipBase, cz + rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.76f, 0.30f);
                tb.addTriangle(cx - rr, tipBase, cz + rr, cx - rr, tipBase, cz - rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.70f, 0.25f);
            }
            // Base, four corner posts, lid and handle, with a flat-coloured flame inside.
            case LANTERN -> {
                // All frame parts use the side tile.
                int[] frame = b.getSideUV();
                float in0 = 0.34f, in1 = 0.66f, t = 0.045f, lid = 0.54f;
                mb.addBox(x, y, z, in0 - .04f, 0, in0 - .04f, in1 + .04f, .06f, in1 + .04f, frame, u0, v0);
                // Four corner posts, each 2 * t wide, placed at in0 and in1 - 2t on both axes.
                for (float a : new float[]{in0, in1 - 2 * t}) for (float b2 : new float[]{in0, in1 - 2 * t})
                    mb.addBox(x, y, z, a, .06f, b2, a + 2 * t, lid, b2 + 2 * t, frame, u0, v0);
                // The lid overhangs the posts by 0.05.
                mb.addBox(x, y, z, in0 - .05f, lid, in0 - .05f, in1 + .05f, lid + .07f, in1 + .05f, frame, u0, v0);
                float ly = lid + .07f;
                float hy = ly + .11f;
                float leg0 = 0.38f;
                float leg1 = 0.62f - 2 * t;
                // Two legs and a bar across the top form the handle.
                mb.addBox(x, y, z, leg0, ly, 0.5f - t, leg0 + 2 * t, hy, 0.5f + t, frame, u0, v0);
                mb.addBox(x, y, z, leg1, ly, 0.5f - t, leg1 + 2 * t, hy, 0.5f + t, frame, u0, v0);
                mb.addBox(x, y, z, leg0, hy, 0.5f - t, 0.62f, hy + 2 * t, 0.5f + t, frame, u0, v0);
                float cx = x + .5f, cz = z + .5f;
                // Flame from 0.17 to 0.34 above the cell floor, inside the posts.
                float tipTop = y + .34f;
                float tipBase = tipTop - .17f;
                float rr = .075f;
                tb.addTriangle(cx - rr, tipBase, cz - rr, cx + rr, tipBase, cz - rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.82f, 0.42f);
                tb.addTriangle(cx + rr, tipBase, cz - rr, cx + rr, tipBase, cz + rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.74f, 0.32f);
                tb.addTriangle(cx + rr, tipBase, cz + rr, cx - rr, tipBase, cz + rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.82f, 0.42f);
                tb.addTriangle(cx - rr, tipBase, cz + rr, cx - rr, tipBase, cz - rr,
                    cx, tipTop, cz, cx, tipBase, cz, 1.0f, 0.74f, 0.32f);
            }
            // A brace profile extruded between d0 and d1; a running brace uses the run profile.
            case BAND -> {
                // The BAND shape is only drawn for timber braces; the cast would fail for any
                // other block.
                TimberBraceBlock brace = (TimberBraceBlock) b;
                boolean run = (links & LINK_RISE_RUN) != 0;
                // A running brace switches to the run profile, which also changes the second edge
                // normal below.
                float[][] prof = run ? TimberBraceBlock.runProfile()
                    : TimberBraceBlock.profile();
                // The profile is extruded between these depths along the brace.
                float d0 = brace.d0(), d1 = brace.d1();
                int[] s = b.getSideUV();
                float[][] lo = new float[4][3], hi = new float[4][3];
                for (int i = 0; i < 4; i++) {
                    brace.toCell(prof[i][0], prof[i][1], d0, lo[i]);
                    brace.toCell(prof[i][0], prof[i][1], d1, hi[i]);
                }
                float[] n = new float[3];
                brace.dirToCell(0, 0, -1, n);
                mb.quadFacing(x, y, z, lo[0], lo[1], lo[2], lo[3], n, s, u0, v0);
                brace.dirToCell(0, 0, 1, n);
                mb.quadFacing(x, y, z, hi[0], hi[1], hi[2], hi[3], n, s, u0, v0);
                // 1 / sqrt 2, for the two diagonal edges of the profile.
                float r = 0.70710677f;
                // Edge normals in profile space, in the same order as the profile edges.
                float[][] edgeNormals = {
                    {r, -r},
                    run ? new float[] {1, 0} : new float[] {0, 1},
                    {-r, r},
                    {-1, 0}
                };
                // quadFacing fixes each side quad's winding against its normal.
                for (int e = 0; e < 4; e++) {
                    int a = e, c = (e + 1) % 4;
                    brace.dirToCell(edgeNormals[e][0], edgeNormals[e][1], 0, n);
                    mb.quadFacing(x, y, z, lo[a], lo[c], hi[c], hi[a], n, s, u0, v0);
                }
            }
            // Jambs on the solid sides (both X sides when none), and a header when solid above.
            case DOORWAY -> {
                int[] s = b.getSideUV();
                // A solid block above lowers the jambs and adds a header.
                float frontTop = (walls & WALL_ABOVE) != 0 ? 1f - HEADER : 1.0f;
                // The low four bits are the horizontal wall bits.
                int flanks = walls & 0x0F;
                // No solid side defaults to jambs on both X sides.
                if (flanks == 0) flanks = WALL_NEG_X | WALL_POS_X;
                if ((flanks & WALL_NEG_X) != 0)
                    mb.addBox(x, y, z, 0f, 0f, 0f, JAMB, frontTop, 1f, s, u0, v0);
                if ((flanks & WALL_POS_X) != 0)
                    mb.addBox(x, y, z, 1f - JAMB, 0f, 0f, 1f, frontTop, 1f, s, u0, v0);
                if ((flanks & WALL_NEG_Z) != 0)
                    mb.addBox(x, y, z, 0f, 0f, 0f, 1f, frontTop, JAMB, s, u0, v0);
                if ((flanks & WALL_POS_Z) != 0)
                    mb.addBox(x, y, z, 0f, 0f, 1f - JAMB, 1f, frontTop, 1f, s, u0, v0);
                // The header fills the top HEADER band across the whole cell.
                if (frontTop < 1f)
                    mb.addBox(x, y, z, 0f, frontTop, 0f, 1f, 1f, 1f, s, u0, v0);
            }
            // A sheet on the first solid wall found, otherwise lying on the floor.
            case NOTE -> {
                // Walls are tried in the order -X, +X, -Z, +Z; the first solid one takes the
                // sheet.
                int[] stone = b.getTopUV();
                if ((walls & WALL_NEG_X) != 0) mb.addBox(x, y, z, 0.015f, 0.16f, 0.2f,
                    0.05f, 0.84f, 0.8f, stone, u0, v0);
                else if ((walls & WALL_POS_X) != 0) mb.addBox(x, y, z, 0.95f, 0.16f,
                    0.2f, 0.985f, 0.84f, 0.8f, stone, u0, v0);
                else if ((walls & WALL_NEG_Z) != 0) mb.addBox(x, y, z, 0.2f, 0.16f,
                    0.015f, 0.8f, 0.84f, 0.05f, stone, u0, v0);
                else if ((walls & WALL_POS_Z) != 0) mb.addBox(x, y, z, 0.2f, 0.16f,
                    0.95f, 0.8f, 0.84f, 0.985f, stone, u0, v0);
                else mb.addBox(x, y, z, 0.2f, 0f, 0.16f, 0.8f, 0.035f,
                    0.84f, stone, u0, v0);
            }
            // Other shapes emit nothing.
            default -> {
            }
        }
    }

    /** How strongly a block's colour follows the season (1 = fully, 0 = not at all). */
    static float seasonalityOf(Block b) {
        // Leaves, vines and ground cover follow the season fully, soil at 40%, everything else not
        // at all.
        if (b instanceof LeafBlock || b instanceof VineBlock || b.isGroundCover()) return 1f;
        return b instanceof SoilBlock ? 0.4f : 0f;
    }

    /** Whether snow shows on a block's surface (1) or not (0). */
    static float snowabilityOf(Block b) {
        // Ground cover, vines, sand, gypsum, cactus and water never show snow.
        return b.isGroundCover() || b instanceof VineBlock || b instanceof SandBlock
            || b instanceof GypsumBlock || b instanceof CactusBlock
            || b instanceof WaterBlock ? 0f : 1f;
    }

    // Last season and snow grade applied; new materials start from these values.
    private static volatile float lastBrowning = -1f, lastSnow = -1f;
    /**
     * Cache size at the last grading; a material added since then forces the next call to regrade.
     */
    private static int lastGradedCount = -1;
    /**
     * The colour materials shift toward as SeasonAmount rises.
     */
    private static final ColorRGBA SEASON_BROWN = new ColorRGBA(0.58f, 0.42f, 0.22f, 1f);

    /** Applies the season and snow grade to the tree visuals and all cached terrain materials. */
    public static synchronized void applySeasonGrading(float browning, float snow) {
        // Tree visuals are updated on every call, even when the terrain grading is skipped below.
        TreeVisual.season(browning, snow);
        // Changes under 0.003 on both values are skipped unless the cache grew. For example,
        // browning 0.500 to 0.502 with the same cache size returns here.
        if (Math.abs(browning - lastBrowning) < 0.003f
            && Math.abs(snow - lastSnow) < 0.003f
            && MATERIAL_CACHE.size() == lastGradedCount) return;
        lastBrowning = browning;
        lastSnow = snow;
        // Every cached terrain material gets both values.
        for (Material m : MATERIAL_CACHE.values()) {
            m.setFloat("SeasonAmount", browning);
            m.setFloat("Snow", snow);
        }
        // Recorded after the loop, so materials added during it are regraded on the next call.
        lastGradedCount = MATERIAL_CACHE.size();
        // Read into a local because the field may be set at any time by getClutterMaterial.
        Material clutter = clutterMaterial;
        if (clutter != null) {
            clutter.setFloat("SeasonAmount", browning);
            clutter.setFloat("Snow", snow);
        }
    }

    /** Stable per-cell [0,1) — the same position hashes to the same value forever. */
    private static float hash01(int x, int y, int z, int salt) {
        // int overflow wraps, which is part of the mixing; negative coordinates hash
        // deterministically too.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ salt * 126271;
        // Shift-xor and multiply rounds spread the input bits into the low bits used below.
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // Keeps the low 23 bits and divides by 2^23, so the result is in [0, 1). For example,
        // 4194304 gives 0.5.
        return (h & 0x7FFFFF) / 8388608f;
    }

    private static float clamp01(float v) {
        // Keeps vertex colour channels within 0..1.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static Material getMaterial(String atlasPath, AssetManager assetManager) {
        // computeIfAbsent creates at most one material per atlas path, even under concurrent
        // calls.
        return MATERIAL_CACHE.computeIfAbsent(atlasPath, path -> {
            Material mat = new Material(assetManager, "MatDefs/Terrain.j3md");
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White.mult(0.65f));
            mat.setFloat("Shininess", 1f);
            mat.setTexture("DiffuseMap", assetManager.loadTexture(path));
            // The soil atlas gets trilinear and 4x anisotropic filtering for the soil surfaces the
            // terrain shader draws.
            Texture soilAtlas = assetManager.loadTexture(Blocks.SOIL.getAtlasPath());
            soilAtlas.setMinFilter(Texture.MinFilter.Trilinear);
            soilAtlas.setMagFilter(Texture.MagFilter.Bilinear);
            soilAtlas.setAnisotropicFilter(4);
            mat.setTexture("SoilAtlas", soilAtlas);
            // Soil sheet origin and the width of two tiles.
            mat.setVector3("SoilAtlasRegion", new Vector3f(
                Blocks.SOIL.getSheetU0(), Blocks.SOIL.getSheetV0(), TILE * 2));
            // Enables the relief values stamped per vertex.
            mat.setBoolean("SurfaceRelief", true);
            mat.setFloat("AtlasTileSize", TILE);
            mat.setColor("SeasonColor", SEASON_BROWN);
            // lastBrowning and lastSnow start at -1 before the first grading, so they are floored
            // at 0 here.
            mat.setFloat("SeasonAmount", Math.max(0f, lastBrowning));
            mat.setFloat("Snow", Math.max(0f, lastSnow));
            return mat;
        });
    }

    private static Material getWaterMaterial(AssetManager assetManager) {
        // Double-checked locking: a volatile read first, then a locked recheck, so only one thread
        // creates the material.
        Material mat = waterMaterial;
        if (mat == null) synchronized (ChunkMesher.class) {
            mat = waterMaterial;
            if (mat == null) {
                mat = new Material(assetManager, "MatDefs/Water.j3md");
                mat.setColor("Color", new ColorRGBA(0.22f, 0.42f, 0.62f, 0.62f));
                mat.setFloat("WaveHeight", 0.06f);
                // Alpha blending makes the water translucent.
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                // No face culling, so the water surface is also seen from below.
                mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
                // Published only after it is fully configured.
                waterMaterial = mat;
            }
        }
        return mat;
    }

    private static Material getGlassMaterial(AssetManager assetManager) {
        Material mat = glassMaterial;
        if (mat == null) synchronized (ChunkMesher.class) {
            mat = glassMaterial;
            if (mat == null) {
                // Lit material that also uses the vertex colours.
                mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
                // Material colours and vertex colours are combined with the glass texture.
                mat.setBoolean("UseMaterialColors", true);
                mat.setBoolean("UseVertexColor", true);
                mat.setColor("Diffuse", ColorRGBA.White);
                mat.setColor("Ambient", ColorRGBA.White.mult(0.55f));
                mat.setFloat("Shininess", 70f);
                // The 2x2 glass atlas that localAtlas builders address.
                mat.setTexture("DiffuseMap", assetManager.loadTexture("Textures/Blocks/glassAtlas.png"));
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                // No depth writes, so glass behind other glass still draws.
                mat.getAdditionalRenderState().setDepthWrite(false);
                glassMaterial = mat;
            }
        }
        return mat;
    }

    private static Material getClutterMaterial(AssetManager assetManager) {
        Material mat = clutterMaterial;
        if (mat == null) synchronized (ChunkMesher.class) {
            mat = clutterMaterial;
            if (mat == null) {
                mat = new Material(assetManager, "MatDefs/Terrain.j3md");
                mat.setColor("Diffuse", ColorRGBA.White);
                // Lower ambient than the terrain material.
                mat.setColor("Ambient", ColorRGBA.White.mult(0.35f));
                mat.setFloat("Shininess", 1f);
                mat.setColor("SeasonColor", SEASON_BROWN);
                // Floored at 0 for the same reason as the terrain material.
                mat.setFloat("SeasonAmount", Math.max(0f, lastBrowning));
                mat.setFloat("Snow", Math.max(0f, lastSnow));
                clutterMaterial = mat;
            }
        }
        return mat;
    }

    /**
     * A growable quad buffer: every add call writes four vertices into parallel streams, and build
     * copies the used part into a jME3 Mesh.
     */
    private static final class MeshBuilder {
        /**
         * Initial capacity is 1024 vertices in every stream (and 256 quads of indices); all arrays
         * double together so that ratio holds.
         */
        private float[] pos = new float[3072];
        private float[] normal = new float[3072];
        private float[] uv = new float[2048];
        private float[] season = new float[2048];              // x = seasonality, y = snowability
        /**
         * Two floats per vertex: x is the height fraction along a grass blade (0 elsewhere), y is
         * natureSurface.
         */
        private float[] nature = new float[2048];
        /**
         * One relief value per vertex.
         */
        private float[] relief = new float[1024];
        /**
         * RGBA per vertex: tint times ambient occlusion, alpha 1.
         */
        private float[] color = new float[4096];
        private int[] index = new int[1536];
        /**
         * Each quad adds exactly four vertices, so vertCount is always quadCount * 4.
         */
        private int vertCount = 0;
        /**
         * Each quad adds six indices, two triangles.
         */
        private int quadCount = 0;
        /**
         * Used only by emitQuad; addFace, emitFaceRect and the workbench surface use the global
         * TILE and TILE_INSET.
         */
        private final float uvTileSize, uvInset;

        /**
         * Default builder addressing the main block atlas.
         */
        MeshBuilder() { this(TILE, TILE_INSET); }

        private MeshBuilder(float uvTileSize, float uvInset) {
            this.uvTileSize = uvTileSize;
            this.uvInset = uvInset;
        }

        /** Builder whose box UVs address a 2x2 atlas of its own. */
        static MeshBuilder localAtlas() { return new MeshBuilder(0.5f, 1f / 512f); }

        /**
         * Per-cell state below stays set until the next cell overwrites it.
         */
        private float soilBrightness = 1f;
        private float curSeasonality = 0f;
        private float curSnowability = 1f;
        private float surfaceRelief;
        /**
         * 0 by default, 1 for soil (tint dropped), 2 for grass blades.
         */
        private int natureSurface;
        /**
         * Chunk world origin, used to seed grass blades.
         */
        private int worldX, worldZ;
        /**
         * Added to every vertex y of subsequent quads.
         */
        private float yOffset;

        void season(float seasonality, float snowability) {
            // Stamped into the season channel of each following quad.
            curSeasonality = seasonality;
            curSnowability = snowability;
        }

        /**
         * Stamps the y offset, brightness, season, nature and relief values onto the four
         * vertices just written. Call once per emitted quad.
         */
        private void stampSeason() {
            // Reads the four vertices at vertCount, so it must run before vertCount advances.
            for (int c = 0; c < 4; c++) {
                // The offset is added after the position is written, so callers always pass
                // unshifted cell positions.
                pos[(vertCount + c) * 3 + 1] += yOffset;
                int base = (vertCount + c) * 4;
                // Brightness scales colour only; alpha is left alone.
                color[base] *= soilBrightness;
                color[base + 1] *= soilBrightness;
                color[base + 2] *= soilBrightness;
                // Cleared here; addGrass writes blade heights afterwards.
                nature[(vertCount + c) * 2] = 0f;
                nature[(vertCount + c) * 2 + 1] = natureSurface;
                season[(vertCount + c) * 2] = curSeasonality;
                season[(vertCount + c) * 2 + 1] = curSnowability;
                relief[vertCount + c] = surfaceRelief;
            }
        }

        /**
         * Appends one quad from a face table; [12..14] carry the face normal. Corners with
         * y = 1 are placed at f1, corners with y = 0 at f0.
         */
        void addFace(float[] face, int x, int y, int z, int wx0, int wz0, int[] uvTile,
                     boolean topOrBottom, float uBase, float vBase,
                     float f0, float f1, float[] ao,
                     float tr, float tg, float tb) {
            // grow all vertex streams together
            if ((vertCount + 4) * 4 > color.length) {
                // Growth triggers when the next quad would overflow: at 1024 vertices the colour
                // array is full, so every stream doubles to 2048 vertices.
                pos = Arrays.copyOf(pos, pos.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                season = Arrays.copyOf(season, season.length * 2);
                nature = Arrays.copyOf(nature, nature.length * 2);
                relief = Arrays.copyOf(relief, relief.length * 2);
                color = Arrays.copyOf(color, color.length * 2);
                index = Arrays.copyOf(index, index.length * 2);
            }
            // Soil ignores the hash tint; ambient occlusion still darkens it.
            if (natureSurface == 1) { tr = 1f; tg = 1f; tb = 1f; }
            int p = vertCount * 3;
            int col = vertCount * 4;
            for (int c = 0; c < 4; c++) {
                // Table corners are 0 or 1, so x and z are whole-cell positions.
                int gx = x + (int) face[c * 3];
                // Height takes f1 for top corners and f0 for bottom ones; f0 0.25 and f1 0.75 give
                // a face from y + 0.25 to y + 0.75.
                float gy = y + (face[c * 3 + 1] != 0f ? f1 : f0);
                int gz = z + (int) face[c * 3 + 2];
                pos[p] = gx;
                pos[p + 1] = gy;
                pos[p + 2] = gz;
                normal[p] = face[12];
                normal[p + 1] = face[13];
                normal[p + 2] = face[14];
                p += 3;
                float ov = ao[c];            // ambient occlusion darkens the corner
                color[col] = tr * ov;
                color[col + 1] = tg * ov;
                color[col + 2] = tb * ov;
                color[col + 3] = 1f;
                col += 4;
            }
            // Column offset into the tile plus the inset.
            float uMin = uBase + uvTile[0] * TILE + TILE_INSET;
            float vLow = vBase + (topOrBottom ? uvTile[1] : 1 - uvTile[1]) * TILE + TILE_INSET;
            float span = TILE - 2f * TILE_INSET;
            float uMax = uMin + span;
            // Side faces crop V to f0..f1 so partial-height faces show the matching slice instead
            // of a squashed tile. For example, f0 0 and f1 0.5 use the lower half.
            float vMin = topOrBottom ? vLow : vLow + f0 * span;
            float vMax = topOrBottom ? vLow + span : vLow + f1 * span;
            int t = vertCount * 2;
            // Corner order is bottom-left, bottom-right, top-right, top-left in texture space,
            // matching the face tables.
            uv[t] = uMin;     uv[t + 1] = vMin;
            uv[t + 2] = uMax; uv[t + 3] = vMin;
            uv[t + 4] = uMax; uv[t + 5] = vMax;
            uv[t + 6] = uMin; uv[t + 7] = vMax;
            // Split the quad along its brighter diagonal.
            int i = quadCount * 6;
            int base = vertCount;
            // For example, ao {1, 0.55, 1, 1}: 2.0 against 1.55 picks the 0-2 split, so the dark
            // corner 1 shades only one triangle.
            if (ao[0] + ao[2] >= ao[1] + ao[3]) {
                index[i] = base;     index[i + 1] = base + 1; index[i + 2] = base + 2; // triangle 1
                index[i + 3] = base; index[i + 4] = base + 2; index[i + 5] = base + 3; // triangle 2
            } else {
                index[i] = base + 1;     index[i + 1] = base + 2; index[i + 2] = base + 3;
                index[i + 3] = base + 1; index[i + 4] = base + 3; index[i + 5] = base;
            }
            // Stamped before the counters move, as stampSeason requires.
            stampSeason();
            vertCount += 4;
            quadCount++;
        }

        /** Emits the workbench top surface quads, interpolating the face AO at each vertex. */
        void addWorkbenchSurface(int x, int y, int z, float uBase, float vBase,
                                 float[] parentAo, float tr, float tg, float tb) {
            // Scratch arrays are allocated per call.
            float[] px = new float[4], py = new float[4], pz = new float[4];
            float[] us = new float[4], vs = new float[4], ao = new float[4];
            // Each quad holds five floats per corner (x, y, z, u, v) followed by its normal at
            // 20..22.
            for (float[] quad : WorkbenchSurface.QUADS) {
                for (int c = 0; c < 4; c++) {
                    int i = c * 5;
                    float fx = quad[i], fz = quad[i + 2];
                    px[c] = x + fx;
                    py[c] = y + quad[i + 1];
                    pz[c] = z + fz;
                    // Quad UVs are fractions of the usable tile area.
                    us[c] = uBase + TILE_INSET + quad[i + 3]
                        * (TILE - 2f * TILE_INSET);
                    vs[c] = vBase + TILE_INSET + quad[i + 4]
                        * (TILE - 2f * TILE_INSET);
                    // Bilinear blend in FACE_POS_Y corner order: corner 0 at (0, 1), 1 at (1, 1),
                    // 2 at (1, 0), 3 at (0, 0) in x, z. A vertex at the centre gets the average of
                    // all four.
                    ao[c] = parentAo[0] * (1f - fx) * fz
                        + parentAo[1] * fx * fz
                        + parentAo[2] * fx * (1f - fz)
                        + parentAo[3] * (1f - fx) * (1f - fz);
                }
                // The normal comes from the quad data, so raised parts of the surface are lit by
                // their own facing.
                addRect(px, py, pz, quad[20], quad[21], quad[22],
                    us, vs, ao, tr, tg, tb);
            }
        }

        /**
         * General quad with caller-supplied positions, UVs and ambient occlusion; growth, soil
         * tint and diagonal choice follow addFace.
         */
        void addRect(float[] px, float[] py, float[] pz, float nx, float ny, float nz,
                     float[] us, float[] vs, float[] ao, float tr, float tg, float tb) {
            // grow all vertex streams together
            if ((vertCount + 4) * 4 > color.length) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                season = Arrays.copyOf(season, season.length * 2);
                nature = Arrays.copyOf(nature, nature.length * 2);
                relief = Arrays.copyOf(relief, relief.length * 2);
                color = Arrays.copyOf(color, color.length * 2);
                index = Arrays.copyOf(index, index.length * 2);
            }
            // Soil keeps white vertex colour here too.
            if (natureSurface == 1) { tr = 1f; tg = 1f; tb = 1f; }
            int p = vertCount * 3;
            int col = vertCount * 4;
            int t = vertCount * 2;
            for (int c = 0; c < 4; c++) {
                pos[p] = px[c];
                pos[p + 1] = py[c];
                pos[p + 2] = pz[c];
                normal[p] = nx;
                normal[p + 1] = ny;
                normal[p + 2] = nz;
                p += 3;
                float ov = ao[c];
                color[col] = tr * ov;
                color[col + 1] = tg * ov;
                color[col + 2] = tb * ov;
                color[col + 3] = 1f;
                col += 4;
                uv[t] = us[c];
                uv[t + 1] = vs[c];
                t += 2;
            }
            // Split the quad along its brighter diagonal.
            int i = quadCount * 6;
            int base = vertCount;
            // Same brighter-diagonal rule as addFace, based on the ambient occlusion passed in.
            if (ao[0] + ao[2] >= ao[1] + ao[3]) {
                index[i] = base;     index[i + 1] = base + 1; index[i + 2] = base + 2; // triangle 1
                index[i + 3] = base; index[i + 4] = base + 2; index[i + 5] = base + 3; // triangle 2
            } else {
                index[i] = base + 1;     index[i + 1] = base + 2; index[i + 2] = base + 3;
                index[i + 3] = base + 1; index[i + 4] = base + 3; index[i + 5] = base;
            }
            // Stamped before the counters move.
            stampSeason();
            vertCount += 4;
            quadCount++;
        }

        // Water quad: the flow goes into the season channel, the falling flag and the
        // ripple weight into the first two colour channels.
        void waterQuad(float ax, float ay, float az, float bx, float by, float bz,
                       float cx, float cy, float cz, float dx, float dy, float dz,
                       float nx, float ny, float nz, float flowX, float flowZ,
                       float falling, float wa, float wb, float wc, float wd) {
            // Remembered so the four vertices just written can be overwritten.
            int first = vertCount;
            // Tile {0, 0} at base 0; the UVs written here are left unchanged.
            emitQuad(ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
                nx, ny, nz, new int[]{0, 0}, 0f, 0f);
            // Ripple weights in corner order a, b, c, d.
            float[] weights = {wa, wb, wc, wd};
            for (int vertex = 0; vertex < 4; vertex++) {
                int i = first + vertex;
                // Overwrites the seasonality and snowability stampSeason wrote with the flow
                // vector.
                season[i * 2] = flowX;
                season[i * 2 + 1] = flowZ;
                // Falling flag and ripple weight replace red and green; blue and alpha keep the 1
                // emitQuad wrote.
                color[i * 4] = falling;
                color[i * 4 + 1] = weights[vertex];
            }
        }

        /** Emits the box faces selected by the bit mask (+X, -X, +Y, -Y, +Z, -Z). */
        void addBoxFaces(int bx, int by, int bz, float minX, float minY, float minZ,
                         float maxX, float maxY, float maxZ, int[] uvTile, float uBase,
                         float vBase, int faces) {
            // Bounds are cell-local and offset by the cell position.
            float x0 = bx + minX;
            float y0 = by + minY;
            float z0 = bz + minZ;
            float x1 = bx + maxX;
            float y1 = by + maxY;
            float z1 = bz + maxZ;
            // Each face lists its corners in the same order as the FACE tables, counter-clockwise
            // from outside.
            if ((faces & WFACE_POS_X) != 0) {
                emitQuad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1f, 0f, 0f, uvTile, uBase, vBase);
            }
            if ((faces & WFACE_NEG_X) != 0) {
                emitQuad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1f, 0f, 0f, uvTile, uBase, vBase);
            }
            if ((faces & WFACE_TOP) != 0) {
                emitQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0f, 1f, 0f, uvTile, uBase, vBase);
            }
            if ((faces & WFACE_BOTTOM) != 0) {
                emitQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0f, -1f, 0f, uvTile, uBase, vBase);
            }
            if ((faces & WFACE_POS_Z) != 0) {
                emitQuad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0f, 0f, 1f, uvTile, uBase, vBase);
            }
            if ((faces & WFACE_NEG_Z) != 0) {
                emitQuad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0f, 0f, -1f, uvTile, uBase, vBase);
            }
        }

        /** Emits quad a-b-c-d, wound so that it faces along n. */
        void quadFacing(int bx, int by, int bz, float[] a, float[] b, float[] c, float[] d,
                        float[] n, int[] uvTile, float uBase, float vBase) {
            // The cross product (b - a) x (c - a) gives the quad's current facing.
            float ux = b[0] - a[0];
            float uy = b[1] - a[1];
            float uz = b[2] - a[2];
            float vx = c[0] - a[0];
            float vy = c[1] - a[1];
            float vz = c[2] - a[2];
            float cx = uy * vz - uz * vy;
            float cy = uz * vx - ux * vz;
            float cz = ux * vy - uy * vx;
            // A facing against n is fixed by swapping b and d, which reverses the winding.
            boolean forward = cx * n[0] + cy * n[1] + cz * n[2] >= 0f;
            // a and c stay put, so the quad's shape is unchanged.
            float[] p1 = forward ? b : d;
            float[] p3 = forward ? d : b;
            // Corners are cell-local and offset by the cell position here.
            emitQuad(bx + a[0], by + a[1], bz + a[2], bx + p1[0], by + p1[1], bz + p1[2],
                bx + c[0], by + c[1], bz + c[2], bx + p3[0], by + p3[1], bz + p3[2],
                n[0], n[1], n[2], uvTile, uBase, vBase);
        }

        void addBox(int bx, int by, int bz, float minX, float minY, float minZ,
                    float maxX, float maxY, float maxZ, int[] uvTile, float uBase, float vBase) {
            // 63 selects all six faces.
            addBoxFaces(bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ, uvTile, uBase, vBase, 63);
        }

        private void emitQuad(float ax, float ay, float az, float bx, float by, float bz,
                              float cx, float cy, float cz, float dx, float dy, float dz,
                              float nx, float ny, float nz, int[] uvTile, float uBase, float vBase) {
            // grow all vertex streams together
            if ((vertCount + 4) * 4 > color.length) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                season = Arrays.copyOf(season, season.length * 2);
                nature = Arrays.copyOf(nature, nature.length * 2);
                relief = Arrays.copyOf(relief, relief.length * 2);
                color = Arrays.copyOf(color, color.length * 2);
                index = Arrays.copyOf(index, index.length * 2);
            }
            // One small array per quad keeps the corner loop simple.
            float[][] corners = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
            int p = vertCount * 3;
            int col = vertCount * 4;
            for (float[] c : corners) {
                pos[p] = c[0];
                pos[p + 1] = c[1];
                pos[p + 2] = c[2];
                normal[p] = nx;
                normal[p + 1] = ny;
                normal[p + 2] = nz;
                p += 3;
                // Box faces get white vertex colour; stampSeason may still scale it by soil
                // brightness.
                color[col] = 1f;
                color[col + 1] = 1f;
                color[col + 2] = 1f;
                color[col + 3] = 1f;
                col += 4;
            }
            // Every quad maps the whole tile, whatever its size, so small boxes show the full
            // texture shrunk.
            float uMin = uBase + uvTile[0] * uvTileSize + uvInset;
            // The row is flipped: with localAtlas, tile {1, 0} gives u from 0.5 + 1/512 and v from
            // 0.5 + 1/512, the top half of the texture.
            float vMin = vBase + (1 - uvTile[1]) * uvTileSize + uvInset;
            float span = uvTileSize - 2f * uvInset;
            int t = vertCount * 2;
            // Same corner-to-UV order as addFace.
            uv[t] = uMin;            uv[t + 1] = vMin;
            uv[t + 2] = uMin + span; uv[t + 3] = vMin;
            uv[t + 4] = uMin + span; uv[t + 5] = vMin + span;
            uv[t + 6] = uMin;        uv[t + 7] = vMin + span;
            int i = quadCount * 6;
            int base = vertCount;
            // Fixed 0-2 diagonal; box faces carry no ambient occlusion to choose by.
            index[i] = base;     index[i + 1] = base + 1; index[i + 2] = base + 2;
            index[i + 3] = base; index[i + 4] = base + 2; index[i + 5] = base + 3;
            stampSeason();
            vertCount += 4;
            quadCount++;
        }

        Mesh build() {
            // Every stream is trimmed to vertCount before upload.
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(pos, vertCount * 3)));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(normal, vertCount * 3)));
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(uv, vertCount * 2)));
            // TexCoord2 holds season data, TexCoord6 nature data and TexCoord3 relief, the
            // channels the terrain material reads.
            mesh.setBuffer(VertexBuffer.Type.TexCoord2, 2,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(season, vertCount * 2)));
            mesh.setBuffer(VertexBuffer.Type.TexCoord6, 2,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(nature, vertCount * 2)));
            mesh.setBuffer(VertexBuffer.Type.TexCoord3, 1,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(relief, vertCount)));
            mesh.setBuffer(VertexBuffer.Type.Color, 4,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(color, vertCount * 4)));
            // Three components per index entry, one triangle per group.
            mesh.setBuffer(VertexBuffer.Type.Index, 3,
                    BufferUtils.createIntBuffer(Arrays.copyOf(index, quadCount * 6)));
            // Bounds must be recomputed after setting positions, or culling uses a stale volume.
            mesh.updateBound();
            // Marks the buffers static, as the mesh is rebuilt rather than edited.
            mesh.setStatic();
            return mesh;
        }
    }

    /** Flat-coloured, untextured triangles for small decorations such as flames and sticks. */
    private static final class TriBuilder {
        /**
         * Set per cell by meshChunk; stays 0 for single-piece meshes.
         */
        private float yOffset;
        /**
         * Initial room for 384 vertices and 128 triangles.
         */
        private float[] pos = new float[1152], normal = new float[1152];
        private float[] color = new float[1536];
        private int[] index = new int[384];
        private int vertCount = 0, triCount = 0;

        /**
         * Degenerate triangles are never counted, so a builder fed only those stays empty.
         */
        boolean isEmpty() { return triCount == 0; }

        /**
         * Loops, so one call can double the arrays as many times as needed.
         */
        private void ensure(int verts, int tris) {
            while ((vertCount + verts) * 4 > color.length) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                color = Arrays.copyOf(color, color.length * 2);
            }
            // Index capacity grows separately because triangles per vertex differ between
            // triangles and quads.
            while ((triCount + tris) * 3 > index.length)
                index = Arrays.copyOf(index, index.length * 2);
        }

        void addTriangle(float x0, float y0, float z0, float x1, float y1, float z1,
                         float x2, float y2, float z2,
                         float ncx, float ncy, float ncz,
                         float tr, float tg, float tb) {
            // Room is reserved before the degenerate test.
            ensure(3, 1);
            float ux = x1 - x0, uy = y1 - y0, uz = z1 - z0;
            float vx = x2 - x0, vy = y2 - y0, vz = z2 - z0;
            // Normal from the cross product of the two edges from vertex 0.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles are dropped without writing anything.
            if (len < 1e-6f) return;
            nx /= len; ny /= len; nz /= len;
            // wind the triangle so it faces away from the reference point
            float mx = (x0 + x1 + x2) / 3f - ncx;
            float my = (y0 + y1 + y2) / 3f - ncy;
            float mz = (z0 + z1 + z2) / 3f - ncz;
            // A normal pointing back toward the reference point means the triangle faces inward.
            boolean flip = nx * mx + ny * my + nz * mz < 0;
            // Flipping the normal and swapping vertices 1 and 2 keep winding and normal in
            // agreement.
            if (flip) { nx = -nx; ny = -ny; nz = -nz; }
            int base = vertCount;
            addVert(x0, y0, z0, nx, ny, nz, tr, tg, tb);
            if (flip) {
                addVert(x2, y2, z2, nx, ny, nz, tr, tg, tb);
                addVert(x1, y1, z1, nx, ny, nz, tr, tg, tb);
            } else {
                addVert(x1, y1, z1, nx, ny, nz, tr, tg, tb);
                addVert(x2, y2, z2, nx, ny, nz, tr, tg, tb);
            }
            int i = triCount * 3;
            index[i] = base; index[i + 1] = base + 1; index[i + 2] = base + 2;
            triCount++;
        }

        /** A two-sided quad: the same corners emitted once per winding. */
        void addDoubleQuad(float ax, float ay, float az, float bx, float by, float bz,
                           float cx, float cy, float cz, float dx, float dy, float dz,
                           float r, float g, float b) {
            // Room for both copies is reserved up front.
            ensure(8, 4);
            addQuadOneSide(ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, r, g, b);
            // Swapping a with b and c with d reverses the winding, so the second copy faces the
            // other way.
            addQuadOneSide(bx, by, bz, ax, ay, az, dx, dy, dz, cx, cy, cz, r, g, b);
        }

        private void addQuadOneSide(float ax, float ay, float az, float bx, float by, float bz,
                                    float cx, float cy, float cz, float dx, float dy, float dz,
                                    float r, float g, float b) {
            // The normal comes from edges a to b and a to d.
            float ux = bx - ax, uy = by - ay, uz = bz - az;
            float vx = dx - ax, vy = dy - ay, vz = dz - az;
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A collapsed side writes nothing.
            if (len < 1e-6f) return;
            nx /= len; ny /= len; nz /= len;
            int base = vertCount;
            addVert(ax, ay, az, nx, ny, nz, r, g, b);
            addVert(bx, by, bz, nx, ny, nz, r, g, b);
            addVert(cx, cy, cz, nx, ny, nz, r, g, b);
            addVert(dx, dy, dz, nx, ny, nz, r, g, b);
            int i = triCount * 3;
            index[i] = base; index[i + 1] = base + 1; index[i + 2] = base + 2;
            index[i + 3] = base; index[i + 4] = base + 2; index[i + 5] = base + 3;
            triCount += 2;
        }

        private void addVert(float x, float y, float z, float nx, float ny, float nz,
                             float r, float g, float b) {
            int p = vertCount * 3;
            // The offset is applied while writing, unlike MeshBuilder, which adds it after.
            pos[p] = x; pos[p + 1] = y + yOffset; pos[p + 2] = z;
            normal[p] = nx; normal[p + 1] = ny; normal[p + 2] = nz;
            int c = vertCount * 4;
            color[c] = r; color[c + 1] = g; color[c + 2] = b; color[c + 3] = 1f;
            vertCount++;
        }

        Mesh build() {
            Mesh mesh = new Mesh();
            // Trimmed to vertCount like MeshBuilder.build.
            mesh.setBuffer(VertexBuffer.Type.Position, 3,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(pos, vertCount * 3)));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(normal, vertCount * 3)));
            mesh.setBuffer(VertexBuffer.Type.TexCoord2, 2,
                    BufferUtils.createFloatBuffer(new float[vertCount * 2])); // no season data
            mesh.setBuffer(VertexBuffer.Type.Color, 4,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(color, vertCount * 4)));
            // One index triple per triangle.
            mesh.setBuffer(VertexBuffer.Type.Index, 3,
                    BufferUtils.createIntBuffer(Arrays.copyOf(index, triCount * 3)));
            // Bounds are recomputed for culling, and the buffers are marked static.
            mesh.updateBound();
            mesh.setStatic();
            return mesh;
        }
    }
}
