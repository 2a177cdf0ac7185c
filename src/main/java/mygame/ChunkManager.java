/*
 * Streams a square grid of chunks around the player and serves block, water, wear and tree queries
 * over the loaded ones. Each updateChunks centres a window on the player's chunk. It submits
 * generation jobs and then meshing jobs ring by ring to a worker queue, and accepts finished
 * meshes on the calling thread in small batches, dropping any whose source chunks changed version
 * meanwhile. Block edits pass through edit, which writes the cached ChunkData and records the edit
 * per chunk so it is replayed onto a regenerated chunk. It also tells the domain stores and the
 * fire and foundry managers, and marks rendered chunks dirty for remeshing. Water flow sees the
 * world through an adapter over the cache; newly generated chunks are queued for a budgeted scan
 * that feeds water cells to WaterFlow. The concurrent maps and queues hold the state that worker
 * jobs write; chunkNodes, meshingKeys and dirtyKeys are read and written only by the calling
 * thread.
 */
package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BreweryBlock;
import mygame.blocks.BurningStumpBlock;
import mygame.blocks.CampfireBlock;
import mygame.blocks.CastingTableBlock;
import mygame.blocks.CompostBinBlock;
import mygame.blocks.CropBlock;
import mygame.blocks.FirelayBlock;
import mygame.blocks.LanternBlock;
import mygame.blocks.PlacedBlock;
import mygame.blocks.RackBlock;
import mygame.blocks.SignBlock;
import mygame.blocks.SmelterBlock;
import mygame.blocks.StookBlock;
import mygame.blocks.TilledSoilBlock;
import mygame.blocks.TorchBlock;
import mygame.blocks.TroughBlock;
import mygame.blocks.WaterBlock;
import mygame.blocks.WaterVesselBlock;
import mygame.brewing.BrewingStore;
import mygame.cooking.RackStore;
import mygame.farm.PlotStore;
import mygame.farm.TankStore;
import mygame.fire.FireManager;
import mygame.forestry.TreeDefinition;
import mygame.forestry.TreeRecord;
import mygame.forestry.TreeShape;
import mygame.forestry.TreeStore;
import mygame.forestry.TreeVisual;
import mygame.foundry.FoundryStore;
import mygame.husbandry.CompostStore;
import mygame.husbandry.PenStore;
import mygame.husbandry.StookStore;
import mygame.settings.GameSettings;
import mygame.signs.SignStore;
import mygame.util.LineOfSight;
import mygame.water.WaterFlow;
import mygame.world.BiteMining;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;
import mygame.world.ChunkKey;
import mygame.world.ChunkLightProbe;
import mygame.world.ChunkMesher;
import mygame.world.ChunkWorkQueue;
import mygame.world.FrameCompletionQueue;
import mygame.world.SkyAmbientLight;
import mygame.world.WearStore;

/**
 * ColumnSource lets BodyCollision read block columns through chunkAt and treat trees as extra
 * solids through objectsColliding and objectSupportTop.
 */
public class ChunkManager implements BodyCollision.ColumnSource {
    public static final int CHUNK_SIZE = ChunkData.CHUNK_SIZE;

    // Distances (set via setRenderDistance). renderDistance = settings
    // value; genDistance one ring further so meshing always finds its
    // neighbour chunks already generated; evict two rings beyond that.
    private int renderDistance;
    private int genDistance;
    private int evictDistance;

    private final SimpleApplication app;
    private final Player player;
    private final ChunkGenerator chunkGenerator;

    // Chunks Cached
    private final Map<Long, ChunkData> chunkCache = new ConcurrentHashMap<>();
    
    // Active GPU model nodes
    private final Map<Long, Node> chunkNodes = new HashMap<>();

    /**
     * Each generated tree's live record comes from view(tree); changed() lists the records that
     * differ from generation, including trees planted since.
     */
    private final TreeStore forestryStore = new TreeStore();
    public TreeStore getForestryStore() { return forestryStore; }

    // Trees generated in a chunk plus any planted into it since generation.
    public List<TreeDefinition> treesForChunk(int cx, int cz) {
        // Planted trees are still collected when the chunk is not cached; they are simply appended
        // to an empty list.
        ChunkData data = chunkAt(cx, cz);
        List<TreeDefinition> trees = new ArrayList<>();
        if (data != null) trees.addAll(data.trees());
        for (TreeRecord changed : forestryStore.changed()) {
            // floorDiv assigns negative coordinates to the correct chunk, e.g. a tree at x = -1
            // belongs to chunk -1, not 0; the id check keeps a planted tree from being listed
            // twice.
            if (changed.planted && Math.floorDiv(changed.tree.x(), CHUNK_SIZE) == cx
                    && Math.floorDiv(changed.tree.z(), CHUNK_SIZE) == cz
                    && trees.stream().noneMatch(t -> t.id().equals(changed.tree.id()))) {
                trees.add(changed.tree);
            }
        }
        return trees;
    }

    // Tree records near the horizontal box [x±radius, z±radius] in loaded chunks.
    public List<TreeRecord> nearbyTrees(float x, float z, float radius) {
        List<TreeRecord> trees = new ArrayList<>();
        // The visitor always returns false, so every tree near the box is collected.
        visitTrees(x, z, radius, r -> { trees.add(r); return false; });
        return trees;
    }

    /**
     * Returns true as soon as the visitor returns true, letting collision tests stop at the first
     * hit. The chunk range is the box widened by 8 blocks on each side; TreeShape.near then
     * filters each tree against the unwidened box.
     */
    private boolean visitTrees(float x, float z, float radius, Predicate<TreeRecord> visitor) {
        for (int cx = Math.floorDiv((int) Math.floor(x - radius - 8), CHUNK_SIZE);
                cx <= Math.floorDiv((int) Math.floor(x + radius + 8), CHUNK_SIZE); cx++) {
            for (int cz = Math.floorDiv((int) Math.floor(z - radius - 8), CHUNK_SIZE);
                    cz <= Math.floorDiv((int) Math.floor(z + radius + 8), CHUNK_SIZE); cz++) {
                ChunkData data = chunkAt(cx, cz);
                if (data == null) continue;
                for (TreeDefinition tree : data.trees()) {
                    TreeRecord state = forestryStore.view(tree);
                    // Planted trees and felled non-deadfall trees are skipped here because the
                    // loop over changed records below covers them.
                    if (state.planted || !(state.standing() || tree.deadfall())) continue;
                    if (TreeShape.near(state, x - radius, z - radius, x + radius, z + radius)
                            && visitor.test(state)) return true;
                }
            }
        }
        for (TreeRecord state : forestryStore.changed()) {
            // This loop visits only what the first loop skipped: planted trees, and trees that are
            // neither standing nor deadfall. A tree whose own chunk is not cached is ignored, even
            // if it could reach into the box.
            if ((!state.planted && (state.standing() || state.tree.deadfall()))
                    || chunkAt(Math.floorDiv(state.tree.x(), CHUNK_SIZE),
                        Math.floorDiv(state.tree.z(), CHUNK_SIZE)) == null) continue;
            if (TreeShape.near(state, x - radius, z - radius, x + radius, z + radius)
                    && visitor.test(state)) return true;
        }
        return false;
    }

    // A tree changed: mark its chunk dirty and rebuild that chunk's forest node.
    public void treeChanged(TreeDefinition tree) {
        // Adding to dirtyKeys directly also marks a cached but unrendered chunk; updateChunks
        // later drops such keys because the chunk has no node.
        long k = key(Math.floorDiv(tree.x(), CHUNK_SIZE), Math.floorDiv(tree.z(), CHUNK_SIZE));
        ChunkData data = chunkCache.get(k);
        if (data != null) { data.touch(); dirtyKeys.add(k); }
        Node node = chunkNodes.get(k);
        if (node == null) return;
        // Only the forest child of a rendered node is rebuilt, immediately on this thread, from
        // copies of the current records; the terrain mesh is left to the dirty remesh.
        List<TreeRecord> states = treesForChunk(keyX(k), keyZ(k)).stream()
                .map(t -> forestryStore.view(t).copy()).toList();
        Node forest = TreeVisual.forest(app.getAssetManager(), states, keyX(k), keyZ(k));
        // The old forest is found by the name WholeTrees and detached before the new one is
        // attached.
        node.detachChildNamed("WholeTrees");
        node.attachChild(forest);
    }

