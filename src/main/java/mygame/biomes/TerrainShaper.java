package mygame.biomes;

import mygame.objectGenerators.ColdmouthChamberGenerator;
import mygame.objectGenerators.FortGenerator;
import mygame.objectGenerators.GildedShrineGenerator;
import mygame.objectGenerators.StoneTempleGenerator;
import mygame.objectGenerators.WrightSteadGenerator;
import mygame.util.SmoothNoise;

/**
 * Maps {@link SmoothNoise} fields into terrain heights and the desert decision.
 * A large-scale region value sets the continental bands; per-column dithering keeps
 * desert edges from reading as clean outlines. Structure sites get plateaus or
 * raised shelves so they sit on predictable ground.
 */
public final class TerrainShaper {
    private final SmoothNoise n;

    /**
     * Each channel picks an independent field out of the one seeded noise.
     */
    private static final int CH_REGION=0, CH_HILLS=1, CH_DUNES=2, CH_DETAIL=3, CH_DITHER=4;

    /** Centres of the structures whose ground is shaped here. */
    private final int steadX, steadZ, templeX, templeZ;
    private final int fortX, fortZ, mouthX, mouthZ, shrineX, shrineZ;

    public TerrainShaper(long seed) {
        this.n = new SmoothNoise(seed);
        int[] stead = WrightSteadGenerator.steadCenter(seed);
        this.steadX = stead[0]; this.steadZ = stead[1];
        int[] temple = StoneTempleGenerator.templeCenter(seed);
        this.templeX = temple[0]; this.templeZ = temple[1];
        int[] fort = FortGenerator.fortCenter(seed);
        this.fortX = fort[0]; this.fortZ = fort[1];
        int[] mouth = ColdmouthChamberGenerator.mouthAt(seed);
        this.mouthX = mouth[0]; this.mouthZ = mouth[1];
        int[] shrine = GildedShrineGenerator.shrineCenter(seed);
        this.shrineX = shrine[0]; this.shrineZ = shrine[1];
    }

    /** Raw region value at a world column (used for biome masking). */
    public double regionValue(int wx, int wz) {
        return n.noise(wx * 0.0025, wz * 0.0025, CH_REGION); // large-scale zones
    }

    /** Terrain height at world (wx, wz). */
    public int height(int wx, int wz) {
        double r = regionValue(wx, wz);
        // For results to match, the three-argument overload must receive this same column's
        // regionValue.
        return height(wx, wz, r);
    }

    /** Height with the region value precomputed so callers building a grid don't sample it twice. */
    public int height(int wx, int wz, double r) {
        // Continental bands from the region value: ocean floor -> coastal plain -> plain -> highland.
        double base = 9.0
            + 5.0  * smoothstep(-0.55, -0.30, r)   // transition out of deep ocean
            + 4.0  * smoothstep(-0.20,  0.10, r)   // coastal shelf
            + 14.0 * smoothstep( 0.15,  0.50, r);  // highlands

        // Detail noise, damped at low region values so the lowlands stay gentle.
        double hillMask = 0.15 + 0.85 * smoothstep(0.0, 0.35, r);
        double hills = n.noise(wx * 0.015, wz * 0.015, CH_HILLS) * 8.0 * hillMask;
        double duneMask = 1.0 - smoothstep(-0.25, -0.05, r);   // dunes on the drier side
        double dunes = n.noise(wx * 0.020, wz * 0.020, CH_DUNES) * 2.0 * duneMask;
        double detail = n.noise(wx * 0.050, wz * 0.050, CH_DETAIL) * 1.2;

        // base runs from 9 (r <= -0.55) to 32 (r >= 0.5). hillMask runs from 0.15 (r <= 0) to 1 (r
        // >= 0.35). duneMask runs from 1 (r <= -0.25) to 0 (r >= -0.05).
        double h = base + hills + dunes + detail;

        // Plateaus: flat inside the radius, blending out to natural terrain.
        h = plateau(h, wx - fortX, wz - fortZ, 17, 16, 16);
        h = plateau(h, wx - mouthX, wz - mouthZ, 6, 16, 16);

        // Raised shelf around (0, -3): floored at 14.5 in the centre, 12 at the rim.
        double dx = wx - 0;
        // This is the same shelf as in TerrainBase.sharedHeight. Its 14.5 peak stays below the
        // plateau target of 16.
        double dz = wz - -3;
        double plazaDist = Math.sqrt(dx * dx + dz * dz);
        if (plazaDist < 28.0) {
            double terrace = 14.5 - plazaDist / 28.0 * 2.5;
            h = Math.max(h, terrace);
        }

        // Wright stead shelf: an above-only floor around the stead centre.
        double sdx = wx - steadX, sdz = wz - steadZ;
        double steadDist = Math.sqrt(sdx * sdx + sdz * sdz);
        if (steadDist < 24.0) {
            double stead = 14.5 - steadDist / 24.0 * 2.5;
            h = Math.max(h, stead);
        }

        // Stone temple shelf.
        double tdx = wx - templeX, tdz = wz - templeZ;
        double templeDist = Math.sqrt(tdx * tdx + tdz * tdz);
        if (templeDist < 24.0) {
            double temple = 14.5 - templeDist / 24.0 * 2.5;
            h = Math.max(h, temple);
        }

        // Gilded shrine shelf.
        double gdx = wx - shrineX, gdz = wz - shrineZ;
        double shrineDist = Math.sqrt(gdx * gdx + gdz * gdz);
        if (shrineDist < 20.0) {
            double shrine = 14.5 - shrineDist / 20.0 * 2.5;
            h = Math.max(h, shrine);
        }

        return TerrainBase.clampHeight(h);
    }

    /** Hard plateau at `target` inside `radius`, smoothly blending back to `h`. */
    public static double plateau(double h, double dx, double dz, int radius, int blend, int target) {
        double d = Math.sqrt(dx * dx + dz * dz);
        // The edge d == radius counts as inside.
        if (d <= radius) return target;
        if (d < radius + blend) {
            // t runs from 0 at the radius to 1 at radius + blend. For radius 17, blend 16 and d
            // 25, t is 0.5, so h 24 becomes 20. With blend 0 this branch is never reached, so it
            // never divides by zero.
            double t = (d - radius) / blend;
            return target + (h - target) * t;
        }
        return h;
    }

    /** True if this column should read as desert. */
    public boolean isDesert(int wx, int wz) {
        double r = regionValue(wx, wz);
        return isDesert(wx, wz, r);
    }

    /** Biome decision with the region value precomputed. */
    public boolean isDesert(int wx, int wz, double r) {
        // Large-scale zones plus a small dither keep the desert edge from reading
        // as a clean outline.
        double ecotone = n.noise(wx * 0.060, wz * 0.060, CH_DITHER) * 0.05;
        // A column is desert where r < -0.12 - ecotone, so the dither shifts the edge by 0.05
        // times the noise value. The -0.12 threshold sits inside the duneMask ramp.
        return r + ecotone < -0.12;
    }

    private static double smoothstep(double a, double b, double x) {
        // a must differ from b. With equal bounds, x == a gives 0/0, which is NaN.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        // 3t² - 2t³ is 0 and 1 at the ends and 0.5 at t = 0.5, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }
}
