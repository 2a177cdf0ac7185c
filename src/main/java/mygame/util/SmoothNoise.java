/*
 * Produces seeded 2D gradient noise: each integer lattice corner gets a hashed gradient, and
 * noise() blends the four corners around a point with a smooth fade curve.
 */
package mygame.util;

public final class SmoothNoise {
    private final long seed;

    public SmoothNoise(long seed) { this.seed = seed; }

    public double noise(double x, double z, int channel) {
        // floor before the cast keeps negative coordinates in the right cell: x = -0.25 gives x0 =
        // -1 and fx = 0.75.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double u = fade(fx), v = fade(fz);
        double n00 = grad(x0, z0, channel, fx, fz);
        double n10 = grad(x0 + 1, z0, channel, fx - 1, fz);
        double n01 = grad(x0, z0 + 1, channel, fx, fz - 1);
        double n11 = grad(x0 + 1, z0 + 1, channel, fx - 1, fz - 1);
        double nx0 = n00 + u * (n10 - n00), nx1 = n01 + u * (n11 - n01);
        double n = nx0 + v * (nx1 - nx0);
        return n * 1.41421356;
    }

    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    private double grad(int ix, int iz, int channel, double dx, double dz) {
        long h = seed;
        h ^= ix * 0x9E3779B97F4A7C15L;
        h ^= iz * 0xC2B2AE3D27D4EB4FL;
        h ^= channel * 0x165667B19E3775F9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL; h ^= h >>> 31;
        double d = 0.70710678;
        // The low three bits pick one of eight directions; the diagonals are scaled by 0.70710678
        // so all eight have length 1.
        return switch ((int) (h & 7)) {
            case 0 -> dx;
            case 1 -> -dx;
            case 2 -> dz;
            case 3 -> -dz;
            case 4 -> (dx + dz) * d;
            case 5 -> (dx - dz) * d;
            case 6 -> (-dx + dz) * d;
            default -> (-dx - dz) * d;
        };
    }
}