    @Override
    public boolean objectsColliding(float x0, float y0, float z0, float x1, float y1, float z1) {
        // The box becomes a centre and half its larger horizontal side, e.g. x 0..2 and z 0..1
        // give centre (1, 0.5) and radius 1.
        return visitTrees((x0 + x1) * 0.5f, (z0 + z1) * 0.5f, Math.max(x1 - x0, z1 - z0) * 0.5f,
                tree -> TreeShape.collides(tree, x0, y0, z0, x1, y1, z1));
    }

    @Override
    public float objectSupportTop(float x0, float z0, float x1, float z1, float lo, float hi) {
        // A one-element array lets the lambda keep a running maximum; NaN means no tree offers
        // support between lo and hi, and NaN is what the method returns then.
        float[] best = { Float.NaN };
        visitTrees((x0 + x1) * 0.5f, (z0 + z1) * 0.5f, Math.max(x1 - x0, z1 - z0) * 0.5f,
                tree -> {
                    float top = TreeShape.support(tree, x0, z0, x1, z1, lo, hi);
                    if (!Float.isNaN(top)) best[0] = Float.isNaN(best[0]) ? top : Math.max(best[0], top);
                    // Returning false keeps the visit going so the highest support of every nearby
                    // tree is found.
                    return false;
                });
        return best[0];
    }
    
