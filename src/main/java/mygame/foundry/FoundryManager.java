/*
 * Turns player clicks on smelter and casting-table blocks into changes on the foundry and casting
 * records held in FoundryStore. FoundryMath handles the melt, pour and cool timing. A smelter
 * click either loads a melt batch from the held ore or ingot, pours into the single adjacent
 * table, or opens the foundry UI. A table click places or lifts a cast, collects cooled metal, or
 * refills a worn tool from the connected smelter. update advances every record each frame.
 * Whenever records change, syncFx pushes the full record lists and the player position to the
 * optional FoundryFx.
 */
package mygame.foundry;

import com.jme3.math.Vector3f;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.CastingTableBlock;
import mygame.blocks.SmelterBlock;
import mygame.crafting.CraftingRecipes;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;

/**
 * Orchestrates foundry interaction, batches, physical pouring, and tool repair.
 */
public class FoundryManager {
    private final Main main;
    private final ChunkManager chunks;
    /**
     * Holds every foundry and casting record keyed by block coordinates; this class mutates those
     * records directly rather than through the store.
     */
    private final FoundryStore store;
    /**
     * Optional visuals; every use checks for null, so the manager runs without FoundryFx attached.
     */
    private FoundryFx fx;

    public FoundryManager(Main main, ChunkManager chunks, FoundryStore store) {
        this.main = main;
        this.chunks = chunks;
        this.store = store;
    }

    public FoundryStore getStore() { return store; }
    /**
     * Syncs at once so newly attached visuals show the current state instead of waiting for the
     * next change.
     */
    public void setFx(FoundryFx fx) { this.fx = fx; syncFx(); }

    /**
     * Creates the record before the UI opens so the panel always has state to read. Returns false
     * when the block is not a smelter or no UI exists.
     */
    public boolean openSmelter(Vector3f pos) {
        int x = floor(pos.x), y = floor(pos.y), z = floor(pos.z);
        if (!(chunks.getBlockAt(x, y, z) instanceof SmelterBlock)) return false;
        store.getOrCreateFoundry(x, y, z);
        if (main.getFoundryUI() != null) { main.getFoundryUI().open(x, y, z); return true; }
        return false;
    }

    /**
     * A heldSlot outside the inventory counts as an empty hand. Returns false when the block is
     * not a smelter; the fallback path returns whatever openSmelter returns.
     */
    public boolean interactSmelter(Vector3f pos, int heldSlot) {
        int x = floor(pos.x), y = floor(pos.y), z = floor(pos.z);
        if (!(chunks.getBlockAt(x, y, z) instanceof SmelterBlock)) return false;

        Inventory inv = main.getPlayer().getInventory();
        InventorySlot slot = heldSlot >= 0 && heldSlot < inv.getSize() ? inv.getSlots().get(heldSlot) : null;
        String itemName = (slot != null && !slot.isEmpty()) ? slot.getItem().getName() : null;
        String recipeId = directRecipeFor(itemName);

        if (recipeId == null) {
            // Without a meltable item in hand, try to pour into the adjacent
            // table first, otherwise open the detailed panel.
            if (pourFromSmelter(x, y, z)) return true;
            return openSmelter(pos);
        }

        store.getOrCreateFoundry(x, y, z);
        String error = startBatch(x, y, z, recipeId);
        if (error != null) notice(error);
        else notice(displayItem(itemName) + " settles into the hot chamber.");
        return true;
    }

    /**
     * Only the exact item names below start a melt; a null or any other name yields null, which
     * sends interactSmelter to the pour-or-open path.
     */
    private static String directRecipeFor(String itemName) {
        if (itemName == null) return null;
        return switch (itemName) {
            case "copperOreBlock"  -> "ore_copper";
            case "tinOreBlock"     -> "ore_tin";
            case "ironOreBlock"    -> "ore_iron";
            case "nickelOreBlock"  -> "ore_nickel";
            case "silverOreBlock"  -> "ore_silver";

            case "copperIngot"     -> "remelt_copper";
            case "tinIngot"        -> "remelt_tin";
            case "bronzeIngot"     -> "remelt_bronze";
            case "ironIngot"       -> "remelt_iron";
            case "nickelIngot"     -> "remelt_nickel";
            case "steelIngot"      -> "remelt_steel";
            case "silverIngot"     -> "remelt_silver";

            default -> null;
        };
    }

