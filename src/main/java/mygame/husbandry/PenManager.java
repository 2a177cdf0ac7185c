package mygame.husbandry;

import com.jme3.math.Vector3f;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.StookBlock;
import mygame.blocks.TroughBlock;
import mygame.blocks.TroughFullBlock;
import mygame.creatures.Boar;
import mygame.creatures.Chicken;
import mygame.creatures.Creature;
import mygame.creatures.CreatureManager;
import mygame.creatures.Sheep;
import mygame.environment.SeasonCurve;
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.util.SmoothNoise;
import mygame.world.ChunkData;
import mygame.world.PosKey;

/**
 * Runs husbandry: pens built around troughs, and stooks curing grass into hay.
 *
 * Every animal in a pen is a number in its {@link PenRecord}, brought up to
 * date by {@link HerdMath#resolve}. Only pens near the player get actual
 * {@link Creature}s, flagged as stock with {@link Creature#markAsStock}.
 * Stooks are {@link StookRecord}s aged by {@link HayMath}.
 *
 * <p>The records live in {@link PenStore} and {@link StookStore}, held by the
 * chunk manager; this class keeps only the map of rendered animals.
 */
public class PenManager {

    /** Frames between maintenance passes. */
    private static final int SWEEP_INTERVAL_FRAMES = 20;

    /** A full recapture of each visited pen (grass count, roof probe)
     *  every this many passes. */
    private static final int CAPTURE_EVERY_SWEEPS = 8;

    /** Troughs handled per pass, round-robin across the ring near the
     *  player. */
    private static final int SWEEP_PEN_CAP = 6;

    /** How far out (in chunks) the sweep looks for troughs. */
    private static final int SWEEP_CHUNK_RADIUS = 2;

    /** Flood-fill bound for a single enclosure. Hitting it is read as
     *  "no proper boundary" rather than an error. */
    private static final int  MAX_ENCLOSURE_CELLS = 256;

    /** Animals are materialised only while the player stands this close.
     *  Inside it the cap is {@link CreatureManager#stockRenderRoom()}. */
    private static final float MATERIALISE_RADIUS = 40.0f;

    private final Main            main;
    private final ChunkManager    chunks;
    private final PenStore        pens;
    private final StookStore      stooks;
    private final SmoothNoise     noise;

    /** Rendered animal -> the trough position of the pen it stands in for. */
    private final Map<Creature, long[]> rendered = new IdentityHashMap<>();

    private int frameCounter;
    private int sweepCounter;
    /** The day-count of the last resolve pass, so a new day can be recognised. */
    private int lastResolvedDay = -1;
    /** Round-robin cursor over the troughs near the player. */
    private int sweepCursor;

