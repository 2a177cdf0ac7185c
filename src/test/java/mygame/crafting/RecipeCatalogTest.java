/*
 * Checks RecipeCatalog.filter, which matches a search against each recipe's result and ingredients
 * by id or shown name. Case and surrounding spaces are ignored, and an empty query keeps every
 * recipe. Pinned results move to the front, and pins-only mode drops the rest.
 */
package mygame.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import mygame.items.Items;
import org.junit.jupiter.api.Test;

class RecipeCatalogTest {

    /**
     * Keeps order and repeats, so the assertions see exactly what filter returned.
     */
    private static List<String> results(List<CraftingRecipes.Recipe> recipes) {
        return recipes.stream().map(r -> r.resultItemName).toList();
    }

    @Test
    void searchMatchesResultsAndIngredientsByIdOrShownName() {
        Items.init();
        List<CraftingRecipes.Recipe> wood = CraftingRecipes.getRecipesForAge(CraftingRecipes.Age.WOOD_AGE);

        List<String> axe = results(RecipeCatalog.filter(wood, "Flint Axe", Set.of(), false));
        assertEquals(List.of("flintAxe"), axe);
        // Gravel only appears as an ingredient, of flint.
        assertEquals(List.of("flint"), results(RecipeCatalog.filter(wood, " GRAVEL ", Set.of(), false)));
        // "Raw Perch" is only the shown name (the id is rawPerch), an ingredient of fish meal.
        assertTrue(results(RecipeCatalog.filter(wood, "raw perch", Set.of(), false)).contains("fishMeal"));
        // An empty query filters nothing out.
        assertEquals(wood.size(), RecipeCatalog.filter(wood, "", Set.of(), false).size());
    }

    @Test
    void pinnedComeFirstInListOrderAndPinsOnlyDropsTheRest() {
        List<CraftingRecipes.Recipe> hand = CraftingRecipes.HAND_WORK;
        Set<String> pinned = Set.of("torch", "kindling");

        List<String> all = results(RecipeCatalog.filter(hand, "", pinned, false));
        // Kindling appears twice because two recipes make it. The order among pinned recipes
        // follows the recipe list, since Set.of has no order.
        assertEquals(List.of("torch", "kindling", "kindling", "chipboard", "flint"), all);
        assertEquals(List.of("torch", "kindling", "kindling"), results(RecipeCatalog.filter(hand, "", pinned, true)));
        // Search and pins-only combine: of the pinned recipes only torch matches "flint", and the
        // unpinned flint recipe is dropped.
        assertEquals(List.of("torch"), results(RecipeCatalog.filter(hand, "flint", pinned, true)));
    }
}
