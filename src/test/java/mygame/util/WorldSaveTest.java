/*
 * Checks that farm plots, water tanks and casting tables survive a world save: each test points
 * the data directory at a temporary folder, creates a world, fills a snapshot from store exports,
 * writes a detached copy and loads it into fresh stores by world name.
 */
package mygame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mygame.WorldMetadata;
import mygame.farm.PlotRecord;
import mygame.farm.PlotStore;
import mygame.farm.TankRecord;
import mygame.farm.TankStore;
import mygame.farm.VesselKind;
import mygame.foundry.CastingRecord;
import mygame.foundry.FoundryStore;

class WorldSaveTest {
    @TempDir Path temp;

    @AfterEach
    void clearDataDir() {
        // Clears the property after each test so later tests do not keep writing into a removed
        // temporary folder.
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY);
    }

    /** A new world named so, and an empty snapshot of it to fill and write. */
    private SaveManager.WorldSnapshot newWorld(String name) {
        // Must be set before createWorld so the world directory resolves inside this test's
        // temporary folder.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, temp.toString());
        assertTrue(SaveManager.createWorld(name, 7L));
        SaveManager.WorldSnapshot snapshot = new SaveManager.WorldSnapshot();
        snapshot.metadata = new WorldMetadata(name, 7L);
        snapshot.metadata.formatVersion = SaveManager.FORMAT_VERSION;
        snapshot.metadata.generatorVersion = 3;
        return snapshot;
    }

    @Test
    void plotsAndTanksComeBackFromTheWorldSnapshot() throws Exception {
        SaveManager.WorldSnapshot snapshot = newWorld("Field");
        PlotStore plots = new PlotStore();
        PlotRecord p = plots.create(-20, 64, 33, 1234);
        p.crop = "BEANS";
        p.sownAt = 1234.5;
        p.growth = 0.6f;
        p.tilth = 2;
        p.moisture = 0.7f;
        p.boost = 0.15f;
        p.boostFrom = "fishMeal";
        p.openToSky = false;
        TankStore tanks = new TankStore();
        tanks.create(-18, 65, 33, VesselKind.WELL, true, 1234).litres = 55f;

        // The save path: the captured snapshot is detached by SaveDataCopy, then written.
        snapshot.plots = plots.export();
        snapshot.tanks = tanks.export();
        SaveManager.writeSnapshot(AppPaths.worldDirectory("Field"), SaveDataCopy.copy(snapshot));

        PlotStore loadedPlots = new PlotStore();
        TankStore loadedTanks = new TankStore();
        // Loading takes only the world name, so these asserts pass only if it resolves to the same
        // directory written above.
        SaveManager.loadPlots("Field", loadedPlots);
        SaveManager.loadTanks("Field", loadedTanks);
        PlotRecord q = loadedPlots.get(-20, 64, 33);
        assertEquals("BEANS", q.crop);
        assertEquals(1234.5, q.sownAt);
        assertEquals(0.6f, q.growth);
        assertEquals(2, q.tilth);
        // Only tilth was set before saving, yet the loaded record is expected to report fertility
        // as 2 as well.
        assertEquals(2, q.fertility);
        assertEquals(0.7f, q.moisture);
        assertEquals(0.15f, q.boost);
        assertEquals("fishMeal", q.boostFrom);
        assertEquals(false, q.openToSky);
        // Expected as 1230.0, not the 1234 passed at creation, so this pins the value produced on
        // load.
        assertEquals(1230.0, q.resolvedAt);
        TankRecord t = loadedTanks.get(-18, 65, 33);
        // The kind comes back as the enum's name string, and the groundwater flag passed as true
        // at creation must survive.
        assertEquals("WELL", t.kind);
        assertEquals(55f, t.litres);
        assertTrue(t.groundwater);
    }

    @Test
    void anEmptyCastingTableComesBackEmpty() throws Exception {
        SaveManager.WorldSnapshot snapshot = newWorld("Forge");
        FoundryStore store = new FoundryStore();
        // The table is created and never filled, so this covers the empty case rather than a
        // populated casting.
        store.getOrCreateCasting(4, 70, -9);
        snapshot.castings = store.exportCastings();
        SaveManager.writeSnapshot(AppPaths.worldDirectory("Forge"), SaveDataCopy.copy(snapshot));

        FoundryStore loaded = new FoundryStore();
        SaveManager.loadFoundries("Forge", loaded);
        CastingRecord table = loaded.getCasting(4, 70, -9);
        assertTrue(table.isEmpty());
        assertNull(table.castItemName);
    }
}
