/*
 * Checks sheep fleece in HerdMath.resolve for a well-fed, enclosed pen. It also checks that a
 * PenStore export and apply through Gson keeps fleece and caps it at 1.
 */
package mygame.husbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import java.util.List;
import org.junit.jupiter.api.Test;

class HerdMathTest {
    private static PenRecord fedSheepPen() {
        PenRecord r = new PenRecord();
        r.species = "SHEEP";
        r.head = 2;
        r.capacity = 10;
        r.condition = 1f;
        // The feed is large, so food never runs out during the tests.
        r.feed = 100000f;
        r.enclosed = true;
        return r;
    }

    @Test
    void fleeceGrowsAtTheSpeciesRateAndStopsAtFull() {
        PenRecord r = fedSheepPen();
        HerdMath.resolve(r, 7200.0);
        // 7200 s at 1/14400 per second: half a fleece, where the flock starts to look grown.
        assertEquals(0.5f, r.fleece, 0.01f);
        // This is much longer than the remaining half fleece needs at that rate, so fleece stops
        // at 1.
        HerdMath.resolve(r, 40000.0);
        assertEquals(1f, r.fleece);
    }

    @Test
    void fleeceIsSavedWithThePenAndClampedOnLoad() {
        PenStore store = new PenStore();
        PenRecord r = fedSheepPen();
        r.x = -3; r.y = 40; r.z = 12;
        r.fleece = 0.625f;
        store.put(r);
        PenRecord overgrown = fedSheepPen();
        // z is left at 0, which is why the lookup below uses (5, 40, 0).
        overgrown.x = 5; overgrown.y = 40;
        overgrown.fleece = 4f;
        store.put(overgrown);

        Gson gson = new Gson();
        PenStore loaded = new PenStore();
        // A round trip through JSON makes the load path see what a saved file would hold.
        loaded.apply(List.of(gson.fromJson(gson.toJson(store.export()), PenRecord[].class)));
        assertEquals(0.625f, loaded.get(-3, 40, 12).fleece);
        assertEquals(1f, loaded.get(5, 40, 0).fleece);
    }
}
