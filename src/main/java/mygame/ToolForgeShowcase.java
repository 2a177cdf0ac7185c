/*
 * Prepares a forge demonstration in one call: populate tops up the inventory with stations, casts,
 * ores and ingots, raises the crafting age to steel and marks the wright's bench as given. It then
 * builds a small foundry of blocks next to the player and lays display items in an arc around
 * them. It also drops two part-worn pickaxes nearby and, when a lore manager exists, posts a world
 * notice. Inventory top-ups only add what is missing, so a second run leaves the counts where they
 * were, although the ground items are spawned again.
 */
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

/** One-shot forge showcase stage preparation. */
final class ToolForgeShowcase {

    /**
     * Holds only static helpers; the private constructor stops instances from being made.
     */
    private ToolForgeShowcase() {}

    /** Stocks the inventory, unlocks the steel age and lays out a forge display around the player. */
    static void populate(Main app) {
        stockInventory(app.inventory);

        // Restore the progression gates through the same methods gameplay uses.
        app.restoreUnlockedAge(CraftingRecipes.Age.STEEL_AGE);
        app.setWrightBenchGiven(true);

        // The player position is read once here and anchors both the foundry offset and the
        // display arc, so the layout does not follow later movement.
        Vector3f center = app.player.getPosition();
        stageFoundry(app, center);

        List<Item> display = displayItems();
        for (int i = 0; i < display.size(); i++) {
            // Spreads the items evenly from 0.12π to 0.88π radians; with the 41 entries in
            // displayItems, each step is 0.019π, item 0 sits near 21.6° and item 40 near 158.4°.
            float angle = FastMath.PI * (0.12f + 0.76f * i / (display.size() - 1f));
            // The radius cycles through 6, 7.2 and 8.4 by index, which staggers neighbouring items
            // onto three rings.
            float radius = 6f + 1.2f * (i % 3);
            Vector3f where = center.add(
                    FastMath.cos(angle) * radius, 1.5f, FastMath.sin(angle) * radius);
            // The third argument is computed from the same angle, so it changes with each item's
            // place on the arc.
            app.groundItems.spawn(display.get(i), where, -angle + FastMath.HALF_PI);
        }

        Item wornPick = Items.IRON_PICKAXE;
        // Half durability uses integer division, so an odd maximum rounds down.
        app.groundItems.spawnWorn(
                wornPick, center.add(2.5f, 1.5f, -2.5f), 0f,
                wornPick.getMaxDurability() / 2);
        Item wornBonePick = Items.STEEL_PICKAXE_BONE;
        // Multiplying before dividing keeps precision: a maximum of 250 gives 750 / 4 = 187,
        // whereas 250 / 4 * 3 would give 186.
        app.groundItems.spawnWorn(
                wornBonePick, center.add(3.5f, 1.5f, -2.5f), 0f,
                wornBonePick.getMaxDurability() * 3 / 4);

        // With no lore manager set, the notice is skipped and staging still completes.
        if (app.loreManager != null) {
            app.loreManager.speakWorldNotice(
                    "Forge staged southeast. Two worn picks on the pad.");
        }
    }

    /**
     * Each amount is a target passed to add, which tops up rather than adds, so an item already
     * held at or above its target is left alone.
     */
    static void stockInventory(Inventory inventory) {
        // Workstations and casts.
        add(inventory, Items.WORKBENCH, 1);
        add(inventory, Items.KILN, 1);
        add(inventory, Items.SMELTER, 1);
        add(inventory, Items.CASTING_TABLE, 1);
        add(inventory, Items.PICK_CAST, 1);
        add(inventory, Items.BLADE_CAST, 1);
        add(inventory, Items.AXE_CAST, 1);
        add(inventory, Items.REFRACTORY_PICK_CAST, 1);
        add(inventory, Items.REFRACTORY_BLADE_CAST, 1);
        add(inventory, Items.REFRACTORY_AXE_CAST, 1);
        add(inventory, Items.INGOT_CAST, 1);
        add(inventory, Items.REFRACTORY_INGOT_CAST, 1);

        add(inventory, Items.STICK, 64);
        add(inventory, Items.CORDAGE, 32);
        add(inventory, Items.GYPSUM_ORE, 64);
        add(inventory, Items.QUARTZ, 32);
        add(inventory, Items.COAL, 128);
        add(inventory, Items.SAND, 64);
        add(inventory, Items.COPPER, 64);
        add(inventory, Items.TIN, 64);
        add(inventory, Items.IRON_ORE, 64);
        add(inventory, Items.NICKEL_ORE, 64);
        add(inventory, Items.BONE, 32);
        add(inventory, Items.GILDED_GEM, 1);

        // Smelted materials.
        add(inventory, Items.COPPER_INGOT, 64);
        add(inventory, Items.TIN_INGOT, 64);
        add(inventory, Items.BRONZE_INGOT, 64);
        add(inventory, Items.IRON_INGOT, 64);
        add(inventory, Items.NICKEL_INGOT, 64);
    }

