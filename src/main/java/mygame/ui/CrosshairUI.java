package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

/**
 * The centred aiming crosshair: a small warm-white plus with a thin dark outline so it stays
 * legible over bright backgrounds. Geometry is built once at the neutral origin and merely
 * re-centred by {@link #setCenter} on resize.
 */
public final class CrosshairUI extends Node {

    /** Arm length and thickness, in screen pixels. */
    static final float OUTER_SPAN = 15f;
    /**
     * The outline bars are 4 px longer and 2 px thicker than the mark bars, so the dark edge shows
     * 2 px past each arm end and 1 px along each side.
     */
    static final float OUTER_THICKNESS = 3f;
    static final float INNER_SPAN = 11f;
    static final float INNER_THICKNESS = 1f;

    public CrosshairUI(AssetManager assetManager) {
        super("Crosshair");
        ColorRGBA outline = new ColorRGBA(0.04f, 0.035f, 0.03f, 0.88f);
        ColorRGBA mark = new ColorRGBA(1f, 0.92f, 0.72f, 0.98f);
        attachBar(assetManager, "CrosshairOutlineH", outline, OUTER_SPAN, OUTER_THICKNESS, 0f);
        attachBar(assetManager, "CrosshairOutlineV", outline, OUTER_THICKNESS, OUTER_SPAN, 0f);
        // Layer 1 puts the mark bars one unit in front of the outline bars (layer 0), so the mark
        // draws over the outline.
        attachBar(assetManager, "CrosshairMarkH", mark, INNER_SPAN, INNER_THICKNESS, 1f);
        attachBar(assetManager, "CrosshairMarkV", mark, INNER_THICKNESS, INNER_SPAN, 1f);
    }

    private void attachBar(AssetManager assets, String name, ColorRGBA color,
                           float width, float height, float layer) {
        Geometry bar = UiStyle.solidQuad(assets, color, name);
        bar.setLocalScale(width, height, 1f);
        // Centre on the local origin; the node itself is placed on screen in setCenter.
        bar.setLocalTranslation(-width / 2f, -height / 2f, layer);
        attachChild(bar);
    }

    /**
     * Call this on every resize; the bars are centred on the node origin, so the node position is
     * the crosshair centre.
     */
    public void setCenter(float screenWidth, float screenHeight) {
        setLocalTranslation(screenWidth / 2f, screenHeight / 2f, 0f);
    }
}
