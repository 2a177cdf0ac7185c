package mygame.blocks;

import com.google.gson.Gson;
import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mygame.ChunkManager;
import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

/** Wooden door made of a lower and an upper half. Variants cover open/closed, upper/lower, the X or Z
 *  axis and a 180-degree turn; the box geometry is read from {@code /Building/door.json}. Interacting
 *  toggles both halves by swapping them for their {@link #variant counterparts}, unless the toggled
 *  door would intersect the player. Breaking one half also removes its partner. */
public class WoodDoorwayBlock extends BoxShapeBlock {

    /**
     * Gson target. Each entry of pieces maps a key such as "closedLower" to box rows of at least
     * seven floats.
     */
    private static final class Data {
        Map<String, float[][]> pieces;
    }

    /**
     * Loaded once, when the class initialises. A missing or unreadable resource throws
     * IllegalStateException, so the class fails to load.
     */
    private static final Data DATA = load();

    private final boolean open;
    private final boolean upper;
    private final boolean axisX;
    private final boolean flipped;

    WoodDoorwayBlock(String name, boolean open, boolean upper, boolean axisX) {
        this(name, open, upper, axisX, false);
    }

    WoodDoorwayBlock(String name, boolean open, boolean upper, boolean axisX, boolean flipped) {
        super(name, "woodDoorway", "wooden door",
                shape(open, upper, axisX, flipped), "Textures/Blocks/doorAtlas.png");
        this.open = open;
        this.upper = upper;
        this.axisX = axisX;
        this.flipped = flipped;
    }

