package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.husbandry.CompostMath;
import mygame.husbandry.CompostRecord;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * The compost bin's four block ids are one object rendered four ways.
 *
 * <p>The variant is taken from {@link CompostRecord}, and only from there.
 *
 * <p><b>Footprint 2x2.</b> The footprint is {@code ORIGIN, +X, +Z, +X+Z}. The origin
 * (low X, low Z) tile holds the record; the other three point at it.
 */
public class CompostBinBlock extends Block {

    private final int stage;

    private static final int BIN_SHELL = ChunkData.withFace(0, 3, 2);

    public CompostBinBlock(String name, int stage) {
        super(name, new int[]{1, 1}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/fenceAtlas.png");
        this.stage = stage;
    }

    /** How much of the bin is heap at this stage. */
    public float fillFraction() {
        switch (stage) {
            case 1: return 0.34f;
            case 2: return 0.66f;
            case 3: return 0.92f;
            default: return 0f;
        }
    }

    @Override public int getShapeShell() { return BIN_SHELL; }

    @Override public RenderShape getRenderShape() { return RenderShape.COMPOST_BIN; }

    /** Composes with other bins only. */
    @Override public boolean linksWith(Block other) { return other instanceof CompostBinBlock; }

    @Override public boolean isOccluding() { return false; }

    @Override public boolean isInteractive() { return true; }

    @Override public Item createDrop() { return Items.COMPOST_BIN; }

    /**
     * The footprint's origin - the low X, low Z tile that holds the record - found
     * from any member.
     *
     * @param at world access, {@code (x, y, z)}
     */
    public static int[] originOf(Cells at, int x, int y, int z) {
        // Bins are two wide, so a run of bins along an axis pairs up from its start; an odd count of
        // bins behind a cell marks it as a second member: the +X+Z member at (5,y,8) of a lone bin
        // finds bins at x=4 and z=7 and returns (4,y,7).
        int ox = binsBehind(at, x, y, z, 1, 0) % 2 == 1 ? x - 1 : x;
        int oz = binsBehind(at, x, y, z, 0, 1) % 2 == 1 ? z - 1 : z;
        return new int[]{ox, y, oz};
    }

    /** How many bin cells lie contiguously behind (x, y, z) along the given step. */
    private static int binsBehind(Cells at, int x, int y, int z, int dx, int dz) {
        int n = 0;
        while (at.at(x - dx * (n + 1), y, z - dz * (n + 1)) instanceof CompostBinBlock) n++;
        return n;
    }

    public static int[][] footprint(int ox, int oy, int oz) {
        return new int[][]{{ox, oy, oz}, {ox + 1, oy, oz}, {ox, oy, oz + 1}, {ox + 1, oy, oz + 1}};
    }

    /** Which variant a record says the bin should be. Pure, so it is testable. */
    public static Block variantFor(CompostRecord r) {
        // A null record reads as empty. Ready compost outranks a working batch, which outranks a
        // partial fill.
        if (r == null) return Blocks.COMPOST_BIN;
        if (r.compost > 0) return Blocks.COMPOST_BIN_READY;
        if (CompostMath.hasBatch(r)) return Blocks.COMPOST_BIN_WORKING;
        return r.matter > 0 || r.muck > 0 || r.ash > 0
                ? Blocks.COMPOST_BIN_PART : Blocks.COMPOST_BIN;
    }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        if (app == null || app.getChunkManager() == null
                || app.getChunkManager().getCompostStore() == null
                || app.getPlayer() == null) {
            return false;
        }
        Cells world = app.getChunkManager()::getBlockAt;
        int[] o = originOf(world, (int) Math.floor(blockPos.x), (int) Math.floor(blockPos.y),
                (int) Math.floor(blockPos.z));
        CompostRecord r = app.getChunkManager().getCompostStore().getOrCreate(o[0], o[1], o[2]);
        // Progress is resolved only here, when the bin is used.
        CompostMath.resolve(r, app.getAbsoluteGameSeconds());

        Item held = app.getPlayer().getSelectedItem();
        // An empty hand collects, anything held is fed.
        boolean acted = (held == null) ? collect(app, r) : feed(app, r, held);
        if (acted) {
            // Only cells whose variant differs are replaced, so refacing after a no-change message
            // costs nothing.
            reface(app, o, r);
        }
        return acted;
    }

    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        if (app == null || app.getChunkManager() == null) return;
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        int[] o = originOf(app.getChunkManager()::getBlockAt, x, y, z);
        for (int[] c : footprint(o[0], o[1], o[2])) {
            // Comparing x and z is enough because the footprint is a single layer.
            if (c[0] == x && c[2] == z) continue; // the block already being broken
            if (app.getChunkManager().getBlockAt(c[0], c[1], c[2]) instanceof CompostBinBlock) {
                app.getChunkManager().removeBlockAt(new Vector3f(c[0], c[1], c[2]));
            }
        }
    }

    /**
     * Push the right variant to every member of the footprint. Only cells not already
     * showing it are replaced.
     */
    private static void reface(Main app, int[] o, CompostRecord r) {
        Block want = variantFor(r);
        for (int[] c : footprint(o[0], o[1], o[2])) {
            Block have = app.getChunkManager().getBlockAt(c[0], c[1], c[2]);
            // Only bin cells are replaced, so a missing member is never recreated.
            if ((have instanceof CompostBinBlock) && have != want) {
                app.getChunkManager().placeBlockAt(new Vector3f(c[0], c[1], c[2]), want);
            }
        }
    }

    /** Returns false if the bin does not take the held item. Only consumes on a real change. */
    private boolean feed(Main app, CompostRecord r, Item held) {
        String name = held.getName();
        int matter = matterValue(name);
        if (matter > 0) {
            // A full counter answers with a message and returns true without consuming, so the
            // click still counts as handled.
            if (r.matter >= 24) {
                say(app, "The bin is full of leaves and stalks. It wants muck.");
                return true;
            }
            // Capped at 24, e.g. 23 plus leaves (2) gives 24.
            r.matter = Math.min(24, r.matter + matter);
        } else if ("manure".equals(name)) {
            if (r.muck >= 8) {
                say(app, "There is muck enough in there already.");
                return true;
            }
            r.muck++;
        } else if ("ash".equals(name)) {
            if (r.ash >= 4) {
                say(app, "Ash enough. It is bulk it wants now.");
                return true;
            }
            r.ash++;
        } else {
            // An item the bin does not take returns false, so the interaction is not handled.
            return false;
        }
        // The item is consumed only after a counter actually changed.
        app.getPlayer().getInventory().removeItem(name, 1);
        say(app, describe(r));
        return true;
    }

    private boolean collect(Main app, CompostRecord r) {
        if (r.compost <= 0) {
            // Even a bin with nothing to give can be read.
            say(app, describe(r));
            return true;
        }
        int taken = r.compost;
        // If the pack has no room, the compost stays in the record.
        if (!app.getPlayer().getInventory().addItem(Items.COMPOST, taken)) {
            say(app, "No room in your pack for it.");
            return true;
        }
        r.compost = 0;
        say(app, taken == 1 ? "One turn of compost, lifted out."
                : taken + " turns of compost, lifted out.");
        return true;
    }

    /** The bin's readout: what it still wants, or roughly how many days remain. */
    private static String describe(CompostRecord r) {
        if (r.compost > 0) {
            return r.compost + " ready. Take it with an empty hand.";
        }
        // Thresholds are 6 bulk, 2 muck and 1 ash, checked in that order, so the readout names the
        // first unmet need.
        if (r.matter < 6) {
            return "It wants more bulk - leaves, sticks, straw. (" + r.matter + "/6)";
        }
        if (r.muck < 2) {
            return "It wants muck. (" + r.muck + "/2)";
        }
        if (r.ash < 1) {
            return "It wants a handful of ash.";
        }
        // Whole days, rounded up, so it never reads as done a night early.
        int days = (int) Math.ceil(3.0 * (1.0 - r.rot));
        // For example, rot 0.5 gives ceil(1.5) = 2 days; rot 0.7 gives 1, and rot 1.0 gives 0,
        // both read as tomorrow.
        if (days <= 1) return "Working. Ready by tomorrow.";
        return "Working. About " + days + " days.";
    }

    /** Bulk, and how much of a full bin one of it is worth. */
    private static int matterValue(String item) {
        // Zero means the item is not bulk. A full counter of 24 takes 12 leaves or 24 sticks.
        switch (item) {
            case "leaves": return 2;
            case "stick":
            case "straw": return 1;
            case "greenFodder": return 2;
            default: return 0;
        }
    }

    private static void say(Main app, String line) {
        // Without a lore manager, messages are dropped silently.
        if (app.getLoreManager() != null) {
            app.getLoreManager().speakWorldNotice(line);
        }
    }

    /** Minimal world access, so the footprint helpers stay pure. */
    public interface Cells {
        Block at(int x, int y, int z);
    }
}
