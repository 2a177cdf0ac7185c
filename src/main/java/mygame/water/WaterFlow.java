/*
 * Spreads flowing water cell by cell through a host World, working through a FIFO queue of cells
 * waiting to be checked. notifyChanged queues a cell's neighbourhood. tick drains the queue in
 * fixed-size waves about every STEP_SECONDS under a time budget. evaluate works out each cell's
 * new state, and change writes it back and queues the neighbourhood again, so flow moves outward
 * one wave at a time. A set of queued cells stops the same cell from being queued twice.
 */
package mygame.water;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.WaterBlock;

/**
 * Budgeted water propagation. A changed cell and its immediate neighbourhood are evaluated in waves;
 * every change queues its neighbourhood for a later wave.
 */
public final class WaterFlow {
    public static final float STEP_SECONDS = .1f;
    public static final int MAX_EVALUATIONS_PER_TICK = 512;
    public static final int MAX_QUEUED = 16_384;

    private static final int[][] HORIZONTAL = {{1,0},{-1,0},{0,1},{0,-1}};

    public interface World {
        boolean isLoaded(int x, int y, int z);
        Block blockAt(int x, int y, int z);
        void setFlow(int x, int y, int z, WaterBlock water);
        void deferRescan(int x, int y, int z);
    }

    private record Cell(int x, int y, int z) {}

    private final World world;
    private final ArrayDeque<Cell> queue = new ArrayDeque<>();
    /**
     * Mirrors the queue's contents so the duplicate check in enqueue is a hash lookup rather than
     * a scan.
     */
    private final Set<Cell> queued = new HashSet<>();
    private final int maximumEvaluations;
    private final int maximumQueued;
    private final LongSupplier nanoTime;
    private float elapsed;
    private int lastEvaluations;
    /**
     * The number of evaluations left in the current wave; when it is non-zero, a wave that ran out
     * of time carries on in the next tick without waiting for the step timer.
     */
    private int waveRemaining;
    private long totalEvaluations;
    private long totalChanges;
    private long totalDeferrals;

    public WaterFlow(World world) {
        this(world, MAX_EVALUATIONS_PER_TICK, MAX_QUEUED);
    }

    public WaterFlow(World world, int maximumEvaluations, int maximumQueued) {
        this(world, maximumEvaluations, maximumQueued, System::nanoTime);
    }

    WaterFlow(World world, int maximumEvaluations, int maximumQueued, LongSupplier nanoTime) {
        this.world = Objects.requireNonNull(world);
        this.nanoTime = Objects.requireNonNull(nanoTime);
        if(maximumEvaluations < 1 || maximumQueued < 1) {
            throw new IllegalArgumentException("Waterflow budgets must be positive");
        }
        this.maximumEvaluations = maximumEvaluations;
        this.maximumQueued = maximumQueued;
    }

    /** Queues a loaded cell once; when the queue is full, defers a rescan instead. */
    public boolean enqueue(int x, int y, int z) {
        if(!world.isLoaded(x, y, z)) return false;
        Cell cell = new Cell(x, y, z);
        if(queued.contains(cell)) return true;
        // Once the queue is full, the cell is handed to the world to scan again later instead of
        // being dropped.
        if(queue.size() >= maximumQueued) {
            totalDeferrals++;
            world.deferRescan(x, y, z);
            return false;
        }
        queued.add(cell);
        queue.addLast(cell);
        return true;
    }

    /**
     * Queues up to eleven cells: the cell itself, the cells above and below it, its four
     * horizontal neighbours and the cell above each of them.
     */
    public void notifyChanged(int x, int y, int z) {
        enqueue(x, y, z);
        enqueue(x, y-1, z);
        enqueue(x, y+1, z);
        for(int[] direction : HORIZONTAL) {
            enqueue(x+direction[0], y, z+direction[1]);
            enqueue(x+direction[0], y+1, z+direction[1]);
        }
    }

    public void tick(float tpf) {
        tick(tpf, Long.MAX_VALUE);
    }

