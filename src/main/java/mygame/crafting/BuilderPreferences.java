/*
 * Loads, holds and saves the set of recipe result names the player has pinned. load builds the
 * instance from a file in the data directory, the query methods read the in-memory set, and toggle
 * flips one name and then writes the whole set back. A failed read or write is printed to standard
 * error and never thrown, so the in-memory pins always stay usable.
 */
package mygame.crafting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mygame.util.AppPaths;
import mygame.util.JsonFileStore;

/**
 * The player's builder preferences: the pinned recipes. They belong to the player, not to a
 * world, so they are kept in the data directory (see {@link AppPaths#dataDirectory}).
 */
public final class BuilderPreferences {

    private static final String FILE_NAME = "builder-preferences.json";
    /**
     * Pretty printing keeps the saved file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The stored form. */
    private static final class Stored {
        /**
         * A freshly made Stored therefore saves an empty list, though a file on disk can still
         * hold null here, which load checks for.
         */
        List<String> pinnedResults = new ArrayList<>();
    }

    private final Path file;
    /** Pinned result names, in the order they were pinned. */
    private final Set<String> pinned = new LinkedHashSet<>();

    private BuilderPreferences(Path file) {
        this.file = file;
    }

    /** Reads the saved pins. A missing or unreadable file gives no pins. */
    public static BuilderPreferences load() {
        BuilderPreferences preferences = new BuilderPreferences(AppPaths.dataDirectory().resolve(FILE_NAME));
        try {
            // Falls back to the .bak generation when the primary is damaged.
            Stored stored = JsonFileStore.read(preferences.file, GSON, Stored.class);
            if (stored != null && stored.pinnedResults != null)
                for (String name : stored.pinnedResults) if (name != null) preferences.pinned.add(name);
        } catch (IOException e) {
            // The file on disk is only replaced when a pin is next toggled.
            System.err.println("Could not read " + FILE_NAME + ", starting with no pins: " + e);
        }
        return preferences;
    }

    /** The pinned result names (read-only view). */
    public Set<String> pinnedResults() {
        return Collections.unmodifiableSet(pinned);
    }

    public boolean isPinned(String resultName) {
        return pinned.contains(resultName);
    }

    /**
     * Pins or unpins a result and saves the pins.
     *
     * @return true when the change was saved; false when it holds for this session only
     */
    public boolean toggle(String resultName) {
        // remove returns false only when the name was not pinned, so this one line both unpins a
        // pinned name and appends a new name at the end.
        if (!pinned.remove(resultName)) pinned.add(resultName);
        Stored stored = new Stored();
        // The whole current set is written on every toggle, not just the one change.
        stored.pinnedResults.addAll(pinned);
        try {
            JsonFileStore.write(file, GSON, stored);
            return true;
        } catch (IOException e) {
            System.err.println("Could not save " + FILE_NAME + ": " + e);
            // The in-memory change stays in effect even though saving failed.
            return false;
        }
    }
}
