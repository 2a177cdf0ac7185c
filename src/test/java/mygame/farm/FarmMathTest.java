/*
 * Checks FarmMath's catch-up simulation. resolve moves a plot's growth and moisture forward from
 * resolvedAt to a given time, using the noise for weather on open plots. stageOf turns growth into
 * a stage, and harvest empties a plot, wearing the soil only for a ripe crop. resolveTank refills
 * wells. Times are seconds, with a day of DAY seconds, so day n starts at n * DAY.
 */
package mygame.farm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

import mygame.util.SmoothNoise;

class FarmMathTest {
    /**
     * A fixed seed keeps any rain repeatable between runs.
     */
    private static final SmoothNoise NOISE = new SmoothNoise(42L);
    /**
     * One in-game day, in seconds, as these tests count time.
     */
    private static final double DAY = 400.0;

    /** A roofed plot on day 1 (summer): no rain, so only the water given counts. */
    private static PlotRecord plot(String crop, float moisture) {
        PlotRecord r = new PlotRecord();
        r.x = 3; r.y = 40; r.z = -5;
        r.tilth = 1;
        r.fertility = 2;
        r.moisture = moisture;
        r.crop = crop;
        // The plot was last brought up to date at the start of day 1.
        r.resolvedAt = DAY;
        return r;
    }

    @Test
    void keptWetWheatRipensInItsGrowDays() {
        PlotRecord r = plot("WHEAT", 1f);
        // The crop should ripen growDays whole days after the start.
        double ripeAt = DAY + CropSpec.WHEAT.growDays() * DAY;
        // Watered every hundred seconds, so the soil never leaves wet.
        for (double t = DAY; t < ripeAt - 100; t += 100) {
            FarmMath.resolve(r, NOISE, t);
            r.moisture = 1f;
        }
        // Just before ripe the crop is at stage 1, and 20 s past ripeAt it reaches stage 2.
        assertEquals(1, FarmMath.stageOf(r));
        FarmMath.resolve(r, NOISE, ripeAt + 20);
        assertEquals(2, FarmMath.stageOf(r));
    }

    @Test
    void dryOrFrozenGroundHoldsTheCrop() {
        PlotRecord dry = plot("OATS", 0f);
        // After a whole day without water, growth stays at 0 and moisture does not drop below 0.
        FarmMath.resolve(dry, NOISE, 2 * DAY);
        assertEquals(0f, dry.growth);
        assertEquals(0f, dry.moisture);

        // Day 16 is winter: soaked soil still grows nothing, and it dries as it stands.
        PlotRecord winter = plot("OATS", 1f);
        winter.resolvedAt = 16 * DAY;
        FarmMath.resolve(winter, NOISE, 16.5 * DAY);
        assertEquals(0f, winter.growth);
        // Half a day is 200 s, and moisture drops DRY_RATE per second: 1 - DRY_RATE * 200.
        assertEquals(1f - FarmMath.DRY_RATE * 200f, winter.moisture, 1e-4f);
    }

    @Test
    void catchUpInOneStepMatchesSteppingThroughTheDays() {
        PlotRecord once = plot("BARLEY", 1f), stepped = plot("BARLEY", 1f);
        // An open plot lets rain take part, so the result could depend on how time is split.
        once.openToSky = stepped.openToSky = true;
        FarmMath.resolve(once, NOISE, 4 * DAY + 5);
        // Steps of 37 s fall at uneven points of each day, yet the results must match the single
        // step exactly.
        for (double t = DAY; t < 4 * DAY; t += 37) FarmMath.resolve(stepped, NOISE, t);
        FarmMath.resolve(stepped, NOISE, 4 * DAY + 5);
        // Exact equality, with no tolerance.
        assertEquals(once.growth, stepped.growth);
        assertEquals(once.moisture, stepped.moisture);
        assertEquals(once.resolvedAt, stepped.resolvedAt);
    }

    @Test
    void harvestRollIsRepeatableAndInRange() {
        Set<Float> seen = new HashSet<>();
        // 12 x values and 9 sow times, 108 samples in all, with z tied to x.
        for (int x = -40; x < 40; x += 7) {
            for (double sown = 0; sown < 5000; sown += 613.5) {
                float v = FarmMath.harvestRoll(x, 64, -x * 3, sown);
                // The roll must lie in [0, 1), and the same inputs must always give the same
                // value.
                assertTrue(v >= 0f && v < 1f, "roll " + v);
                assertEquals(v, FarmMath.harvestRoll(x, 64, -x * 3, sown));
                seen.add(v);
            }
        }
        // More than 50 distinct values out of 108 shows the roll is spread out, not fixed on a few
        // values.
        assertTrue(seen.size() > 50);
    }

    @Test
    void aRipeHarvestWearsTheSoilAndAPulledCropDoesNot() {
        PlotRecord r = plot("TURNIP", 1f);
        r.tilth = 3;
        r.boost = 0.25f;
        r.boostFrom = "bloodMeal";
        // With false, the crop is pulled: soil, fertility and boost stay as they were.
        FarmMath.harvest(r, false);
        assertNull(r.crop);
        assertEquals(3, r.tilth);
        assertEquals(2, r.fertility);
        assertEquals(0.25f, r.boost);

        r.crop = "TURNIP";
        // A ripe harvest lowers tilth from 3 to 2 and fertility from 2 to 1, and clears the boost
        // and its source.
        FarmMath.harvest(r, true);
        assertNull(r.crop);
        assertEquals(2, r.tilth);
        assertEquals(1, r.fertility);
        assertEquals(0f, r.boost);
        assertNull(r.boostFrom);

        r.tilth = 1;
        r.fertility = 0;
        // Tilth does not go below 1 and fertility does not go below 0.
        FarmMath.harvest(r, true);
        assertEquals(1, r.tilth);
        assertEquals(0, r.fertility);
    }

    @Test
    void onlyAWellOverWaterRefillsAndNeverPastCapacity() {
        TankStore store = new TankStore();
        // well and dryWell differ only in the boolean, which decides whether they refill.
        TankRecord well = store.create(0, 60, 0, VesselKind.WELL, true, 0);
        TankRecord dryWell = store.create(1, 60, 0, VesselKind.WELL, false, 0);
        TankRecord tank = store.create(2, 60, 0, VesselKind.TANK, false, 0);
        FarmMath.resolveTank(well, DAY / 2);
        // DAY / 2 is 200 s from empty, so the litres are WELL_REFILL_RATE * 200.
        assertEquals(FarmMath.WELL_REFILL_RATE * 200f, well.litres, 1e-3f);
        FarmMath.resolveTank(well, 10 * DAY);
        // Ten days would overfill it, so the litres stop at capacity.
        assertEquals(VesselKind.WELL.capacity(), well.litres);
        assertEquals(0f, FarmMath.resolveTank(dryWell, 10 * DAY).litres);
        // A well whose flag is false and a plain tank both stay empty.
        assertEquals(0f, FarmMath.resolveTank(tank, 10 * DAY).litres);
    }
}
