package mygame.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import mygame.foundry.MetalSpec;

/**
 * Central catalog of every crafting recipe in the game, grouped by technology age.
 *
 * <p>Each {@link Recipe} describes one crafting operation: the ingredients consumed
 * from the inventory, the quantity and identity of the resulting item, and a
 * category tag used by the UI to render sections. Recipes are pure data; the
 * engine that executes them lives elsewhere.</p>
 *
 * <p>Besides the per-age lists, recipes made at a station are listed in
 * {@link #KILN_WORK} and {@link #SMELTER_WORK}, and the hand-craftable subset in
 * {@link #HAND_WORK}.</p>
 */
public class CraftingRecipes {

    /**
     * Display category of a recipe, used by the UI to group and colour recipe
     * rows without matching on item names.
     */
    public enum Category {

        /** Picks, axes, hoes, fishing gear and other utility items. */
        TOOLS,

        /** Weapons and ammunition. */
        COMBAT,

        /** Body armour of leather, fur and metal. */
        ARMOUR,

        /** Fire starters, light sources, hearths and braziers. */
        FIRE,

        /** Walls, floors, doors, furniture and other structures. */
        BUILDING,

        /** Placeable workstations and utility blocks (chest, kiln, smelter). */
        STATIONS,

        /** Intermediate materials (sticks, cordage, bricks, casts). */
        MATERIALS
    }

    /**
     * Technology ages, in progression order.
     */
    public enum Age {
        /**
         * Declaration order is the progression order. getRecipesForCategory walks Age.values() in
         * this order, so reordering the constants reorders its output.
         */
        WOOD_AGE,
        STONE_AGE,
        COPPER_AGE,
        BRONZE_AGE,
        IRON_AGE,
        STEEL_AGE
    }

    /** Player-facing name for an {@link Age}: the enum name with underscores replaced by spaces. */
    public static String displayName(Age age) {
        // For example, WOOD_AGE becomes "WOOD AGE". Casing is kept as declared.
        return age.name().replace('_', ' ');
    }

    /**
     * A single crafting recipe: ingredients -> result. Constructed as
     * immutable data; the engine that applies a recipe to an inventory lives
     * elsewhere.
     */
    public static class Recipe {

        /** Display / spawn name of the result, e.g. {@code "stick"} or {@code "boat"}. */
        public final String resultItemName;

        /** How many items are produced per craft. */
        public final int resultAmount;

        /** Display category used by the UI to render labels and colours. */
        public final Category category;

        /** Ingredient -> quantity map, consumed from the inventory on craft. */
        public final Map<String, Integer> ingredients;

        /**
         * Item that must be held by the player to craft the recipe, or
         * {@code null} when there is no such requirement.
         */
        public final String requiredHeldItemName;

        /**
         * Build a recipe with no held-item requirement.
         *
         * @param resultItemName display / spawn name of the item produced
         * @param resultAmount how many of {@code resultItemName} a single craft yields
         * @param category UI grouping for the recipe
         * @param ingredients ingredient → quantity, consumed on a successful craft
         */
        public Recipe(String resultItemName, int resultAmount, Category category,
                Map<String, Integer> ingredients) {
            // A null held item means the recipe can be crafted with anything or nothing in hand.
            this(resultItemName, resultAmount, category, ingredients, null);
        }

        /**
         * Build a recipe that requires the given item to be held while crafting.
         * Ingredients are copied into a sorted, unmodifiable map.
         */
        public Recipe(String resultItemName, int resultAmount, Category category,
                Map<String, Integer> ingredients, String requiredHeldItemName) {
            this.resultItemName = resultItemName;
            this.resultAmount = resultAmount;
            // Category is the only field checked for null. The result name and held item may be
            // null, and the amount is not range-checked.
            this.category = Objects.requireNonNull(category, "category");
            // Copying into a TreeMap sorts the ingredients by name, so iteration order is fixed
            // even though Map.of gives no order. It also means later changes to the caller's map
            // do not reach the recipe. A null ingredient name throws here.
            Map<String, Integer> stableIngredients = new TreeMap<>(ingredients);
            this.ingredients = Collections.unmodifiableMap(stableIngredients);
            this.requiredHeldItemName = requiredHeldItemName;
        }
    }

