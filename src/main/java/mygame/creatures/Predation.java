package mygame.creatures;

import mygame.items.Item;

/** Classifies edible meat for predators. */
public final class Predation {
    private Predation() {
    }

    /** Raw meat any predator may eat. */
    public static boolean isMeat(Item item) {
        if (item == null) return false;
        // Matching is on the exact name string. Any other name, including a different case, is not
        // meat.
        return switch (item.getName()) {
            case "mutton", "rawBoarMeat", "rawBearMeat", "rawWolfMeat", "rawChicken", "rawFowl",
                    "beef", "rawPerch", "rawTrout" -> true;
            default -> false;
        };
    }
}