    /**
     * Keys with a generation job queued or running; concurrent because each job's finally block
     * removes its key on a worker thread.
     */
    private final Set<Long> loadingKeys = ConcurrentHashMap.newKeySet();
    /**
     * Keys whose mesh job was submitted and whose result has not yet passed through acceptMesh.
     */
    private final Set<Long> meshingKeys = new HashSet<>();
    /**
     * Rendered chunks waiting for a remesh after an edit; updateChunks resubmits them as capacity
     * allows.
     */
    private final Set<Long> dirtyKeys = new HashSet<>();
    /**
     * Numeric block id, with 0 recorded for removal, and the placement height offset.
     */
    private record BlockEdit(short id, float yOffset) {}
    /**
     * Per chunk key, edits keyed by ChunkData.index of the cell. The map outlives eviction:
     * generateAsync replays it onto regenerated data and exportModifications saves it.
     */
    private final Map<Long, ConcurrentHashMap<Integer, BlockEdit>> modifications = new ConcurrentHashMap<>();
    private static final int MAX_WAITING_JOBS = 32;
    private static final int MAX_PENDING_MESHES = 24;
    private static final int GENERATION_BATCH = 8;
    private static final int MESH_BATCH = 8;
    private static final int COMPLETIONS_PER_FRAME = 2;
    private static final long COMPLETION_BUDGET_NANOS = 2_000_000L;
    /**
     * Workers are processors minus two, clamped to 1..4: 8 cores give 4, 4 cores give 2, and 2
     * cores give max(1, 0) = 1.
     */
    private final ChunkWorkQueue executor = new ChunkWorkQueue(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2)),
            MAX_WAITING_JOBS);
    /**
     * Meshes built on worker threads wait here until updateChunks drains them on the calling
     * thread.
     */
    private final FrameCompletionQueue<MeshResult> meshResults = new FrameCompletionQueue<>();
    /**
     * Replaced on every updateChunks and read by worker jobs through stillWanted, hence volatile.
     */
    private volatile StreamWindow wanted;
    /**
     * Once set, jobs stop producing results and updates return at once.
     */
    private volatile boolean stopped;
    private long cancelledJobs;
    private long staleMeshes;
    private int attachedThisFrame;
    private long completionNanos;

    /**
     * A square window. A key is inside when both axis distances are within the radius; the long
     * subtraction cannot overflow. Centre (0,0) with radius 5 holds (5,-5) but not (6,0).
     */
    private record StreamWindow(int x, int z, int generationRadius, int meshRadius) {
        boolean contains(long key, boolean mesh) {
            int radius = mesh ? meshRadius : generationRadius;
            return Math.abs((long) keyX(key) - x) <= radius
                    && Math.abs((long) keyZ(key) - z) <= radius;
        }
    }

    /**
     * sources[0] is the chunk itself, followed by its four edge and four diagonal neighbours;
     * versions holds their versions at submission.
     */
    private record MeshResult(long key, ChunkData[] sources, int[] versions, Node mesh) {}

    public record StreamingStats(int queuedJobs, int activeJobs, int pendingMeshes,
                                 int completedMeshes, int dirtyChunks,
                                 int attachedThisFrame, long completionNanos,
                                 long cancelledJobs, long staleMeshes) {}

    /**
     * A snapshot of queue and bookkeeping sizes plus the counters from the latest update.
     */
    public StreamingStats streamingStats() {
        return new StreamingStats(executor.queuedCount(), executor.activeCount(), meshingKeys.size(),
                meshResults.size(), dirtyKeys.size(), attachedThisFrame, completionNanos,
                cancelledJobs, staleMeshes);
    }

    private boolean stillWanted(long key, boolean mesh) {
        // The volatile field is read once so the null check and contains use the same window.
        StreamWindow window = wanted;
        return !stopped && window != null && window.contains(key, mesh);
    }

    public ChunkManager(SimpleApplication app, Player player) {
        this.app = app;
        this.player = player;
        // The generator is built from the current world seed and generator version, so every chunk
        // of one world comes out the same.
        chunkGenerator = new ChunkGenerator(WorldState.getCurrentSeed(), WorldState.getCurrentGeneratorVersion());
        setRenderDistance(GameSettings.get().renderDistance);
    }

    // Clamps to 3..8 and forces a ring rescan on the next update.
    public void setRenderDistance(int rd) {
        // Values above 8 or below 3 are clamped: 12 gives render 8, generation 9 and eviction 11;
        // 1 gives 3, 4 and 6.
        renderDistance = Math.max(3, Math.min(8, rd));
        genDistance = renderDistance + 1;
        evictDistance = genDistance + 2;
        // The sentinel centre differs from the next real centre, so the next update cancels
        // out-of-window jobs and rescans the rings.
        lastCenterCx = Integer.MIN_VALUE;
        lastCenterCz = Integer.MIN_VALUE;
    }

    public int getRenderDistance() { return renderDistance; }

    public int expectedRenderedCount() {
        // Side length 2r+1 squared: render distance 3 gives 49 chunks.
        return (2 * renderDistance + 1) * (2 * renderDistance + 1);
    }
    
    // Persistence Stores
    private final WearStore wearStore = new WearStore();
    /**
     * These stores keep per-cell state for placed blocks; edit calls the matching removal hook
     * when such a block is replaced.
     */
    private final PlotStore plotStore = new PlotStore();
    private final TankStore tankStore = new TankStore();
    private final RackStore rackStore = new RackStore();
    private final SignStore signStore = new SignStore();
    private final FoundryStore foundryStore = new FoundryStore();
    private final PenStore penStore = new PenStore();
    private final StookStore stookStore = new StookStore();
    private final CompostStore compostStore = new CompostStore();
    private final BrewingStore brewingStore = new BrewingStore();
    /**
     * Keys of chunks that generation jobs just put into the cache; concurrent because those jobs
     * run on worker threads.
     */
    private final ConcurrentLinkedQueue<Long> waterArrivals = new ConcurrentLinkedQueue<>();
    /**
     * Chunks waiting for a water scan, scanned in insertion order with each key at most once.
     */
    private final Set<Long> waterRescans = new LinkedHashSet<>();
    /**
     * The chunk itself and its four edge neighbours.
     */
    private static final int[][] WATER_RESCAN_OFFSETS = {
            {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
    };
    private static final long WATER_FRAME_BUDGET_NANOS = 1_500_000L;
    /**
     * Scan cursor: the chunk key, the ChunkData instance being read, and the next packed cell
     * index.
     */
    private Long waterScanKey;
    private ChunkData waterScanData;
    private int waterScanIndex;

    private final mygame.water.WaterFlow waterFlow = new mygame.water.WaterFlow(
            new mygame.water.WaterFlow.World() {

                @Override
                public boolean isLoaded(int x, int y, int z) {
                    // A cell counts as loaded when its chunk is cached; y is not checked here.
                    return isChunkLoaded(Math.floorDiv(x, CHUNK_SIZE),
                            Math.floorDiv(z, CHUNK_SIZE));
                }

                @Override
                public mygame.blocks.Block blockAt(int x, int y, int z) {
                    // Cells below y 1 or above the world report as rock, so flow never leaves the
                    // vertical range.
                    return y < 1 || y >= ChunkData.HEIGHT
                            ? mygame.blocks.Blocks.ROCK : getBlockAt(x, y, z);
                }

                @Override
                public void setFlow(int x, int y, int z,
                                    mygame.blocks.WaterBlock water) {
                    mygame.blocks.Block previous = getBlockAt(x, y, z);
                    // Flow may fill only empty cells or replace flowing water; sources and any
                    // other block are never overwritten.
                    if (previous == null || (previous instanceof mygame.blocks.WaterBlock old
                            && !old.isSource())) {
                        setWaterCell(x, y, z, water);
                    }
                }

                @Override
                public void deferRescan(int x, int y, int z) {
                    // Rescans for the cell's chunk and its edge neighbours are queued for later
                    // frames.
                    requestWaterRescan(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
                }
            });

    public mygame.water.WaterFlow getWaterFlow() { return waterFlow; }

    // True when this cell has a recorded block edit or carries shell wear.
    public boolean wasEditedAt(int x, int y, int z) {
        if (y < 0 || y >= ChunkData.HEIGHT) return false;
        // Recorded edits are checked first, so this also answers for cells in chunks that are not
        // cached.
        var edits = modifications.get(key(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)));
        if (edits != null && edits.containsKey(ChunkData.index(
                Math.floorMod(x, CHUNK_SIZE), y, Math.floorMod(z, CHUNK_SIZE)))) return true;
        ChunkData data = chunkAt(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
        // Otherwise a cell counts as edited only when its cached chunk holds nonzero wear there.
        return data != null && data.getWearPacked(Math.floorMod(x, CHUNK_SIZE), y,
                Math.floorMod(z, CHUNK_SIZE)) != 0;
    }

    private void requestWaterRescan(int cx, int cz) {
        for (int[] offset : WATER_RESCAN_OFFSETS) {
            long neighbor = key(cx + offset[0], cz + offset[1]);
            // Only cached neighbours are queued; one that loads later queues itself through
            // waterArrivals.
            if (chunkCache.containsKey(neighbor)) waterRescans.add(neighbor);
        }
    }

    /**
     * Shares a budget of about 1.5 ms per call: up to 8 arrivals are handled, the flow tick gets
     * at most 1 ms of what remains, and the rest goes to the incremental scan.
     */
    public void updateWater(float tpf) {
        if (stopped) return;
        long start = System.nanoTime();
        for (int arrivals = 0; arrivals < 8; arrivals++) {
            Long arrived = waterArrivals.poll();
            if (arrived == null) break;
            requestWaterRescan(keyX(arrived), keyZ(arrived));
        }
        waterFlow.tick(tpf, Math.min(1_000_000L,
                WATER_FRAME_BUDGET_NANOS - (System.nanoTime() - start)));
        // A different instance under the key means the chunk was evicted or regenerated, so the
        // half-finished scan is dropped.
        if (waterScanData != null && chunkCache.get(waterScanKey) != waterScanData) {
            waterScanData = null;
        }
        int reads = 0;
        // Up to 8192 cells per call, only while WaterFlow's queue is under half full; the clock is
        // read only when reads is a multiple of 64, so 64 checks it and 65 does not.
        while (reads < 8192
                && waterFlow.queuedCount() < waterFlow.maximumQueued() / 2
                && ((reads & 63) != 0
                || System.nanoTime() - start < WATER_FRAME_BUDGET_NANOS)) {
            if (waterScanData == null) {
                // The scan ends for this frame when nothing is queued.
                if (waterRescans.isEmpty()) return;
                Iterator<Long> next = waterRescans.iterator();
                waterScanKey = next.next();
                next.remove();
                waterScanData = chunkCache.get(waterScanKey);
                waterScanIndex = 0;
                if (waterScanData == null) continue;
            }
            // Only layers up to the chunk's max Y are scanned, i.e. (maxY + 1) * CHUNK_SIZE *
            // CHUNK_SIZE indices.
            if (waterScanIndex >= (waterScanData.getMaxY() + 1)
                    * CHUNK_SIZE * CHUNK_SIZE) {
                waterScanData = null;
                continue;
            }
            int packed = waterScanIndex++;
            // x is the low four bits, z the next four and y the eight above, so index 0x213 gives
            // x 3, z 1, y 2.
            int x = packed & 0xF;
            int z = (packed >> 4) & 0xF;
            int y = (packed >> 8) & 0xFF;
            reads++;
            if (!(waterScanData.getBlock(x, y, z) instanceof mygame.blocks.WaterBlock water)) {
                continue;
            }
            int wx = keyX(waterScanKey) * CHUNK_SIZE + x;
            int wz = keyZ(waterScanKey) * CHUNK_SIZE + z;
            // A source with no outlet cannot spread, so it is not queued; flowing water is always
            // passed on.
            if (water.isSource() && !hasWaterOutlet(wx, y, wz)) continue;
            waterFlow.notifyChanged(wx, y, wz);
        }
    }

    /**
     * An outlet is the cell below or any horizontal neighbour that water can enter; the cell above
     * is not checked.
     */
    private boolean hasWaterOutlet(int x, int y, int z) {
        return waterCanEnter(getBlockAt(x, y - 1, z))
                || waterCanEnter(getBlockAt(x - 1, y, z))
                || waterCanEnter(getBlockAt(x + 1, y, z))
                || waterCanEnter(getBlockAt(x, y, z - 1))
                || waterCanEnter(getBlockAt(x, y, z + 1));
    }

    private static boolean waterCanEnter(mygame.blocks.Block block) {
        // Empty cells, including cells in unloaded chunks, and flowing water accept water; sources
        // do not.
        return block == null || (block instanceof mygame.blocks.WaterBlock water
                && !water.isSource());
    }

    public boolean canPlaceWaterSource(Vector3f pos) {
        // Null, NaN or infinite positions and calls after shutdown are refused.
        if (pos == null || !Vector3f.isValidVector(pos) || stopped) return false;
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        if (y < 1 || y >= ChunkData.HEIGHT
                || !isChunkLoaded(Math.floorDiv(x, CHUNK_SIZE),
                Math.floorDiv(z, CHUNK_SIZE))) return false;
        mygame.blocks.Block previous = getBlockAt(x, y, z);
        // The target cell must be empty or hold flowing water, the same rule setFlow uses.
        return previous == null || (previous instanceof mygame.blocks.WaterBlock water
                && !water.isSource());
    }

    public boolean placeWaterSource(Vector3f pos) {
        if (!canPlaceWaterSource(pos)) return false;
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        // The cell is written before notifying, so WaterFlow sees the new source.
        setWaterCell(x, y, z, mygame.blocks.Blocks.WATER_SOURCE);
        waterFlow.notifyChanged(x, y, z);
        return true;
    }

    /**
     * Writes one water cell, records it as an edit so it survives regeneration, and marks the
     * affected rendered chunks dirty.
     */
    private void setWaterCell(int x, int y, int z,
                              mygame.blocks.WaterBlock water) {
        if (y < 1 || y >= ChunkData.HEIGHT) return;
        int cx = Math.floorDiv(x, CHUNK_SIZE);
        int cz = Math.floorDiv(z, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        if (data == null) return;
        int lx = Math.floorMod(x, CHUNK_SIZE);
        int lz = Math.floorMod(z, CHUNK_SIZE);
        // Skipping an identical block avoids a redundant edit record and remesh.
        if (data.getBlock(lx, y, lz) == water) return;
        data.setBlock(lx, y, lz, water);
        recordModification(key(cx, cz), lx, y, lz, water);
        markDirtyAroundCell(cx, cz, lx, lz);
    }

    /**
     * Marks the cell's chunk and, for border cells, the chunks across that border. lx 0 with lz
     * CHUNK_SIZE-1 gives dx -1..0 and dz 0..1, four chunks including the diagonal; an interior
     * cell marks one.
     */
    private void markDirtyAroundCell(int cx, int cz, int lx, int lz) {
        for (int dx = lx == 0 ? -1 : 0; dx <= (lx == CHUNK_SIZE - 1 ? 1 : 0); dx++) {
            for (int dz = lz == 0 ? -1 : 0; dz <= (lz == CHUNK_SIZE - 1 ? 1 : 0); dz++) {
                markDirty(cx + dx, cz + dz);
            }
        }
    }
    
    public WearStore getWearStore() { return wearStore; }

    // Bites `slices` off one face of a biteable block; returns true if the
    // block's wear actually changed.
    public boolean applyBite(int bx, int by, int bz, int face, int slices) {
        // Cells in unloaded chunks read as null and are refused, as are blocks that cannot be
        // bitten and non-positive slice counts.
        mygame.blocks.Block block = getBlockAt(bx, by, bz);
        if (block == null
                || !block.isBiteable() || slices <= 0) return false;
        if (isBiteFaceObstructed(bx, by, bz, face)) return false;
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        if (data == null) return false;
        // The current shell comes from the wear store, not from the chunk data.
        int shell = wearStore.recordedPacked(bx, by, bz);
        // The chosen face is set to BiteMining's target and the packed value sanitised; an
        // unchanged result means nothing was bitten.
        int next = ChunkData.sanitizePacked(ChunkData.withFace(shell, face,
                BiteMining.biteTarget(block, shell, face, slices)));
        if (next == shell) return false;
        int lx = bx - cx * CHUNK_SIZE, lz = bz - cz * CHUNK_SIZE;
        // Written to the store so replayOnto restores it after regeneration, and to the chunk so
        // the next mesh shows it.
        wearStore.recordPacked(bx, by, bz, next);
        data.setWearPacked(lx, by, lz, next);
        markDirty(cx, cz);
        // Border cells also dirty the chunk across that border; only edge neighbours, never
        // diagonals.
        if (lx == 0) markDirty(cx - 1, cz);
        else if (lx == CHUNK_SIZE - 1) markDirty(cx + 1, cz);
        if (lz == 0) markDirty(cx, cz - 1);
        else if (lz == CHUNK_SIZE - 1) markDirty(cx, cz + 1);
        return true;
    }
    
    public boolean isBiteFaceObstructed(int bx, int by, int bz, int face) {
        // Faces map to 0 -x, 1 +x, 2 -y, 3 +y, 4 -z, 5 +z; face 3 on (2,5,2) checks (2,6,2). Any
        // other value checks the block itself.
        mygame.blocks.Block neighbour = getBlockAt(
                bx + (face == 1 ? 1 : face == 0 ? -1 : 0),
                by + (face == 3 ? 1 : face == 2 ? -1 : 0),
                bz + (face == 5 ? 1 : face == 4 ? -1 : 0));
        return BiteMining.attachmentBlocksBite(neighbour, face);
    }

    // Clears all wear on a block so it returns to a full solid; returns true
    // if the wear store had something to repair.
    public boolean repairShell(int bx, int by, int bz) {
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        if (data == null) return false;
        // The chunk is changed only when the store reports it had wear to repair.
        if (!wearStore.repairAt(bx, by, bz)) return false;
        int lx = bx - cx * CHUNK_SIZE, lz = bz - cz * CHUNK_SIZE;
        data.clearWear(lx, by, lz);
        markDirty(cx, cz);
        if (lx == 0) markDirty(cx - 1, cz); else if (lx == CHUNK_SIZE - 1) markDirty(cx + 1, cz);
        if (lz == 0) markDirty(cx, cz - 1); else if (lz == CHUNK_SIZE - 1) markDirty(cx, cz + 1);
        return true;
    }

    // Wears a block by up to `slices`, capped by the wear store's limit for the cell.
    public void applyWear(int bx, int by, int bz, int slices) {
        // The cap comes from three limits: slices, the store's wear cap and the face inset left; 5
        // slices, a cap of 3 and 2 inset left give 2.
        if (!WearStore.wearAllowed(this::getBlockAt, bx, by, bz)) return;
        int k = Math.min(slices, WearStore.wearCap(this::getBlockAt, bx, by, bz));
        if (k <= 0) return;
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        if (data == null) return;
        int lx = bx - cx * CHUNK_SIZE, lz = bz - cz * CHUNK_SIZE;
        // Never wear a face further than its remaining inset allows.
        k = Math.min(k, ChunkData.maxFaceInset(data.getWearPacked(lx, by, lz), 3));
        if (k <= 0) return;
        // The capped amount is written to the store and to the chunk data, keeping them in step.
        wearStore.record(bx, by, bz, k);
        data.setWear(lx, by, lz, k);
        markDirty(cx, cz);
        if (lx == 0) markDirty(cx - 1, cz); else if (lx == CHUNK_SIZE - 1) markDirty(cx + 1, cz);
        if (lz == 0) markDirty(cx, cz - 1); else if (lz == CHUNK_SIZE - 1) markDirty(cx, cz + 1);
    }

    // Farm-plot helpers used by the farming domain logic.
    public void setFarmBlock(int bx, int by, int bz, mygame.blocks.Block block) {
        // Sets a block without the bookkeeping in edit: no edit record, as edit also skips for
        // crop cells, and no store hooks.
        if (by < 0 || by >= ChunkData.HEIGHT) return;
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData c = chunkCache.get(key(cx, cz));
        if (c == null) return;
        int lx = bx - cx * CHUNK_SIZE, lz = bz - cz * CHUNK_SIZE;
        c.setBlock(lx, by, lz, block);
        waterFlow.notifyChanged(bx, by, bz);
        markDirtyAroundCell(cx, cz, lx, lz);
        // When the store drops wear for the edit, the cell's wear is cleared and the cell below is
        // set to zero.
        if (wearStore.clearForEdit(bx, by, bz)) {
            c.clearWear(lx, by, lz);
            if (by > 0) c.setWear(lx, by - 1, lz, 0);
        }
        markDirty(cx, cz);
        if (lx == 0) markDirty(cx - 1, cz); else if (lx == CHUNK_SIZE - 1) markDirty(cx + 1, cz);
        if (lz == 0) markDirty(cx, cz - 1); else if (lz == CHUNK_SIZE - 1) markDirty(cx, cz + 1);
    }

    public PlotStore getPlotStore() { return plotStore; }
    public TankStore getTankStore() { return tankStore; }
    public RackStore getRackStore() { return rackStore; }
    public SignStore getSignStore() { return signStore; }
    public FoundryStore getFoundryStore() { return foundryStore; }
    // Finds the first stored rack at or around (bx,by,bz), drops its record and
    // removes the rack blocks in and around its cell.
    private void collapseRack(int bx, int by, int bz) {
        // Ten offsets at the cell's level and one above; the first that holds a rack record is the
        // rack taken down.
        final int[][] near = {{0,0,0},{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},
                {0,1,0},{1,1,0},{-1,1,0},{0,1,1},{0,1,-1}};
        for (int[] n : near) {
            int x = bx + n[0], y = by + n[1], z = bz + n[2];
            if (rackStore.get(x, y, z) == null) continue;
            // The record is dropped first, so the nested edits below, which reach collapseRack
            // again, do not find this rack.
            rackStore.onRackRemoved(x, y, z);
            java.util.List<int[]> cells = new java.util.ArrayList<>();
            cells.add(new int[]{x, y, z});
            // The removed rack cells are the rack cell plus its four horizontal neighbours at its
            // level and one below, where they hold rack blocks.
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                cells.add(new int[]{x + d[0], y, z + d[1]});
                cells.add(new int[]{x + d[0], y - 1, z + d[1]});
            }
            for (int[] c : cells) {
                if (getBlockAt(c[0], c[1], c[2]) instanceof mygame.blocks.RackBlock) {
                    removeBlockAt(new com.jme3.math.Vector3f(c[0], c[1], c[2]));
                }
            }
            return;
        }
    }
    public PenStore getPenStore() { return penStore; }
    public StookStore getStookStore() { return stookStore; }
    public CompostStore getCompostStore() { return compostStore; }
    public BrewingStore getBrewingStore() { return brewingStore; }

    // Lets the next updateChunks run the ring scans without waiting out the cooldown.
    public void boostScans() { this.ringScanCooldown = 0; }

    /**
     * Chunk coordinates are packed into one long and unpacked by ChunkKey.
     */
    private static long key(int cx, int cz) {
        return ChunkKey.of(cx, cz);
    }

    private static int keyX(long key) {
        return ChunkKey.x(key);
    }

    private static int keyZ(long key) {
        return ChunkKey.z(key);
    }

    /**
     * The sentinel forces the first update to treat the centre as changed.
     */
    private int lastCenterCx = Integer.MIN_VALUE, lastCenterCz = Integer.MIN_VALUE;
    // Update ticks left before the ring scans run again while the centre chunk
    // stays the same.
    private int ringScanCooldown = 0;

    public void updateChunks() {
        if (stopped) return;
        Vector3f pos = player.getPosition();
        int cx0 = Math.floorDiv((int) Math.floor(pos.x), CHUNK_SIZE), cz0 = Math.floorDiv((int) Math.floor(pos.z), CHUNK_SIZE);
        // The window is published before cancelling so that cancelUnneeded and running jobs judge
        // against the same centre.
        wanted = new StreamWindow(cx0, cz0, genDistance, renderDistance);
        if (cx0 != lastCenterCx || cz0 != lastCenterCz) {
            // Cancelled jobs never run, so their bookkeeping keys are cleared here to let them be
            // submitted again.
            for (ChunkWorkQueue.Key key : executor.cancelUnneeded(job ->
                    stillWanted(job.chunk(), job.mesh()))) {
                if (key.mesh()) meshingKeys.remove(key.chunk()); else loadingKeys.remove(key.chunk());
                cancelledJobs++;
            }
        }
        attachedThisFrame = 0;
        long completionStart = System.nanoTime();
        // At most two finished meshes are accepted per call, within about 2 ms.
        meshResults.drain(COMPLETIONS_PER_FRAME, COMPLETION_BUDGET_NANOS, this::acceptMesh);
        completionNanos = System.nanoTime() - completionStart;

        // Remesh chunks dirtied by edits, within the pending-mesh budget; a key
        // whose mesh could not be submitted stays dirty for a later frame.
        if (!dirtyKeys.isEmpty()) {
            Iterator<Long> it = dirtyKeys.iterator();
            while (it.hasNext()) {
                long k = it.next();
                // A chunk already being meshed stays dirty and is resubmitted after its current
                // job returns.
                if (meshingKeys.contains(k)) continue;
                // The loop stops at the first lack of capacity, since none frees up during this
                // call.
                if (!executor.hasCapacity() || meshingKeys.size() >= MAX_PENDING_MESHES) break;
                ChunkData c = chunkCache.get(k);
                // Keys for chunks no longer cached or not rendered are dropped; the ring scan
                // meshes unrendered chunks from scratch.
                if (c == null || !chunkNodes.containsKey(k)) { it.remove(); continue; }
                int ccx = keyX(k), ccz = keyZ(k);
                // meshAsync refuses when any of the eight neighbours is missing, and the key then
                // stays dirty.
                if (meshAsync(k, c, chunkCache.get(key(ccx - 1, ccz)),
                        chunkCache.get(key(ccx + 1, ccz)),
                        chunkCache.get(key(ccx, ccz - 1)),
                        chunkCache.get(key(ccx, ccz + 1)))) it.remove();
            }
        }

        // The ring scans below run when the player crosses a chunk boundary,
        // otherwise only once the cooldown runs out.
        if (cx0 == lastCenterCx && cz0 == lastCenterCz && ringScanCooldown-- > 0) return;
        // The cooldown runs 15, 14 … 0, so with the centre unchanged the rings are rescanned on
        // every sixteenth call.
        ringScanCooldown = 15;
        lastCenterCx = cx0;
        lastCenterCz = cz0;

        int submitted = 0;
        // Rings run outward by Chebyshev distance, so the nearest chunks go first; ring 1 has 8
        // cells. The labelled break ends all rings after 8 submissions or when the queue is full.
        generation: for (int r = 0; r <= genDistance; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    long key = key(cx0 + dx, cz0 + dz);
                    if (submitted >= GENERATION_BATCH || !executor.hasCapacity()) break generation;
                    // loadingKeys.add fails for a chunk already loading; generateAsync takes the
                    // key back out if the queue refuses the job.
                    if (!chunkCache.containsKey(key) && loadingKeys.add(key)
                            && generateAsync(cx0 + dx, cz0 + dz, key)) submitted++;
                }
            }
        }

        int meshed = 0;
        // Generation reaches one ring further than meshing, so a chunk in the render square
        // normally finds its neighbours generated.
        meshing: for (int r = 0; r <= renderDistance; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = cx0 + dx, cz = cz0 + dz;
                    long key = key(cx, cz);
                    if (meshed >= MESH_BATCH || !executor.hasCapacity()
                            || meshingKeys.size() >= MAX_PENDING_MESHES) break meshing;
                    // Rendered or in-flight chunks are skipped; edits reach them through
                    // dirtyKeys.
                    if (chunkNodes.containsKey(key) || meshingKeys.contains(key)) continue;
                    ChunkData data = chunkCache.get(key);
                    if (data == null) continue;
                    ChunkData nX = chunkCache.get(key(cx - 1, cz));
                    ChunkData pX = chunkCache.get(key(cx + 1, cz));
                    ChunkData nZ = chunkCache.get(key(cx, cz - 1));
                    ChunkData pZ = chunkCache.get(key(cx, cz + 1));
                    if (nX != null && pX != null && nZ != null && pZ != null
                            && meshAsync(key, data, nX, pX, nZ, pZ)) meshed++;
                }
            }
        }

        // Nodes outside the render square are detached, while their data stays cached until the
        // eviction distance.
        Iterator<Map.Entry<Long, Node>> it = chunkNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Node> e = it.next();
            if (Math.abs(keyX(e.getKey()) - cx0) <= renderDistance
                    && Math.abs(keyZ(e.getKey()) - cz0) <= renderDistance) continue;
            e.getValue().removeFromParent();
            it.remove();
        }
        // Removing through the key set's iterator is permitted on ConcurrentHashMap while workers
        // put; recorded modifications are kept.
        Iterator<Long> cacheIt = chunkCache.keySet().iterator();
        while (cacheIt.hasNext()) {
            long key = cacheIt.next();
            if (Math.abs(keyX(key) - cx0) <= evictDistance && Math.abs(keyZ(key) - cz0) <= evictDistance) continue;
            cacheIt.remove();
        }
    }

    /**
     * The window is checked before and after the costly generation. Recorded edits, wear, plots
     * and signs are replayed onto the new data before it is put into the cache.
     */
    private boolean generateAsync(int cx, int cz, long key) {
        boolean accepted = executor.submit(key, false, () -> {
            try {
                if (!stillWanted(key, false)) return;
                ChunkData data = chunkGenerator.generateChunkData(cx, cz);
                if (!stillWanted(key, false)) return;   // recheck after generation
                applyModifications(key, data);
                wearStore.replayOnto(data, cx, cz);
                plotStore.replayOnto(data, cx, cz);
                signStore.replayOnto(data, cx, cz);
                if (stillWanted(key, false)) {
                    chunkCache.put(key, data);
                    // The arrival queues this chunk and its neighbours for a water scan on the
                    // update thread.
                    waterArrivals.add(key);
                }
            } catch (RuntimeException failure) {
                failure.printStackTrace();
            } finally {
                // The key is released whether the job finished, was unwanted or threw.
                loadingKeys.remove(key);
            }
        });
        // A job the queue refused never runs its finally block, so its key is released here.
        if (!accepted) loadingKeys.remove(key);
        return accepted;
    }

    private boolean meshAsync(long key, ChunkData data, ChunkData nX, ChunkData pX,
                              ChunkData nZ, ChunkData pZ) {
        // Refuses when any edge neighbour is missing, the chunk lies outside the render window, or
        // the limits are reached.
        if (nX == null || pX == null || nZ == null || pZ == null || !stillWanted(key, true)
                || meshingKeys.size() >= MAX_PENDING_MESHES || !executor.hasCapacity()) {
            return false;
        }
        int cx = keyX(key), cz = keyZ(key);
        // The four diagonal neighbours are also required before meshing.
        ChunkData nn = chunkCache.get(key(cx - 1, cz - 1));
        ChunkData pn = chunkCache.get(key(cx + 1, cz - 1));
        ChunkData np = chunkCache.get(key(cx - 1, cz + 1));
        ChunkData pp = chunkCache.get(key(cx + 1, cz + 1));
        if (nn == null || pn == null || np == null || pp == null) return false;
        ChunkData[] sources = {data, nX, pX, nZ, pZ, nn, pn, np, pp};
        // Versions are recorded at submission; acceptMesh rejects the mesh if any source changed
        // while it was built.
        int[] versions = Arrays.stream(sources).mapToInt(ChunkData::getVersion).toArray();
        // Tree state is copied on this thread so the worker never reads the forestry store.
        List<TreeRecord> treeSnapshot = treesForChunk(cx, cz).stream()
                .map(t -> forestryStore.view(t).copy()).toList();
        // The key is marked before submitting and taken back if the queue refuses.
        meshingKeys.add(key);
        boolean accepted = executor.submit(key, true, () -> {
            // mesh stays null when the chunk left the window or meshing threw; the result is still
            // posted so acceptMesh clears the key.
            Node mesh = null;
            try {
                if (stillWanted(key, true)) {
                    mesh = ChunkMesher.meshChunk(data, nX, pX, nZ, pZ, nn, pn, np, pp,
                            keyX(key), keyZ(key), app.getAssetManager());
                    if (!treeSnapshot.isEmpty()) {
                        mesh.attachChild(TreeVisual.forest(app.getAssetManager(),
                                treeSnapshot, cx, cz));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // After shutdown no result is posted.
            if (!stopped) meshResults.add(new MeshResult(key, sources, versions, mesh));
        });
        if (!accepted) meshingKeys.remove(key);
        return accepted;
    }

    private void acceptMesh(MeshResult result) {
        long key = result.key;
        // The key is always cleared first, so a discarded result never blocks a later remesh.
        meshingKeys.remove(key);
        // A result is ignored when the chunk left the window or its data instance was replaced by
        // regeneration.
        if (!stillWanted(key, true) || chunkCache.get(key) != result.sources[0]) return;
        boolean stale = result.mesh == null;
        for (int i = 0; i < result.sources.length; i++) {
            stale |= result.sources[i].getVersion() != result.versions[i];
        }
        if (stale) {
            staleMeshes++;
            // A stale result for a rendered chunk re-queues it; an unrendered chunk is picked up
            // again by the ring scan.
            if (chunkNodes.containsKey(key)) dirtyKeys.add(key);
            return;
        }
        attachNode(key, result.mesh);
        attachedThisFrame++;
    }

    private void applyModifications(long key, ChunkData data) {
        // Chunks with no recorded edits are left as generated.
        Map<Integer, BlockEdit> mods = modifications.get(key);
        if (mods == null) return;
        for (Map.Entry<Integer, BlockEdit> e : mods.entrySet()) {
            // Same unpacking as the water scan: x in the low four bits, z in the next four, y
            // above.
            int packed = e.getKey(), x = packed & 0xF, z = (packed >> 4) & 0xF, y = (packed >> 8) & 0xFF;
            data.setBlock(x, y, z, Blocks.byId(e.getValue().id()));
            data.setPlacementOffset(x, y, z, e.getValue().yOffset());
        }
    }

    private void attachNode(long key, Node mesh) {
        // The node is placed at the chunk's world origin, e.g. chunk (2,-1) at (2*CHUNK_SIZE, 0,
        // -CHUNK_SIZE).
        mesh.setLocalTranslation(keyX(key) * CHUNK_SIZE, 0, keyZ(key) * CHUNK_SIZE);
        // An earlier node under the same key is detached once replaced.
        Node old = chunkNodes.put(key, mesh);
        if (old != null) old.removeFromParent();
        app.getRootNode().attachChild(mesh);
    }

    public void placeBlockAt(Vector3f worldPos, Block block) {
        // Keeps the cell's current placement offset.
        edit((int) Math.floor(worldPos.x), (int) Math.floor(worldPos.y), (int) Math.floor(worldPos.z), block);
    }

    public float placementOffset(int x, int y, int z) {
        long key = key(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
        int lx = Math.floorMod(x, CHUNK_SIZE), lz = Math.floorMod(z, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key);
        // A cached chunk answers directly; otherwise the recorded edit gives the offset, and 0 if
        // there is none.
        if (data != null) return data.placementOffset(lx, y, lz);
        if (y < 0 || y >= ChunkData.HEIGHT) return 0f;
        var edits = modifications.get(key);
        BlockEdit edit = edits == null ? null : edits.get(ChunkData.index(lx, y, lz));
        return edit == null ? 0f : edit.yOffset();
    }

    public float placementOffset(Vector3f cell) {
        return placementOffset(
                (int) Math.floor(cell.x), (int) Math.floor(cell.y), (int) Math.floor(cell.z));
    }

    public void placeBlockAt(Vector3f cell, Block block, float yOffset) {
        edit((int) Math.floor(cell.x), (int) Math.floor(cell.y), (int) Math.floor(cell.z), block, yOffset);
    }

    public void removeBlockAt(Vector3f worldPos) {
        edit((int) Math.floor(worldPos.x), (int) Math.floor(worldPos.y), (int) Math.floor(worldPos.z), null);
    }

    private void edit(int bx, int by, int bz, Block block) {
        // A removal uses offset 0; a placement keeps the offset already in the cell.
        edit(bx, by, bz, block,
                block == null ? 0f : placementOffset(bx, by, bz));
    }

    private void edit(int bx, int by, int bz, Block block, float yOffset) {
        // Offsets must lie in (-1, 0]: -0.5 passes, -1 and 0.25 throw. This is checked before the
        // y range.
        if (!Float.isFinite(yOffset) || yOffset > 0f || yOffset <= -1f) {
            throw new IllegalArgumentException("Invalid placement height");
        }
        if (by < 0 || by >= ChunkData.HEIGHT) return;
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        long key = key(cx, cz);
        ChunkData data = chunkCache.get(key);
        // Edits to unloaded chunks are ignored.
        if (data == null) return;

        int lx = bx - cx * CHUNK_SIZE, lz = bz - cz * CHUNK_SIZE;
        Block previous = data.getBlock(lx, by, lz);
        // Placing the same block at the same offset does nothing.
        if (previous == block && data.placementOffset(lx, by, lz) == yOffset) return;

        // Cells that held or will hold a crop get no edit record.
        boolean farmCell = previous instanceof CropBlock || block instanceof CropBlock;
        if (!farmCell) recordModification(key, lx, by, lz, block, yOffset);
        data.setBlock(lx, by, lz, block);
        // Removal resets the offset to 0.
        data.setPlacementOffset(lx, by, lz, block == null ? 0f : yOffset);
        // Removing one half of a bed removes its partner half too.
        if (previous instanceof BedBlock bed && block != previous) {
            // The partner is removed only while it still holds the matching half, so the partner's
            // own edit does not remove this cell again.
            Vector3f partner = new Vector3f(bx + bed.partnerX(), by, bz + bed.partnerZ());
            if (getBlockAt(partner) == bed.partner()) removeBlockAt(partner);
        }
        // Clear the wear of this cell and of the cell below, unless water is
        // simply being removed.
        if ((!(previous instanceof WaterBlock) || block != null)
                && wearStore.clearForEdit(bx, by, bz)) {
            // The cell's wear is cleared and the cell below is set to zero.
            data.clearWear(lx, by, lz);
            if (by > 0) data.setWear(lx, by - 1, lz, 0);
        }
        // Fire tracking runs only when the app is Main with a fire manager. Removing an unlit
        // firelay clears its strike, and removing a burning block unregisters it.
        if (app instanceof Main main && main.getFireManager() != null) {
            if (previous instanceof FirelayBlock unlitPrev && !unlitPrev.isLit()) {
                main.getFireManager().clearStrike(bx, by, bz);
            } else if (previous instanceof CampfireBlock
                    || previous instanceof TorchBlock
                    || previous instanceof LanternBlock
                    || previous instanceof BurningStumpBlock) {
                main.getFireManager().onBlockRemoved(bx, by, bz);
            }
            // New burning blocks are registered unless the block is an unlit firelay; torches and
            // burning stumps share the TORCH type.
            if (!(block instanceof FirelayBlock unlitLay) || unlitLay.isLit()) {
                if (block instanceof CampfireBlock cf) {
                    main.getFireManager().onBlockPlaced(bx, by, bz, cf.getFireType());
                } else if (block instanceof TorchBlock || block instanceof BurningStumpBlock) {
                    main.getFireManager().onBlockPlaced(bx, by, bz, mygame.fire.FireManager.FireType.TORCH);
                } else if (block instanceof LanternBlock) {
                    main.getFireManager().onBlockPlaced(bx, by, bz, mygame.fire.FireManager.FireType.LANTERN);
                }
            }
        }
        // Notify the foundry manager when a smelter or casting table is placed.
        if (app instanceof Main main && main.getFoundryManager() != null) {
            // Only these two block types are reported on placement.
            if (block instanceof SmelterBlock || block instanceof CastingTableBlock) {
                main.getFoundryManager().onPlaced(block, bx, by, bz);
            }
        }
        // Removing tilled soil drops its plot record and breaks the crop above it.
        if (previous instanceof TilledSoilBlock && !(block instanceof TilledSoilBlock)) {
            // The plot record goes; a crop on the cell above is cleared through setFarmBlock,
            // within the height limit.
            plotStore.onTilledRemoved(bx, by, bz);
            if (by + 1 < ChunkData.HEIGHT && data.getBlock(lx, by + 1, lz) instanceof CropBlock) {
                setFarmBlock(bx, by + 1, bz, null);
            }
        }
        // Each store hook runs only when the block type actually leaves the cell, so replacing a
        // block with the same type keeps its record.
        if (previous instanceof CropBlock) plotStore.onCropCellChanged(bx, by, bz);
        if (previous instanceof WaterVesselBlock && !(block instanceof WaterVesselBlock)) tankStore.onVesselRemoved(bx, by, bz);
        if (previous instanceof RackBlock && !(block instanceof RackBlock)) collapseRack(bx, by, bz);
        if (previous instanceof SignBlock && !(block instanceof SignBlock)) signStore.onSignRemoved(bx, by, bz);

        if (previous instanceof SmelterBlock && !(block instanceof SmelterBlock)) {
            foundryStore.onSmelterRemoved(bx, by, bz);
            if (app instanceof Main m && m.getFoundryManager() != null) m.getFoundryManager().onRemoved();
        }
        if (previous instanceof CastingTableBlock && !(block instanceof CastingTableBlock)) {
            foundryStore.onCastingTableRemoved(bx, by, bz);
            if (app instanceof Main m && m.getFoundryManager() != null) m.getFoundryManager().onRemoved();
        }
        // Breaking a campfire collapses any rack standing above it.
        if (previous instanceof CampfireBlock && !(block instanceof CampfireBlock)) collapseRack(bx, by + 1, bz);
        if (previous instanceof TroughBlock && !(block instanceof TroughBlock)) penStore.onTroughRemoved(bx, by, bz);
        if (previous instanceof StookBlock && !(block instanceof StookBlock)) stookStore.onStookRemoved(bx, by, bz);
        if (previous instanceof CompostBinBlock && !(block instanceof CompostBinBlock)) compostStore.remove(bx, by, bz);
        if (previous instanceof BreweryBlock && !(block instanceof BreweryBlock)) brewingStore.remove(bx, by, bz);
        // Water is told after the block is written, so flow sees the new state.
        waterFlow.notifyChanged(bx, by, bz);
        markDirtyAroundCell(cx, cz, lx, lz);
        // When sky blocking changes, every rendered chunk within 8 blocks of the cell horizontally
        // is remeshed; lx - 8 below zero reaches the chunk at -1.
        if (SkyAmbientLight.blocksSky(previous) != SkyAmbientLight.blocksSky(block)) {
            int reach = 8;
            for (int dx = Math.floorDiv(lx - reach, CHUNK_SIZE);
                    dx <= Math.floorDiv(lx + reach, CHUNK_SIZE); dx++) {
                for (int dz = Math.floorDiv(lz - reach, CHUNK_SIZE);
                        dz <= Math.floorDiv(lz + reach, CHUNK_SIZE); dz++) {
                    markDirty(cx + dx, cz + dz);
                }
            }
        }
    }

    /**
     * Only rendered chunks are marked; an unrendered one gets a fresh mesh from its current data
     * when first meshed.
     */
    private void markDirty(int cx, int cz) {
        long key = key(cx, cz);
        if (chunkNodes.containsKey(key)) dirtyKeys.add(key);
    }

    private void recordModification(long chunkKey, int lx, int y, int lz, Block block) {
        recordModification(chunkKey, lx, y, lz, block, 0f);
    }

    /**
     * Removal records id 0 with offset 0; a later edit at the same cell replaces the earlier one.
     */
    private void recordModification(long chunkKey, int lx, int y, int lz,
                                    Block block, float yOffset) {
        short id = block == null ? 0 : block.getNumericId();
        modifications.computeIfAbsent(chunkKey, k -> new ConcurrentHashMap<>())
                .put(ChunkData.index(lx, y, lz),
                        new BlockEdit(id, block == null ? 0f : yOffset));
    }

    /**
     * Saved changes only fill the edit map; they reach chunk data when the chunk is generated.
     */
    public void applySavedChanges(BlockState[] changes) {
        for (BlockState bs : changes) {
            Block block = "air".equals(bs.blockId) ? null : Block.getBlockByName(bs.blockId);
            // Saved ids that no longer name a block are skipped and logged
            // rather than loaded as air.
            if (block == null && !"air".equals(bs.blockId)) {
                System.err.println("Skipping saved block with unknown id: " + bs.blockId);
                continue;
            }
            // Cells outside the world height are dropped.
            if (bs.y < 0 || bs.y >= ChunkData.HEIGHT) continue;
            int cx = Math.floorDiv(bs.x, CHUNK_SIZE), cz = Math.floorDiv(bs.z, CHUNK_SIZE);
            recordModification(key(cx, cz), bs.x - cx * CHUNK_SIZE, bs.y, bs.z - cz * CHUNK_SIZE,
                    block, bs.yOffset);
        }
    }

    /**
     * Each edit is unpacked to world coordinates; ids that give no block are exported as air.
     */
    public List<BlockState> exportModifications() {
        List<BlockState> out = new ArrayList<>();
        for (Map.Entry<Long, ConcurrentHashMap<Integer, BlockEdit>> e : modifications.entrySet()) {
            long k = e.getKey();
            int cx = keyX(k), cz = keyZ(k);
            for (Map.Entry<Integer, BlockEdit> m : e.getValue().entrySet()) {
                int packed = m.getKey(), x = packed & 0xF, z = (packed >> 4) & 0xF, y = (packed >> 8) & 0xFF;
                Block b = Blocks.byId(m.getValue().id());
                out.add(new BlockState(cx * CHUNK_SIZE + x, y, cz * CHUNK_SIZE + z,
                        b == null ? "air" : b.getId(), m.getValue().yOffset()));
            }
        }
        return out;
    }
    
    public Block getBlockAt(int bx, int by, int bz) {
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        // null comes back both for air and for cells in unloaded chunks.
        ChunkData data = chunkCache.get(key(cx, cz));
        if (data == null) return null;
        return data.getBlock(bx - cx * CHUNK_SIZE, by, bz - cz * CHUNK_SIZE);
    }

    public Block getBlockAt(Vector3f worldPos) {
        return getBlockAt((int) Math.floor(worldPos.x), (int) Math.floor(worldPos.y), (int) Math.floor(worldPos.z));
    }
    
    public boolean isSolidAt(Vector3f worldPos) {
        Block b = getBlockAt(worldPos);
        // Trees are tested with a box 0.001 wide around the point, so a point inside a trunk
        // counts as solid.
        return (b != null && b.isSolidObstacle())
                || objectsColliding(worldPos.x - 0.001f, worldPos.y - 0.001f, worldPos.z - 0.001f,
                worldPos.x + 0.001f, worldPos.y + 0.001f, worldPos.z + 0.001f);
    }

    public boolean isPlaceableAt(Vector3f worldPos) {
        Block b = getBlockAt(worldPos);
        // The cell must be empty or hold a displaceable block, and no tree may overlap the whole
        // unit cell.
        return (b == null || b.isDisplaceable())
                && !objectsColliding(
                (float) Math.floor(worldPos.x), (float) Math.floor(worldPos.y), (float) Math.floor(worldPos.z),
                (float) Math.floor(worldPos.x) + 1f, (float) Math.floor(worldPos.y) + 1f,
                (float) Math.floor(worldPos.z) + 1f);
    }

    public boolean hasLineOfSight(Vector3f from, Vector3f to) {
        return LineOfSight.clear(from, to, this::occludesSight);
    }

    public boolean occludesSight(Vector3f worldPos) {
        // The cell above is checked too, since a block lowered by its offset reaches into this
        // cell: an offset of -0.5 at y+1 covers y+0.5 to y+1.5.
        int x = (int) Math.floor(worldPos.x), y = (int) Math.floor(worldPos.y), z = (int) Math.floor(worldPos.z);
        for (int cy = y; cy <= y + 1; cy++) {
            Block block = getBlockAt(x, cy, z);
            float base = cy + placementOffset(x, cy, z);
            if (block != null && block.blocksSight() && worldPos.y >= base && worldPos.y < base + 1) return true;
        }
        return false;
    }
    public int getFirstSolidBlockY(int x, int z) {
        // Scans down from the top; returns 0 when nothing solid is found, including in unloaded
        // chunks.
        for (int y = ChunkData.HEIGHT - 1; y >= 0; y--) {
            Block b = getBlockAt(x, y, z);
            if (b != null && b.isSolidObstacle()) return y;
        }
        return 0;
    }
    public int getHighestBlockY(float worldX, float worldZ) {
        int bx = (int) Math.floor(worldX), bz = (int) Math.floor(worldZ);
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        // -1 marks an unloaded chunk.
        if (data == null) return -1;
        return data.getHighestYAt(bx - cx * CHUNK_SIZE, bz - cz * CHUNK_SIZE);
    }
    public boolean isChunkLoaded(int cx, int cz) {
        return chunkCache.containsKey(key(cx, cz));
    }

    public boolean isBoxColliding(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return BodyCollision.boxColliding(this, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public float highestSupportTop(float minX, float minZ, float maxX, float maxZ, float loY, float hiY) {
        return BodyCollision.highestSupportTop(this, minX, minZ, maxX, maxZ, loY, hiY);
    }

    @Override
    public ChunkData chunkAt(int cx, int cz) {
        return chunkCache.get(key(cx, cz));
    }

    // Effective shell wear for a block cell; 0 when its chunk isn't loaded.
    public int shellAt(int bx, int by, int bz) {
        ChunkData d = chunkAt(Math.floorDiv(bx, CHUNK_SIZE), Math.floorDiv(bz, CHUNK_SIZE));
        // Border cells use floorMod, so x = -1 reads local x CHUNK_SIZE-1 of chunk -1.
        return d == null ? 0 : ChunkData.effectiveShell(d, Math.floorMod(bx, CHUNK_SIZE), by,
                Math.floorMod(bz, CHUNK_SIZE));
    }

    // True when a solid obstacle sits within the 24 blocks above pos.
    public boolean hasRoofAbove(Vector3f pos) {
        int bx = (int) Math.floor(pos.x), bz = (int) Math.floor(pos.z);
        int cx = Math.floorDiv(bx, CHUNK_SIZE), cz = Math.floorDiv(bz, CHUNK_SIZE);
        ChunkData data = chunkCache.get(key(cx, cz));
        // Unloaded chunk → assume roofed.
        if (data == null) return true;
        int y0 = (int) Math.floor(pos.y) + 1;
        // Nothing is stored above the chunk's max Y, so the column cannot be roofed.
        if (y0 > data.getMaxY()) return false;
        return hasRoofAbove(data, bx - cx * CHUNK_SIZE, y0, bz - cz * CHUNK_SIZE);
    }

    /** Checks the column from {@code y0} up to 24 blocks higher (capped at the
     *  world top) for a solid obstacle. */
    public static boolean hasRoofAbove(ChunkData data, int lx, int y0, int lz) {
        // The scan covers y0 to y0 + 24, capped at the top layer.
        int y1 = Math.min(ChunkData.HEIGHT - 1, y0 + 24);
        for (int y = y0; y <= y1; y++) {
            mygame.blocks.Block b = data.getBlock(lx, y, lz);
            if (b == null || !b.isSolidObstacle()) continue;
            return true;
        }
        return false;
    }

    public List<PlacedBlock> getNearbyBlocks(Vector3f center, float radius) {
        List<PlacedBlock> out = new ArrayList<>();
        // Collects every non-empty cell in the cube around the centre, not a sphere, with
        // positions at cell centres; unloaded cells are skipped.
        int minX = (int) Math.floor(center.x - radius), maxX = (int) Math.ceil(center.x + radius);
        int minY = (int) Math.floor(center.y - radius), maxY = (int) Math.ceil(center.y + radius);
        int minZ = (int) Math.floor(center.z - radius), maxZ = (int) Math.ceil(center.z + radius);
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            Block b = getBlockAt(x, y, z);
            if (b != null) out.add(new PlacedBlock(b, new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f)));
        }
        return out;
    }

    /**
     * Returns a live view of the rendered nodes; it changes as chunks are attached and removed.
     */
    public Collection<Node> getChunkNodes() { return chunkNodes.values(); }
    
    public void sampleSkyLight(Vector3f point, Vector2f result) {
        int cx = Math.floorDiv((int) Math.floor(point.x), CHUNK_SIZE);
        int cz = Math.floorDiv((int) Math.floor(point.z), CHUNK_SIZE);
        Node node = chunkNodes.get(key(cx, cz));
        // A rendered chunk's light probe answers in chunk-local coordinates.
        ChunkLightProbe probe = node == null ? null : node.getControl(ChunkLightProbe.class);
        if (probe != null) {
            probe.sample(point.x - cx * CHUNK_SIZE, point.y, point.z - cz * CHUNK_SIZE, result);
            return;
        }
        ChunkData data = chunkAt(cx, cz);
        int x = Math.floorMod((int) Math.floor(point.x), CHUNK_SIZE);
        int z = Math.floorMod((int) Math.floor(point.z), CHUNK_SIZE);
        float exposure = 1f;
        if (data != null) {
            // Without a probe, exposure is 0 if any sky-blocking block lies from ceil(y) up to max
            // Y, else 1; both components get the same value.
            for (int y = Math.max(0, (int) Math.ceil(point.y)); y <= data.getMaxY(); y++) {
                Block block = data.getBlock(x, y, z);
                if (block != null && block.blocksSky()) { exposure = 0f; break; }
            }
        }
        result.set(exposure, exposure);
    }
    public int cachedChunkCount() { return chunkCache.size(); }
    public int renderedChunkCount() { return chunkNodes.size(); }

    /**
     * Detaches every chunk mesh from its parent and clears the chunk caches,
     * pending work bookkeeping and water state.
     */
    public void detachAllNodes() {
        // Clears loaded data only; recorded modifications stay and are replayed when chunks
        // generate again.
        for (Node node : chunkNodes.values()) node.removeFromParent();
        chunkNodes.clear();
        chunkCache.clear();
        loadingKeys.clear();
        meshingKeys.clear();
        dirtyKeys.clear();
        meshResults.clear();
        waterFlow.clear();
        waterArrivals.clear(); waterRescans.clear(); waterScanData = null;
        // Recorded modifications are kept.
    }

    public void shutdown() {
        // stopped is set first, so running jobs fail stillWanted and post no further meshes.
        stopped = true;
        executor.close();
        waterFlow.clear();
        waterArrivals.clear(); waterRescans.clear(); waterScanData = null;
    }
}
