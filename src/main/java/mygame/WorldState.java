/*
 * Keeps the current world seed and generator version as process-wide statics, marked volatile so
 * that a value written on one thread is seen by readers on others.
 */
package mygame;

import mygame.generation.WorldGenerationVersion;

public class WorldState {
    private static volatile long currentSeed;
    private static volatile int currentGeneratorVersion = 3;

    /** Validates and applies the world generator version. */
    public static void setCurrentGeneratorVersion(int version) {
        // The check runs before the store, so a rejected version leaves the previous value
        // (initially 3) in place.
        WorldGenerationVersion.requireSupported(version);
        currentGeneratorVersion = version;
    }

    public static int getCurrentGeneratorVersion() {
        return currentGeneratorVersion;
    }

    public static void setCurrentSeed(long seed) {
        currentSeed = seed;
    }

    public static long getCurrentSeed() {
        return currentSeed;
    }
}