    /**
     * Side-effect-free check that at least one unit can be made from the current inventory and the
     * free tank room. It returns false when the record does not yet exist, since getFoundry does
     * not create one.
     */
    public boolean canStartBatch(int x, int y, int z, String recipeId) {
        FoundryRecipe recipe = FoundryRecipe.byId(recipeId);
        FoundryRecord f = store.getFoundry(x, y, z);
        if (recipe == null || f == null || f.isMelting()) return false;
        int tank = FoundryMath.tankRoom(f, recipe.metal());
        return recipe.unitsFor(inventoryCounts(), tank) > 0;
    }

    /**
     * Returns null on success and a player-facing message otherwise. The steps run in order:
     * validate, check metal compatibility, size the batch, debit the inventory, begin the batch,
     * and refund the inputs if beginning fails.
     */
    public String startBatch(int x, int y, int z, String recipeId) {
        FoundryRecipe recipe = FoundryRecipe.byId(recipeId);
        FoundryRecord f = store.getFoundry(x, y, z);
        if (recipe == null || f == null || !(chunks.getBlockAt(x, y, z) instanceof SmelterBlock)) return "No smelter there.";
        if (f.isMelting()) return "The smelter is already working.";

        // A smelter holds one molten metal at a time.
        if (f.moltenUnits > 0 && !recipe.metal().id().equals(f.moltenMetalId)) {
            return "Drain the " + displayMetal(f.moltenMetalId) + " before melting " + recipe.metal().displayName() + ".";
        }

        Map<String, Integer> counts = inventoryCounts();
        int units = recipe.unitsFor(counts, FoundryMath.tankRoom(f, recipe.metal()));
        // Zero units can mean either a full tank or missing inputs, so the tank room is checked
        // again to pick the right message.
        if (units <= 0) {
            int available = FoundryMath.tankRoom(f, recipe.metal());
            return available <= 0 ? "The molten-metal tank is full." : "You do not have the required ingredients and coal.";
        }

        Map<String, Integer> inputs = recipe.inputsFor(units);
        // The inputs are debited through a throwaway recipe so the inventory's
        // ingredient check and consume logic can be reused.
        CraftingRecipes.Recipe debit = new CraftingRecipes.Recipe("foundryBatch", 1, CraftingRecipes.Category.MATERIALS, inputs);
        Inventory inv = main.getPlayer().getInventory();
        if (!inv.hasIngredients(debit)) return "You do not have the required ingredients and coal.";
        if (!inv.consume(debit)) return "The batch could not be loaded.";

        FoundryMath.BatchResult started = FoundryMath.beginBatch(f, recipe, units, inputs);
        if (started != FoundryMath.BatchResult.STARTED) {
            // Refunds the already-consumed inputs item by item; a name that Item.getByName does
            // not know is skipped.
            for (Map.Entry<String, Integer> in : inputs.entrySet()) {
                Item item = Item.getByName(in.getKey());
                if (item != null) inv.addItem(item, in.getValue());
            }
            return "The batch could not be started (" + started.name() + ").";
        }
        main.playSfx("foundry_load", new Vector3f(x, y, z), 0.75f);
        syncFx();
        return null;
    }

