/*
 * `floorMod` keeps the variation in 0..3 even for negatives (−1 gives 3); pinespire steps by two,
 * giving 18 to 24.
 */
package mygame.forestry;

/** Deterministic full heights of the six tree species. */
public final class TreeMaturity {
    private TreeMaturity() { }

    public static int height(String species, int variation) {
        int v = Math.floorMod(variation, 4);
        return switch (species) {
            case "ASH" -> 11 + v;
            case "SILVERBIRCH" -> 13 + v;
            case "PINESPIRE" -> 18 + v * 2;
            case "REDBARK" -> 18 + v;
            case "WILLOWBIND" -> 10 + v;
            case "DEADFALL" -> 3 + v;
            default -> throw new IllegalArgumentException("Unknown tree species: " + species);
        };
    }
}
