/*
 * Turns an item or a crafting recipe into a Content record of title plus body lines, touching no
 * scene graph. Both builders add "  xN" to the title only when the amount is above one, then share
 * statLines for per-item properties. Registry names are resolved through Item.getByName, and when
 * a lookup returns null the raw registry name is shown instead. Numbers are formatted by decimal,
 * and burn times by FireFuelUI.clock.
 */
package mygame.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mygame.blocks.CampfireBlock;
import mygame.crafting.CraftingRecipes;
import mygame.items.Item;

/**
 * Builds tooltip text for inventory items and crafting recipes. Pure: no scene graph access.
 */
public final class ItemTooltip {

    /** Tooltip title and body lines. */
    public record Content(String title, List<String> lines) {
        /**
         * A null title becomes empty, and List.copyOf leaves the record holding an unmodifiable
         * copy. That call throws on a null list or on null elements.
         */
        public Content {
            title = title == null ? "" : title;
            lines = List.copyOf(lines);
        }
    }

    private ItemTooltip() {}

    /** Tooltip content for one occupied inventory slot. */
    public static Content forItem(Item item, int quantity) {
        // A damage of zero shows full durability for items that have one.
        return forItem(item, quantity, 0);
    }

    /**
     * Inventory tooltip: name (with quantity), durability for items that have one, then the
     * item's stat lines.
     */
    public static Content forItem(Item item, int quantity, int damage) {
        // A null item gives an empty tooltip instead of throwing.
        if (item == null) return new Content("", List.of());
        String title = item.getDisplayName() + (quantity > 1 ? "  x" + quantity : "");
        List<String> lines = new ArrayList<>();
        if (item.getMaxDurability() > 0) {
            // Clamped at zero, so wear past the maximum never shows a negative count: a maximum of
            // 60 with damage 75 reads "0 / 60".
            int left = Math.max(0, item.getMaxDurability() - damage);
            lines.add("Durability: " + left + " / " + item.getMaxDurability());
        }
        lines.addAll(statLines(item, true));
        return new Content(title, lines);
    }

    /**
     * Tooltip content for a recipe result row: result name and amount, the held item it
     * requires, its ingredients, and the result's stat lines when the result item is known.
     */
    public static Content forRecipe(CraftingRecipes.Recipe recipe) {
        Item result = Item.getByName(recipe.resultItemName);
        String resultName = result != null ? result.getDisplayName() : recipe.resultItemName;
        String title = resultName + (recipe.resultAmount > 1 ? "  x" + recipe.resultAmount : "");
        List<String> lines = new ArrayList<>();
        if (recipe.requiredHeldItemName != null) {
            Item held = Item.getByName(recipe.requiredHeldItemName);
            lines.add("Hold: " + (held != null ? held.getDisplayName() : recipe.requiredHeldItemName));
        }
        lines.add("Needs: " + formatIngredients(recipe.ingredients));
        if (result != null) {
            lines.addAll(statLines(result, false));
        }
        return new Content(title, lines);
    }

    /**
     * Only inventory tooltips pass includeFallback as true. Recipe rows whose result has no stats
     * get no filler line.
     */
    private static List<String> statLines(Item item, boolean includeFallback) {
        List<String> lines = new ArrayList<>();
        if (item.getToolTier() > 0) lines.add("Tool tier: " + item.getToolTier());
        if (item.getMiningSpeedMultiplier() > 1f) {
            lines.add("Mining speed: " + decimal(item.getMiningSpeedMultiplier()) + "x");
        }
        if (item.getMeleeDamageBonus() > 0f) {
            lines.add("Melee bonus: +" + decimal(item.getMeleeDamageBonus()));
        }
        if (item.getArmorPiece() != null) {
            lines.add("Worn: " + item.getArmorPiece().slotLabel());
        }
        if (item.getArmorReduction() > 0f) {
            lines.add("Damage reduction: " + Math.round(item.getArmorReduction() * 100f) + "%");
        }
        if (item.isFood()) {
            lines.add("Restores " + decimal(item.getFoodValue()) + " hunger");
        }
        if (item.isDrink()) {
            lines.add("Drink: select it and right-click");
        }
        if (item.placesBlock()) {
            lines.add("Placeable block");
        }
        if (item.provenanceLine() != null && !item.provenanceLine().isBlank()) {
            lines.add(item.provenanceLine());
        }
        // FireFuelUI.clock reads the value as seconds, so a fuel value of 90 prints "Burns for
        // 1:30".
        float fuel = CampfireBlock.fuelValue(item);
        if (fuel > 0f) lines.add("Burns for " + FireFuelUI.clock(fuel));
        if (includeFallback && lines.isEmpty()) lines.add("Material / utility item");
        return lines;
    }

    private static String formatIngredients(Map<String, Integer> ingredients) {
        StringBuilder text = new StringBuilder();
        // Sorting by registry key keeps the order stable whatever the map's own iteration order
        // is. For example, {stick=2, flint=1} with neither name resolving gives "1x flint, 2x
        // stick".
        for (Map.Entry<String, Integer> entry : ingredients.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList()) {
            if (text.length() > 0) text.append(", ");
            Item ingredient = Item.getByName(entry.getKey());
            String name = ingredient != null ? ingredient.getDisplayName() : entry.getKey();
            text.append(entry.getValue()).append("x ").append(name);
        }
        return text.toString();
    }

    private static String decimal(float value) {
        // Values within 0.001 of a whole number print as integers (2.0 gives "2"), and others get
        // one decimal (1.5 gives "1.5"). Locale.ROOT keeps the decimal point from following the
        // system locale.
        if (Math.abs(value - Math.round(value)) < 0.001f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