    public PenManager(Main main, ChunkManager chunks, long worldSeed) {
        this.main   = main;
        this.chunks = chunks;
        this.pens   = chunks.getPenStore();
        this.stooks = chunks.getStookStore();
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

        int day = main.getDayCount();
        // A new-day pass resolves every stored pen and stook and then returns, so no sweep runs on
        // that frame and the sweep counter does not advance.
        if (day != lastResolvedDay) {
            // A new day: bring every known pen and stook up to now; the
            // first dawn of spring also rests the pastures.
            lastResolvedDay = day;
            boolean springDawn = SeasonCurve.seasonOf(day) == SeasonCurve.Season.SPRING
                    && SeasonCurve.dayOfSeason(day) == 0;
            for (PenRecord r : pens.allSorted()) {
                HerdMath.resolve(r, now);
                warnIfWinterIsLongerThanTheTrough(r, day);
                if (springDawn) {
                    restPasture(r);
                }
            }
            for (StookRecord s : stooks.allSorted()) {
                HayMath.resolve(s, noise, now);
            }
            return;
        }
        sweepCounter++;
        forgetDeadOrDetachedHeads();
        if (main.getPlayer() == null) {
            return;
        }
        Vector3f p = main.getPlayer().getPosition();
        // Flooring before the chunk division keeps negative coordinates in the right chunk: x =
        // -0.5 floors to -1 and lands in chunk -1, where a plain int cast would give 0.
        int cx0 = Math.floorDiv((int) Math.floor(p.x), ChunkData.CHUNK_SIZE);
        int cz0 = Math.floorDiv((int) Math.floor(p.z), ChunkData.CHUNK_SIZE);
        List<PenRecord> ring = new ArrayList<>();
        for (int cx = cx0 - SWEEP_CHUNK_RADIUS; cx <= cx0 + SWEEP_CHUNK_RADIUS; cx++) {
            for (int cz = cz0 - SWEEP_CHUNK_RADIUS; cz <= cz0 + SWEEP_CHUNK_RADIUS; cz++) {
                ring.addAll(pens.inChunk(cx, cz));
            }
        }
        // Recapture runs on every eighth sweep, which is once every 160 frames at 20 frames per
        // sweep. Stooks and pens visited between those beats keep their last captured values.
        boolean captureBeat = (sweepCounter % CAPTURE_EVERY_SWEEPS) == 0;
        // Stooks are only aged within the 3x3 chunks around the player, while pens are gathered
        // from the wider 5x5 ring.
        for (int cx = cx0 - 1; cx <= cx0 + 1; cx++) {
            for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                for (StookRecord s : stooks.inChunk(cx, cz)) {
                    if (!blockStillThere(s.x, s.y, s.z, StookBlock.class)) {
                        continue;
                    }
                    HayMath.resolve(s, noise, main.getAbsoluteGameSeconds());
                    if (captureBeat) {
                        captureStook(s);
                    }
                }
            }
        }
        if (!ring.isEmpty()) {
            // At most six pens are visited per pass, and the cursor carries on from where the last
            // pass stopped. With 10 pens, cursor 0 visits 0-5, the next pass visits 6-9, 0 and 1,
            // and leaves the cursor at 2. The ring is rebuilt every pass, so a pen gained or lost
            // shifts which pens the cursor lands on.
            int visit = Math.min(SWEEP_PEN_CAP, ring.size());
            for (int i = 0; i < visit; i++) {
                PenRecord r = ring.get((sweepCursor + i) % ring.size());
                // This may drop the record of a vanished trough. The loop walks its own list, so
                // the removal does not disturb the iteration.
                if (!blockStillThere(r.x, r.y, r.z, TroughBlock.class)) {
                    continue;
                }
                HerdMath.resolve(r, main.getAbsoluteGameSeconds());
                if (captureBeat) {
                    capture(r);
                }
                // Births are applied only after the record has been resolved and recaptured, so
                // the room they fill reflects the current herd and capacity.
                applyPendingBirths(r);
                showFeedLevel(r);
                syncRendered(r, p);
            }
            sweepCursor = (sweepCursor + visit) % ring.size();
        }
    }

    /**
     * True if {@code expected} is still what stands at (x,y,z), dropping
     * the record and any rendered animals tied to it if not. An unloaded
     * chunk only answers false; nothing is dropped for it.
     */
    private boolean blockStillThere(int x, int y, int z, Class<?> expected) {
        int cx = Math.floorDiv(x, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(z, ChunkData.CHUNK_SIZE);
        if (!chunks.isChunkLoaded(cx, cz)) {
            return false;
        }
        if (expected.isInstance(chunks.getBlockAt(x, y, z))) {
            return true;
        }
        // The trough record is dropped before its figures are released. Any other block class is
        // treated as a stook.
        if (expected == TroughBlock.class) {
            pens.onTroughRemoved(x, y, z);
            releaseOrphans(x, y, z);
        } else {
            stooks.onStookRemoved(x, y, z);
        }
        return false;
    }

    /** Animals standing in a pen that is no longer known get put back. */
    private void releaseOrphans(int x, int y, int z) {
        // Removing through the entry-set iterator is what allows the figure to be released and the
        // map to shrink in the same pass.
        rendered.entrySet().removeIf(e -> {
            long[] at = e.getValue();
            if (at[0] == x && at[1] == y && at[2] == z) {
                e.getKey().releaseFromStock();
                return true;
            }
            return false;
        });
    }

    /**
     * On the last day of autumn, speaks a hint when the pen's feed would
     * last its herd fewer than nine days of winter.
     */
    private void warnIfWinterIsLongerThanTheTrough(PenRecord r, int day) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        // A pen with no species or no mouths to feed never warns.
        if (spec == null || HerdMath.mouths(r) <= 0) {
            return;
        }
        if (!(SeasonCurve.seasonOf(day) == SeasonCurve.Season.AUTUMN
                && SeasonCurve.isLastDayOfSeason(day))) {
            return;
        }
        float have = HerdMath.feedDaysRemaining(r, spec, SeasonCurve.Season.WINTER);
        if (have < 9.0f
                && main.getLoreManager() != null) {
            main.getLoreManager().speakPenWinterShortHint();
        }
    }

    // =========================================================
    // Capture - find the pen a trough is standing in.
    // =========================================================

    /** Flood-fills the area around the trough and writes what it found
     *  (enclosure, grazing, capacity, roof and fire) into the record. */
    private void capture(PenRecord r) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        int cx = Math.floorDiv(r.x, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(r.z, ChunkData.CHUNK_SIZE);
        if (!chunks.isChunkLoaded(cx, cz)) {
            return;
        }
        Fill fill = floodFill(r);
        int grass = 0;
        int roofedCells = 0;
        // The fill includes the trough's own cell, so the trough counts toward grass, roof and
        // capacity.
        for (int[] c : fill.cells) {
            Block cover = chunks.getBlockAt(c[0], c[1], c[2]);
            if (cover == Blocks.SHORT_GRASS || cover == Blocks.TALL_GRASS) {
                grass++;
            }
            if (hasRoofOver(c[0], c[1], c[2]) ) {
                roofedCells++;
            }
        }
        // An open pen grazes nothing and has room only for what it
        // already holds (at least one).
        r.enclosed   = fill.closed;
        // An open pen grazes nothing and gets room only for its current herd. Three head gives a
        // capacity of 3, and an empty open pen still gets 1. Without a known species, a closed pen
        // measures a capacity of 0.
        r.grazeCells = fill.closed ? grass : 0;
        int measured = spec == null ? 0 : HerdMath.capacityFor(fill.cells.size(), spec);
        r.capacity   = fill.closed ? measured : Math.max(HerdMath.mouths(r), 1);
        // Roofed when at least half of the pen is covered; a fire only
        // counts in a roofed pen.
        r.roofed = !fill.cells.isEmpty() && roofedCells * 2 >= fill.cells.size();
        r.lit    = r.roofed && litInside(fill);
    }

    /** A fire on a pen cell or the block above it, or in one of the pen's
     *  walls, counts as lit. */
    private boolean litInside(Fill fill) {
        FireManager fires = main.getFireManager();
        if (fires == null) {
            return false;
        }
        for (int[] c : fill.cells) {
            if (fires.isLit(c[0], c[1], c[2]) || fires.isLit(c[0], c[1] + 1, c[2])) {
                return true;
            }
        }
        for (int[] c : fill.blocked) {
            if (fires.isLit(c[0], c[1], c[2])) {
                return true;
            }
        }
        return false;
    }

    /** What a flood-fill around a trough produced: the open cells, the
     *  blocking cells around them, and whether the fill stayed bounded. */
    private record Fill(List<int[]> cells, List<int[]> blocked, boolean closed) {}

    private Fill floodFill(PenRecord r) {
        Set<Long>   seen    = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        List<int[]> cells   = new ArrayList<>();
        List<int[]> blocked = new ArrayList<>();
        queue.add(new int[]{r.x, r.y, r.z});
        seen.add(PosKey.pack(r.x, r.y, r.z));
        boolean closed = true;
        while (!queue.isEmpty()) {
            // The bound is checked before taking the next cell, so the pen is marked open only
            // when cells are still queued. A pen of exactly 256 cells that drains its queue stays
            // closed.
            if (cells.size() >= MAX_ENCLOSURE_CELLS) {
                closed = false;
                break;
            }
            int[] c = queue.poll();
            cells.add(c);
            // Each neighbour pair is {dx, dz}. The fill never changes height, so a pen is a single
            // layer at the trough's y.
            for (int[] d : NEIGHBOURS) {
                int nx = c[0] + d[0], nz = c[2] + d[1];
                long key = PosKey.pack(nx, c[1], nz);
                if (seen.contains(key)) {
                    continue;
                }
                int ncx = Math.floorDiv(nx, ChunkData.CHUNK_SIZE), ncz = Math.floorDiv(nz, ChunkData.CHUNK_SIZE);
                if (!chunks.isChunkLoaded(ncx, ncz)) {
                    // An unloaded neighbour is not marked as seen, so it is neither a pen cell nor
                    // a wall. A boundary that runs into unloaded chunks still reads as closed.
                    continue; // unknown territory is not evidence of an open gate
                }
                if (blocksAnimal(nx, c[1], nz)) {
                    // Wall cells are marked as seen so that each one is recorded only once in
                    // blocked, which the fire check scans.
                    seen.add(key);
                    blocked.add(new int[]{nx, c[1], nz});
                } else {
                    seen.add(key);
                    queue.add(new int[]{nx, c[1], nz});
                }
            }
        }
        return new Fill(cells, blocked, closed);
    }

    /**
     * On the first dawn of spring a worn pasture recovers a little for
     * each spare head it could have carried beyond the herd it holds.
     */
    private void restPasture(PenRecord r) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null || r.pastureWear <= 0f) {
            return;
        }
        int carries = HerdMath.pastureCarries(r, spec);
        int spare = carries - HerdMath.mouths(r);
        if (spare <= 0) {
            return;
        }
        // At most six spare heads count, so a spring takes off no more than 0.36 of wear. With 10
        // spare heads and a wear of 0.2, the wear drops to 0.
        r.pastureWear = Math.max(0f, r.pastureWear - RECOVERY_PER_SPARE_HEAD * Math.min(spare, 6));
        HerdMath.clampAll(r);
    }

    private static final int[][] NEIGHBOURS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}
    };

    /** Fleece below this reads as shorn on the rendered animals. */
    private static final float FLEECE_LOOKS_GROWN = 0.5f;

    /** Wear taken off a pasture per spare head, counting at most six. */
    private static final float RECOVERY_PER_SPARE_HEAD = 0.06f;

    // =========================================================
    // Pastures - what an animal can walk through.
    // =========================================================

    /**
     * Whether an animal cannot walk into this cell: a solid, non-cover
     * block whose top rises above 0.28, or no solid ground underneath.
     */
    private boolean blocksAnimal(int x, int y, int z) {
        Block at = chunks.getBlockAt(x, y, z);
        if (at != null && at.isSolidObstacle() && !at.isGroundCover()) {
            // A solid block whose top is 0.28 or lower does not stop the animal by itself, and the
            // check goes on to the ground below.
            float top = ChunkData.faceHi(chunks.shellAt(x, y, z), 3);
            if (top > 0.28f) {
                return true;
            }
        }
        // Without solid ground beneath, the cell is a way out.
        Block under = chunks.getBlockAt(x, y - 1, z);
        // A cell with nothing solid under it also returns true. The fill records it as a wall and
        // does not enter it.
        return under == null || !under.isSolidObstacle();
    }

    /** True if a sky-blocking block stands within twelve blocks above
     *  this cell. */
    private boolean hasRoofOver(int x, int y, int z) {
        // The climb stops at y 255 even when fewer than twelve blocks have been checked.
        for (int dy = 1; dy <= 12 && y + dy < ChunkData.HEIGHT; dy++) {
            Block b = chunks.getBlockAt(x, y + dy, z);
            if (b != null && b.blocksSky()) {
                return true;
            }
        }
        return false;
    }

    // =========================================================
    // Rendered animals - materialise / dematerialise against cap.
    // =========================================================

    private void syncRendered(PenRecord r, Vector3f playerPos) {
        CreatureManager cm = main.getCreatureManager();
        if (cm == null) {
            return;
        }
        Vector3f anchor = new Vector3f(r.x + 0.5f, r.y, r.z + 0.5f);
        boolean near = anchor.distance(playerPos) <= MATERIALISE_RADIUS;
        // Live figures are counted before the distance test, but a pen out of range returns here.
        // Figures already shown for a far pen are left as they are.
        int live = countRenderedFor(r);
        if (!near) {
            return;
        }
        int mouths = HerdMath.mouths(r);
        // More figures than the herd has heads: send the extras back.
        for (int over = live - mouths; over > 0; over--) {
            Creature ghost = oneRenderedFor(r);
            if (ghost == null) {
                break;
            }
            cm.dematerialiseStock(ghost);
            rendered.remove(ghost);
            live--;
        }
        // Only as many new figures are added as the render room allows. With 8 mouths, 2 live and
        // room for 3, the target is 5, so indices 2, 3 and 4 are spawned.
        int want   = Math.min(mouths, cm.stockRenderRoom() + live);
        for (int i = live; i < want; i++) {
            // The spiral index continues from the live count, so the new figures take the next
            // spots after the ones already standing.
            Creature c = spawnHead(r, anchor, i);
            if (c == null) {
                break; // no spot or no species - try next beat
            }
            if (!cm.materialiseStock(c)) {
                // Once the cap refuses a figure, the remaining heads stay numbers until a later
                // pass finds room.
                break; // render cap - the rest of the herd stays as numbers
            }
            rendered.put(c, new long[]{r.x, r.y, r.z});
        }
        refreshFleeceLook(r);
    }

    /** Shows the pen's rendered animals shorn or in wool, following the
     *  fleece in the record. */
    private void refreshFleeceLook(PenRecord r) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null || !spec.bearsFleece()) {
            return;
        }
        boolean bare = r.fleece < FLEECE_LOOKS_GROWN;
        for (Map.Entry<Creature, long[]> e : rendered.entrySet()) {
            long[] at = e.getValue();
            if (at[0] == r.x && at[1] == r.y && at[2] == r.z) {
                e.getKey().setShorn(bare);
            }
        }
    }

    private Creature oneRenderedFor(PenRecord r) {
        for (Map.Entry<Creature, long[]> e : rendered.entrySet()) {
            long[] at = e.getValue();
            if (at[0] == r.x && at[1] == r.y && at[2] == r.z && e.getKey().isAlive()) {
                return e.getKey();
            }
        }
        return null;
    }

    private int countRenderedFor(PenRecord r) {
        int n = 0;
        for (Map.Entry<Creature, long[]> e : rendered.entrySet()) {
            long[] at = e.getValue();
            if (at[0] == r.x && at[1] == r.y && at[2] == r.z && e.getKey().isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** One figure of the pen's species a step or two off the trough,
     *  placed by its index on a golden-angle spiral so each head keeps
     *  the same spot. */
    private Creature spawnHead(PenRecord r, Vector3f anchor, int index) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null) {
            return null;
        }
        // The radius cycles through 1.2, 1.9 and 2.6 by index. Index 4 sits at angle 9.6 rad on
        // the 1.9 ring.
        float angle = index * 2.399963f;
        float radius = 1.2f + (index % 3) * 0.7f;
        float x = anchor.x + (float) Math.cos(angle) * radius;
        float z = anchor.z + (float) Math.sin(angle) * radius;
        int bcx = Math.floorDiv((int) Math.floor(x), ChunkData.CHUNK_SIZE);
        int bcz = Math.floorDiv((int) Math.floor(z), ChunkData.CHUNK_SIZE);
        if (!chunks.isChunkLoaded(bcx, bcz)) {
            return null;
        }
        // The figure is placed on the highest block at that column plus 1.1. A negative height
        // means there is no ground to stand on, so nothing is spawned.
        int groundY = chunks.getHighestBlockY(x, z);
        if (groundY < 0) {
            return null;
        }
        Vector3f at = new Vector3f(x, groundY + 1.1f, z);
        Creature c = switch (spec) {
            case SHEEP -> new Sheep(main, at);
            case HEN    -> new Chicken(main, at);
            case PIG -> new Boar(main, at);
            // A cow pen always stops here, so its herd is never shown as figures.
            case COW -> null; // no cow figure to render
        };
        if (c != null) {
            c.markAsStock(r.x, r.y, r.z);
        }
        return c;
    }

    /** Drops rendered heads that died or are no longer known to the
     *  creature manager. */
    private void forgetDeadOrDetachedHeads() {
        CreatureManager cm = main.getCreatureManager();
        if (cm == null) {
            // Without a creature manager, every rendered figure is forgotten at once.
            rendered.clear();
            return;
        }
        // An identity set is used to match the identity-keyed map, so membership depends on the
        // same object rather than equals.
        Set<Creature> live = Collections.newSetFromMap(new IdentityHashMap<>());
        live.addAll(cm.getCreatures());
        rendered.keySet().removeIf(c -> !c.isAlive() || !live.contains(c));
    }

    /** Pending births join the herd as far as the pen has room; a pen
     *  with no measured capacity takes them all. */
    private void applyPendingBirths(PenRecord r) {
        if (r.birthsPending <= 0) {
            return;
        }
        int room = Math.max(0, r.capacity - HerdMath.mouths(r));
        // A pen with a capacity of 0 takes every pending birth. Otherwise births fill the free
        // room and the rest stay pending. With capacity 6, 5 mouths and 3 pending, one is born and
        // two wait.
        int born = Math.min(r.birthsPending, r.capacity > 0 ? room : r.birthsPending);
        if (born <= 0) {
            return;
        }
        r.head          += born;
        r.birthsPending -= born;
        HerdMath.clampAll(r);
        if (main.getLoreManager() != null) {
            main.getLoreManager().speakPenBirthHint();
        }
    }

    // =========================================================
    // Stooks - curing grass into hay.
    // =========================================================

    /** A stook has just been set at (x,y,z): open a record for it unless
     *  one exists, and capture whether it stands open to the sky. */
    public void onStookPlaced(int x, int y, int z) {
        if (stooks.get(x, y, z) != null) {
            return;
        }
        // The record is only opened when none exists, so placing a stook where one is recorded
        // keeps its contents.
        StookRecord s = stooks.create(x, y, z, main.getAbsoluteGameSeconds());
        captureStook(s);
    }

    private void captureStook(StookRecord s) {
        int cx = Math.floorDiv(s.x, ChunkData.CHUNK_SIZE), cz = Math.floorDiv(s.z, ChunkData.CHUNK_SIZE);
        if (!chunks.isChunkLoaded(cx, cz)) {
            return;
        }
        s.openToSky = !hasRoofOver(s.x, s.y, s.z);
    }

    /** Interact with a stook - give it green fodder from the hand, or
     *  take the hay that is ready. */
    public boolean interactStook(int x, int y, int z) {
        StookRecord s = stooks.get(x, y, z);
        if (s == null) {
            onStookPlaced(x, y, z);
            s = stooks.get(x, y, z);
            if (s == null) {
                return false;
            }
        }
        // The stook is resolved first, so the hay taken is what has cured up to now.
        HayMath.resolve(s, noise, main.getAbsoluteGameSeconds());
        Player p = main.getPlayer();
        if (p == null) {
            return false;
        }
        Vector3f at = new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f);
        Item held = p.getSelectedItem();
        if (held != null && "greenFodder".equals(held.getName())) {
            int have = p.getInventory().countItem("greenFodder");
            // At most 16 fodder go in per use. If the removal fails, nothing is added to the
            // stook.
            int give = Math.min(have, 16);
            if (give > 0 && p.getInventory().removeItem("greenFodder", give)) {
                s.green += give;
                main.playSfx("block_place", at, 0.5f);
                return true;
            }
        }
        // Only whole hay is taken. With 2.7 hay, 2 are taken and 0.7 stays to keep curing. If the
        // inventory refuses the hay, the stook keeps it.
        int ready = (int) s.hay;
        if (ready > 0) {
            Item hay = Item.getByName("hay");
            if (hay != null && p.getInventory().addItem(hay, ready)) {
                s.hay -= ready;
                main.playSfx("ui_click", at, 0.7f);
                return true;
            }
        }
        // Any stook use is reported as handled once a player exists, even when nothing changed.
        return true;
    }

    // =========================================================
    // Player interaction - feed, enrol, collect.
    // =========================================================

    /** A trough has just been set at (x,y,z): open a record for it unless
     *  one exists, and capture its pen. */
    public void onTroughPlaced(int x, int y, int z) {
        if (pens.get(x, y, z) != null) {
            return;
        }
        PenRecord r = pens.create(x, y, z, main.getAbsoluteGameSeconds());
        capture(r);
    }

    /**
     * The whole trough interaction: the held item is tried first as feed,
     * then as a lure to enrol a nearby animal; failing both, the pen's
     * manure or produce is collected. Returns whether anything happened.
     */
    public boolean interact(int x, int y, int z) {
        PenRecord r = pens.get(x, y, z);
        if (r == null) {
            onTroughPlaced(x, y, z);
            r = pens.get(x, y, z);
            if (r == null) {
                return false;
            }
        }
        // The pen is resolved before anything else, so feed, enrolment and collection all act on
        // the herd as it stands now.
        HerdMath.resolve(r, main.getAbsoluteGameSeconds());

        Player p = main.getPlayer();
        if (p == null) {
            return false;
        }
        Item held = p.getSelectedItem();
        // Feed is tried first, so an item that is both feed and a lure is always put in the trough
        // rather than used to enrol.
        if (held != null && feed(r, held, p)) {
            return true;
        }
        if (held != null && enrol(r, held, p)) {
            return true;
        }
        if (collect(r, p)) {
            return true;
        }
        return false;
    }

    // =========================================================
    // Animal interactions - wool and breeding.
    // =========================================================

    /**
     * Shearing with shears in hand. A free sheep shears itself; a penned
     * one clips the whole pen's fleece from its record once it is fully
     * grown.
     */
    public boolean shear(Creature c) {
        if (c == null || !c.isAlive() || main.getPlayer() == null) {
            return false;
        }
        Item held = main.getPlayer().getSelectedItem();
        if (held == null || !"shears".equals(held.getName())) {
            return false;
        }
        if (!c.isStock()) {
            // Only a free sheep can be shorn directly. Any other free animal returns false.
            return c instanceof Sheep sheep && sheep.shear(main);
        }
        long[] at = rendered.get(c);
        // A stock animal that is not in the rendered map belongs to no known pen and cannot be
        // shorn.
        if (at == null) {
            return false;
        }
        PenRecord r = pens.get((int) at[0], (int) at[1], (int) at[2]);
        SpeciesSpec spec = r == null ? null : SpeciesSpec.byName(r.species);
        if (spec == null || !spec.bearsFleece()) {
            return false;
        }
        HerdMath.resolve(r, main.getAbsoluteGameSeconds());
        if (r.fleece < 1.0f) {
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakFleeceNotGrownHint();
            }
            // An unready fleece still counts as handled, and the tool takes no damage.
            return true; // handled - the shears are NOT wasted on it
        }
        Item wool = Item.getByName(spec.fleeceItem());
        // The clip counts only head, not males. It is at least 1 when the fleece is ready.
        int clip = Math.max(1, r.head * spec.fleecePerHead());
        // When the wool does not fit, the fleece is kept and the shears are not used.
        if (wool == null || !main.getPlayer().getInventory().addItem(wool, clip)) {
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakWorldNotice("Make room for the wool first.");
            }
            return true;
        }
        r.fleece = 0f;
        // One strike of the shears per pen, not per head.
        main.getPlayer().damageSelectedTool(1);
        main.playSfx("swing", c.getPosition(), 0.7f);
        refreshFleeceLook(r);
        return true;
    }

    /**
     * A nest near a pen of a non-fleece species: when the produce is
     * ready and the pen can breed, it is traded for a new pregnancy.
     */
    public boolean interactNest(int x, int y, int z) {
        PenRecord r = nearestPen(new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f), 8.0f);
        if (r == null) {
            return false;
        }
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null || spec.bearsFleece()) {
            return false;
        }
        HerdMath.resolve(r, main.getAbsoluteGameSeconds());
        SeasonCurve.Season season = SeasonCurve.seasonOf(main.getDayCount());
        int day = main.getDayCount();
        if (r.produce < 1.0f
                || !HerdMath.canBreed(r, spec, season, day)) {
            return true; // handled, nothing to reset
        }
        r.produce = 0f;
        // Any gestation above 0 reads as a pregnancy, which is what the probe tests. The tiny
        // start value sets that flag without skipping any time.
        r.gestation = 0.0001f;
        r.servicedOnDay = day;
        main.playSfx("animal_vocal",
                new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f), 0.6f);
        return true;
    }

    /** The pen whose trough is nearest within the radius, searching the
     *  surrounding chunks. */
    private PenRecord nearestPen(Vector3f at, float radius) {
        PenRecord best = null;
        // Only pens strictly inside the radius count, and on equal distance the first one found is
        // kept. The 3x3 chunk search covers the radius only while it stays within one chunk's
        // width.
        float bestSq   = radius * radius;
        int cx0 = Math.floorDiv((int) Math.floor(at.x), ChunkData.CHUNK_SIZE);
        int cz0 = Math.floorDiv((int) Math.floor(at.z), ChunkData.CHUNK_SIZE);
        for (int cx = cx0 - 1; cx <= cx0 + 1; cx++) {
            for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                for (PenRecord r : pens.inChunk(cx, cz)) {
                    float dx = r.x + 0.5f - at.x;
                    float dy = r.y + 0.5f - at.y;
                    float dz = r.z + 0.5f - at.z;
                    float d = dx * dx + dy * dy + dz * dz;
                    if (d < bestSq) {
                        bestSq = d;
                        best = r;
                    }
                }
            }
        }
        return best;
    }

    private boolean feed(PenRecord r, Item held, Player p) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null || !spec.acceptsFeed(held.getName())) {
            return false;
        }
        int have = p.getInventory().countItem(held.getName());
        if (have <= 0) {
            return false;
        }
        // At most 16 feed go in per use. If the removal fails, the trough is left unchanged.
        int give = Math.min(have, 16);
        if (!p.getInventory().removeItem(held.getName(), give)) {
            return false;
        }
        r.feed += give;
        showFeedLevel(r);
        main.playSfx("animal_vocal", troughCentre(r), 0.5f);
        return true;
    }

    /** Takes a free animal that eats the held item, standing close to the
     *  trough, into the pen. */
    private boolean enrol(PenRecord r, Item held, Player p) {
        CreatureManager cm = main.getCreatureManager();
        if (cm == null) {
            return false;
        }
        Vector3f centre = troughCentre(r);
        // The loop walks a copy, so marking a creature as stock cannot disturb the manager's list
        // during the loop. The first matching animal is the one enrolled.
        for (Creature c : new ArrayList<>(cm.getCreatures())) {
            SpeciesSpec s = c.getStockSpecies();
            if (s == null || c.isStock() || !c.isAlive()) {
                continue;
            }
            if (!s.acceptsFeed(held.getName())) {
                continue;
            }
            // One pen is one kind: a species already set cannot take another.
            if (r.species != null && !r.species.equals(s.name())) {
                continue;
            }
            if (c.getPosition().distance(centre) > 3.5f) {
                continue;
            }
            if (r.capacity > 0 && HerdMath.mouths(r) >= r.capacity) {
                // A full pen returns false here, so the use falls through to collecting.
                return false; // full - leave them where they are
            }
            if (r.species == null) {
                r.species = s.name();
                // The pen is measured again once the species is known, because capacity depends on
                // it.
                capture(r); // first animal sets the species; measure the pen for it
            }
            // A species that needs a male gets one once two head are in.
            if (s.needsMale() && r.rams == 0 && r.head >= 2) {
                r.rams++;
            } else {
                r.head++;
            }
            HerdMath.clampAll(r);
            c.markAsStock(r.x, r.y, r.z);
            rendered.put(c, new long[]{r.x, r.y, r.z});
            main.playSfx("animal_vocal", centre, 0.7f);
            if (main.getLoreManager() != null) {
                main.getLoreManager().speakPenFirstEnrolHint();
            }
            return true;
        }
        return false;
    }

    private boolean collect(PenRecord r, Player p) {
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null) {
            return false;
        }
        // Manure first; produce only when there is no manure to take.
        int muck = (int) r.manure;
        // Only whole manure is taken, and the fraction stays. If the inventory refuses it, the use
        // falls through to produce.
        if (muck > 0) {
            Item dung = Item.getByName("manure");
            if (dung != null && p.getInventory().addItem(dung, muck)) {
                r.manure -= muck;
                main.playSfx("ui_click", troughCentre(r), 0.5f);
                return true;
            }
        }
        if (!spec.produces() || r.produce < 1.0f) {
            return false;
        }
        Item out = Item.getByName(spec.produceItem());
        if (out == null) {
            return false;
        }
        // Produce counts only head, not males, and is at least 1 once ready.
        int amount = Math.max(1, r.head * spec.producePerHead());
        if (!p.getInventory().addItem(out, amount)) {
            return false;
        }
        r.produce = 0f;
        main.playSfx("ui_click", troughCentre(r), 0.7f);
        return true;
    }

    /** Swaps the trough block between full and empty to match the feed. */
    private void showFeedLevel(PenRecord r) {
        Block at = chunks.getBlockAt(r.x, r.y, r.z);
        // A full trough is a TroughBlock as well, which is what lets the next check tell full from
        // empty.
        if (!(at instanceof TroughBlock)) {
            return;
        }
        boolean hasFeed = r.feed >= 1.0f;
        boolean showsFeed = at instanceof TroughFullBlock;
        // The block is only rewritten when the shown state differs from the feed, so passes with
        // no change leave the chunk untouched.
        if (hasFeed == showsFeed) {
            return;
        }
        chunks.placeBlockAt(new Vector3f(r.x, r.y, r.z),
                hasFeed ? Blocks.TROUGH_FULL : Blocks.TROUGH);
    }

    private Vector3f troughCentre(PenRecord r) {
        return new Vector3f(r.x + 0.5f, r.y + 0.5f, r.z + 0.5f);
    }

    // =========================================================
    // Probe - the whole record as one line of text.
    // =========================================================

    /**
     * Describes the probed trough or stook, or returns null for any other
     * block or a missing position.
     */
    public String probeText(Block block, Vector3f pos) {
        if (pos == null) {
            return null;
        }
        int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
        if (block instanceof StookBlock) {
            return stookProbe(x, y, z);
        }
        if (!(block instanceof TroughBlock)) {
            return null;
        }
        PenRecord r = pens.get(x, y, z);
        if (r == null) {
            return "TROUGH - empty. Lead an animal here with feed in hand.";
        }
        HerdMath.resolve(r, main.getAbsoluteGameSeconds());
        SpeciesSpec spec = SpeciesSpec.byName(r.species);
        if (spec == null || HerdMath.mouths(r) == 0) {
            return "TROUGH - empty. Lead an animal here with feed in hand.";
        }
        SeasonCurve.Season season = SeasonCurve.seasonOf(main.getDayCount());
        StringBuilder sb = new StringBuilder();
        sb.append(spec.displayName().toUpperCase()).append(" - ").append(r.head)
                .append(" head");
        if (r.rams > 0) {
            sb.append(", ").append(r.rams).append(' ').append(spec.maleNoun());
        }
        float days = HerdMath.feedDaysRemaining(r, spec, season);
        sb.append("  |  feed ");
        // An infinite result shows as grazing instead of a day count. A finite count is cut to
        // whole days, so 1.5 shows as "1 day".
        if (Float.isInfinite(days)) {
            sb.append("grazing");
        } else {
            sb.append((int) days).append(days < 2f ? " day" : " days");
        }
        sb.append("  |  ").append(HerdMath.conditionText(r.condition));
        if (!r.enclosed) {
            sb.append("  |  the fence is open");
        }
        if (spec.produces() && r.produce >= 1.0f) {
            sb.append("  |  ").append(spec.produceItem()).append(" ready");
        }
        if (spec.bearsFleece() && r.fleece >= 1.0f) {
            sb.append("  |  in full fleece");
        }
        if (r.gestation > 0f) {
            sb.append("  |  in ").append(spec.femaleNoun().equals("ewe") ? "lamb" : "young");
        } else {
            // Say what keeps the pen from breeding, not just that it isn't.
            String blocked = HerdMath.breedingBlocker(r, spec, season, main.getDayCount());
            sb.append("  |  ").append(blocked == null ? "breeding" : blocked);
        }
        if (r.capacity > 0) {
            sb.append("  |  room for ").append(r.capacity);
        }
        // Pasture: standing cells out of the grazeable ones, and a note
        // once it is worn.
        if (r.grazeCells > 0) {
            sb.append("  |  pasture ").append(HerdMath.standingCells(r))
                    .append('/').append(r.grazeCells);
            if (r.pastureWear > 0.3f) {
                sb.append(" - trodden out");
            }
        }
        return sb.toString();
    }

    private String stookProbe(int x, int y, int z) {
        StookRecord s = stooks.get(x, y, z);
        if (s == null) {
            return "STOOK - empty. Cut grass with a sickle and stack it here.";
        }
        HayMath.resolve(s, noise, main.getAbsoluteGameSeconds());
        StringBuilder sb = new StringBuilder("STOOK - ");
        if (s.hay >= 1f) {
            sb.append((int) s.hay).append(" hay ready");
        } else if (s.green > 0f) {
            sb.append((int) s.green).append(" fodder curing, ")
                    .append((int) (s.cure * 100f)).append('%');
        } else {
            sb.append("empty");
        }
        sb.append(s.openToSky ? "  |  open to the sky" : "  |  under a roof, and dry");
        return sb.toString();
    }

    public int renderedCount() {
        return rendered.size();
    }
}