    /**
     * Checks the held item in priority order: a cast is placed, a metal tool is refilled, any
     * other item gets a hint, and an empty hand acts according to the table phase.
     */
    public boolean interactCastingTable(Vector3f pos, int heldSlot) {
        int x = floor(pos.x), y = floor(pos.y), z = floor(pos.z);
        if (!(chunks.getBlockAt(x, y, z) instanceof CastingTableBlock)) return false;
        CastingRecord table = store.getOrCreateCasting(x, y, z);
        Inventory inv = main.getPlayer().getInventory();
        InventorySlot held = heldSlot >= 0 && heldSlot < inv.getSize() ? inv.getSlots().get(heldSlot) : null;

        if (held != null && !held.isEmpty() && CastSpec.isCast(held.getItem().getName())) {
            // A cast can only go onto a table that has no cast and is in the EMPTY phase, so the
            // phase and cast fields stay consistent.
            if (table.hasCast() || !"EMPTY".equals(table.phase)) {
                notice("There is already a cast on the table.");
                return true;
            }
            table.castItemName = held.getItem().getName();
            // The cast's wear travels with it; takeCast hands the same damage back to the
            // inventory when the cast is lifted.
            table.castDamage = held.getDamage();
            table.phase = "READY";
            held.removeQuantity(1);
            main.playSfx("foundry_cast_place", new Vector3f(x, y, z), 0.7f);
            syncFx();
            return true;
        }

        // Holding a metal tool refills its wear from the connected smelter.
        if (held != null && !held.isEmpty() && CastSpec.toolMetal(held.getItem().getName()) != null) {
            return repairInCast(table, inv, held, x, y, z);
        }

        if (held != null && !held.isEmpty()) {
            notice("Use an empty hand to operate the Casting Table, or hold a worn metal tool to refill it.");
            return true;
        }

        if ("SOLID".equals(table.phase)) {
            Item result = Item.getByName(table.resultItemName);
            if (result != null && inv.addItem(result, 1)) {
                // The name and break flag are captured before finishExtraction runs on the same
                // record, so the reward hook and the sound use the values from before extraction.
                String deliveredItem = table.resultItemName;
                boolean castBroke = table.breakAfterExtraction;
                FoundryMath.finishExtraction(table);
                main.onMetalWorked(deliveredItem);
                main.playSfx(castBroke ? "foundry_cast_break" : "foundry_take",
                             new Vector3f(x, y, z), 0.75f);
                syncFx();
            } else notice("No room—the cooled metal stays in its cast.");
            return true;
        }
        if ("POURING".equals(table.phase) || "COOLING".equals(table.phase)) {
            notice("POURING".equals(table.phase) ? "The metal is still pouring." : "The cast is still too hot to lift.");
            return true;
        }
        // Reached only with an empty hand and a table that is not pouring, cooling or solid, so
        // lifting never interrupts a pour.
        if (table.hasCast()) return takeCast(table, inv, x, y, z, "Cast lifted off the table.");

        notice("Hold a fired cast and place it on the Casting Table.");
        return true;
    }

    /**
     * Returns false, letting the caller open the panel, when the tank is empty or no table touches
     * the smelter. Returns true whenever a message was shown or a pour began.
     */
    private boolean pourFromSmelter(int x, int y, int z) {
        FoundryRecord f = store.getOrCreateFoundry(x, y, z);
        if (f == null || f.moltenUnits <= 0) return false;
        CastingRecord table = null;
        int count = 0;
        // Scans the four horizontal neighbours at the same height. Each table found gets a record
        // created, and the last one is kept but used only when exactly one was found.
        for (int[] d : CARDINALS) {
            int tx = x + d[0], tz = z + d[1];
            if (chunks.getBlockAt(tx, y, tz) instanceof CastingTableBlock) {
                count++;
                table = store.getOrCreateCasting(tx, y, tz);
            }
        }
        if (count == 0 || table == null) return false;
        if (count > 1) { notice("Two Casting Tables touch this smelter. Leave exactly one."); return true; }
        if (!table.hasCast()) { notice("No cast on the table."); return true; }
        if (!"READY".equals(table.phase)) {
            notice("POURING".equals(table.phase) ? "Still pouring." : "The cast is still full.");
            return true;
        }
        Item castItem = Item.getByName(table.castItemName);
        // An unknown cast item passes 0 as its durability to beginPour.
        FoundryMath.PourResult result = FoundryMath.beginPour(f, table, castItem == null ? 0 : castItem.getMaxDurability());
        if (result != FoundryMath.PourResult.STARTED) {
            notice(pourFailure(result, f, table));
            return true;
        }
        main.playSfx("foundry_tap", new Vector3f(x, y, z), 0.8f);
        // claimOnce makes this lore line play only on the first successful pour.
        if (main.getLoreManager() != null && main.getLoreManager().claimOnce("event:first-physical-pour")) {
            main.getLoreManager().speakWorldNotice("Let it cool. - M.");
        }
        syncFx();
        return true;
    }

