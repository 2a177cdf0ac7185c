package mygame.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpenSimplexNoiseTest {
    @Test
    void aSeedGivesTheSameFieldEveryTimeAndAnotherSeedAnotherField() {
        OpenSimplexNoise a = new OpenSimplexNoise(1234L);
        OpenSimplexNoise b = new OpenSimplexNoise(1234L);
        OpenSimplexNoise other = new OpenSimplexNoise(1235L);
        assertEquals(a.eval(3.7, 0.4, -12.1), b.eval(3.7, 0.4, -12.1));
        assertNotEquals(a.eval(3.7, 0.4, -12.1), other.eval(3.7, 0.4, -12.1));
    }

    @Test
    void valuesStayWithinOneAndSpreadBothWays() {
        OpenSimplexNoise n = new OpenSimplexNoise(42L);
        double min = 0, max = 0;
        for (int x = 0; x < 40; x++) {
            for (int z = 0; z < 40; z++) {
                double v = n.eval(x * 0.37, z * 0.11, z * 0.29 - x * 0.05);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        assertTrue(min >= -1.0 && max <= 1.0, min + " .. " + max);
        // Caves carve above 0.36, so the field must reach well past it.
        assertTrue(min < -0.5 && max > 0.5, min + " .. " + max);
    }
}
