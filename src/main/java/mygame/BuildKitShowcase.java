package mygame;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.crafting.CraftingRecipes;
import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;

final class BuildKitShowcase {
    private BuildKitShowcase() {
    }

    /** The build-kit items laid out on the ground and stocked in the inventory. */
    static List<Item> displayItems() {
        return List.of(
            Items.WOOD_POST, Items.TIMBER_BEAM, Items.TIMBER_BRACE, Items.TIMBER_FLOOR,
            Items.TIMBER_HALF_WALL, Items.TIMBER_LADDER, Items.SLAT_COURSE,
            Items.THATCH_COURSE, Items.THATCH, Items.STRAW_BALE,
            Items.DAUB_WALL, Items.DAUB_PANEL);
    }

    static void populate(Main app) {
        stockInventory(app.inventory);
        // Unlock the bronze age so the kit's recipes are available
        app.restoreUnlockedAge(CraftingRecipes.Age.BRONZE_AGE);
        app.setWrightBenchGiven(true);

        Vector3f centre = app.player.getPosition();
        int gy = (int) Math.floor(centre.y);
        Vector3f fwd = app.getCamera().getDirection().clone();
        fwd.y = 0f;
        if (fwd.lengthSquared() < 1e-4f) {
            fwd.set(0f, 0f, 1f);
        }
        fwd.normalizeLocal();
        Vector3f right = new Vector3f(-fwd.z, 0f, fwd.x);

        // Pad centred 7 ahead with half-width 11, reaching from 4 behind to 18 ahead on an
        // axis-aligned view, under both the loose row and the frame.
        pad(app, centre.add(fwd.mult(7f)), gy, 11);

        // A sample timber frame further out
        frame(app, centre.add(fwd.mult(10f)).subtract(right.mult(1.5f)), gy, fwd, right);

        // Loose pieces, in front of the player
        row(app, centre.add(fwd.mult(4f)), gy, right);

        if (app.loreManager != null) {
            app.loreManager.speakWorldNotice("Kit on the ground ahead. One bay standing behind it.");
        }
    }

    /** A square of soil just below {@code y}, with eight blocks of air cleared above it. */
    private static void pad(Main app, Vector3f middle, int y, int half) {
        ChunkManager chunks = app.getChunkManager();
        int x0 = (int) Math.floor(middle.x);
        int z0 = (int) Math.floor(middle.z);
        for (int x = x0 - half; x <= x0 + half; x++) {
            for (int z = z0 - half; z <= z0 + half; z++) {
                chunks.placeBlockAt(new Vector3f(x, y - 1, z), Blocks.SOIL);
                for (int dy = 0; dy < 8; dy++) {
                    chunks.removeBlockAt(new Vector3f(x, y + dy, z));
                }
            }
        }
    }

