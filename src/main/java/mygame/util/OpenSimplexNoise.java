/*
 * Builds one JNoise super-simplex pipeline from the seed at construction. eval passes its
 * coordinates straight through, so any frequency scaling is up to the caller.
 */
package mygame.util;

import de.articdive.jnoise.generators.noise_parameters.simplex_variants.Simplex2DVariant;
import de.articdive.jnoise.generators.noise_parameters.simplex_variants.Simplex3DVariant;
import de.articdive.jnoise.generators.noise_parameters.simplex_variants.Simplex4DVariant;
import de.articdive.jnoise.pipeline.JNoise;

/**
 * Seeded 3-D OpenSimplex noise in about [-1, 1]. The same seed and coordinates always give the
 * same value; the sampling is done by JNoise's OpenSimplex2S generator.
 */
public final class OpenSimplexNoise {
    private final JNoise noise;

    public OpenSimplexNoise(long seed) {
        // The 2-D and 4-D variants are set as well, but eval only ever samples in three
        // dimensions.
        this.noise = JNoise.newBuilder()
                .superSimplex(seed, Simplex2DVariant.CLASSIC, Simplex3DVariant.CLASSIC,
                        Simplex4DVariant.CLASSIC)
                .build();
    }

    public double eval(double x, double y, double z) {
        return noise.evaluateNoise(x, y, z);
    }
}