    /**
     * Refills wear on a held metal tool using molten metal from the single
     * connected smelter, spending one pour of the matching cast on the table.
     */
    private boolean repairInCast(CastingRecord table, Inventory inv, InventorySlot held, int x, int y, int z) {
        Item tool = held.getItem();
        String toolName = tool.getName();
        // An undamaged tool is rejected before any table or smelter check, so it never spends
        // metal or cast wear.
        if (held.getDamage() <= 0) { notice(tool.getDisplayName() + " has nothing worn off it yet."); return true; }
        // A table in any phase other than EMPTY or READY is treated as busy, not as missing a cast.
        if (!"EMPTY".equals(table.phase) && !"READY".equals(table.phase)) { notice("The table is busy."); return true; }
        if (!table.hasCast()) {
            notice("Set the matching cast on the table first.");
            return true;
        }
        if (!CastSpec.castAcceptsTool(table.castItemName, toolName)) {
            notice("That is the wrong cast for a " + tool.getDisplayName() + ".");
            return true;
        }
        // The connection is checked from the table's side and then confirmed from the smelter's
        // side (see adjacentFoundry).
        Adjacent adjacent = adjacentFoundry(x, y, z);
        if (adjacent.count == 0) { notice("No smelter is connected."); return true; }
        if (adjacent.count > 1) { notice("The Casting Table touches two smelters. Leave exactly one connected."); return true; }
        FoundryRecord f = adjacent.record;
        MetalSpec requiredMetal = CastSpec.toolMetal(toolName);
        if (f == null || f.moltenUnits <= 0 || !requiredMetal.id().equals(f.moltenMetalId)) {
            notice("The smelter must hold molten " + requiredMetal.id() + " to refill this.");
            return true;
        }

        // Each molten unit restores an equal share of the tool's durability;
        // use only as many units as the damage needs, limited by the tank.
        int shapeUnits = Math.max(1, CastSpec.unitsForShape(CastSpec.toolShape(toolName)));
        // Example: max durability 250 and 3 shape units give 83 per unit. Damage 100 needs
        // ceil(100/83) = 2 units, and with 5 in the tank damage drops to max(0, 100 − 166) = 0.
        // With 1 unit in the tank, damage ends at 17. The max(1, …) guards keep both divisions and
        // the restore amount non-zero.
        int restorePerUnit = Math.max(1, tool.getMaxDurability() / shapeUnits);
        int unitsWanted = (int) Math.ceil(held.getDamage() / (double) restorePerUnit);
        int used = Math.min(f.moltenUnits, Math.max(1, unitsWanted));
        f.moltenUnits -= used;
        // Clearing the metal id when the tank empties lets any metal be melted next, matching the
        // check in startBatch.
        if (f.moltenUnits <= 0) { f.moltenUnits = 0; f.moltenMetalId = null; }
        held.setDamage(Math.max(0, held.getDamage() - used * restorePerUnit));

        // Every refill wears the cast by one pour; it breaks when worn out.
        Item castItem = Item.getByName(table.castItemName);
        if (castItem != null) {
            table.castDamage += 1;
            // Example: a cast with max durability 3 breaks on its third refill, and the table
            // returns to EMPTY. An unknown cast item takes no wear.
            if (table.castDamage >= castItem.getMaxDurability()) {
                table.castItemName = null;
                table.castDamage = 0;
                table.phase = "EMPTY";
                main.playSfx("foundry_cast_break", new Vector3f(x, y, z), 0.8f);
                notice("The cast cracked as the metal went in — it was its last pour.");
            }
        }
        main.playSfx("foundry_tap", new Vector3f(x, y, z), 0.8f);
        if (main.getLoreManager() != null && main.getLoreManager().claimOnce("event:first-repair")) {
            main.getLoreManager().speakWorldNotice("Metal remembers. - M.");
        }
        notice(tool.getDisplayName() + " refilled — " + (tool.getMaxDurability() - held.getDamage()) + " / " + tool.getMaxDurability());
        syncFx();
        return true;
    }

    /**
     * Returns the cast together with its stored wear. When the inventory cannot take it, the table
     * is left unchanged.
     */
    private boolean takeCast(CastingRecord table, Inventory inv, int x, int y, int z, String successLine) {
        Item item = Item.getByName(table.castItemName);
        if (item == null || !inv.addItem(item, 1, table.castDamage)) {
            notice("No room for the cast; it stays on the table.");
            return true;
        }
        table.castItemName = null;
        table.castDamage = 0;
        table.phase = "EMPTY";
        notice(successLine);
        main.playSfx("foundry_take", new Vector3f(x, y, z), 0.55f);
        syncFx();
        return true;
    }

    /**
     * Maps each pour result to a message. STARTED maps to an empty string, which notice ignores
     * because it is blank.
     */
    private static String pourFailure(FoundryMath.PourResult r, FoundryRecord f, CastingRecord table) {
        return switch (r) {
            case NO_CAST -> "Place a fired cast on the table first.";
            case NO_METAL -> "The smelter has no molten metal.";
            case INCOMPATIBLE_CAST -> MetalSpec.STEEL.id().equals(f.moltenMetalId)
                    ? "Steel needs a matching refractory cast." : "That metal cannot use this cast.";
            case NOT_ENOUGH_METAL -> {
                // The shortfall message reports the units the cast plan needs, or 0 when no plan
                // exists for this cast and metal.
                var plan = CastSpec.plan(table.castItemName, f.moltenMetalId);
                int needed = plan == null ? 0 : plan.units();
                yield "Need " + needed + " molten " + displayMetal(f.moltenMetalId) + "; tank has " + f.moltenUnits + ".";
            }
            case TABLE_BUSY -> "The Casting Table is already occupied.";
            case STARTED -> "";
        };
    }

