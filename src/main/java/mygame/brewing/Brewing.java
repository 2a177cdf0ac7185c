/*
 * A brewery cycles through states held in a BrewingRecord: idle (startedAt -1), fermenting
 * (startedAt at least 0) and holding finished beer (ready above 0). Each right-click passes
 * through interact, which turns an elapsed ferment into ready beer, moves ready beer into the
 * inventory, or else crafts the ingredients and starts the clock. remaining derives seconds left
 * from startedAt, and describe builds hover text from the same state without changing it.
 */
package mygame.brewing;

import java.util.Map;

import mygame.crafting.CraftingRecipes;
import mygame.inventory.Inventory;
import mygame.items.Items;

/**
 * Brewery rules: loading a batch, fermentation timing and collecting the beer.
 */
public final class Brewing {
    public static final int BARLEY_PER_BATCH = 6;
    public static final int BEERS_PER_BATCH = 3;
    public static final double FERMENT_SECONDS = 60.0 * 3.0;

    /**
     * Consumes six barley grain and one water bucket and yields one empty bucket, so a failed
     * craft is reported as NO_ROOM.
     */
    private static final CraftingRecipes.Recipe LOAD = new CraftingRecipes.Recipe(
            "bucket", 1, CraftingRecipes.Category.MATERIALS,
            Map.of("barleyGrain", BARLEY_PER_BATCH, "waterBucket", 1));

    public enum Result { STARTED, COLLECTED, FERMENTING, NEED_BARLEY, NEED_WATER, NO_ROOM, INVALID_TIME }
    private Brewing() {}

    public static Result interact(BrewingRecord r, Inventory inv, double now) {
        // Rejects NaN, infinite or negative clocks before any record state changes.
        if (!Double.isFinite(now) || now < 0.0) return Result.INVALID_TIME;
        if (r.startedAt >= 0.0) {
            if (remaining(r, now) > 0.0) return Result.FERMENTING;
            // The finished batch becomes ready beer before the collect step, so one click collects
            // it. If supply then fails, the record keeps ready at 3 and the next click retries.
            r.startedAt = -1.0; r.ready = BEERS_PER_BATCH;
        }
        if (r.ready > 0) {
            if (!inv.supply(Items.BARLEY_BEER, r.ready)) return Result.NO_ROOM;
            r.ready = 0; return Result.COLLECTED;
        }
        // Ingredients are checked only after collection, so a brewery still holding beer never
        // starts a new batch.
        if (inv.countItem("barleyGrain") < BARLEY_PER_BATCH) return Result.NEED_BARLEY;
        if (inv.countItem("waterBucket") < 1) return Result.NEED_WATER;
        if (!inv.craft(LOAD, 1)) return Result.NO_ROOM;
        r.startedAt = now; return Result.STARTED;
    }

    public static double remaining(BrewingRecord r, double now) {
        if (r == null || r.startedAt < 0.0) return 0.0;
        if (!Double.isFinite(now)) return FERMENT_SECONDS;
        // The inner max treats a clock earlier than startedAt as zero elapsed. Example: started at
        // 100, now 250 gives 180 - 150 = 30 seconds left.
        return Math.max(0.0, FERMENT_SECONDS - Math.max(0.0, now - r.startedAt));
    }

    public static String describe(BrewingRecord r, double now) {
        // A batch whose time is up but that interact has not yet converted still shows 3 beers
        // ready.
        if (r != null && (r.ready > 0 || (r.startedAt >= 0.0 && remaining(r, now) <= 0.0))) {
            int n = r.ready > 0 ? r.ready : BEERS_PER_BATCH;
            return "Brewery | " + n + " barley beers ready | Right-click to collect";
        }
        if (r != null && r.startedAt >= 0.0) {
            // Example: 95.5 seconds left gives s = 96, shown as "1m 36s", and percent =
            // floor(46.9) = 46.
            int s = (int) Math.ceil(remaining(r, now)), percent = (int) Math.floor(100.0 * (1.0 - remaining(r, now) / FERMENT_SECONDS));
            return "Brewery | Fermenting " + percent + "% | " + s / 60 + "m " + s % 60 + "s remaining";
        }
        return "Brewery | 6 barley grain + 1 water bucket | Right-click to brew";
    }
}
