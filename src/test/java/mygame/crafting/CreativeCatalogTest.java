/*
 * Checks CreativeCatalog.all against the item registry. It must hold one entry per registered item
 * and cover every category, and each result must be an item an inventory accepts. Crafted items
 * keep their recipe's category, and the rest are filed by kind. Items.init must run first, so that
 * the registry is filled.
 */
package mygame.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;
import org.junit.jupiter.api.Test;

class CreativeCatalogTest {

    @Test
    void everyRegisteredItemIsOnAShelfAndCanBeTaken() {
        Items.init();
        List<CraftingRecipes.Recipe> all = CreativeCatalog.all();

        Set<String> registered = Item.allRegistered().stream().map(Item::getName).collect(Collectors.toSet());
        // Equal sizes together with equal name sets mean there is no duplicate, missing or extra
        // entry.
        assertEquals(registered.size(), all.size());
        assertEquals(registered, all.stream().map(r -> r.resultItemName).collect(Collectors.toSet()));
        // Every tab has something to take.
        assertEquals(EnumSet.allOf(CraftingRecipes.Category.class),
                all.stream().map(r -> r.category).collect(Collectors.toCollection(
                        () -> EnumSet.noneOf(CraftingRecipes.Category.class))));
        // An empty 8-slot inventory taking one of each shows that every name resolves to a real
        // item that can be held.
        for (CraftingRecipes.Recipe recipe : all)
            assertTrue(new Inventory(8).supply(Item.getByName(recipe.resultItemName), 1), recipe.resultItemName);
    }

    @Test
    void madeItemsKeepTheirRecipeCategoryAndTheRestAreSortedByWhatTheyAre() {
        Items.init();
        // toMap throws on a repeated result name, so this also depends on one entry per item.
        Map<String, CraftingRecipes.Category> shelf = CreativeCatalog.all().stream()
                .collect(Collectors.toMap(r -> r.resultItemName, r -> r.category));
        // Both place blocks, but their recipes file them as a station and a material.
        assertEquals(CraftingRecipes.Category.STATIONS, shelf.get("chest"));
        assertEquals(CraftingRecipes.Category.MATERIALS, shelf.get("glassBlock"));
        // No workbench recipe makes these.
        assertEquals(CraftingRecipes.Category.BUILDING, shelf.get("rockBlock"));
        assertEquals(CraftingRecipes.Category.MATERIALS, shelf.get("ironPickHead"));
    }
}
