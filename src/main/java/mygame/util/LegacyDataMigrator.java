/*
 * Copies a legacy settings.json and world folders from a given directory into the application's
 * data directory, and never overwrites or merges into anything already there. migrateFrom first
 * checks where the destination lies relative to the source. It then copies the settings file and
 * each world folder holding a metadata.json, and tallies copies, skips and failure messages into a
 * MigrationReport. Each item is assembled in a hidden temporary directory beside its target and
 * then moved into place, so a partial copy never appears under its final name.
 */
package mygame.util;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Imports legacy Kindling data into the user's application-data directory. */
public final class LegacyDataMigrator {
    private LegacyDataMigrator() {}

    public record MigrationReport(boolean settingsCopied, boolean settingsSkipped,
            int worldsCopied, int worldsSkipped, List<String> failures) {
        public MigrationReport {
            // Takes an unmodifiable copy, so later changes to the caller's list do not alter the
            // report; List.copyOf also rejects a null list or a null element.
            failures = List.copyOf(failures);
        }

        public boolean succeeded() { return failures.isEmpty(); }
    }

    public static MigrationReport migrateFrom(Path legacyDataDirectory) {
        if (legacyDataDirectory == null) {
            throw new IllegalArgumentException("Legacy data directory is required");
        }
        // Normalized absolute form, so the equality and startsWith checks below compare cleaned
        // path names rather than relative spellings.
        Path legacyRoot = legacyDataDirectory.toAbsolutePath().normalize();
        Path destinationRoot = AppPaths.dataDirectory();
        List<String> failures = new ArrayList<>();
        boolean settingsCopied = false;
        boolean settingsSkipped = false;
        int worldsCopied = 0;
        int worldsSkipped = 0;

        // Migrating a directory onto itself is a harmless no-op. A destination
        // inside the legacy saves directory is rejected.
        if (legacyRoot.equals(destinationRoot)) {
            return new MigrationReport(false, true, 0, 0, failures);
        }
        Path legacySaves = legacyRoot.resolve("saves");
        // startsWith compares whole path components, so a sibling folder such as saves2 does not
        // count as inside saves.
        if (destinationRoot.startsWith(legacySaves)) {
            failures.add("Destination data directory cannot be inside the legacy saves directory");
            return new MigrationReport(false, false, 0, 0, failures);
        }

        Path legacySettings = legacyRoot.resolve("settings.json");
        Path destinationSettings = AppPaths.settingsFile();
        // With NOFOLLOW_LINKS, a settings.json that is a symbolic link is ignored rather than
        // copied.
        if (Files.isRegularFile(legacySettings, NOFOLLOW_LINKS)) {
            if (Files.exists(destinationSettings, NOFOLLOW_LINKS)) {
                settingsSkipped = true;
            } else {
                try {
                    copyFileWithoutOverwrite(legacySettings, destinationSettings);
                    settingsCopied = true;
                } catch (IOException e) {
                    // The current application may create this file between checks; leave it untouched.
                    if (Files.exists(destinationSettings, NOFOLLOW_LINKS)) settingsSkipped = true;
                    else failures.add("settings.json: " + e.getMessage());
                }
            }
        }

        if (Files.isDirectory(legacySaves, NOFOLLOW_LINKS)) {
            try {
                // If this or opening the listing fails, the outer catch records a single saves
                // failure and no world is processed.
                Files.createDirectories(AppPaths.savesDirectory());
                try (DirectoryStream<Path> worlds = Files.newDirectoryStream(legacySaves)) {
                    for (Path sourceWorld : worlds) {
                        // Entries that are not real directories or lack metadata.json are passed
                        // over silently and counted neither as skipped nor as failed.
                        if (!isValidLegacyWorld(sourceWorld)) continue;
                        Path destinationWorld;
                        try {
                            // Names that AppPaths.worldDirectory rejects with
                            // IllegalArgumentException are reported, and the loop moves on to the
                            // next world.
                            destinationWorld = AppPaths.worldDirectory(sourceWorld.getFileName().toString());
                        } catch (IllegalArgumentException e) {
                            failures.add(sourceWorld.getFileName() + ": invalid world name");
                            continue;
                        }
                        if (Files.exists(destinationWorld, NOFOLLOW_LINKS)) {
                            worldsSkipped++;
                            continue;
                        }
                        try {
                            copyWorldWithoutMerge(sourceWorld, destinationWorld);
                            worldsCopied++;
                        } catch (IOException e) {
                            // The world may have appeared while this import was running.
                            // Count it as skipped; never merge source files into it.
                            if (Files.exists(destinationWorld, NOFOLLOW_LINKS)) worldsSkipped++;
                            else failures.add(sourceWorld.getFileName() + ": " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                failures.add("saves: " + e.getMessage());
            }
        }
        return new MigrationReport(settingsCopied, settingsSkipped, worldsCopied, worldsSkipped, failures);
    }

    private static boolean isValidLegacyWorld(Path sourceWorld) {
        return Files.isDirectory(sourceWorld, NOFOLLOW_LINKS)
                && Files.isRegularFile(sourceWorld.resolve("metadata.json"), NOFOLLOW_LINKS);
    }

    private static void copyFileWithoutOverwrite(Path source, Path destination) throws IOException {
        Files.createDirectories(destination.getParent());
        Path stagingDirectory = Files.createTempDirectory(destination.getParent(), ".settings-migration-");
        Path stagingFile = stagingDirectory.resolve("settings.json");
        try {
            // Complete the whole copy before it appears at the final name. If another
            // process installs settings first, Files.move fails safely; never replace it.
            Files.copy(source, stagingFile, StandardCopyOption.COPY_ATTRIBUTES);
            Files.move(stagingFile, destination);
        } finally {
            // Also runs after a successful move; the staging directory is then empty and is simply
            // removed.
            deleteStagingDirectory(stagingDirectory);
        }
    }

    private static void copyWorldWithoutMerge(Path source, Path destination) throws IOException {
        Path parent = destination.getParent();
        Files.createDirectories(parent);
        Path staging = Files.createTempDirectory(parent, ".world-migration-");
        boolean installed = false;
        try {
            copyDirectory(source, staging);
            // The staging folder shares the destination's parent, so this renames the directory
            // instead of moving its entries, and it fails if the destination already exists.
            Files.move(staging, destination);
            installed = true;
        } finally {
            // After a successful move the staging path no longer exists, so cleanup runs only when
            // the copy or the move failed.
            if (!installed) deleteStagingDirectory(staging);
        }
    }

    private static void copyDirectory(Path sourceRoot, Path destinationRoot) throws IOException {
        try (Stream<Path> paths = Files.walk(sourceRoot)) {
            for (Path source : paths.toList()) {
                Path relative = sourceRoot.relativize(source);
                // The root relativizes to an empty path, and its counterpart, the staging
                // directory, already exists.
                if (relative.toString().isEmpty()) continue;
                Path destination = destinationRoot.resolve(relative);
                if (Files.isSymbolicLink(source)) {
                    // One symbolic link anywhere in a world aborts that world's copy, and the
                    // caller records the message as a failure.
                    throw new IOException("symbolic links are not migrated");
                }
                if (Files.isDirectory(source, NOFOLLOW_LINKS)) {
                    Files.createDirectory(destination);
                } else if (Files.isRegularFile(source, NOFOLLOW_LINKS)) {
                    Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (UncheckedIOException e) {
            // Errors met while the walk is iterated arrive wrapped in UncheckedIOException;
            // unwrapping gives callers a single IOException path.
            throw e.getCause();
        }
    }

    private static void deleteStagingDirectory(Path staging) {
        try (Stream<Path> paths = Files.walk(staging)) {
            // Reverse path order puts each child, whose name extends its parent's, before that
            // parent, so every directory is empty when it is deleted: staging/r/a.dat, then
            // staging/r, then staging.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // Best-effort cleanup; a leftover staging directory does not affect migrated data.
        }
    }
}
