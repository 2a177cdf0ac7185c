/*
 * Runs at startup to import legacy data from the working directory and from the folder holding the
 * application's jar, and loads a fixed set of window icon sizes from the classpath. Problems met
 * while migrating or loading are printed to standard error rather than thrown.
 */
package mygame.util;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;

/** Startup helpers: migrates legacy data and loads the window icons. */
public final class StartupBootstrap {
    /**
     * loadWindowIcons returns the icons in this order, or none.
     */
    private static final int[] ICON_SIZES = {16, 24, 32, 48, 64, 72, 96, 128, 256};

    private StartupBootstrap() {}

    public static void migrateLegacyData(Class<?> applicationClass) {
        // Working directory first, then the install folder; legacyRoots drops duplicates and the
        // current data directory.
        for (Path root : legacyRoots(Path.of("").toAbsolutePath().normalize(), packagedInstallDirectory(applicationClass))) {
            LegacyDataMigrator.MigrationReport report;
            try {
                report = LegacyDataMigrator.migrateFrom(root);
            } catch (RuntimeException e) {
                System.err.println("Could not inspect legacy Kindling data at " + root + ": " + e.getMessage());
                continue;
            }
            // Nothing is printed when every item was skipped or absent.
            if (report.settingsCopied() || report.worldsCopied() > 0) {
                System.out.printf("Migrated legacy Kindling data from %s: settings=%s, worlds=%d%n",
                        root, report.settingsCopied() ? "copied" : "unchanged", report.worldsCopied());
            }
            for (String failure : report.failures()) {
                System.err.println("Legacy migration from " + root + ": " + failure);
            }
        }
    }

    public static BufferedImage[] loadWindowIcons(Class<?> applicationClass) {
        List<BufferedImage> icons = new ArrayList<>(ICON_SIZES.length);
        ClassLoader loader = applicationClass.getClassLoader();
        for (int size : ICON_SIZES) {
            String resource = "Interface/Icons/kindling-" + size + ".png";
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in == null) {
                    System.err.println("Window icon resource missing: " + resource);
                    // Any missing, unreadable or failing icon discards those already loaded, so
                    // the caller gets either the full set or an empty array.
                    return new BufferedImage[0];
                }
                BufferedImage icon = ImageIO.read(in);
                if (icon == null) {
                    System.err.println("Window icon resource is not a readable image: " + resource);
                    return new BufferedImage[0];
                }
                icons.add(icon);
            } catch (Exception e) {
                System.err.println("Could not load window icon " + resource + ": " + e.getMessage());
                return new BufferedImage[0];
            }
        }
        return icons.toArray(BufferedImage[]::new);
    }

    static List<Path> legacyRoots(Path workingDirectory, Path packagedDirectory) {
        // LinkedHashSet drops the second entry when both paths name the same folder, and keeps the
        // working directory first.
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        if (workingDirectory != null) roots.add(workingDirectory.toAbsolutePath().normalize());
        if (packagedDirectory != null) roots.add(packagedDirectory.toAbsolutePath().normalize());
        // Never inspect or copy the current destination onto itself. Directory
        // containment is not checked here.
        roots.remove(AppPaths.dataDirectory());
        return List.copyOf(roots);
    }

    static Path packagedInstallDirectory(Class<?> applicationClass) {
        try {
            URI location = applicationClass.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codeSource = Path.of(location).toAbsolutePath().normalize();
            // A launch from a class directory has no install root.
            return Files.isRegularFile(codeSource) ? codeSource.getParent() : null;
        } catch (Exception ignored) {
            // Any failure, including a null code source, yields null, so only the working
            // directory is searched.
            return null;
        }
    }
}
