package mygame.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pure respawn-candidate math; callers decide what terrain and safety checks make a candidate usable. */
public final class RandomRespawn {
    public static final int MIN_RADIUS = 200;
    public static final int MAX_RADIUS = 400;

    /**
     * The golden angle, about 137.5°, spreads successive candidates around the circle without
     * repeating.
     */
    private static final double ANGULAR_STRIDE = Math.PI * (3 - Math.sqrt(5));
    private static final double ANGLE_JITTER = Math.toRadians(5);
    private static final double RADIUS_INSET = 1;

    private RandomRespawn() {
    }

    /**
     * Returns deterministic points inside [{@value #MIN_RADIUS}, {@value #MAX_RADIUS}) around
     * the death position. Angles advance by the golden angle with ±5° jitter; radii follow a
     * jittered base-2 van der Corput sequence.
     */
    public static List<int[]> candidates(long seed, int deathX, int deathZ, int count) {
        List<int[]> out = new ArrayList<>(Math.max(0, count));
        if (count <= 0) {
            return out;
        }
        // The same seed and death position always give the same list.
        Random rand = new Random(mix(seed, deathX, deathZ));
        double angle = rand.nextDouble() * Math.PI * 2;
        // The one-unit inset at each end keeps radii in [201, 399): span = 400 - 200 - 2 = 198.
        double span = MAX_RADIUS - MIN_RADIUS - 2 * RADIUS_INSET;
        for (int i = 0; i < count; i++) {
            double aimed = angle + (rand.nextDouble() * 2 - 1) * ANGLE_JITTER;
            double radius = radiusAt(i, span, rand.nextDouble());
            int x = deathX + (int) Math.round(Math.cos(aimed) * radius);
            int z = deathZ + (int) Math.round(Math.sin(aimed) * radius);
            out.add(new int[]{x, z});
            angle += ANGULAR_STRIDE;
        }
        return out;
    }

    /**
     * Radius for candidate {@code i}: the base-2 radical inverse of {@code i + 1}, jittered
     * within its stratum and wrapped into [0, 1), scaled across {@code span} past the inner inset.
     */
    static double radiusAt(int i, double span, double jitter) {
        // steps is twice the largest power of two not above i + 1. For i = 2: n = 3, steps = 4,
        // inverse = 0.75, so t falls in [0.75, 1).
        int steps = Integer.highestOneBit(Math.max(1, i + 1)) * 2;
        double cell = 1 / (double) steps;
        double t = radicalInverse2(i + 1) + jitter * cell;
        if (t >= 1) {
            t -= 1;
        }
        return MIN_RADIUS + 1 + t * span;
    }

    /**
     * Mirrors n's bits about the binary point: 6 = 110b gives 0.011b = 0.375. Read as unsigned so
     * negative n uses all 32 bits.
     */
    static double radicalInverse2(int n) {
        long bits = Integer.toUnsignedLong(n);
        double out = 0;
        double f = 0.5;
        while (bits > 0) {
            out += (bits & 1L) * f;
            bits >>>= 1;
            f *= 0.5;
        }
        return out;
    }

    public static double distanceFromDeath(int deathX, int deathZ, int[] candidate) {
        if (candidate == null || candidate.length < 2) {
            throw new IllegalArgumentException("candidate must be {x, z}");
        }
        // Subtracting in double avoids int overflow for far-apart coordinates.
        return Math.hypot((double) candidate[0] - deathX, (double) candidate[1] - deathZ);
    }

    /** Mixes the seed and death position with a SplitMix64-style finalizer. */
    private static long mix(long seed, int deathX, int deathZ) {
        long h = seed;
        h ^= (long) deathX * 0x9E3779B97F4A7C15L;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= (long) deathZ * 0xC2B2AE3D27D4EB4FL;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
