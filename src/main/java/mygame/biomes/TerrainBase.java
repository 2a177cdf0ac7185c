package mygame.biomes;

import mygame.util.OpenSimplexNoise;

/**
 * Shared smooth-terrain foundation. Every biome's surface derives from this
 * height field, and each biome adds only a light surface character on top of it.
 */
public final class TerrainBase {

    private TerrainBase() {}

    /** Scale applied to raw noise before clamping it to [-1, 1]. */
    public static final double NOISE_NORM = 1.0;

    public static double norm(double n) {
        // With NOISE_NORM at 1.0, this only clamps to [-1, 1].
        return Math.max(-1.0, Math.min(1.0, n * NOISE_NORM));
    }

    /**
     * The shared height field at (wx, wz): a gentle continental base plus
     * low-amplitude rolling hills and a touch of detail.
     */
    public static double sharedHeight(int wx, int wz, OpenSimplexNoise n) {
        double base  = norm(n.eval(wx * 0.0040, 0, wz * 0.0040)) * 12;  // gentle uniform plains
        double hills = norm(n.eval(wx * 0.0150, 100, wz * 0.0150)) * 6; // broad rolling hills
        double rough = norm(n.eval(wx * 0.0500, 200, wz * 0.0500)) * 2; // a touch of detail
        // Before the shelf, h spans 0..40, which is 20 ± 12 ± 6 ± 2.
        double h = 20 + base + hills + rough;
        // A raised shelf around (0, -3): the ground is floored at 14.5 in the centre,
        // falling to 12 at the radius of 28.
        double dx = wx - 0;
        double dz = wz - -3;
        double plazaDist = Math.sqrt(dx * dx + dz * dz);
        if (plazaDist < 28.0) {
            double plaza = 14.5 - plazaDist / 28.0 * 2.5;
            // max only ever raises ground. At distance 14 the floor is 14.5 - 0.5 * 2.5 = 13.25.
            h = Math.max(h, plaza);
        }
        return h;
    }

    /** Clamp a float height to the legal column range. */
    public static int clampHeight(double h) {
        // The range is 4..46, and the cast truncates, so 13.9 becomes 13.
        return (int) Math.max(4, Math.min(h, 46));
    }
}
