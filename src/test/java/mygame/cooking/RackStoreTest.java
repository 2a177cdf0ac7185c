/*
 * Round-trips a RackStore through Gson JSON: an exported store applied to a new one must return
 * each rack's position, axis and slot fields unchanged. It also checks how apply cleans up loaded
 * data.
 */
package mygame.cooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RackStoreTest {
    private static RackSlot slot(int hook, String spec, float seconds) {
        RackSlot s = new RackSlot();
        s.hook = hook; s.spec = spec; s.seconds = seconds;
        return s;
    }

    private static RackRecord rack(int x, int y, int z, RackSlot... slots) {
        RackRecord r = new RackRecord();
        r.x = x; r.y = y; r.z = z;
        // A null varargs array is kept as null, so a test can build a rack whose slots field is
        // null.
        r.slots = slots == null ? null : new ArrayList<>(Arrays.asList(slots));
        return r;
    }

    @Test
    void foodHungOnARackComesBackAfterSaveAndLoad() {
        RackStore store = new RackStore();
        RackRecord r = rack(-17, 40, 5, slot(2, "MUTTON", 64.5f));
        r.axisX = true;
        store.put(r);
        store.put(rack(3, 40, -1));

        Gson gson = new Gson();
        String saved = gson.toJson(store.export());
        RackStore loaded = new RackStore();
        // The TypeToken gives Gson the generic List<RackRecord> type, so it builds RackRecord
        // objects rather than plain maps.
        loaded.apply(gson.fromJson(saved, new TypeToken<List<RackRecord>>() {}.getType()));

        RackRecord back = loaded.get(-17, 40, 5);
        assertNotNull(back);
        assertTrue(back.axisX);
        assertEquals(1, back.slots.size());
        assertEquals("MUTTON", back.slots.get(0).spec);
        assertEquals(2, back.slots.get(0).hook);
        assertEquals(64.5f, back.slots.get(0).seconds);
        assertEquals(2, loaded.allSorted().size());

        // Removing one rack leaves the other rack in place.
        loaded.onRackRemoved(-17, 40, 5);
        assertNull(loaded.get(-17, 40, 5));
        assertNotNull(loaded.get(3, 40, -1));
    }

    @Test
    void applyKeepsRacksButDropsFoodItCannotPlace() {
        RackStore store = new RackStore();
        store.put(rack(9, 9, 9));
        store.apply(Arrays.asList(
                rack(0, 40, 0, (RackSlot[]) null),
                rack(1, 40, 0, slot(0, "EGG", 1f), slot(1, "NO_SUCH_FOOD", 1f),
                        slot(RackMath.HOOKS, "EGG", 1f), slot(-1, "EGG", 1f), null),
                null));

        // apply replaces everything, so the rack put earlier is gone.
        assertNull(store.get(9, 9, 9));
        assertNotNull(store.get(0, 40, 0).slots);
        // A rack loaded with null slots comes back with an empty list, not null.
        assertTrue(store.get(0, 40, 0).slots.isEmpty());
        List<RackSlot> kept = store.get(1, 40, 0).slots;
        // Of the five slots only hook 0 with EGG survives: the unknown food, a hook equal to
        // RackMath.HOOKS, hook -1 and the null slot are all dropped.
        assertEquals(1, kept.size());
        assertEquals(0, kept.get(0).hook);
    }
}
