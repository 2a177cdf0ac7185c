/*
 * Round-trips wear marks through Gson JSON of the exported states into a fresh store, which must
 * report the same whole-block and per-face values.
 */
package mygame.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import java.util.List;
import mygame.WearState;
import org.junit.jupiter.api.Test;

class WearStoreTest {
    @Test
    void wornPathsComeBackAfterSaveAndLoad() {
        WearStore store = new WearStore();
        store.record(-1, 47, -17, 3);
        store.recordFace(20, 52, 5, 0, 2);

        Gson gson = new Gson();
        String saved = gson.toJson(store.export());
        WearStore loaded = new WearStore();
        loaded.applySaved(List.of(gson.fromJson(saved, WearState[].class)));

        assertEquals(3, loaded.recorded(-1, 47, -17));
        // Compares against the original store instead of a fixed number, so the test does not
        // depend on the packed layout.
        assertEquals(store.recordedPacked(20, 52, 5), loaded.recordedPacked(20, 52, 5));
        assertEquals(2, loaded.recordedFace(20, 52, 5, 0));
    }
}