    /**
     * A non-positive frame time does nothing. A full syncFx runs only when some record finished a
     * stage; otherwise FoundryFx only animates.
     */
    public void update(float tpf) {
        if (tpf <= 0f) return;
        boolean changed = false;
        for (FoundryRecord f : store.allFoundriesSorted()) {
            boolean completed = FoundryMath.advanceFoundry(f, tpf);
            changed |= completed;
            if (completed) {
                main.playSfx("foundry_ready", new Vector3f(f.x, f.y, f.z), 0.7f);
            }
        }
        for (CastingRecord c : store.allCastingsSorted()) changed |= FoundryMath.advanceCasting(c, tpf);
        if (changed) syncFx(); else if (fx != null) fx.update(tpf);
    }

    /**
     * Builds the short hover text for a smelter or casting table, and returns null for any other
     * block.
     */
    public String probeText(Block block, Vector3f pos) {
        int x = floor(pos.x), y = floor(pos.y), z = floor(pos.z);
        if (block instanceof SmelterBlock) {
            FoundryRecord f = store.getFoundry(x, y, z);
            if (f == null || f.isEmpty()) return "SMELTER · cold · empty";
            if (f.isMelting()) return "SMELTER · melting " + displayMetal(f.pendingMetalId) + " · " + seconds(f.meltSecondsRemaining);
            return "SMELTER · molten " + displayMetal(f.moltenMetalId) + " " + f.moltenUnits + "/12";
        }
        if (block instanceof CastingTableBlock) {
            CastingRecord c = store.getCasting(x, y, z);
            if (c == null || !c.hasCast()) {
                // Without a cast, the table reports its connection state using the same adjacency
                // rules as repairing.
                Adjacent a = adjacentFoundry(x, y, z);
                return a.count == 1 ? "CASTING TABLE · place a cast" : a.count == 0 ? "CASTING TABLE · no smelter" : "CASTING TABLE · ambiguous connection";
            }
            String cast = displayItem(c.castItemName);
            return switch (c.phase) {
                case "POURING" -> "CASTING TABLE · pouring " + displayMetal(c.metalId);
                case "COOLING" -> "CASTING TABLE · " + displayItem(c.resultItemName) + " · cooling " + seconds(c.secondsRemaining);
                case "SOLID" -> "CASTING TABLE · " + displayItem(c.resultItemName) + " · take";
                default -> "CASTING TABLE · " + cast + " · ready";
            };
        }
        return null;
    }

    public FoundryRecord recordAt(int x, int y, int z) { return store.getFoundry(x, y, z); }

    /**
     * Uses getCasting, unlike pourFromSmelter, so it never creates records; a table with no record
     * reads as EMPTY.
     */
    public String linkedTableStatus(int x, int y, int z) {
        CastingRecord linked = null;
        int count = 0;
        for (int[] d : CARDINALS) {
            if (chunks.getBlockAt(x + d[0], y, z + d[1]) instanceof CastingTableBlock) {
                count++;
                linked = store.getCasting(x + d[0], y, z + d[1]);
            }
        }
        if (count == 0) return "NO CASTING TABLE CONNECTED";
        if (count > 1) return "MULTIPLE TABLES · LEAVE ONE";
        if (linked == null || !linked.hasCast()) return "CASTING TABLE · EMPTY";
        return "CASTING TABLE · " + displayItem(linked.castItemName).toUpperCase(Locale.ROOT) + " · " + linked.phase;
    }

    /**
     * A smelter may be broken only when it has no record or an empty one and no table is pouring
     * from these coordinates. The notify flag lets callers poll silently.
     */
    public boolean canBreakSmelter(Vector3f pos, boolean notify) {
        int x = floor(pos.x), y = floor(pos.y), z = floor(pos.z);
        FoundryRecord f = store.getFoundry(x, y, z);
        boolean pouring = store.allCastingsSorted().stream().anyMatch(c ->
                "POURING".equals(c.phase)
                        && c.sourceSmelterX == x && c.sourceSmelterY == y && c.sourceSmelterZ == z);
        boolean allow = (f == null || f.isEmpty()) && !pouring;
        if (!allow && notify) notice("Empty the smelter before moving it.");
        return allow;
    }