    static void stageFoundry(Main app, Vector3f center) {
        // Floors the player's height but never below 2, so the rock floor at y - 1 is at least
        // layer 1; a center.y of 0.4 gives y 2, and 10.7 gives y 10.
        int y = Math.max(2, (int) Math.floor(center.y));
        // Stations begin four cells along +x and +z from the player's cell.
        int x0 = (int) Math.floor(center.x) + 4;
        int z0 = (int) Math.floor(center.z) + 4;
        ChunkManager chunks = app.getChunkManager();

        // Give every station a rock floor and two cells of clear air above it.
        int[][] cells = {
            {x0, z0}, {x0 + 2, z0}, {x0, z0 + 3}, {x0 + 1, z0 + 3},
            {x0 + 3, z0 + 2}, {x0 + 3, z0 + 3}
        };
        // This clearing has to run before the placements below, because running it afterwards
        // would delete the stations at layer y; each cell must match a place call, or that station
        // gets no floor or headroom.
        for (int[] cell : cells) {
            chunks.placeBlockAt(new Vector3f(cell[0], y - 1, cell[1]), Blocks.ROCK);
            chunks.removeBlockAt(new Vector3f(cell[0], y, cell[1]));
            chunks.removeBlockAt(new Vector3f(cell[0], y + 1, cell[1]));
        }

        place(chunks, x0, y, z0, Blocks.WORKBENCH);
        place(chunks, x0 + 2, y, z0, Blocks.KILN);
        place(chunks, x0, y, z0 + 3, Blocks.SMELTER);
        place(chunks, x0 + 1, y, z0 + 3, Blocks.CASTING_TABLE);
        place(chunks, x0 + 3, y, z0 + 2, Blocks.GLASS);
        place(chunks, x0 + 3, y, z0 + 3, Blocks.GLASS);
    }

    private static void place(ChunkManager chunks, int x, int y, int z, Block block) {
        chunks.placeBlockAt(new Vector3f(x, y, z), block);
    }

    private static void add(Inventory inventory, Item item, int amount) {
        // Counts by item name, so missing is the gap to the target: holding 20 coal against 128
        // adds 108, and holding 200 adds nothing; this helper never removes items.
        int missing = Math.max(0, amount - inventory.countItem(item.getName()));
        if (missing > 0 && !inventory.addItem(item, missing)) {
            // Report the shortfall instead of quietly starting without a requested material.
            long used = inventory.getSlots().stream().filter(sl -> !sl.isEmpty()).count();
            System.err.println("ToolForge showcase: no slot for " + item.getName()
                    + " (x" + missing + ") \u2014 " + used + " of " + inventory.getSize()
                    + " slots used");
        }
    }

    /**
     * The order fixes each item's angle and ring in populate, so inserting an entry shifts every
     * later item.
     */
    static List<Item> displayItems() {
        return List.of(
                Items.CORDAGE,
                Items.PICK_CAST, Items.BLADE_CAST, Items.AXE_CAST,
                Items.REFRACTORY_PICK_CAST, Items.REFRACTORY_BLADE_CAST,
                Items.REFRACTORY_AXE_CAST, Items.INGOT_CAST,
                Items.REFRACTORY_INGOT_CAST, Items.CASTING_TABLE, Items.GLASS,
                Items.COPPER_PICK_HEAD, Items.COPPER_BLADE_HEAD,
                Items.BRONZE_PICK_HEAD, Items.BRONZE_AXE_HEAD, Items.BRONZE_BLADE_HEAD,
                Items.IRON_PICK_HEAD, Items.IRON_AXE_HEAD, Items.IRON_BLADE_HEAD,
                Items.STEEL_PICK_HEAD, Items.STEEL_AXE_HEAD, Items.STEEL_BLADE_HEAD,
                Items.IRON_ORE, Items.NICKEL_ORE, Items.QUARTZ, Items.SILVER_ORE,
                Items.IRON_INGOT, Items.NICKEL_INGOT, Items.STEEL_INGOT, Items.SILVER_INGOT,
                Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SWORD,
                Items.STEEL_PICKAXE, Items.STEEL_AXE, Items.STEEL_SWORD,
                Items.COPPER_PICKAXE, Items.COPPER_SWORD,
                Items.BRONZE_PICKAXE, Items.BRONZE_AXE, Items.BRONZE_SWORD);
    }
}