    /**
     * A single-output materials recipe that requires the given cast to be held.
     */
    private static Recipe poured(String result, String cast, Map<String, Integer> ingredients) {
        // Always yields one item in MATERIALS. The cast is the held-item requirement, not an
        // ingredient, so nothing in the ingredients map accounts for it.
        return new Recipe(result, 1, Category.MATERIALS, ingredients, cast);
    }

    /** All recipes grouped by age. Iteration order of each inner list is the UI display order within the panel. */
    private static final Map<Age, List<Recipe>> allRecipes = new HashMap<>();

     /**
      * The wood-age recipes that can be made by hand, in wood-age order.
      */
     public static final List<Recipe> HAND_WORK;

     /**
      * Recipes made at the kiln: bricks, glass and casts.
      */
     public static final List<Recipe> KILN_WORK;

     /**
      * Recipes made at the smelter; currently empty.
      */
     public static final List<Recipe> SMELTER_WORK;

     /**
      * Reverse index from each registered recipe (by identity) to its age.
      */
     private static final Map<Recipe, Age> ageOf;

    static {
        List<Recipe> WOOD_AGE = new ArrayList<>();
        // List order is the display order within the panel. Some result names appear more than
        // once (thatch, cordage, kindling, fishMeal, compost). These are alternative recipes for
        // the same item, so a lookup by name can match several entries.
        WOOD_AGE.add(new Recipe("raft", 1, Category.TOOLS, Map.of("logBlock", 6, "stick", 8)));
        WOOD_AGE.add(new Recipe("chipboard", 1, Category.BUILDING, Map.of("stick", 4)));
        WOOD_AGE.add(new Recipe("flint", 1, Category.MATERIALS, Map.of("gravel", 3)));
        WOOD_AGE.add(new Recipe("flintAxe", 1, Category.TOOLS, Map.of("stick", 3, "flint", 2)));
        // One log yields 16 sticks. A raft therefore costs 6 logs plus half a log's worth of
        // sticks (8 of 16).
        WOOD_AGE.add(new Recipe("stick", 16, Category.MATERIALS, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("torch", 4, Category.FIRE, Map.of("stick", 1, "flint", 1)));
        WOOD_AGE.add(new Recipe("woodenPickaxe", 1, Category.TOOLS, Map.of("logBlock", 3, "stick", 2)));
        WOOD_AGE.add(new Recipe("chest", 1, Category.STATIONS, Map.of("logBlock", 4, "stick", 2)));
        WOOD_AGE.add(new Recipe("woodFoundation", 2, Category.BUILDING, Map.of("logBlock", 2)));
        WOOD_AGE.add(new Recipe("woodPost", 4, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("timberBeam", 4, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("timberFloor", 4, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("timberBrace", 4, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("timberLadder", 2, Category.BUILDING, Map.of("stick", 6, "cordage", 1)));
        WOOD_AGE.add(new Recipe("timberHalfWall", 4, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("timberWall", 2, Category.BUILDING, Map.of("logBlock", 1)));
        WOOD_AGE.add(new Recipe("slatCourse", 2, Category.BUILDING, Map.of("woodSlat", 1)));
        WOOD_AGE.add(new Recipe("timberTable", 1, Category.BUILDING, Map.of("woodPlank", 4, "stick", 4)));
        WOOD_AGE.add(new Recipe("timberBench", 1, Category.BUILDING, Map.of("woodPlank", 2, "stick", 2)));
        WOOD_AGE.add(new Recipe("timberShelf", 1, Category.BUILDING, Map.of("woodPlank", 4, "stick", 2)));
        WOOD_AGE.add(new Recipe("thatch", 2, Category.BUILDING, Map.of("straw", 2, "stick", 1)));
        // Hay gives the same 2 thatch as straw does.
        WOOD_AGE.add(new Recipe("thatch", 2, Category.BUILDING, Map.of("hay", 2, "stick", 1)));
        WOOD_AGE.add(new Recipe("thatchCourse", 2, Category.BUILDING, Map.of("thatch", 1)));
        WOOD_AGE.add(new Recipe("strawBale", 1, Category.BUILDING, Map.of("straw", 4)));
        WOOD_AGE.add(new Recipe("daubWall", 2, Category.BUILDING,
                Map.of("mudBlock", 2, "straw", 1, "stick", 2)));
        WOOD_AGE.add(new Recipe("daubPanel", 4, Category.BUILDING,
                Map.of("mudBlock", 1, "straw", 1, "stick", 2)));
        WOOD_AGE.add(new Recipe("woodStud", 4, Category.BUILDING,
                Map.of("logBlock", 1, "stick", 1)));
        WOOD_AGE.add(new Recipe("woodSpear", 1, Category.COMBAT, Map.of("logBlock", 1, "stick", 3)));
        WOOD_AGE.add(new Recipe("bowstring", 1, Category.MATERIALS, Map.of("vine", 3)));
        WOOD_AGE.add(new Recipe("cordage", 2, Category.MATERIALS, Map.of("vine", 3)));
        // Straw gives the same 2 cordage as 3 vine. Note that 3 vine spent on bowstring yields
        // only 1.
        WOOD_AGE.add(new Recipe("cordage", 2, Category.MATERIALS, Map.of("straw", 4)));
        WOOD_AGE.add(new Recipe("bow", 1, Category.COMBAT, Map.of("stick", 3, "bowstring", 1)));
        WOOD_AGE.add(new Recipe("arrow", 4, Category.COMBAT, Map.of("stick", 2, "feather", 1)));
        WOOD_AGE.add(new Recipe("kindling", 2, Category.FIRE, Map.of("stick", 2, "wool", 1)));
        // This is the plain alternative to the wool recipe above: the same sticks without wool
        // give 1 kindling instead of 2.
        WOOD_AGE.add(new Recipe("kindling", 1, Category.FIRE, Map.of("stick", 2)));
        WOOD_AGE.add(new Recipe("woodPlank", 4, Category.BUILDING, Map.of("logBlock", 2)));
        WOOD_AGE.add(new Recipe("woodDoorway", 2, Category.BUILDING, Map.of("logBlock", 2, "stick", 2)));
        WOOD_AGE.add(new Recipe("woodSlat", 4, Category.BUILDING, Map.of("logBlock", 2, "stick", 1)));
        WOOD_AGE.add(new Recipe("flintHoe", 1, Category.TOOLS, Map.of("stick", 2, "flint", 1)));
        WOOD_AGE.add(new Recipe("compost", 1, Category.MATERIALS, Map.of("ash", 2, "straw", 3)));
        WOOD_AGE.add(new Recipe("boneMeal", 2, Category.MATERIALS, Map.of("bone", 2)));
        WOOD_AGE.add(new Recipe("fishMeal", 2, Category.MATERIALS, Map.of("rawPerch", 1, "ash", 1)));
        WOOD_AGE.add(new Recipe("fishMeal", 2, Category.MATERIALS, Map.of("rawTrout", 1, "ash", 1)));
        WOOD_AGE.add(new Recipe("fishingRod", 1, Category.TOOLS,
                Map.of("stick", 4, "cordage", 2, "bone", 1)));
        WOOD_AGE.add(new Recipe("fieldJournal", 1, Category.TOOLS,
                Map.of("hide", 2, "straw", 8, "cordage", 2)));
        WOOD_AGE.add(new Recipe("compost", 1, Category.MATERIALS,
                Map.of("ash", 2, "straw", 1, "manure", 2)));
        WOOD_AGE.add(new Recipe("channel", 4, Category.BUILDING, Map.of("rockBlock", 2)));
        WOOD_AGE.add(new Recipe("waterConduit", 2, Category.BUILDING, Map.of("rockBlock", 3)));
        WOOD_AGE.add(new Recipe("spikes", 2, Category.BUILDING, Map.of("woodPlank", 1, "stick", 3)));
        WOOD_AGE.add(new Recipe("cookingRack", 1, Category.STATIONS, Map.of("stick", 4, "woodPlank", 1)));
        WOOD_AGE.add(new Recipe("sign", 2, Category.STATIONS, Map.of("woodPlank", 1, "stick", 1)));
        WOOD_AGE.add(new Recipe("fence", 3, Category.BUILDING, Map.of("woodPlank", 1, "stick", 2)));
        WOOD_AGE.add(new Recipe("trough", 1, Category.STATIONS, Map.of("woodPlank", 2, "stick", 2)));
        WOOD_AGE.add(new Recipe("bucket", 1, Category.TOOLS, Map.of("woodPlank", 3, "stick", 1)));
        WOOD_AGE.add(new Recipe("brewery", 1, Category.STATIONS, Map.of("woodPlank", 8, "stick", 4, "cordage", 2)));
        WOOD_AGE.add(new Recipe("nestBox", 1, Category.STATIONS, Map.of("woodPlank", 1, "straw", 2)));
        WOOD_AGE.add(new Recipe("stook", 1, Category.STATIONS, Map.of("stick", 3, "straw", 1)));
        WOOD_AGE.add(new Recipe("compostBin", 1, Category.STATIONS, Map.of("woodPlank", 4, "stick", 2)));
        WOOD_AGE.add(new Recipe("curd", 1, Category.MATERIALS, Map.of("milk", 3)));
        // This must happen before handRecipes() is called further down, which reads this entry.
        allRecipes.put(Age.WOOD_AGE, WOOD_AGE);

        // ─── STONE AGE ───────────────────────────────────────────────────────
        List<Recipe> STONE_AGE = new ArrayList<>();
        STONE_AGE.add(new Recipe("stonePickaxe", 1, Category.TOOLS, Map.of("rockBlock", 3, "stick", 2)));
        STONE_AGE.add(new Recipe("stoneSword", 1, Category.COMBAT, Map.of("rockBlock", 2, "stick", 1)));
        STONE_AGE.add(new Recipe("kiln", 1, Category.STATIONS, Map.of("mudBrick", 4, "rockBlock", 2)));
        STONE_AGE.add(new Recipe("smelter", 1, Category.STATIONS, Map.of("mudBrick", 6, "rockBlock", 4)));
        STONE_AGE.add(new Recipe("castingTable", 1, Category.STATIONS, Map.of("mudBrick", 2, "rockBlock", 2)));
        STONE_AGE.add(new Recipe("waterTank", 1, Category.BUILDING, Map.of("mudBrick", 3, "rockBlock", 4)));
        STONE_AGE.add(new Recipe("well", 1, Category.BUILDING, Map.of("rockBlock", 8, "mudBrick", 2, "stick", 4)));
        STONE_AGE.add(new Recipe("gypsumBlock", 1, Category.BUILDING, Map.of("gypsum", 4)));
        STONE_AGE.add(new Recipe("leatherArmor", 1, Category.ARMOUR, Map.of("hide", 4)));
        STONE_AGE.add(new Recipe("leatherHelmet", 1, Category.ARMOUR, Map.of("hide", 2)));
        STONE_AGE.add(new Recipe("leatherLeggings", 1, Category.ARMOUR, Map.of("hide", 3)));
        STONE_AGE.add(new Recipe("leatherBoots", 1, Category.ARMOUR, Map.of("hide", 2)));
        STONE_AGE.add(new Recipe("furArmor", 1, Category.ARMOUR, Map.of("wolfPelt", 4)));
        STONE_AGE.add(new Recipe("furHelmet", 1, Category.ARMOUR, Map.of("wolfPelt", 2)));
        STONE_AGE.add(new Recipe("furLeggings", 1, Category.ARMOUR, Map.of("wolfPelt", 3)));
        STONE_AGE.add(new Recipe("furBoots", 1, Category.ARMOUR, Map.of("wolfPelt", 2)));
        STONE_AGE.add(new Recipe("bearArmor", 1, Category.ARMOUR, Map.of("bearHide", 3, "wolfPelt", 2)));
        STONE_AGE.add(new Recipe("stoneHearth", 1, Category.FIRE, Map.of("rockBlock", 6, "warchiefIron", 1)));
        STONE_AGE.add(new Recipe("timberBed", 1, Category.BUILDING, Map.of("woodPlank", 6, "wool", 3, "cordage", 2)));
        allRecipes.put(Age.STONE_AGE, STONE_AGE);

        // ─── COPPER AGE ──────────────────────────────────────────────────────
        List<Recipe> COPPER_AGE = new ArrayList<>();
        COPPER_AGE.add(new Recipe("copperPickaxe", 1, Category.TOOLS,
                Map.of("copperPickHead", 1, "stick", 2, "cordage", 1)));
        COPPER_AGE.add(new Recipe("copperSword", 1, Category.COMBAT,
                Map.of("copperBladeHead", 1, "stick", 1, "cordage", 1)));
        COPPER_AGE.add(new Recipe("copperArmor", 1, Category.ARMOUR, Map.of("copperIngot", 5, "hide", 2)));
        COPPER_AGE.add(new Recipe("copperHelmet", 1, Category.ARMOUR, Map.of("copperIngot", 3, "hide", 1)));
        COPPER_AGE.add(new Recipe("copperLeggings", 1, Category.ARMOUR, Map.of("copperIngot", 4, "hide", 1)));
        COPPER_AGE.add(new Recipe("copperBoots", 1, Category.ARMOUR, Map.of("copperIngot", 2, "hide", 1)));
        COPPER_AGE.add(new Recipe("copperBrazier", 1, Category.FIRE, Map.of("copperIngot", 5, "warchiefIron", 1)));
        COPPER_AGE.add(new Recipe("cistern", 1, Category.BUILDING,
                Map.of("copperIngot", 4, "mudBrick", 4, "rockBlock", 4)));
        COPPER_AGE.add(new Recipe("shears", 1, Category.TOOLS,
                Map.of("copperIngot", 2, "stick", 1)));
        COPPER_AGE.add(new Recipe("sickle", 1, Category.TOOLS,
                Map.of("copperIngot", 1, "stick", 1)));
        COPPER_AGE.add(new Recipe("lantern", 1, Category.FIRE,
                Map.of("copperIngot", 2, "stick", 2, "torch", 1)));
        allRecipes.put(Age.COPPER_AGE, COPPER_AGE);

        // ─── BRONZE AGE ──────────────────────────────────────────────────────
        List<Recipe> BRONZE_AGE = new ArrayList<>();
        BRONZE_AGE.add(new Recipe("bronzePickaxe", 1, Category.TOOLS,
                Map.of("bronzePickHead", 1, "stick", 2, "cordage", 1)));
        BRONZE_AGE.add(new Recipe("bronzeSword", 1, Category.COMBAT,
                Map.of("bronzeBladeHead", 1, "stick", 1, "cordage", 1)));
        BRONZE_AGE.add(new Recipe("bronzeAxe", 1, Category.TOOLS,
                Map.of("bronzeAxeHead", 1, "stick", 2, "cordage", 1)));
        BRONZE_AGE.add(new Recipe("bronzeArmor", 1, Category.ARMOUR, Map.of("bronzeIngot", 5, "hide", 2)));
        BRONZE_AGE.add(new Recipe("bronzeHelmet", 1, Category.ARMOUR, Map.of("bronzeIngot", 3, "hide", 1)));
        BRONZE_AGE.add(new Recipe("bronzeLeggings", 1, Category.ARMOUR, Map.of("bronzeIngot", 4, "hide", 1)));
        BRONZE_AGE.add(new Recipe("bronzeBoots", 1, Category.ARMOUR, Map.of("bronzeIngot", 2, "hide", 1)));
        allRecipes.put(Age.BRONZE_AGE, BRONZE_AGE);

        // ─── IRON AGE ────────────────────────────────────────────────────────
        List<Recipe> IRON_AGE = new ArrayList<>();
        // The boat is an iron-age recipe, yet it also consumes wood-age planks and sticks: 16
        // planks come from 8 logs at 4 planks per 2 logs.
        IRON_AGE.add(new Recipe("boat", 1, Category.TOOLS,
                Map.of("woodPlank", 16, "ironIngot", 4, "stick", 4)));
        IRON_AGE.add(new Recipe("ironPickaxe", 1, Category.TOOLS,
                Map.of("ironPickHead", 1, "stick", 2, "cordage", 1)));
        IRON_AGE.add(new Recipe("ironAxe", 1, Category.TOOLS,
                Map.of("ironAxeHead", 1, "stick", 2, "cordage", 1)));
        IRON_AGE.add(new Recipe("ironSword", 1, Category.COMBAT,
                Map.of("ironBladeHead", 1, "stick", 1, "cordage", 1)));
        // bone-hafted variants of the same heads
        IRON_AGE.add(new Recipe("ironPickaxeBone", 1, Category.TOOLS,
                Map.of("ironPickHead", 1, "bone", 2, "cordage", 1)));
        IRON_AGE.add(new Recipe("ironAxeBone", 1, Category.TOOLS,
                Map.of("ironAxeHead", 1, "bone", 2, "cordage", 1)));
        IRON_AGE.add(new Recipe("ironSwordBone", 1, Category.COMBAT,
                Map.of("ironBladeHead", 1, "bone", 1, "cordage", 1)));
        allRecipes.put(Age.IRON_AGE, IRON_AGE);

        // ─── STEEL AGE ──────────────────────────────────────────────────────
        List<Recipe> STEEL_AGE = new ArrayList<>();
        STEEL_AGE.add(new Recipe("steelPickaxe", 1, Category.TOOLS,
                Map.of("steelPickHead", 1, "stick", 2, "cordage", 1)));
        STEEL_AGE.add(new Recipe("steelAxe", 1, Category.TOOLS,
                Map.of("steelAxeHead", 1, "stick", 2, "cordage", 1)));
        STEEL_AGE.add(new Recipe("steelSword", 1, Category.COMBAT,
                Map.of("steelBladeHead", 1, "stick", 1, "cordage", 1)));
        // bone-hafted variants, as in the Iron Age
        STEEL_AGE.add(new Recipe("steelPickaxeBone", 1, Category.TOOLS,
                Map.of("steelPickHead", 1, "bone", 2, "cordage", 1)));
        STEEL_AGE.add(new Recipe("steelAxeBone", 1, Category.TOOLS,
                Map.of("steelAxeHead", 1, "bone", 2, "cordage", 1)));
        STEEL_AGE.add(new Recipe("steelSwordBone", 1, Category.COMBAT,
                Map.of("steelBladeHead", 1, "bone", 1, "cordage", 1)));
        allRecipes.put(Age.STEEL_AGE, STEEL_AGE);

        // Must run after the wood-age list is put into allRecipes, since handRecipes reads it
        // back. Moving this line above that put makes the static initialiser fail.
        HAND_WORK = handRecipes();

        // ─── KILN WORK ──────────────────────────────────────────────────────
        KILN_WORK = List.of(
                new Recipe("mudBrick", 2, Category.MATERIALS, Map.of("mudBlock", 3)),
                new Recipe("glassBlock", 1, Category.MATERIALS, Map.of("sandBlock", 3, "coalOreBlock", 1)),
                new Recipe("pickCast", 1, Category.MATERIALS, Map.of("gypsum", 3, "stick", 1)),
                new Recipe("bladeCast", 1, Category.MATERIALS, Map.of("gypsum", 2, "stick", 1)),
                new Recipe("axeCast", 1, Category.MATERIALS, Map.of("gypsum", 3, "stick", 1)),
                new Recipe("refractoryPickCast", 1, Category.MATERIALS,
                        Map.of("gypsum", 3, "quartz", 2, "stick", 1)),
                new Recipe("refractoryBladeCast", 1, Category.MATERIALS,
                        Map.of("gypsum", 2, "quartz", 2, "stick", 1)),
                new Recipe("refractoryAxeCast", 1, Category.MATERIALS,
                        Map.of("gypsum", 3, "quartz", 2, "stick", 1)),
                new Recipe("ingotCast", 1, Category.MATERIALS, Map.of("gypsum", 2, "stick", 1)),
                new Recipe("refractoryIngotCast", 1, Category.MATERIALS,
                        Map.of("gypsum", 2, "quartz", 2, "stick", 1)));

        // ─── SMELTER WORK ───────────────────────────────────────────────────
        SMELTER_WORK = List.of(
        );

        // Reverse index for ageOf(); identity keys match getRecipesForAge's references.
        ageOf = new IdentityHashMap<>();
        // Only the per-age lists are indexed, so kiln recipes get no age and ageOf returns null
        // for them. HAND_WORK holds the same objects as the wood-age list, so its recipes map to
        // WOOD_AGE. HashMap iteration order does not matter because each recipe object sits in
        // exactly one age list.
        for (Map.Entry<Age, List<Recipe>> e : allRecipes.entrySet()) {
            for (Recipe r : e.getValue()) ageOf.put(r, e.getKey());
        }
    }

    /**
     * The hand-craftable subset of the wood-age recipes, selected by result
     * name, in wood-age order.
     */
    private static List<Recipe> handRecipes() {
        // Matching is by result name, so every wood-age recipe with one of these names is taken.
        // That includes both kindling recipes, which gives five recipes from four names:
        // chipboard, flint, torch, kindling with wool, then plain kindling.
        final Set<String> byHand = Set.of("chipboard", "flint", "torch", "kindling");
        List<Recipe> out = new ArrayList<>();
        for (Recipe r : allRecipes.get(Age.WOOD_AGE)) {
            if (byHand.contains(r.resultItemName)) {
                out.add(r);
            }
        }
        // The result is an unmodifiable copy, so HAND_WORK cannot be changed through the public
        // field.
        return List.copyOf(out);
    }

    /**
     * Which station the given result is made at, or {@code null} if none.
     *
     * <p>Barley beer belongs to the brewery; kiln and smelter membership is by
     * their recipe lists; any ingot known to {@link MetalSpec} and any item
     * ending in "Head" belongs to the smelter.
     *
     * @param resultName the result item name
     * @return the station name, or {@code null} if the result needs no station
     */
    public static String stationForResult(String resultName) {
        // The checks run in order, and the first match wins. Barley beer is tested before the
        // lists, and a name in both the kiln and smelter lists resolves to the kiln.
        if ("barleyBeer".equals(resultName)) return "brewery";
        if (KILN_WORK.stream().anyMatch(r -> r.resultItemName.equals(resultName))) return "kiln";
        if (SMELTER_WORK.stream().anyMatch(r -> r.resultItemName.equals(resultName))) return "smelter";
        // Any name ending in the case-sensitive suffix "Head" counts as smelter output, for
        // example "copperPickHead" or "ironBladeHead", even though it is not in SMELTER_WORK.
        if (mygame.foundry.MetalSpec.byIngot(resultName) != null
                || (resultName != null && resultName.endsWith("Head"))) return "smelter";
        return null;
    }

    /**
     * Returns every {@link Recipe} available at the specified {@link Age}.
     *
     * @param age the technology age to query
     * @return the recipes of that age; empty for unknown ages
     */
    public static List<Recipe> getRecipesForAge(Age age) {
        // Every age is registered in the static block, so the empty default is only reached for a
        // null age. The list returned is the same one ageOf was indexed from, so identity lookups
        // on its elements succeed.
        return allRecipes.getOrDefault(age, Collections.emptyList());
    }

    /**
     * The {@link Age} a recipe belongs to.
     *
     * @param recipe any registered recipe (identity lookup)
     * @return the recipe's age, or {@code null} if it isn't a registered recipe
     */
    public static Age ageOf(Recipe recipe) {
        // The lookup is by reference. A new Recipe with the same contents as a registered one
        // returns null, as do kiln recipes.
        return ageOf.get(recipe);
    }

    /**
     * Returns every recipe across all ages that is of the given {@link Category},
     * in age order.
     */
    public static List<Recipe> getRecipesForCategory(Category category) {
        List<Recipe> out = new java.util.ArrayList<>();
        // Ages are visited in declaration order, so results come out grouped from WOOD_AGE to
        // STEEL_AGE. Within each age they keep list order.
        for (Age age : Age.values()) {
            for (Recipe r : getRecipesForAge(age)) {
                // Category is never null on a recipe, so passing null returns an empty list. Each
                // call builds a new list.
                if (r.category == category) out.add(r);
            }
        }
        return out;
    }
}
