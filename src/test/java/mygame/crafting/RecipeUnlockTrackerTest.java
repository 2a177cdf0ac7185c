/*
 * Checks RecipeUnlockTracker. It notes which recipes are open when it is built, and each poll for
 * an age returns the result names of recipes opened since then. A name is returned once only.
 * Whether a recipe is open depends on the inventory's items and discovered materials, and on the
 * age passed to poll.
 */
package mygame.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;
import org.junit.jupiter.api.Test;

class RecipeUnlockTrackerTest {

    @Test
    void reportsOnlyRecipesOpenedSinceTheBaselineAndOnlyOnce() {
        Items.init();
        Inventory inventory = new Inventory(20);
        inventory.addItem(Items.LOG, 4);
        // The baseline is taken here, with four logs already held.
        RecipeUnlockTracker tracker = new RecipeUnlockTracker(inventory, CraftingRecipes.Age.WOOD_AGE);
        // The log recipes (planks, posts, sticks...) were open at construction.
        assertEquals(List.of(), tracker.poll(CraftingRecipes.Age.WOOD_AGE));

        // Adding sticks opens the pickaxe and chest recipes. The woodPlank recipe was already open
        // at the baseline, so it is not reported.
        inventory.addItem(Items.STICK, 2);
        List<String> fresh = tracker.poll(CraftingRecipes.Age.WOOD_AGE);
        assertTrue(fresh.contains("woodenPickaxe"));
        assertTrue(fresh.contains("chest"));
        assertFalse(fresh.contains("woodPlank"));
        // A name already reported is remembered, so polling again without change gives nothing.
        assertEquals(List.of(), tracker.poll(CraftingRecipes.Age.WOOD_AGE));
    }

    @Test
    void waitsForTheAgeAndReportsOneNamePerResultThatIsARegisteredItem() {
        Items.init();
        Inventory inventory = new Inventory(20);
        RecipeUnlockTracker tracker = new RecipeUnlockTracker(inventory, CraftingRecipes.Age.WOOD_AGE);
        // Nothing goes into the slots, yet the polls below find new recipes from the discovered
        // list.
        inventory.restoreDiscoveredMaterials(List.of("rockBlock", "stick", "straw", "hay",
                "ironPickHead", "bone", "cordage"));

        List<String> wood = tracker.poll(CraftingRecipes.Age.WOOD_AGE);
        // The stone pickaxe's materials are known, but it waits until a poll passes STONE_AGE.
        assertFalse(wood.contains("stonePickaxe"));
        // Straw and hay both make thatch; it is announced once.
        assertEquals(1, wood.stream().filter("thatch"::equals).count());

        assertTrue(tracker.poll(CraftingRecipes.Age.STONE_AGE).contains("stonePickaxe"));
        // Every name the tracker reports must resolve to a registered item.
        List<String> iron = tracker.poll(CraftingRecipes.Age.IRON_AGE);
        assertTrue(iron.contains("ironPickaxe"));
        for (String name : iron) assertNotNull(Item.getByName(name), name);
    }
}
