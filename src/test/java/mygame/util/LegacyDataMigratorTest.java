/*
 * Checks LegacyDataMigrator.migrateFrom, which copies settings.json and world folders from an old
 * directory into the data directory named by the property. Only folders with metadata.json count
 * as worlds, and worlds already at the destination are kept untouched. It refuses a destination
 * inside the legacy saves folder.
 */
package mygame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDataMigratorTest {
    @TempDir Path temp;

    @AfterEach
    void clearDataDir() {
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY);
    }

    @Test
    void copiesOldSettingsAndWorldsWithoutOverwriting() throws Exception {
        Path legacy = temp.resolve("legacy");
        Files.createDirectories(legacy.resolve("saves/Vale"));
        Files.createDirectories(legacy.resolve("saves/Kept"));
        // No metadata.json, so this folder is not a world.
        Files.createDirectories(legacy.resolve("saves/notAWorld"));
        Files.writeString(legacy.resolve("settings.json"), "{\"fov\":90}");
        Files.writeString(legacy.resolve("saves/Vale/metadata.json"), "{}");
        Files.writeString(legacy.resolve("saves/Kept/metadata.json"), "{\"old\":true}");
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, temp.resolve("data").toString());
        // Kept already exists at the destination, so the migrator must skip it.
        Files.createDirectories(AppPaths.worldDirectory("Kept"));
        Files.writeString(AppPaths.worldFile("Kept", "metadata.json"), "{\"new\":true}");

        LegacyDataMigrator.MigrationReport report = LegacyDataMigrator.migrateFrom(legacy);

        assertTrue(report.succeeded());
        assertTrue(report.settingsCopied());
        assertEquals(1, report.worldsCopied());
        // Only Kept is counted as skipped; notAWorld counts as neither copied nor skipped.
        assertEquals(1, report.worldsSkipped());
        assertEquals("{\"fov\":90}", Files.readString(AppPaths.settingsFile()));
        assertTrue(Files.exists(AppPaths.worldFile("Vale", "metadata.json")));
        // The destination's own file survives.
        assertEquals("{\"new\":true}", Files.readString(AppPaths.worldFile("Kept", "metadata.json")));
        assertFalse(Files.exists(AppPaths.savesDirectory().resolve("notAWorld")));
    }

    @Test
    void refusesADestinationInsideTheLegacySaves() {
        Path legacy = temp.resolve("legacy");
        // The destination lies under the legacy saves folder, so the migrator must report failure
        // and copy nothing.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, legacy.resolve("saves/inner").toString());
        LegacyDataMigrator.MigrationReport report = LegacyDataMigrator.migrateFrom(legacy);
        assertFalse(report.succeeded());
        assertEquals(0, report.worldsCopied());
    }
}
