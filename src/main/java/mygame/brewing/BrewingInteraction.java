/*
 * Connects world clicks to the brewing rules. probeText looks up the record at the floored hit
 * point without creating one. interact gets or creates the record at the clicked cell and runs
 * Brewing.interact with the player's inventory and the world seconds. It then announces the result
 * as a world notice and plays a pour sound on start or collection.
 */
package mygame.brewing;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.BreweryBlock;

/** Handles right-clicks on a brewery and its hover text. */
public final class BrewingInteraction {
    private BrewingInteraction() {}

    public static String probeText(Main app, Block target, Vector3f impact) {
        // get returns null for a brewery never clicked, and describe then shows the recipe prompt.
        if (target instanceof BreweryBlock && app != null && app.getChunkManager() != null) {
            return Brewing.describe(app.getChunkManager().getBrewingStore().get(
                    (int) Math.floor(impact.x), (int) Math.floor(impact.y), (int) Math.floor(impact.z)),
                    app.getAbsoluteGameSeconds());
        }
        return null;
    }

    public static boolean interact(Main app, Vector3f cell) {
        if (app == null || app.getChunkManager() == null || app.getPlayer() == null) return false;
        // getOrCreate means the first click on a new brewery creates its record.
        BrewingRecord record = app.getChunkManager().getBrewingStore().getOrCreate(
                (int) Math.floor(cell.x), (int) Math.floor(cell.y), (int) Math.floor(cell.z));
        // Read once so that Brewing.interact and the FERMENTING message see the same time.
        double now = app.getAbsoluteGameSeconds();
        Brewing.Result result = Brewing.interact(record, app.getPlayer().getInventory(), now);
        // The texts hardcode 3 beers, 6 grain and 3 minutes, matching the Brewing constants. Any
        // new Result constant must be added to this switch.
        String message = switch (result) {
            case STARTED -> "Barley beer is fermenting. Ready in 3 game minutes; your empty bucket is returned.";
            case COLLECTED -> "Collected 3 barley beers. Select one and right-click away from a station to drink.";
            case NEED_BARLEY -> "Brewing needs 6 barley grain and 1 water bucket. Harvest ripe barley for grain.";
            case NEED_WATER -> "Bring a full water bucket. Right-click lake water with an empty bucket to fill it.";
            case NO_ROOM -> "No room in your pack. The brewery keeps its batch; no ingredients were lost.";
            case INVALID_TIME -> "The brewery is waiting for the world clock.";
            case FERMENTING -> Brewing.describe(record, now);
        };
        if (app.getLoreManager() != null) app.getLoreManager().speakWorldNotice(message);
        if (result == Brewing.Result.STARTED || result == Brewing.Result.COLLECTED) {
            app.playSfx("water_pour", cell, 0.4f);
        }
        // True whenever the app, chunk manager and player exist, even if brewing failed, so the
        // click counts as handled.
        return true;
    }
}