    private static Data load() {
        try (InputStream in = WoodDoorwayBlock.class.getResourceAsStream("/Building/door.json")) {
            // getResourceAsStream returns null for a missing resource instead of throwing.
            if (in == null) throw new IllegalStateException("Missing door geometry");
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For each row, the first six floats plus the seventh truncated to int build a ShapeBox. A
     * flipped door turns twice, then a Z-axis door turns once more, so a flipped Z door turns
     * three times.
     */
    private static List<ShapeBox> shape(boolean open, boolean upper, boolean axisX, boolean flipped) {
        ArrayList<ShapeBox> result = new ArrayList<>();
        // The key joins "open"/"closed" with "Upper"/"Lower". A key absent from the JSON yields
        // null, and the loop throws NullPointerException.
        for (float[] b : DATA.pieces.get((open ? "open" : "closed") + (upper ? "Upper" : "Lower"))) {
            ShapeBox unit = new ShapeBox(b[0], b[1], b[2], b[3], b[4], b[5], (int) b[6]);
            if (flipped) unit = unit.turn().turn();
            result.add(axisX ? unit : unit.turn());
        }
        return result;
    }

    public boolean isOpen() { return open; }
    /** The upper half sits in the cell above its partner. */
    public boolean isUpper() { return upper; }

    /** Whether the door keeps its loaded orientation; otherwise its boxes are turned once. */
    public boolean isAxisX() { return axisX; }

    /** Whether the door's boxes are turned by 180 degrees. */
    public boolean isFlipped() { return flipped; }

    @Override public boolean isOccluding() { return false; }

    /** A closed door blocks sight; an open one does not. */
    @Override public boolean blocksSight() { return !open; }

    @Override public boolean isSolidObstacle() { return true; }

    @Override public float getBreakDuration() { return 1.4f; }

    /* Only the lower half yields the door item. */
    @Override public Item createDrop() { return upper ? null : Items.WOOD_DOORWAY; }

    /* The upper half drops a door only while its lower partner is still in place. */
    @Override public List<Item> createDropsAt(mygame.Main app, Vector3f position) {
        // An upper half drops nothing when there is no chunk manager or no matching lower half
        // below. The lower half always drops the door.
        if (upper && (app.getChunkManager() == null
                || !pairsWith(app.getChunkManager().getBlockAt(partnerOf(position)))))
            return List.of();
        return List.of(Items.WOOD_DOORWAY);
    }

    @Override public boolean isInteractive() { return true; }

    /** The door block this one becomes on toggling: same half and orientation, open state flipped. */
    public WoodDoorwayBlock counterpart() { return variant(!open, upper, axisX, flipped); }

    public static WoodDoorwayBlock variant(boolean open, boolean upper, boolean axisX) {
        return variant(open, upper, axisX, false);
    }

    /**
     * Maps all 16 flag combinations to shared Blocks instances. Open, unflipped, X-axis lower is
     * WOOD_DOORWAY itself.
     */
    public static WoodDoorwayBlock variant(boolean open, boolean upper, boolean axisX, boolean flipped) {
        if (flipped) {
            if (open) return axisX ? (upper ? Blocks.DOOR_FLIPPED_UPPER : Blocks.DOOR_FLIPPED)
                    : (upper ? Blocks.DOOR_Z_FLIPPED_UPPER : Blocks.DOOR_Z_FLIPPED);
            return axisX ? (upper ? Blocks.DOOR_SHUT_FLIPPED_UPPER : Blocks.DOOR_SHUT_FLIPPED)
                    : (upper ? Blocks.DOOR_SHUT_Z_FLIPPED_UPPER : Blocks.DOOR_SHUT_Z_FLIPPED);
        }
        if (open) return axisX ? (upper ? Blocks.DOOR_UPPER : Blocks.WOOD_DOORWAY)
                : (upper ? Blocks.DOOR_Z_UPPER : Blocks.DOOR_Z);
        return axisX ? (upper ? Blocks.DOOR_SHUT_UPPER : Blocks.DOOR_SHUT)
                : (upper ? Blocks.DOOR_SHUT_Z_UPPER : Blocks.DOOR_SHUT_Z);
    }

    /** Cell of the matching half (upper half sits one higher). Works from either half. */
    public Vector3f partnerOf(Vector3f pos) { return pos.add(0f, upper ? -1f : 1f, 0f); }

    /** A block pairs with this one when it is a door of the same orientation and the opposite half. */
    public boolean pairsWith(Block b) {
        return b instanceof WoodDoorwayBlock d
                && d.upper != upper && d.axisX == axisX && d.flipped == flipped;
    }

    /** Toggle: replace this half and its partner with their counterparts. A toggle that would put
     *  the door into the player's body is refused with a click sound. */
    @Override public boolean onInteract(Main app, Vector3f blockPos) {
        ChunkManager world = app.getChunkManager();
        if (world == null) return false;
        Vector3f partnerPos = partnerOf(blockPos);
        Block partner = world.getBlockAt(partnerPos);
        boolean paired = pairsWith(partner);
        // Tests the toggled shapes of this half and, only if it pairs, the partner.
        if (wouldCloseOnPlayer(app, blockPos, paired ? partnerPos : null)) {
            app.playSfx("ui_click", null, 0.4f);
            // Returns true even when refused, so the interaction still counts as handled.
            return true;
        }
        // Each half takes its own counterpart, so the partner keeps its half and orientation.
        world.placeBlockAt(blockPos, counterpart());
        if (paired) world.placeBlockAt(partnerPos, ((WoodDoorwayBlock) partner).counterpart());
        app.playSfx("block_place", blockPos, 0.5f);
        return true;
    }

    /**
     * Without a player nothing can be in the way, so the toggle is always allowed.
     */
    private static boolean wouldCloseOnPlayer(Main app, Vector3f a, Vector3f b) {
        if (app.getPlayer() == null) return false;
        return occupied(app, a, b, app.getPlayer().getBoundingBox(app.getPlayer().getPosition()));
    }

    /** Would toggling the half at {@code a} (and its partner at {@code b}) intersect {@code box}? */
    private static boolean occupied(Main app, Vector3f a, Vector3f b, BoundingBox box) {
        return leafIn(app, a, box) || b != null && leafIn(app, b, box);
    }

    private static boolean leafIn(Main app, Vector3f cell, BoundingBox box) {
        // Test the box, in cell-local coordinates, against the toggled shape of the door at this cell.
        WoodDoorwayBlock shape = (WoodDoorwayBlock) app.getChunkManager().getBlockAt(cell);
        // Brings the box into cell-local space. A min of (10.3, 5.0, 7.2) in cell (10, 5, 7) gives
        // lo (0.3, 0, 0.2).
        Vector3f lo = box.getMin(null).subtractLocal(cell);
        Vector3f hi = box.getMax(null).subtractLocal(cell);
        float off = app.getChunkManager().placementOffset(cell);
        lo.y -= off; hi.y -= off; // account for the cell's vertical placement offset
        return shape.counterpart().intersects(lo.x, lo.y, lo.z, hi.x, hi.y, hi.z);
    }

    /** Breaking this half also removes its partner. */
    @Override public void onBreakAt(Main app, Vector3f pos) {
        ChunkManager world = app.getChunkManager();
        if (world == null) return;
        Vector3f partnerPos = partnerOf(pos);
        // Only a matching partner is removed, so an unrelated block or door above or below stays.
        if (pairsWith(world.getBlockAt(partnerPos))) world.removeBlockAt(partnerPos);
    }
}