    public boolean canBreakCastingTable(Vector3f pos, boolean notify) {
        CastingRecord c = store.getCasting(floor(pos.x), floor(pos.y), floor(pos.z));
        // A table without a record can always be broken.
        boolean allow = c == null || c.isEmpty();
        if (!allow && notify) notice("Empty the Casting Table before moving it.");
        return allow;
    }

    /**
     * Records are created when a block is placed so the visuals include the block before its first
     * use.
     */
    public void onPlaced(Block block, int x, int y, int z) {
        if (block instanceof SmelterBlock) store.getOrCreateFoundry(x, y, z);
        else if (block instanceof CastingTableBlock) store.getOrCreateCasting(x, y, z);
        syncFx();
    }

    /**
     * Records are not removed here; this only refreshes the visuals.
     */
    public void onRemoved() { syncFx(); }

    public void clearFx() { if (fx != null) fx.clear(); }

    /**
     * Counts smelters around a table, then requires that one smelter to touch exactly one table.
     * For example, if smelter S touches tables T and T2, then tables = 2 and count becomes 2, so
     * callers show their ambiguous-connection message. If S touches no table, count becomes 0.
     */
    private Adjacent adjacentFoundry(int x, int y, int z) {
        FoundryRecord single = null;
        int count = 0;
        for (int[] d : CARDINALS) {
            int sx = x + d[0], sz = z + d[1];
            if (chunks.getBlockAt(sx, y, sz) instanceof SmelterBlock) {
                count++;
                single = store.getOrCreateFoundry(sx, y, sz);
            }
        }
        if (count == 1 && single != null) {
            // The single smelter must itself touch exactly one table; otherwise
            // the connection is reported as missing or ambiguous.
            int tables = 0;
            for (int[] d : CARDINALS) {
                if (chunks.getBlockAt(single.x + d[0], single.y, single.z + d[1]) instanceof CastingTableBlock) tables++;
            }
            if (tables != 1) count = tables == 0 ? 0 : 2;
        }
        return new Adjacent(count, single);
    }

    /**
     * Sums quantities per item name across all slots; for example, coal stacks of 40 and 24 give
     * 64.
     */
    private Map<String, Integer> inventoryCounts() {
        Map<String, Integer> counts = new HashMap<>();
        Inventory inv = main.getPlayer().getInventory();
        for (InventorySlot slot : inv.getSlots()) {
            if (!slot.isEmpty()) counts.merge(slot.getItem().getName(), slot.getQuantity(), Integer::sum);
        }
        return counts;
    }

    private void syncFx() {
        if (fx == null) return;
        // A missing player sends a null viewer position to FoundryFx.
        Vector3f viewer = main.getPlayer() == null ? null : main.getPlayer().getPosition();
        fx.sync(store.allFoundriesSorted(), store.allCastingsSorted(), viewer);
    }

    /**
     * Null or blank text, or a missing lore manager, drops the message silently.
     */
    private void notice(String text) {
        if (text != null && !text.isBlank() && main.getLoreManager() != null) {
            main.getLoreManager().speakWorldNotice(text);
        }
    }

    /**
     * Falls back to the raw name for unknown items, and to "Empty" for null.
     */
    private static String displayItem(String name) {
        Item item = Item.getByName(name);
        return item == null ? (name == null ? "Empty" : name) : item.getDisplayName();
    }

    private static String displayMetal(String id) {
        MetalSpec metal = MetalSpec.byId(id);
        return metal == null ? "Unknown Metal" : metal.displayName();
    }

    /**
     * Rounds up with a minimum of one, so 0.2 shows "1s" and 2.1 shows "3s".
     */
    private static String seconds(float value) { return Math.max(1, (int) Math.ceil(value)) + "s"; }
    /**
     * Math.floor is used because a plain int cast truncates toward zero: −0.5 would give 0 instead
     * of block −1.
     */
    private static int floor(float value) { return (int) Math.floor(value); }

    /**
     * Horizontal neighbours as (dx, dz) pairs; height is never offset, so blocks connect only on
     * the same level.
     */
    private static final int[][] CARDINALS = {{-1,0},{1,0},{0,-1},{0,1}};
    /**
     * The count may be adjusted by adjacentFoundry rather than being a raw neighbour count.
     */
    private record Adjacent(int count, FoundryRecord record) {}
}
