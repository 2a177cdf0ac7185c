/*
 * Builds a fixed, unmodifiable catalog once when the class loads: five ore smelts, two alloys and
 * one remelt per MetalSpec value. unitsFor turns inventory counts and tank room into the largest
 * number of units that can be melted. inputsFor turns a unit count into the ingredient map to
 * consume. Their results match the units and inputs parameters of FoundryMath.beginBatch, and an
 * empty map from inputsFor makes that call return INVALID_RECIPE.
 */
package mygame.foundry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FoundryRecipe {
    /**
     * Item name charged once per batch for ore and alloy recipes, and once per remelt.
     */
    public static final String COAL = "coalOreBlock";
    private final String id;
    private final String displayName;
    private final MetalSpec metal;
    /**
     * Units produced by one batch. Remelt recipes use 0 here and work out their units in unitsFor.
     */
    private final int fixedUnits;
    private final float seconds;
    private final Map<String, Integer> fixedInputs;
    private final boolean remelt;
    /**
     * Holds ore recipes, then alloys, then remelts in MetalSpec.values() order. byId searches it
     * in that order.
     */
    private static final List<FoundryRecipe> ALL;

    static {
        List<FoundryRecipe> out = new ArrayList<>();
        out.add(fixed("ore_copper", "Smelt Copper Ore", MetalSpec.COPPER, 1, 8f, "copperOreBlock", 1));
        out.add(fixed("ore_tin", "Smelt Tin Ore", MetalSpec.TIN, 1, 8f, "tinOreBlock", 1));
        out.add(fixed("ore_iron", "Smelt Iron Ore", MetalSpec.IRON, 1, 8f, "ironOreBlock", 1));
        out.add(fixed("ore_nickel", "Smelt Nickel Ore", MetalSpec.NICKEL, 1, 8f, "nickelOreBlock", 1));
        out.add(fixed("ore_silver", "Smelt Silver Ore", MetalSpec.SILVER, 1, 8f, "silverOreBlock", 1));
        out.add(alloy("alloy_bronze", "Alloy Bronze", MetalSpec.BRONZE, 1, 10f,
                Map.of("copperIngot", 1, "tinIngot", 1)));
        out.add(alloy("alloy_steel", "Alloy Steel", MetalSpec.STEEL, 3, 14f,
                Map.of("ironIngot", 2, "nickelIngot", 1)));
        for (MetalSpec metal : MetalSpec.values()) out.add(remelt(metal));
        // List.copyOf keeps the list unmodifiable.
        ALL = List.copyOf(out);
    }

    private FoundryRecipe(String id, String displayName, MetalSpec metal, int fixedUnits, float seconds,
                          Map<String, Integer> fixedInputs, boolean remelt) {
        this.id = id;
        this.displayName = displayName;
        this.metal = metal;
        this.fixedUnits = fixedUnits;
        this.seconds = seconds;
        // The copy keeps insertion order and cannot be changed later. This matters because
        // inputsFor can return this map directly.
        this.fixedInputs = Collections.unmodifiableMap(new LinkedHashMap<>(fixedInputs));
        this.remelt = remelt;
    }

    private static FoundryRecipe fixed(String id, String label, MetalSpec metal, int units, float seconds,
                                       String input, int amount) {
        Map<String, Integer> ingredients = new LinkedHashMap<>();
        ingredients.put(input, amount);
        ingredients.put(COAL, 1);
        return new FoundryRecipe(id, label, metal, units, seconds, ingredients, false);
    }

    private static FoundryRecipe alloy(String id, String label, MetalSpec metal, int units, float seconds,
                                       Map<String, Integer> inputs) {
        Map<String, Integer> ingredients = new LinkedHashMap<>(inputs);
        // If the given inputs already name COAL, put overwrites the count with 1.
        ingredients.put(COAL, 1);
        return new FoundryRecipe(id, label, metal, units, seconds, ingredients, false);
    }

    /**
     * Has no fixed inputs; inputsFor builds its ingredients from the unit count.
     */
    private static FoundryRecipe remelt(MetalSpec metal) {
        return new FoundryRecipe("remelt_" + metal.id(), "Remelt " + metal.displayName(),
                metal, 0, 5f, Map.of(), true);
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public MetalSpec metal() { return metal; }
    public float seconds() { return seconds; }
    public boolean isRemelt() { return remelt; }

    /**
     * Non-remelt recipes use whole batches, limited by the tank room and by every ingredient.
     * Example for steel: room 12 allows 4 batches, and 5 iron, 3 nickel and 10 coal give min(4, 2,
     * 3, 10) = 2 batches, so 6 units. Remelt needs at least one coal and takes at most 3 ingots,
     * limited by the room.
     */
    public int unitsFor(Map<String, Integer> inventoryCounts, int tankRoom) {
        if (tankRoom <= 0 || inventoryCounts == null) return 0;
        if (!remelt) {
            if (fixedUnits > tankRoom || !has(inventoryCounts, fixedInputs)) return 0;
            int batches = tankRoom / fixedUnits;
            for (Map.Entry<String, Integer> need : fixedInputs.entrySet()) {
                int have = inventoryCounts.getOrDefault(need.getKey(), 0);
                // Math.max(1, ...) keeps a zero ingredient count from dividing by zero.
                batches = Math.min(batches, have / Math.max(1, need.getValue()));
            }
            return Math.max(0, batches) * fixedUnits;
        }
        if (inventoryCounts.getOrDefault(COAL, 0) < 1) return 0;
        return Math.min(3, Math.min(tankRoom, inventoryCounts.getOrDefault(metal.ingotItemName(), 0)));
    }

    /**
     * Non-remelt units are divided by the batch size and rounded down, with a minimum of one
     * batch. Example: steel at 6 units gives 2 batches, so 4 iron, 2 nickel and 2 coal. Remelt
     * accepts 1 to 3 units and charges one coal.
     */
    public Map<String, Integer> inputsFor(int units) {
        if (!remelt) {
            int batches = Math.max(1, units / Math.max(1, fixedUnits));
            if (batches == 1) return fixedInputs;
            Map<String, Integer> scaled = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> need : fixedInputs.entrySet()) {
                scaled.put(need.getKey(), need.getValue() * batches);
            }
            return Collections.unmodifiableMap(scaled);
        }
        // Returns an empty map outside 1 to 3 units.
        if (units < 1 || units > 3) return Map.of();
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put(metal.ingotItemName(), units);
        out.put(COAL, 1);
        return Collections.unmodifiableMap(out);
    }

    /**
     * A missing item counts as zero.
     */
    private static boolean has(Map<String, Integer> counts, Map<String, Integer> ingredients) {
        for (Map.Entry<String, Integer> entry : ingredients.entrySet()) {
            if (counts.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        return true;
    }

    public static List<FoundryRecipe> all() { return ALL; }

    /**
     * Returns null for a null or unknown id.
     */
    public static FoundryRecipe byId(String id) {
        if (id == null) return null;
        for (FoundryRecipe recipe : ALL) if (recipe.id.equals(id)) return recipe;
        return null;
    }
}
