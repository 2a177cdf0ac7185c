/*
 * Builds the creative supply list. It first walks every recipe list to learn which results are
 * made and in which category, and turns each one into an ingredient-free recipe for a single item.
 * Items that no recipe makes are appended afterwards, sorted by display name, with a category
 * guessed from their stats by categoryOf. Nothing is cached, so each call rebuilds the whole list.
 */
package mygame.crafting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mygame.items.Item;

/**
 * The creative supply shelf: one recipe per registered item, with no ingredients. A result that
 * a recipe makes keeps that recipe's category; other items are placed by what they are.
 */
public final class CreativeCatalog {

    private CreativeCatalog() {}

    /**
     * Every registered item as a one-item supply recipe: first the items recipes make, in catalog
     * order, then the rest by display name.
     */
    public static List<CraftingRecipes.Recipe> all() {
        // A LinkedHashMap keeps the order in which names were first seen, and that order becomes
        // the output order of the made items.
        Map<String, CraftingRecipes.Category> made = new LinkedHashMap<>();
        // The first recipe for a result decides its category, in age order, then kiln and smelter.
        for (CraftingRecipes.Age age : CraftingRecipes.Age.values())
            for (CraftingRecipes.Recipe recipe : CraftingRecipes.getRecipesForAge(age))
                made.putIfAbsent(recipe.resultItemName, recipe.category);
        for (CraftingRecipes.Recipe recipe : CraftingRecipes.KILN_WORK)
            made.putIfAbsent(recipe.resultItemName, recipe.category);
        for (CraftingRecipes.Recipe recipe : CraftingRecipes.SMELTER_WORK)
            made.putIfAbsent(recipe.resultItemName, recipe.category);

        List<CraftingRecipes.Recipe> out = new ArrayList<>();
        // Only names registered as items; a recipe result such as a retired name has nothing to hand out.
        made.forEach((name, category) -> {
            Item item = Item.getByName(name);
            // The name check also rejects a lookup that answers with an item under a different
            // name, so only exact registrations are handed out.
            if (item != null && item.getName().equals(name)) out.add(supply(name, category));
        });
        List<Item> rest = new ArrayList<>();
        for (Item item : Item.allRegistered()) if (!made.containsKey(item.getName())) rest.add(item);
        // The sort ignores case, and two items with the same display name fall back to their ids,
        // so the order is always the same.
        rest.sort(Comparator.comparing((Item item) -> item.getDisplayName().toLowerCase(Locale.ROOT))
                .thenComparing(Item::getName));
        for (Item item : rest) out.add(supply(item.getName(), categoryOf(item)));
        return out;
    }

    private static CraftingRecipes.Recipe supply(String name, CraftingRecipes.Category category) {
        // A count of 1 and an empty ingredient map: the recipe hands out one item for nothing.
        return new CraftingRecipes.Recipe(name, 1, category, Map.of());
    }

    /** A category for an item no recipe makes, read from its stats. */
    private static CraftingRecipes.Category categoryOf(Item item) {
        // The tests run in order and the first match wins, so an item with durability and a melee
        // bonus but no tool stats counts as COMBAT, because the melee test comes before the
        // durability test.
        if (item.getArmorPiece() != null || item.getArmorReduction() > 0f) return CraftingRecipes.Category.ARMOUR;
        if (item.getToolTier() > 0 || item.isAxe() || item.getMiningSpeedMultiplier() > 1f)
            return CraftingRecipes.Category.TOOLS;
        if (item.getMeleeDamageBonus() > 0f) return CraftingRecipes.Category.COMBAT;
        if (item.getMaxDurability() > 0) return CraftingRecipes.Category.TOOLS;
        if (item.placesBlock()) return CraftingRecipes.Category.BUILDING;
        return CraftingRecipes.Category.MATERIALS;
    }
}
