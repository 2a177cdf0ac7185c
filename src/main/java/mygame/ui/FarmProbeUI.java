package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.Rectangle;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

/**
 * Single centred on-screen line for the farm probe readout.
 */
public class FarmProbeUI {

    private final BitmapText text;
    private final Camera cam;
    /**
     * Starts empty, matching the empty text, so an initial empty line is a no-op.
     */
    private String last = "";

    public FarmProbeUI(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        text = UiStyle.text(assetManager, "", UiStyle.TEXT, 14f);
        guiNode.attachChild(text);
        relayout();
    }

    /** Replace the shown line; no-op when unchanged. */
    public void setLine(String line) {
        String value = line == null ? "" : line;
        if (value.equals(last)) return;
        last = value;
        text.setText(value);
        center();
    }

    public void relayout() {
        center();
    }

    private void center() {
        // The box is the screen width minus 20 px on each side, capped at 1100; for example, an
        // 800 px screen gives a 760 px box at x = 20.
        float width = Math.min(1100, cam.getWidth() - 40);
        text.setBox(new com.jme3.font.Rectangle(0, 0, width, 80f));
        text.setAlignment(BitmapFont.Align.Center);
        // Just below the screen centre, under the crosshair.
        text.setLocalTranslation((cam.getWidth() - width) / 2f, cam.getHeight() / 2f - 46f, 0f);
    }
}
