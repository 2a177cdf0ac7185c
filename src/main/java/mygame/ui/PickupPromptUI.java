package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

/** Contextual hint below the crosshair. The text is rebuilt only when the prompt
 * changes. */
public class PickupPromptUI {

    private final Camera cam;
    private final BitmapText text;

    private String lastLabel = "";
    private boolean visible;
    private boolean belowDetails;

    public PickupPromptUI(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        text = UiStyle.text(assetManager, "", UiStyle.TEXT, 16f);
        // Hidden until the first show with a non-null label.
        text.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(text);
        relayout();
    }

    /** Show the prompt (null hides it). */
    public void show(String label) {
        show(label, false);
    }

    /** Show the prompt (null hides it); {@code belowDetails} moves it to a fixed offset
     * further below the screen center. */
    public void show(String label, boolean belowDetails) {
        // A layout switch repositions even when the label is unchanged.
        if (this.belowDetails != belowDetails) {
            this.belowDetails = belowDetails;
            position();
        }
        boolean want = label != null;
        // Reposition after new text, since the line width changes the centering.
        if (want && !label.equals(lastLabel)) {
            lastLabel = label;
            text.setText(label);
            position();
        }
        // Hiding keeps lastLabel, so showing the same label again skips the text rebuild.
        if (want != visible) {
            visible = want;
            text.setCullHint(want ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
    }

    public void hide() {
        show(null);
    }

    public void relayout() {
        position();
    }

    /** Centers the text horizontally, below the screen center by either a fixed 82 px or
     * 6% of the screen height. */
    private void position() {
        float x = (cam.getWidth() - text.getLineWidth()) / 2f;
        // On a 1080 px screen, y is 540 - 64.8 = 475.2, or 458 with belowDetails.
        float y = cam.getHeight() / 2f - (belowDetails ? 82f : cam.getHeight() * 0.06f);
        text.setLocalTranslation(x, y, 4f);
    }
}
