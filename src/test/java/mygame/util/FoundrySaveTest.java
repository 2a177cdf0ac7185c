package mygame.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mygame.WorldMetadata;
import mygame.foundry.CastingRecord;
import mygame.foundry.FoundryStore;

class FoundrySaveTest {
    @TempDir Path temp;

    @AfterEach
    void clearDataDir() {
        System.clearProperty(AppPaths.DATA_DIR_PROPERTY);
    }

    @Test
    void anEmptyCastingTableComesBackEmpty() throws Exception {
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, temp.toString());
        assertTrue(SaveManager.createWorld("Forge", 7L));
        FoundryStore store = new FoundryStore();
        store.getOrCreateCasting(4, 70, -9);

        SaveManager.WorldSnapshot snapshot = new SaveManager.WorldSnapshot();
        snapshot.metadata = new WorldMetadata("Forge", 7L);
        snapshot.metadata.formatVersion = SaveManager.FORMAT_VERSION;
        snapshot.metadata.generatorVersion = 3;
        snapshot.castings = store.exportCastings();
        SaveManager.writeSnapshot(AppPaths.worldDirectory("Forge"), SaveDataCopy.copy(snapshot));

        FoundryStore loaded = new FoundryStore();
        SaveManager.loadFoundries("Forge", loaded);
        CastingRecord table = loaded.getCasting(4, 70, -9);
        assertTrue(table.isEmpty());
        assertNull(table.castItemName);
    }
}
