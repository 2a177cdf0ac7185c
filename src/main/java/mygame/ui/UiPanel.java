package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

/**
 * Panel of two alpha-blended quads: a fill body plus a 3-unit accent strip across the top.
 */
public class UiPanel extends Node {

    private final Geometry body;
    private final Geometry accent;

    public UiPanel(AssetManager assetManager) {
        super("UiPanel");
        this.body = UiStyle.solidQuad(assetManager, UiStyle.PANEL, "PanelBody");
        // TrialToastHud matches this name to tell the accent from the body when fading the
        // children.
        this.accent = UiStyle.solidQuad(assetManager, UiStyle.ACCENT, "PanelAccent");
        attachChild(body);
        attachChild(accent);
    }

    /** Sets the panel bounds to bottom-left (x,y), size (w,h) in the parent's space. */
    public void setBounds(float x, float y, float w, float h) {
        setLocalTranslation(x, y, getLocalTranslation().z);
        body.setLocalScale(w, h, 1f);
        // The accent sits 0.5 in front of the body and covers its top 3 units. A panel shorter
        // than 3 units places it below the origin.
        accent.setLocalTranslation(0f, h - 3f, 0.5f);
        accent.setLocalScale(w, 3f, 1f);
    }

    /** Recolors the body quad. */
    public void setBodyColor(ColorRGBA color) {
        UiStyle.setQuadColor(body, color);
    }

    /** Sets the panel's z depth. */
    public void setLayer(float z) {
        setLocalTranslation(getLocalTranslation().x, getLocalTranslation().y, z);
    }
}
