/*
 * Checks that BuilderPreferences keeps pinned recipe results in a file under the data directory,
 * which a system property names. The test changes are loaded back in the order they were pinned. A
 * save that fails keeps the pin in memory only, and a truncated file loads as no pins. Each test
 * sets the property before load, because load reads it.
 */
package mygame.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mygame.util.AppPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderPreferencesTest {
    @TempDir Path temp;

    @AfterEach
    void clearDataDir() {
        // System properties are shared by the whole JVM, so the temp path must not leak into later
        // tests.
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY);
    }

    @Test
    void pinsSurviveAFreshLoadFromTheDataDirectory() {
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, temp.resolve("data").toString());
        BuilderPreferences first = BuilderPreferences.load();
        assertTrue(first.toggle("torch"));
        assertTrue(first.toggle("chest"));
        assertTrue(first.toggle("flint"));
        // Toggling chest a second time unpins it but still returns true: the result reports
        // whether the change was written, not the new pin state.
        assertTrue(first.toggle("chest"));

        BuilderPreferences again = BuilderPreferences.load();
        // Chest was removed between torch and flint, and the two that remain keep the order they
        // were pinned in.
        assertEquals(List.of("torch", "flint"), List.copyOf(again.pinnedResults()));
        assertTrue(again.isPinned("torch"));
        assertFalse(again.isPinned("chest"));
    }

    @Test
    void anUnwritableDataDirectoryKeepsThePinForTheSessionOnly() throws Exception {
        // A plain file sits where the data directory should be, so nothing can be created beneath
        // it.
        Path blocker = Files.writeString(temp.resolve("not-a-directory"), "");
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, blocker.toString());
        BuilderPreferences preferences = BuilderPreferences.load();

        assertFalse(preferences.toggle("torch"));
        assertTrue(preferences.isPinned("torch"));
        // A fresh load finds nothing, so the pin lived only in the first instance.
        assertTrue(BuilderPreferences.load().pinnedResults().isEmpty());
    }

    @Test
    void aDamagedFileGivesNoPins() throws Exception {
        Path data = Files.createDirectories(temp.resolve("data"));
        // The JSON stops right after the array opens.
        Files.writeString(data.resolve("builder-preferences.json"), "{\"pinnedResults\": [");
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, data.toString());

        assertTrue(BuilderPreferences.load().pinnedResults().isEmpty());
    }
}
