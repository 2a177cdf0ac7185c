/*
 * Works on a frame counter: most calls to update just return, and every twentieth call either
 * brings every stored plot and vessel up to date on a new day or sweeps the chunks around the
 * player. A sweep first resolves and redraws each plot that still sits on tilled soil, then
 * resolves each vessel and lets it irrigate through a cheapest-first walk along pipe blocks. The
 * player actions edit the same records through plotFor, plotAt and recordUnder, which resolve a
 * record to now before any change, and probeText turns a record into one line of text.
 */
package mygame.farm;

import com.jme3.math.Vector3f;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.CropBlock;
import mygame.blocks.PipeBlock;
import mygame.blocks.TilledSoilBlock;
import mygame.blocks.WaterVesselBlock;
import mygame.environment.SeasonCurve;
import mygame.items.Item;
import mygame.items.WaterVesselItem;
import mygame.util.SmoothNoise;
import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Runs the fields: tilled plots, the crops on them, and the water vessels
 * that feed them through channels and conduits.
 *
 * Every plot is a set of numbers in its {@link PlotRecord}, brought up to
 * date by {@link FarmMath#resolve}. Only plots near the player get their soil and
 * crop blocks redrawn; the rest catch up when they are next looked at.
 *
 * <p>The records live in {@link PlotStore} and {@link TankStore}, held by
 * the chunk manager; this class keeps nothing of its own but the clock.
 */
public class FarmManager {

    /** Frames between maintenance passes. */
    private static final int SWEEP_INTERVAL_FRAMES = 20;

    /** A fresh roof probe of each visited plot every this many passes. */
    private static final int CAPTURE_EVERY_SWEEPS = 8;

    /** How far out (in chunks) the sweep looks for plots and vessels. */
    private static final int SWEEP_CHUNK_RADIUS = 2;

    /** Hop cost water can travel from a vessel along channels and conduits
     *  ({@link PipeBlock#hopCost}: 2 a channel, 1 a conduit). */
    private static final int MAX_REACH = 16;

    /** Litres one watering of a plot takes from a vessel. */
    private static final float LITRES_PER_WATERING = 2f;

    /** Moisture a vessel's watering brings a plot up to. */
    private static final float IRRIGATED_MOISTURE = 0.85f;

    private final Main         main;
    private final ChunkManager chunks;
    private final PlotStore    plots;
    private final TankStore    tanks;
    private final SmoothNoise  noise;

    /**
     * Counts every call to update, and only every SWEEP_INTERVAL_FRAMES-th call does any work, for
     * example calls 20, 40 and 60.
     */
    private int frameCounter;
    /**
     * This advances on every pass that is not a new-day pass, even when there is no player, so the
     * capture beat falls on every eighth such pass.
     */
    private int sweepCounter;
    /** The day-count of the last resolve pass, so a new day can be recognised. */
    private int lastResolvedDay = -1;

    public FarmManager(Main main, ChunkManager chunks, long worldSeed) {
        this.main   = main;
        this.chunks = chunks;
        this.plots  = chunks.getPlotStore();
        this.tanks  = chunks.getTankStore();
        // The weather's own noise, so the rain on the plots is the rain on screen.
        this.noise  = new SmoothNoise(worldSeed ^ 0xa1bec0deL);
    }

    // =========================================================
    // Update - cheap every frame that is not a sweep.
    // =========================================================

    public void update() {
        frameCounter++;
        if (frameCounter % SWEEP_INTERVAL_FRAMES != 0) {
            return;
        }
        double now = main.getAbsoluteGameSeconds();

        // Because lastResolvedDay starts at -1, the first working pass after construction is
        // always a new-day pass.
        int day = main.getDayCount();
        // A new-day pass brings every stored plot and vessel up to now and then returns, so no
        // sweep runs on that frame.
        if (day != lastResolvedDay) {
            lastResolvedDay = day;
            // The new-day catch-up does not check whether the soil is still there. Plots in
            // unloaded chunks are resolved all the same, but show skips redrawing their blocks.
            for (PlotRecord r : plots.allSorted()) {
                FarmMath.resolve(r, noise, now);
                show(r);
            }
            for (TankRecord t : tanks.allSorted()) {
                FarmMath.resolveTank(t, now);
            }
            return;
        }
        sweepCounter++;
        if (main.getPlayer() == null) {
            return;
        }
        Vector3f p = main.getPlayer().getPosition();
        // Flooring before the chunk division keeps negative coordinates in the right chunk.
        int cx0 = Math.floorDiv((int) Math.floor(p.x), ChunkData.CHUNK_SIZE);
        int cz0 = Math.floorDiv((int) Math.floor(p.z), ChunkData.CHUNK_SIZE);
        // Each visited plot gets openToSky refreshed only on sweeps 8, 16, 24 and so on, because
        // the roof probe reads up to twelve blocks for every plot.
        boolean captureBeat = (sweepCounter % CAPTURE_EVERY_SWEEPS) == 0;
        // The ring is 5 by 5 chunks: the player's own chunk and two more on each side.
        for (int cx = cx0 - SWEEP_CHUNK_RADIUS; cx <= cx0 + SWEEP_CHUNK_RADIUS; cx++) {
            for (int cz = cz0 - SWEEP_CHUNK_RADIUS; cz <= cz0 + SWEEP_CHUNK_RADIUS; cz++) {
                for (PlotRecord r : plots.inChunk(cx, cz)) {
                    if (!soilStillThere(r)) {
                        continue;
                    }
                    if (captureBeat) {
                        r.openToSky = !hasRoofOver(r.x, r.y, r.z);
                    }
                    FarmMath.resolve(r, noise, now);
                    show(r);
                }
            }
        }
        // Vessels water after every plot in the ring is current, so a watering is never undone
        // by a late catch-up.
        for (int cx = cx0 - SWEEP_CHUNK_RADIUS; cx <= cx0 + SWEEP_CHUNK_RADIUS; cx++) {
            for (int cz = cz0 - SWEEP_CHUNK_RADIUS; cz <= cz0 + SWEEP_CHUNK_RADIUS; cz++) {
                for (TankRecord t : tanks.inChunk(cx, cz)) {
                    if (!vesselStillThere(t)) {
                        continue;
                    }
                    FarmMath.resolveTank(t, now);
                    // Resolving first brings the tank's litres up to now before any of it is spent
                    // on watering.
                    irrigate(t, now);
                }
            }
        }
    }

    /**
     * True if the plot's cell still holds tilled soil, dropping the record if not. An unloaded
     * chunk only answers false; nothing is dropped for it.
     */
    private boolean soilStillThere(PlotRecord r) {
        if (!chunks.isChunkLoaded(Math.floorDiv(r.x, ChunkData.CHUNK_SIZE), Math.floorDiv(r.z, ChunkData.CHUNK_SIZE))) {
            return false;
        }
        if (chunks.getBlockAt(r.x, r.y, r.z) instanceof TilledSoilBlock) {
            return true;
        }
        plots.onTilledRemoved(r.x, r.y, r.z);
        return false;
    }

    /** As {@link #soilStillThere}, for a vessel. */
    private boolean vesselStillThere(TankRecord t) {
        if (!chunks.isChunkLoaded(Math.floorDiv(t.x, ChunkData.CHUNK_SIZE), Math.floorDiv(t.z, ChunkData.CHUNK_SIZE))) {
            return false;
        }
        if (chunks.getBlockAt(t.x, t.y, t.z) instanceof WaterVesselBlock) {
            return true;
        }
        tanks.onVesselRemoved(t.x, t.y, t.z);
        return false;
    }

    /** True if a sky-blocking block stands within twelve blocks above
     *  this cell. */
    private boolean hasRoofOver(int x, int y, int z) {
        // The loop also stops at the top of the world, so a plot near HEIGHT checks fewer cells,
        // and a null cell never counts as a roof.
        for (int dy = 1; dy <= 12 && y + dy < ChunkData.HEIGHT; dy++) {
            Block b = chunks.getBlockAt(x, y + dy, z);
            if (b != null && b.blocksSky()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the soil for its tilth and moisture and the crop for its stage. Both go through
     * setFarmBlock, which keeps them out of the modification map; PlotStore.replayOnto puts them
     * back when the chunk is generated again.
     */
    private void show(PlotRecord r) {
        if (!chunks.isChunkLoaded(Math.floorDiv(r.x, ChunkData.CHUNK_SIZE), Math.floorDiv(r.z, ChunkData.CHUNK_SIZE))) {
            return;
        }
        Block soil = chunks.getBlockAt(r.x, r.y, r.z);
        if (!(soil instanceof TilledSoilBlock)) {
            return;
        }
        // The right soil block is chosen from tilth and moisture alone.
        Block want = TilledSoilBlock.forState(r.tilth, r.moisture);
        // Only a change of state is written, so passes with nothing new leave the chunk alone.
        if (soil != want) {
            chunks.setFarmBlock(r.x, r.y, r.z, want);
        }
        CropSpec spec = CropSpec.byName(r.crop);
        // A bare plot has no crop spec, so only its soil is redrawn.
        if (spec == null) {
            return;
        }
        Block above = chunks.getBlockAt(r.x, r.y + 1, r.z);
        Block stage = CropBlock.stageBlock(spec, FarmMath.stageOf(r));
        // A stage is written only over a CropBlock that is already there, so a crop that has been
        // broken is not put back.
        if (above instanceof CropBlock && above != stage) {
            chunks.setFarmBlock(r.x, r.y + 1, r.z, stage);
        }
    }

    // =========================================================
    // Water - vessels feeding plots along channels and conduits.
    // =========================================================

    private static final int[][] SIX = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Walks the pipes out of the vessel, cheapest hops first, and waters every thirsty plot
     * beside the vessel or a reached pipe until the reach or the water runs out.
     */
    private void irrigate(TankRecord t, double now) {
        // A vessel holding less than one watering skips the walk altogether.
        if (t.litres < LITRES_PER_WATERING) {
            return;
        }
        Map<Long, Integer> best = new HashMap<>();
        // Each queue entry is {x, y, z, cost}, and ordering by cost makes this a Dijkstra walk, so
        // each cell is handled at its cheapest cost.
        PriorityQueue<int[]> queue = new PriorityQueue<>(Comparator.comparingInt(c -> c[3]));
        // The vessel's own cell starts at cost 0, so plots right beside the vessel get water
        // first.
        queue.add(new int[]{t.x, t.y, t.z, 0});
        best.put(PosKey.pack(t.x, t.y, t.z), 0);
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            // A cell reached again more cheaply after it was queued is skipped here.
            if (c[3] > best.get(PosKey.pack(c[0], c[1], c[2]))) {
                continue;
            }
            // Plots are watered when a cell comes off the queue, so plots along the cheapest pipes
            // drink before those further along.
            if (!waterBeside(t, c[0], c[1], c[2], now)) {
                return;                                   // the vessel ran dry
            }
            for (int[] d : SIX) {
                int nx = c[0] + d[0], ny = c[1] + d[1], nz = c[2] + d[2];
                // Unloaded cells read as null, so the walk stops at the edge of the world.
                if (!(chunks.getBlockAt(nx, ny, nz) instanceof PipeBlock pipe)) {
                    continue;
                }
                // Since a channel costs 2 and a conduit 1, eight channels in a row cost 16 and are
                // still reached, but a ninth would cost 18 and is skipped; sixteen conduits reach
                // just as far.
                int cost = c[3] + pipe.hopCost();
                if (cost > MAX_REACH) {
                    continue;
                }
                long key = PosKey.pack(nx, ny, nz);
                Integer seen = best.get(key);
                // A cell already reached at the same or a lower cost is not queued again.
                if (seen != null && seen <= cost) {
                    continue;
                }
                best.put(key, cost);
                queue.add(new int[]{nx, ny, nz, cost});
            }
        }
    }

    /**
     * Four level neighbours, the four cells one below them, and the cell straight below; nothing
     * above the walked cell is ever watered.
     */
    private static final int[][] BESIDE = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {1, -1, 0}, {-1, -1, 0}, {0, -1, 1}, {0, -1, -1}, {0, -1, 0}
    };

    /**
     * Waters the plots level with or one below (x, y, z) that are no longer wet. False once the
     * vessel holds less than one watering.
     */
    private boolean waterBeside(TankRecord t, int x, int y, int z, double now) {
        for (int[] d : BESIDE) {
            int px = x + d[0], py = y + d[1], pz = z + d[2];
            if (!(chunks.getBlockAt(px, py, pz) instanceof TilledSoilBlock)) {
                continue;
            }
            PlotRecord r = plots.get(px, py, pz);
            // Tilled soil with no record is passed over, because irrigation never opens a record.
            if (r == null) {
                continue;
            }
            // Resolving first means the moisture tested is the current one rather than a stale
            // value.
            FarmMath.resolve(r, noise, now);
            if (r.moisture > FarmMath.WET) {
                continue;
            }
            // Checked for each plot, so a vessel can water some plots in this group and then stop
            // partway through.
            if (t.litres < LITRES_PER_WATERING) {
                return false;
            }
            // A vessel with 5 litres waters two dry plots (5 to 3 to 1) and then reports that it
            // is dry, which ends the walk.
            r.moisture = IRRIGATED_MOISTURE;
            t.litres -= LITRES_PER_WATERING;
            show(r);
        }
        // This is also false when the last watering leaves less than two litres, so the walk stops
        // before looking any further.
        return t.litres >= LITRES_PER_WATERING;
    }

    /** A vessel has just been set: it starts empty, and a well remembers whether it found water. */
    public void onVesselPlaced(Vector3f pos, VesselKind kind, boolean groundwater) {
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        tanks.create(x, y, z, kind, groundwater, main.getAbsoluteGameSeconds());
    }

    /**
     * The record of the vessel at pos, brought up to now; one is opened for a vessel block that
     * has none. Null when pos holds no vessel.
     */
    public TankRecord vesselAt(Vector3f pos) {
        if (pos == null) {
            return null;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        if (!(chunks.getBlockAt(x, y, z) instanceof WaterVesselBlock vessel)) {
            return null;
        }
        double now = main.getAbsoluteGameSeconds();
        TankRecord t = tanks.get(x, y, z);
        if (t == null) {
            VesselKind kind = vessel.kind();
            // A vessel block with no record gets one here, and a kind that draws groundwater
            // probes for water within reach once, when the record is made.
            t = tanks.create(x, y, z, kind,
                    kind.drawsGroundwater() && WaterVesselItem.waterWithinReach(main, pos), now);
        }
        return FarmMath.resolveTank(t, now);
    }

    /** Pours water into a vessel, up to its capacity. */
    public void pourInto(TankRecord t, float litres) {
        VesselKind kind = VesselKind.byName(t.kind);
        // An unknown kind name leaves the vessel untouched.
        if (kind == null) {
            return;
        }
        FarmMath.resolveTank(t, main.getAbsoluteGameSeconds());
        // Anything over capacity is lost: pouring 10 litres into a vessel holding 45 of 50 leaves
        // it at 50.
        t.litres = Math.min(kind.capacity(), t.litres + litres);
    }

    // =========================================================
    // Player work - till, sow, compost, feed, water.
    // =========================================================

    /**
     * Turns plain soil into a plot. Aimed at the grass on the soil, the soil under it is worked
     * and the grass goes. Trodden and frozen ground refuse the hoe, with a hint.
     */
    public boolean till(Vector3f pos) {
        if (pos == null) {
            return false;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        Block b = chunks.getBlockAt(x, y, z);
        // Crops are left out, so a hoe aimed at a crop does not drop down and till the soil under
        // it.
        if (b != null && b.isGroundCover() && !(b instanceof CropBlock)) {
            y--;
            b = chunks.getBlockAt(x, y, z);
        }
        // Trodden soil is soil too, so it is told apart before the soil test.
        if (b == Blocks.TRODDEN_SOIL) {
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakTroddenGroundHint();
            }
            return false;
        }
        if (b != Blocks.SOIL) {
            return false;
        }
        Block above = chunks.getBlockAt(x, y + 1, z);
        // Ground cover on top is allowed, and it is only removed after the frost test, so a
        // refused till leaves it standing.
        if (above != null && !above.isGroundCover()) {
            return false;                                 // something stands on it
        }
        double now = main.getAbsoluteGameSeconds();
        if (!SeasonCurve.groundWorkable(noise, main.getDayCount(), now)) {
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakGroundFrozenHint();
            }
            return false;
        }
        if (above != null) {
            chunks.removeBlockAt(new Vector3f(x, y + 1, z));
        }
        // The tilled block itself is an ordinary edit; its later states are farm blocks.
        chunks.placeBlockAt(new Vector3f(x, y, z), Blocks.TILLED_POOR);
        PlotRecord r = plots.create(x, y, z, now);
        // The roof is probed once here, and later sweeps refresh it on every eighth pass.
        r.openToSky = !hasRoofOver(x, y, z);
        if (main.getPlayer() != null) {
            // Tool wear and the sound come only after the till has succeeded.
            main.getPlayer().damageSelectedTool(1);
        }
        main.playSfx("block_place", new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f), 0.5f);
        return true;
    }

    /** Sows the held seed on tilled soil with nothing above it. */
    public boolean sow(Vector3f pos, CropSpec spec) {
        if (pos == null || spec == null) {
            return false;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        // Sowing needs empty air above the soil, so any block there, ground cover included,
        // refuses the seed.
        if (!(chunks.getBlockAt(x, y, z) instanceof TilledSoilBlock)
                || chunks.getBlockAt(x, y + 1, z) != null) {
            return false;
        }
        // plotFor opens a record for tilled soil that has none, so sowing always has a record to
        // write.
        PlotRecord r = plotFor(x, y, z);
        r.crop   = spec.name();
        r.sownAt = main.getAbsoluteGameSeconds();
        // Growth restarts at zero, whatever crop grew here before.
        r.growth = 0f;
        chunks.setFarmBlock(x, y + 1, z, CropBlock.stageBlock(spec, 0));
        if (main.getPlayer() != null) {
            main.getPlayer().consumeSelectedItem(1);
        }
        main.playSfx("block_place", new Vector3f(x + 0.5f, y + 1.2f, z + 0.5f), 0.4f);
        return true;
    }

    /** Works compost into a plot: one more point of tilth, up to the cap. */
    public boolean compost(Vector3f pos) {
        PlotRecord r = plotAt(pos);
        // At the cap the compost is refused, and the held item is not used up.
        if (r == null || r.tilth >= FarmMath.MAX_TILTH) {
            return false;
        }
        r.tilth++;
        show(r);
        if (main.getPlayer() != null) {
            main.getPlayer().consumeSelectedItem(1);
        }
        main.playSfx("block_place", new Vector3f(r.x + 0.5f, r.y + 0.5f, r.z + 0.5f), 0.4f);
        return true;
    }

    /**
     * Feeds a plot or its crop: fertility rises up to the cap, and a meal's growth boost takes
     * hold unless one is already working. Refused when it would change nothing.
     */
    public boolean fertilize(Vector3f pos, String itemName, int fertility, float boost) {
        PlotRecord r = plotAt(pos);
        if (r == null) {
            return false;
        }
        // For example, fertility 3 plus a feed of 2 against a cap of 4 gives 4, and a negative
        // feed counts as 0.
        int fed = Math.min(FarmMath.MAX_FERTILITY, r.fertility + Math.max(0, fertility));
        // A boost does not stack: one already working leaves the new one unused.
        boolean boosts = boost > 0f && r.boost <= 0f;
        // A refused feed uses up nothing.
        if (fed == r.fertility && !boosts) {
            return false;
        }
        r.fertility = fed;
        if (boosts) {
            r.boost = boost;
            r.boostFrom = itemName;
        }
        if (main.getPlayer() != null) {
            main.getPlayer().consumeSelectedItem(1);
        }
        main.playSfx("block_place", new Vector3f(r.x + 0.5f, r.y + 0.5f, r.z + 0.5f), 0.4f);
        return true;
    }

    /** A bucket of water on a plot or its crop soaks the soil; soil already wet refuses it. */
    public boolean soak(Vector3f pos) {
        PlotRecord r = plotAt(pos);
        if (r == null || r.moisture > FarmMath.WET) {
            return false;
        }
        // Soaking sets moisture to 1, which is above the level that vessel irrigation gives.
        r.moisture = 1f;
        show(r);
        return true;
    }

    /** The plot record under a crop standing at pos, brought up to now; null if none. */
    public PlotRecord recordUnder(Vector3f pos) {
        if (pos == null) {
            return null;
        }
        // The plot is looked for one cell below pos, so it is found even if no crop stands there.
        PlotRecord r = plots.get((int) Math.floor(pos.x), (int) Math.floor(pos.y) - 1,
                (int) Math.floor(pos.z));
        return r == null ? null : FarmMath.resolve(r, noise, main.getAbsoluteGameSeconds());
    }

    /**
     * The crop at pos is being broken: the trial hears of it, and the plot under it is left bare
     * (a ripe harvest also wears the soil).
     */
    public void commitHarvest(Vector3f pos, boolean ripe) {
        PlotRecord r = recordUnder(pos);
        if (r == null) {
            return;
        }
        CropSpec spec = CropSpec.byName(r.crop);
        if (spec != null && main.getTrialsProgress() != null) {
            // The trial is told before harvest runs, while r.crop still names the crop being
            // broken.
            main.getTrialsProgress().recordHarvested(spec, ripe);
        }
        FarmMath.harvest(r, ripe);
        show(r);
    }

    /** The plot at pos, or under the crop at pos, brought up to now; null when neither. */
    private PlotRecord plotAt(Vector3f pos) {
        if (pos == null) {
            return null;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        if (chunks.getBlockAt(x, y, z) instanceof CropBlock) {
            // A crop at pos means the soil is the cell below it.
            y--;
        }
        if (!(chunks.getBlockAt(x, y, z) instanceof TilledSoilBlock)) {
            return null;
        }
        return plotFor(x, y, z);
    }

    /** The record of tilled soil at (x, y, z), opening one if the soil has none. */
    private PlotRecord plotFor(int x, int y, int z) {
        double now = main.getAbsoluteGameSeconds();
        PlotRecord r = plots.get(x, y, z);
        if (r == null) {
            r = plots.create(x, y, z, now);
            // A newly opened record probes its roof at once, as till does.
            r.openToSky = !hasRoofOver(x, y, z);
        }
        return FarmMath.resolve(r, noise, now);
    }

    // =========================================================
    // Probe - the whole record as one line of text.
    // =========================================================

    /**
     * Describes the probed plot, crop or water vessel, or returns null for any other block or a
     * missing position.
     */
    public String probeText(Block block, Vector3f pos) {
        if (pos == null) {
            return null;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        // Vessels are handled before the crop check, so they keep their own cell.
        if (block instanceof WaterVesselBlock vessel) {
            return vesselProbe(vessel.kind(), x, y, z);
        }
        Block soil = block;
        if (block instanceof CropBlock) {
            y--;
            soil = chunks.getBlockAt(x, y, z);
        }
        if (!(soil instanceof TilledSoilBlock tilled)) {
            return null;
        }
        PlotRecord r = plots.get(x, y, z);
        // Unlike plotAt, probing never opens a record, so soil without one gives null.
        if (r == null) {
            return null;
        }
        double now = main.getAbsoluteGameSeconds();
        FarmMath.resolve(r, noise, now);
        CropSpec spec = CropSpec.byName(r.crop);
        int stage = FarmMath.stageOf(r);
        StringBuilder sb = new StringBuilder();
        if (spec == null) {
            sb.append("TILLED SOIL - bare");
        } else if (stage >= 2) {
            sb.append(spec.name()).append(" - ripe, break to harvest");
        } else {
            // A growth of 0.734 shows as 73%, because the cast cuts off the fraction.
            sb.append(spec.name()).append(" - growing, ").append((int) (r.growth * 100f)).append('%');
        }
        sb.append("  |  ").append(r.moisture > FarmMath.WET ? "wet"
                : r.moisture > FarmMath.DAMP ? "damp" : "dry - needs water");
        sb.append("  |  ").append(tilled.isRich() ? "rich soil" : "poor soil");
        sb.append("  |  fertility ").append(r.fertility).append('/').append(FarmMath.MAX_FERTILITY);
        if (r.boost > 0f) {
            Item from = r.boostFrom == null ? null : Item.getByName(r.boostFrom);
            // A boost of 0.25 shows as +25%, and here Math.round rounds to the nearest whole
            // percent.
            sb.append("  |  +").append(Math.round(r.boost * 100f)).append("% growth");
            if (from != null) {
                sb.append(" from ").append(from.getDisplayName().toLowerCase());
            }
        }
        // The frozen-ground note is shown only for a crop that is still growing.
        if (spec != null && stage < 2
                && !SeasonCurve.groundWorkable(noise, main.getDayCount(), now)) {
            sb.append("  |  the ground is frozen");
        }
        return sb.toString();
    }

    private String vesselProbe(VesselKind kind, int x, int y, int z) {
        TankRecord t = tanks.get(x, y, z);
        if (t != null) {
            FarmMath.resolveTank(t, main.getAbsoluteGameSeconds());
        }
        StringBuilder sb = new StringBuilder(kind.name()).append(" - ")
                .append(t == null ? 0 : (int) t.litres).append(" / ")
                .append((int) kind.capacity()).append(" L");
        if (kind.drawsGroundwater()) {
            // A groundwater kind with no record reads as having no water under it.
            sb.append(t != null && t.groundwater ? "  |  fed by groundwater"
                    : "  |  no water under it");
        } else {
            sb.append("  |  fill it with a water bucket");
        }
        return sb.toString();
    }
}