    /**
     * A small timber-framed bay with an upper floor, walls, a ladder and roof courses, plus a
     * row of braces, a beam run and two workbenches beside it.
     */
    private static void frame(Main app, Vector3f at, int y, Vector3f fwd, Vector3f right) {
        ChunkManager chunks = app.getChunkManager();
        // 4 across, 4 deep, 4 tall to the eaves
        int top = y + 3;
        // Shift the footprint back along an axis the view points towards positively
        int x0 = (int) Math.floor(at.x) - (fwd.x + right.x > 0f ? 3 : 0);
        int z0 = (int) Math.floor(at.z) - (fwd.z + right.z > 0f ? 3 : 0);

        // Posts at the four corners
        int[][] corners = {{x0, z0}, {x0 + 3, z0}, {x0, z0 + 3}, {x0 + 3, z0 + 3}};
        for (int[] c : corners) {
            for (int dy = 0; dy <= 3; dy++) {
                place(chunks, c[0], y + dy, c[1], Blocks.WOOD_POST);
            }
        }
        // Beams between the posts at the eaves, along X and along Z
        for (int x = x0 + 1; x <= x0 + 2; x++) {
            place(chunks, x, top, z0, Blocks.TIMBER_BEAM_X);
            place(chunks, x, top, z0 + 3, Blocks.TIMBER_BEAM_X);
        }
        for (int z = z0 + 1; z <= z0 + 2; z++) {
            place(chunks, x0, top, z, Blocks.TIMBER_BEAM_Z);
            place(chunks, x0 + 3, top, z, Blocks.TIMBER_BEAM_Z);
        }
        // Two braces facing each other on the z0 side
        place(chunks, x0 + 1, y + 2, z0, Blocks.BRACE_POS_X);
        place(chunks, x0 + 2, y + 2, z0, Blocks.BRACE_NEG_X);

        // Upper floor: joists along X with planking above
        for (int x = x0 + 1; x <= x0 + 2; x++) {
            place(chunks, x, y + 1, z0 + 1, Blocks.TIMBER_BEAM_X);
            place(chunks, x, y + 2, z0 + 1, Blocks.TIMBER_FLOOR);
            place(chunks, x, y + 2, z0 + 2, Blocks.TIMBER_FLOOR);
        }
        // Daub wall and panel on the z0 + 3 side, a ladder inside
        place(chunks, x0 + 1, y, z0 + 3, Blocks.DAUB_WALL);
        place(chunks, x0 + 1, y + 1, z0 + 3, Blocks.DAUB_WALL);
        place(chunks, x0 + 2, y, z0 + 3, Blocks.DAUB_PANEL_X);
        place(chunks, x0 + 1, y, z0 + 2, Blocks.LADDER_POS_Z);
        // A half wall on the z0 side
        place(chunks, x0 + 2, y, z0, Blocks.TIMBER_HALF_WALL);

        // Roof: six courses rising one block every two, slats on two columns, thatch on the other two
        for (int i = 0; i < 6; i++) {
            // i / 2 lifts the course one block every two steps: i = 0,1 at top + 1, 2,3 at top +
            // 2, 4,5 at top + 3. LOW pieces take even steps and HIGH odd. z runs z0..z0 + 5, two
            // past the far wall.
            int z = z0 + i;
            place(chunks, x0, top + 1 + i / 2, z, i % 2 == 0 ? Blocks.SLAT_COURSE_LOW : Blocks.SLAT_COURSE_HIGH);
            place(chunks, x0 + 1, top + 1 + i / 2, z, i % 2 == 0 ? Blocks.SLAT_COURSE_LOW : Blocks.SLAT_COURSE_HIGH);
            place(chunks, x0 + 2, top + 1 + i / 2, z, i % 2 == 0 ? Blocks.THATCH_COURSE_LOW : Blocks.THATCH_COURSE_HIGH);
            place(chunks, x0 + 3, top + 1 + i / 2, z, i % 2 == 0 ? Blocks.THATCH_COURSE_LOW : Blocks.THATCH_COURSE_HIGH);
        }

        // A row of braces climbing one block per step away from the bay
        for (int i = 0; i < 4; i++) {
            // Braces at x0 + 5..x0 + 8, rising from y to y + 3; the beam run above sits at y + 5,
            // one clear block over the highest.
            place(chunks, x0 + 5 + i, y + i, z0, Blocks.BRACE_NEG_X);
        }
        // A beam run along X above the braces
        for (int x = x0 + 5; x <= x0 + 8; x++) {
            place(chunks, x, y + 5, z0, Blocks.TIMBER_BEAM_X);
        }

        // Two beams along Z branching off that run
        place(chunks, x0 + 6, y + 5, z0 + 1, Blocks.TIMBER_BEAM_Z);
        place(chunks, x0 + 6, y + 5, z0 + 2, Blocks.TIMBER_BEAM_Z);
        // Two workbenches on the ground beside the bay
        place(chunks, x0 + 5, y, z0 + 3, Blocks.WORKBENCH);
        place(chunks, x0 + 6, y, z0 + 3, Blocks.WORKBENCH);

        // A straw bale with thatch on top inside the bay
        place(chunks, x0 + 2, y, z0 + 2, Blocks.STRAW_BALE);
        place(chunks, x0 + 2, y + 1, z0 + 2, Blocks.THATCH);
    }

    private static void row(Main app, Vector3f middle, int y, Vector3f right) {
        List<Item> display = displayItems();
        for (int i = 0; i < display.size(); i++) {
            // Two ranks of six, each item turned 45 degrees
            Vector3f where = middle.add(right.mult((i % 6) * 1.5f - 3.75f))
                .add(0f, y + 0.4f - middle.y, 0f);
            if (i >= 6) {
                where.addLocal(right.z * 1.7f, 0f, -right.x * 1.7f);
            }
            // Rotation in radians, pi / 4.
            app.groundItems.spawn(display.get(i), where, FastMath.QUARTER_PI);
        }
    }

    private static void place(ChunkManager chunks, int x, int y, int z, Block block) {
        chunks.placeBlockAt(new Vector3f(x, y, z), block);
    }

    /** Full stacks of the kit and of torches, eight lanterns and a bronze axe. */
    static void stockInventory(Inventory inventory) {
        for (Item it : displayItems()) {
            add(inventory, it, 64);
        }
        add(inventory, Items.TORCH, 64);
        add(inventory, Items.LANTERN, 8);
        add(inventory, Items.BRONZE_AXE, 1);
    }

    /**
     * Tops up to a required count rather than blindly adding, counting copies already carried
     * first; reports when there is no room.
     */
    private static void add(Inventory inventory, Item item, int amount) {
        // Counted by name, so any item carried under the same name counts toward the amount. A
        // failed add is only printed, and the scene carries on.
        int missing = Math.max(0, amount - inventory.countItem(item.getName()));
        if (missing > 0 && !inventory.addItem(item, missing)) {
            System.err.println("Build-kit showcase: no slot for " + item.getName());
        }
    }
}
