/*
 * Filters a recipe list by search text and by the pinned set, returning the pinned matches first
 * and then, unless pinsOnly is set, the rest. A recipe matches when the lowercase query appears in
 * its result or in any ingredient, either in the id or in the registered item's display name.
 */
package mygame.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mygame.items.Item;

/**
 * Search and pin filtering for the recipe lists shown by the workbench.
 */
public final class RecipeCatalog {

    private RecipeCatalog() {}

    /**
     * The recipes whose result or an ingredient matches {@code query}, pinned results first.
     *
     * @param recipes  the recipes to choose from, in display order
     * @param query    search text; blank keeps every recipe
     * @param pinned   pinned result names
     * @param pinsOnly keep only pinned recipes
     * @return a new list; within the pinned and unpinned groups the input order is kept
     */
    public static List<CraftingRecipes.Recipe> filter(List<CraftingRecipes.Recipe> recipes, String query,
                                                      Set<String> pinned, boolean pinsOnly) {
        // Trimming means a query made only of spaces keeps every recipe, and lowering with
        // Locale.ROOT keeps matching the same whatever the system language.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<CraftingRecipes.Recipe> first = new ArrayList<>();
        List<CraftingRecipes.Recipe> rest = new ArrayList<>();
        for (CraftingRecipes.Recipe recipe : recipes) {
            if (!needle.isEmpty() && !matches(recipe, needle)) continue;
            // Pinned recipes are always kept; pinsOnly only decides whether the unpinned ones are
            // dropped.
            if (pinned.contains(recipe.resultItemName)) first.add(recipe);
            else if (!pinsOnly) rest.add(recipe);
        }
        // Appending rest to first reuses first as the result, which puts every pinned recipe ahead
        // of the others.
        first.addAll(rest);
        return first;
    }

    private static boolean matches(CraftingRecipes.Recipe recipe, String needle) {
        if (names(recipe.resultItemName, needle)) return true;
        for (String ingredient : recipe.ingredients.keySet())
            if (names(ingredient, needle)) return true;
        return false;
    }

    /**
     * Matches the id ("flintAxe") and the name the player reads ("Flint Axe"); they differ for
     * items such as logBlock, shown as "Log".
     */
    private static boolean names(String id, String needle) {
        if (id == null) return false;
        // needle arrives already lowercased from filter, so lowering the id and the display name
        // is enough for a case-blind match.
        if (id.toLowerCase(Locale.ROOT).contains(needle)) return true;
        Item item = Item.getByName(id);
        return item != null && item.getDisplayName().toLowerCase(Locale.ROOT).contains(needle);
    }
}
