package mygame.creatures;

import java.util.List;

import mygame.ring.Beast;

/**
 * Where a boss is seated: its Beast, its anchor position, whether it lies
 * underground, and the braziers the seat requires.
 */
public record BossSeat(
    Beast beast,
    int x, int y, int z,
    // True when the seat lies underground.
    boolean underground,
    // The braziers this seat requires, as coordinate arrays.
    List<int[]> braziers,
    // Height thresholds; both default to Integer.MAX_VALUE.
    int lightBelowY, int wakeBelowY) {
    
    /**
     * This is the seat without height thresholds.
     */
    public BossSeat(
            Beast beast,
            int x,
            int y,
            int z,
            boolean underground,
            List<int[]> braziers) {
        // Both thresholds get Integer.MAX_VALUE, so every y except Integer.MAX_VALUE itself lies
        // below them.
        this(beast, x, y, z, underground, braziers, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * True when y is negative: the floor is only resolved when the boss wakes.
     */
    public boolean floorIsResolvedAtWake() { return y < 0; }
}
