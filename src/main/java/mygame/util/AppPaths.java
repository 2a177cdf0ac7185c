/*
 * Resolves per-user data paths, re-reading the system property on each call. Saves and settings
 * sit under the data directory. World paths are checked to be exactly one segment below the saves
 * directory, and world files exactly one segment below their world.
 */
package mygame.util;

import java.nio.file.Path;

/** Resolves mutable per-user files outside the installation directory. */
public final class AppPaths {
    public static final String DATA_DIR_PROPERTY = "kindling.dataDir";
    private static final String DEFAULT_DATA_DIRECTORY = ".kindling";

    private AppPaths() {}

    public static Path dataDirectory() {
        String configured = System.getProperty(DATA_DIR_PROPERTY);
        // A missing or blank property falls back to the home directory; a configured value is
        // trimmed first.
        Path directory = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), DEFAULT_DATA_DIRECTORY)
                : Path.of(configured.trim());
        return directory.toAbsolutePath().normalize();
    }

    public static Path savesDirectory() {
        return dataDirectory().resolve("saves");
    }

    public static Path settingsFile() {
        return dataDirectory().resolve("settings.json");
    }

    public static Path worldDirectory(String worldName) {
        // Rejecting both separator kinds keeps the name a single path segment.
        if (worldName == null || worldName.isBlank()
                || worldName.indexOf('/') >= 0 || worldName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid world name");
        }
        Path root = savesDirectory();
        Path directory = root.resolve(worldName).normalize();
        // Catches names that normalize elsewhere: ".." resolves to the data directory, whose
        // parent is not the saves root, so it throws.
        if (!root.equals(directory.getParent())) throw new IllegalArgumentException("Invalid world name");
        return directory;
    }

    public static Path worldFile(String worldName, String fileName) {
        if (fileName == null || fileName.isBlank()
                || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid world file name");
        }
        Path directory = worldDirectory(worldName);
        Path file = directory.resolve(fileName).normalize();
        // Same check for the file: ".." would normalize to the saves root and fail.
        if (!directory.equals(file.getParent())) {
            throw new IllegalArgumentException("Invalid world file name");
        }
        return file;
    }
}
