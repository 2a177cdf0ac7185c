/*
 * Log blocks need an axe of at least tier 1, take 1.5 seconds to break, drop a log and report each
 * break to the app. On cut faces the sides show the grain cell, and a fixed tint is applied.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

public class LogBlock extends Block {

    public LogBlock() {
        this("log", "Textures/Blocks/logAtlas.png");
    }

    protected LogBlock(String blockName, String atlasPath) {
        super(blockName, new int[]{1, 0}, new int[]{1, 0}, new int[]{0, 0},
                atlasPath);
    }

    @Override
    public Item createDrop() {
        return Items.LOG;
    }

    @Override public boolean requiresAxe() { return true; }
    @Override public int getRequiredToolTier() { return 1; }
    @Override public float getBreakDuration() { return 1.5f; }
    @Override public boolean isBiteable() { return true; }

    /**
     * getCutUV returns this same shared array on every side-face call.
     */
    private static final int[] GRAIN_UV = {1, 1};

    /** Grain texture on cut side faces; the end faces keep the default. */
    @Override public int[] getCutUV(int faceDir) {
        // A null result makes the end faces use the block's default UVs.
        boolean end = (faceDir == 3 || faceDir == 2); // top or bottom face
        return end ? null : GRAIN_UV;
    }

    private static final float[] CUT_TINT_TIMBER = {0.22f, -0.35f, 0.0f};

    /** Tint applied to cut faces. */
    @Override public float[] getCutTint() {
        return CUT_TINT_TIMBER;
    }

    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        // Hands the broken position to the app's chop handling; subclasses keep this unless they
        // override it.
        app.onLogChopped(pos);
    }
}
