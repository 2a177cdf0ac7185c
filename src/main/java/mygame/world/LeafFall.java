package mygame.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the leaves that lose their support when logs are removed.
 *
 * <p>A leaf is held by wood if a log lies within {@link #SUPPORT_RADIUS} of it
 * on every axis. So removing one log often frees nothing, because the other
 * logs of the trunk and limbs still hold the canopy.
 *
 * <p>The caller supplies a {@link Canopy} reader over whatever world holds the
 * blocks, and gets back the leaf cells that lost their last support.
 */
public final class LeafFall {

    /** Radius, per axis, within which a log props a leaf up. */
    public static final int SUPPORT_RADIUS = 3;

    /** Read access to the canopy at a world cell. */
    public interface Canopy {
        boolean isLeaf(int x, int y, int z);
        /** Wood of any kind. */
        boolean isLog(int x, int y, int z);
    }

    /** An integer world cell. */
    public record Cell(int x, int y, int z) {}

    private LeafFall() {}

    /** Leaf cells left unsupported when the log at (logX, logY, logZ) is broken. */
    public static List<Cell> unsupportedAfterRemoving(int logX, int logY, int logZ, Canopy world) {
        return unsupportedAfterRemoving(List.of(new Cell(logX, logY, logZ)), world);
    }

    /**
     * Leaf cells left unsupported once the given log positions are all gone.
     * {@code removed} names the logs so they are not counted as support, even
     * if the {@link Canopy} still reports them.
     */
    public static List<Cell> unsupportedAfterRemoving(Collection<Cell> removed, Canopy world) {
        // Copying into a hash set collapses duplicate positions, so each removed log is scanned
        // once, and it keeps the per-cell lookups in hasSupport cheap.
        Set<Cell> gone = new HashSet<>(removed);
        // Insertion order is the order leaves were first found. A leaf reached from two removed
        // logs is listed once.
        Set<Cell> falling = new LinkedHashSet<>();

        // Only leaves near a removed log can have lost their support.
        for (Cell log : gone) {
            // Only the 7 by 7 by 7 cube around each removed log is scanned. A leaf further than 3
            // on any axis from every removed log is never examined.
            for (int dx = -SUPPORT_RADIUS; dx <= SUPPORT_RADIUS; dx++) {
                for (int dy = -SUPPORT_RADIUS; dy <= SUPPORT_RADIUS; dy++) {
                    for (int dz = -SUPPORT_RADIUS; dz <= SUPPORT_RADIUS; dz++) {
                        int x = log.x() + dx, y = log.y() + dy, z = log.z() + dz;
                        // Cells below y 0 are skipped without asking the Canopy.
                        if (y < 0 || !world.isLeaf(x, y, z)) continue;
                        Cell leaf = new Cell(x, y, z);
                        // A leaf already found falling is not tested again. A supported leaf may
                        // be tested again from another removed log.
                        if (falling.contains(leaf)) continue;
                        if (!hasSupport(x, y, z, gone, world)) falling.add(leaf);
                    }
                }
            }
        }
        return new ArrayList<>(falling);
    }

    /**
     * Scans up to 343 cells around the leaf and stops at the first log. A position in gone never
     * counts, even when the Canopy still reports a log there.
     */
    private static boolean hasSupport(int leafX, int leafY, int leafZ, Set<Cell> gone, Canopy world) {
        for (int dx = -SUPPORT_RADIUS; dx <= SUPPORT_RADIUS; dx++) {
            for (int dy = -SUPPORT_RADIUS; dy <= SUPPORT_RADIUS; dy++) {
                for (int dz = -SUPPORT_RADIUS; dz <= SUPPORT_RADIUS; dz++) {
                    int x = leafX + dx, y = leafY + dy, z = leafZ + dz;
                    if (y < 0 || gone.contains(new Cell(x, y, z))) continue;
                    if (world.isLog(x, y, z)) return true;
                }
            }
        }
        return false;
    }
}
