package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.FirelayBlock;
import mygame.fire.StrikeMath;

/**
 * One stroke of flint on a Firelay that is ready to light adds a fixed amount of strike
 * progress. The time needed to catch depends on roof cover and rain
 * ({@link mygame.fire.StrikeMath#secondsToCatch}); once reached, the Firelay is lit.
 */
public class FlintItem extends Item {

    /** Progress each stroke adds. */
    private static final float PER_STRIKE = 0.5f;

    public FlintItem() {
        super("flint");
    }

    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        if (app.getChunkManager() == null || app.getFireManager() == null) return false;
        int x = (int) Math.floor(blockPos.x);
        int y = (int) Math.floor(blockPos.y);
        int z = (int) Math.floor(blockPos.z);
        Block target = app.getChunkManager().getBlockAt(x, y, z);
        if (!(target instanceof FirelayBlock lay)) return false;
        // A lay not yet ready still consumes the action, giving a hint instead of a strike.
        if (!lay.isReadyToLight()) {
            if (app.getLoreManager() != null) app.getLoreManager().speakFirelayTooThinHint();
            return true;
        }
        boolean roofed = app.getChunkManager().hasRoofAbove(blockPos);
        float rain = app.getWeatherManager() == null ? 0f
                : app.getWeatherManager().getRainStrength();
        float needed = StrikeMath.secondsToCatch(roofed, rain);
        if (Float.isInfinite(needed)) { // too wet to ever catch
            if (app.getLoreManager() != null) app.getLoreManager().speakStrikeTooWetHint();
            return true; // consumed the action by saying no
        }
        // Every stroke sounds, whether or not it catches.
        app.playSfx("hit", blockPos, 0.35f);
        // Returns the accumulated progress at this cell; at 0.5 per stroke, a 2-second catch takes
        // 4 strokes.
        float done = app.getFireManager().addStrike(x, y, z, PER_STRIKE);
        // The small epsilon keeps float rounding from asking for one more stroke when progress
        // lands on the target.
        if (done + 0.0001f < needed) return true; // still striking
        // Progress is cleared before lighting so a later lay in this cell starts from zero.
        app.getFireManager().clearStrike(x, y, z);
        FirelayBlock.light(app, x, y, z, lay.fuelSeconds());
        return true;
    }
}
