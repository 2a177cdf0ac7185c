/*
 * Builds timber bed halves whose box geometry is read once from a bundled JSON resource into a
 * static table and rotated by quarter turns for each variant. Each half knows the offset to its
 * other half and which block that half is. Using either half asks the game to sleep at that
 * position.
 */
package mygame.blocks;

import com.google.gson.Gson;
import com.jme3.math.Vector3f;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mygame.Main;

public final class BedBlock extends BoxShapeBlock {

    private static final class Data {
        Map<String, float[][]> pieces;
    }

    /**
     * Loaded during class initialisation, so a missing resource or a read failure stops the class
     * from initialising.
     */
    private static final Data DATA = load();

    /** Number of quarter turns applied to the bed geometry. */
    public final int turn;
    public final boolean head;

    public BedBlock(int turn, boolean head) {
        super("timberBed" + (head ? "Head" : "Foot") + turn,
                "timberBed", "bed", shape(turn, head), "Textures/Blocks/bedAtlas.png");
        this.turn = turn;
        this.head = head;
    }

    private static Data load() {
        try (InputStream input = BedBlock.class.getResourceAsStream("/Building/bed.json")) {
            if (input == null) throw new IllegalStateException("Missing bed geometry");
            return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<ShapeBox> shape(int turn, boolean head) {
        var result = new ArrayList<ShapeBox>();
        // The head flag picks the bedHead or bedFoot list; each row holds six box coordinates,
        // then at index 6 a value truncated to an int.
        for (float[] b : DATA.pieces.get(head ? "bedHead" : "bedFoot")) {
            var box = new ShapeBox(b[0], b[1], b[2], b[3], b[4], b[5], (int) b[6]);
            // Turns are applied as repeated single quarter turns, so turn 2 rotates each box
            // twice.
            for (int i = 0; i < turn; i++) box = box.turn();
            result.add(box);
        }
        return result;
    }

    /**
     * Example: a foot at turn 0 gives a partner offset of z +1, and a head at turn 0 negates it to
     * z -1; turns 1 and 3 move along x instead.
     */
    public int partnerX() { return (turn == 1 ? -1 : turn == 3 ? 1 : 0) * (head ? -1 : 1); }
    public int partnerZ() { return (turn == 0 ? 1 : turn == 2 ? -1 : 0) * (head ? -1 : 1); }
    public BedBlock partner() {
        return head ? Blocks.BED_FEET[turn] : Blocks.BED_HEADS[turn];
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onInteract(Main app, Vector3f position) {
        app.sleepInBed(position);
        return true;
    }
}
