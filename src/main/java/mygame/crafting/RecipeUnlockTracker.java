/*
 * Keeps a set of result names that are already open and, on each poll, walks the recipe ages up to
 * the given one to add and return any result that has just opened. The constructor runs the same
 * walk once and throws the result away, so only later changes are reported. Names are never taken
 * out of the set, so losing a material and finding it again does not report the recipe a second
 * time.
 */
package mygame.crafting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mygame.inventory.Inventory;
import mygame.items.Item;

/**
 * Notices recipes that become available to the player: every material discovered and the
 * recipe's age reached, the same test the workbench uses. Whatever is already available when
 * the tracker is made forms the baseline and is never reported.
 */
public final class RecipeUnlockTracker {

    private final Inventory inventory;

    /** Result names already available or reported, so each is reported at most once. */
    private final Set<String> known = new HashSet<>();

    public RecipeUnlockTracker(Inventory inventory, CraftingRecipes.Age age) {
        // Only the reference is kept, so discoveries made after construction are seen on the next
        // poll.
        this.inventory = inventory;
        // The baseline: everything open now counts as known.
        collect(age);
    }

    /**
     * Result names of the recipes that became available since the last poll (or since
     * construction), in catalog order. Empty when nothing changed.
     */
    public List<String> poll(CraftingRecipes.Age age) {
        // The caller passes the current age each time, and recipes of a newly reached age are
        // reported on the first poll that passes it.
        return collect(age);
    }

    private List<String> collect(CraftingRecipes.Age age) {
        List<String> fresh = new ArrayList<>();
        for (CraftingRecipes.Age a : CraftingRecipes.Age.values()) {
            // Ages are declared earliest first, so every later one is still locked.
            if (a.ordinal() > age.ordinal()) break;
            for (CraftingRecipes.Recipe recipe : CraftingRecipes.getRecipesForAge(a)) {
                String name = recipe.resultItemName;
                // Alternative recipes for one result report it once. A result with no registered
                // item has nothing to show, so it is left out.
                if (known.contains(name) || !inventory.hasDiscovered(recipe)
                        || Item.getByName(name) == null) continue;
                known.add(name);
                fresh.add(name);
            }
        }
        return fresh;
    }
}
