/*
 * Maps the crafting age and three story flags to one fixed hint from Step, through a stateless
 * static choice. A null age counts as WOOD_AGE, the only age that splits three ways on the flags.
 * STEEL_AGE splits on whether the last page was read, and every other age maps to a single step.
 */
package mygame.lore;

import mygame.crafting.CraftingRecipes;

/**
 * Picks the next short hint from the crafting age and a few story flags.
 */
final class ProgressionGuidance {

    /**
     * Each constant holds its finished hint text, returned by text().
     */
    enum Step {
        FIRST_EDGE("Gather sticks and gravel. Knap flint by hand, then bind an axe. "
                + "Kindling, sticks and a flint strike make your first fire. - M."),
        FIND_WRIGHT("Your edge opens timber. Follow the long trodden path to the "
                + "wright's stead; ask him for her bench, and bring it home. - M."),
        FIRST_PICK("The bench is yours now. Shape a wooden pick from timber and "
                + "sticks; it opens stone, and stone makes the next edge. - M."),
        FIRST_COPPER("A stone pick opens copper. The kiln fires brick and casts; "
                + "the smelter melts ore with coal. Pour an ingot at a casting "
                + "table. - M."),
        FIRST_BRONZE("Copper tools take poured heads, handles and cordage. Take "
                + "a copper pick to the dunes for tin; alloy its ingots with "
                + "copper in the smelter. - M."),
        FIRST_IRON("A bronze pick opens the deep iron seams. Smelt the ore, "
                + "pour ingots and tool heads, then build the equipment for a "
                + "longer journey. - M."),
        FIRST_STEEL("Iron opens quartz and nickel. Fire refractory casts in the "
                + "kiln; alloy iron and nickel in the smelter, then pour steel "
                + "at the table. - M."),
        LAST_CAMP("Steel opens silver. Follow her pages to the last camp: her "
                + "pack holds a gilded gem. Set it on open ground when you are "
                + "ready to call the Colossus. - M."),
        ANOTHER_COLOSSUS("The wanderer keeps another way to call it: four silver "
                + "ingots and two rot hearts for a gilded gem. Carry it to open "
                + "ground when you are ready. - M.");

        private final String text;
        Step(String text) { this.text = text; }
        String text() { return text; }
    }

    private ProgressionGuidance() {}

    static Step next(CraftingRecipes.Age age, boolean learnedEdge,
                     boolean benchGiven, boolean lastPageRead) {
        // This switch expression has no default, so the compiler demands a case for every Age
        // constant; adding an age means adding a case here.
        return switch (age == null ? CraftingRecipes.Age.WOOD_AGE : age) {
            // benchGiven is checked first and wins even when learnedEdge is false: (WOOD_AGE,
            // false, true, false) gives FIRST_PICK, while (WOOD_AGE, true, false, false) gives
            // FIND_WRIGHT.
            case WOOD_AGE -> benchGiven ? Step.FIRST_PICK
                    : learnedEdge ? Step.FIND_WRIGHT : Step.FIRST_EDGE;
            case STONE_AGE -> Step.FIRST_COPPER;
            case COPPER_AGE -> Step.FIRST_BRONZE;
            case BRONZE_AGE -> Step.FIRST_IRON;
            case IRON_AGE -> Step.FIRST_STEEL;
            // Once the last page is read, the steel-age hint moves from the camp's gem to the
            // other way of getting one.
            case STEEL_AGE -> lastPageRead ? Step.ANOTHER_COLOSSUS : Step.LAST_CAMP;
        };
    }
}
