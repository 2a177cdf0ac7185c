package mygame.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds vines left without support after logs are removed. A vine falls only
 * when no remaining log sits beside it at its own height.
 */
public final class VineFall {
    private static final int[] FACE_DX = {-1, 1, 0, 0};
    private static final int[] FACE_DZ = {0, 0, -1, 1};

    private VineFall() {}

    /** Narrow world view used by the vine check. */
    public interface Bark {
        boolean isLog(int x, int y, int z);
        boolean isVine(int x, int y, int z);
    }

    /**
     * Vine cells beside the {@code removed} cells that no longer touch any
     * log, in discovery order and without duplicates.
     */
    public static List<LeafFall.Cell> loosedBy(Collection<LeafFall.Cell> removed, Bark world) {
        Set<LeafFall.Cell> gone = new HashSet<>(removed);
        Set<LeafFall.Cell> falling = new LinkedHashSet<>();
        for (LeafFall.Cell log : gone) {
            for (int f = 0; f < FACE_DX.length; f++) {
                int x = log.x() + FACE_DX[f];
                int y = log.y();
                int z = log.z() + FACE_DZ[f];
                // Only same-height horizontal neighbours of a removed log are looked at. Cells
                // below y 0 are never queried.
                if (y < 0 || !world.isVine(x, y, z)) continue;
                LeafFall.Cell vine = new LeafFall.Cell(x, y, z);
                // Skipping vines already collected stops them being re-checked and added twice.
                // Removed cells count as gone even if the world still reports a log there, so this
                // works before or after the world is edited.
                if (falling.contains(vine) || stillHasBark(vine, gone, world)) continue;
                falling.add(vine);
            }
        }
        // The copy keeps the LinkedHashSet's discovery order.
        return new ArrayList<>(falling);
    }

    private static boolean stillHasBark(LeafFall.Cell vine, Set<LeafFall.Cell> gone, Bark world) {
        for (int f = 0; f < FACE_DX.length; f++) {
            int x = vine.x() + FACE_DX[f];
            int z = vine.z() + FACE_DZ[f];
            LeafFall.Cell side = new LeafFall.Cell(x, vine.y(), z);
            // A neighbour counts as support only if it is a log and is not in the removed set.
            if (!gone.contains(side) && world.isLog(x, vine.y(), z)) return true;
        }
        return false;
    }
}
