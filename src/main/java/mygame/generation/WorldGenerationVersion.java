/*
 * Names the newest generator revision and checks revision numbers against it.
 */
package mygame.generation;

/** Supported world-generator revisions. */
public final class WorldGenerationVersion {

    public static final int CURRENT = 3;

    private WorldGenerationVersion() {
    }

    public static boolean isSupported(int version) {
        // Accepts 1 through CURRENT inclusive; zero, negatives and anything above 3 fail.
        return version >= 1 && version <= CURRENT;
    }

    public static void requireSupported(int version) {
        if (!isSupported(version)) {
            throw new IllegalArgumentException("Unsupported world generator version: " + version);
        }
    }
}
