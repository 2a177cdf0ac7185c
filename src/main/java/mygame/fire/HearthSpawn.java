package mygame.fire;

/**
 * Where the player may stand beside a hearth: the first standable cell around it, never the
 * hearth cell itself.
 */
public final class HearthSpawn {

    private HearthSpawn() {}

    /** [dx, dy, dz] offsets around the hearth, edges before corners. */
    private static final int[][] RING = {
        {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
        {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
    };

    /** Same level first, then one up, then one down. */
    private static final int[] LEVELS = {0, 1, -1};

    /**
     * The first feet cell that clears, from a hearth at {@code (hx, hy, hz)}; null when none does
     * or {@code standable} is null.
     */
    public static int[] beside(int hx, int hy, int hz, Standable standable) {
        if (standable == null) return null;
        // The level loop is outermost, so every same-level cell, corners included, wins over any
        // cell one up. The cells straight above and below the hearth are never tried.
        for (int dy : LEVELS) {
            for (int[] d : RING) {
                int x = hx + d[0], y = hy + dy, z = hz + d[2];
                // A fresh array is returned each call, ordered x, y, z.
                if (standable.test(x, y, z)) return new int[] {x, y, z};
            }
        }
        return null;
    }

    /** Whether the player can stand with feet in the given cell. */
    @FunctionalInterface
    public interface Standable {
        boolean test(int x, int y, int z);
    }
}