    public void tick(float tpf, long budgetNanos) {
        lastEvaluations = 0;
        // Bad input leaves the timer and the wave as they were, but still reports zero
        // evaluations.
        if(!Float.isFinite(tpf) || tpf <= 0 || budgetNanos <= 0) return;
        if(queue.isEmpty()) {
            // With nothing queued, both timer and wave reset, so the next change waits a full
            // step.
            elapsed = 0;
            waveRemaining = 0;
            return;
        }
        // Capped at one step so a long frame starts only one wave. At 60 fps, with tpf .016, seven
        // ticks reach .112, which is capped to .1 and starts a wave.
        elapsed = Math.min(STEP_SECONDS, elapsed+tpf);
        if(waveRemaining == 0) {
            if(elapsed < STEP_SECONDS) return;
            elapsed = 0;
            // Wave size is fixed when the wave starts, and cells queued during it go to the tail,
            // so they wait for a later wave.
            waveRemaining = Math.min(queue.size(), maximumEvaluations);
        }
        long start = nanoTime.getAsLong();
        int count = Math.min(queue.size(), waveRemaining);
        // The clock is checked only after the first cell, so each call that gets this far
        // evaluates at least one cell, however small the budget.
        for(int i = 0; i < count && (i <= 0 || nanoTime.getAsLong() - start < budgetNanos); i++) {
            Cell cell = queue.removeFirst();
            queued.remove(cell);
            evaluate(cell);
            waveRemaining--;
            lastEvaluations++;
            totalEvaluations++;
        }
    }

    private void evaluate(Cell cell) {
        int x = cell.x;
        int y = cell.y;
        int z = cell.z;
        if(!world.isLoaded(x, y, z)) return;
        Block old = world.blockAt(x, y, z);
        // Non-water blocks block flow and source blocks never change; only null cells and flowing
        // or falling water go on to be evaluated.
        if(old != null && !(old instanceof WaterBlock)) return;
        if(old instanceof WaterBlock w && w.isSource()) return;
        boolean unknown = !world.isLoaded(x, y+1, z);
        if(!unknown && world.blockAt(x, y+1, z) instanceof WaterBlock) {
            change(cell, old, Blocks.WATER_FALLING);
            return;
        }
        int bestLevel = 8;
        for(int[] direction : HORIZONTAL) {
            int nx = x + direction[0], nz = z + direction[1];
            if(!world.isLoaded(nx, y, nz)) { unknown = true; continue; }
            if(!(world.blockAt(nx, y, nz) instanceof WaterBlock neighbour)) continue;
            if(!world.isLoaded(nx, y-1, nz)) { unknown = true; continue; }
            Block belowNeighbour = world.blockAt(nx, y-1, nz);
            // A neighbour feeds sideways flow only if it rests on a non-null non-water block or on
            // a source.
            boolean supported = belowNeighbour != null &&
                    (!(belowNeighbour instanceof WaterBlock s) || s.isSource());
            if(!supported) continue;
            int level = neighbour.isSource() || neighbour.isFalling()
                    ? 1 : neighbour.level() + 1;
            bestLevel = Math.min(bestLevel, level);
        }
        // If any sampled cell is unloaded, existing water is left alone, so it never drains on
        // partial data. An empty cell can still take water from its known neighbours.
        if(unknown && old instanceof WaterBlock) return;
        change(cell, old, bestLevel <= 7 ? Blocks.flowingWater(bestLevel) : null);
    }

    private void change(Cell cell, Block old, WaterBlock next) {
        // Compared by reference, so a state counts as unchanged only when the same instance comes
        // back.
        if(old == next) return;
        world.setFlow(cell.x, cell.y, cell.z, next);
        totalChanges++;
        notifyChanged(cell.x, cell.y, cell.z);
    }

    public int queuedCount() { return queue.size(); }
    public int maximumQueued() { return maximumQueued; }
    public int lastEvaluations() { return lastEvaluations; }
    public long totalEvaluations() { return totalEvaluations; }
    public long totalChanges() { return totalChanges; }
    public long totalDeferrals() { return totalDeferrals; }

    public void clear() {
        queue.clear();
        queued.clear();
        elapsed = 0;
        lastEvaluations = 0;
        waveRemaining = 0;
        // Besides emptying the queue, this also resets the statistics.
        totalDeferrals = totalChanges = totalEvaluations = 0L;
    }
}
