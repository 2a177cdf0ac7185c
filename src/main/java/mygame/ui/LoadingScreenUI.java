package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import mygame.Main;

/**
 * The loading screen shown while a level loads. Plain jME scene-graph UI: a styled
 * backdrop with the game title, and a progress bar driven by
 * {@link #setProgress(int, int)}.
 */
public class LoadingScreenUI extends UiScreen {

    private final Main app;
    private final AssetManager assetManager;

    /** Fill bar; its x scale follows the eased progress across the bar width. */
    private Geometry barFill;
    private BitmapText status;
    private float barW;

    /** Eased fill so the bar glides between coarse progress updates. */
    private float shownProgress;
    private float targetProgress;
    private String lastStatus = "";

    public LoadingScreenUI(Main app) {
        super(app.getGuiNode(), "LoadingScreenUI");
        this.app = app;
        this.assetManager = app.getAssetManager();
    }

    @Override
    public void show() {
        // Reset so a reopened screen starts empty with the default status.
        shownProgress = 0f;
        targetProgress = 0f;
        lastStatus = "";
        super.show();
    }

    @Override
    public void relayout() {
        // Rebuilds everything, so repeated relayouts must not stack old nodes.
        root.detachAllChildren();
        buttons.clear();

        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry backdrop = UiStyle.solidQuad(assetManager, UiStyle.BACKDROP, "LoadingBackdrop");
        backdrop.setLocalScale(w, h, 1f);
        // Depths 30, 31 and 32 keep the track, fill and text above the backdrop.
        backdrop.setLocalTranslation(0, 0, 30f);
        root.attachChild(backdrop);

        // Game title
        BitmapText title = UiStyle.displayText(assetManager, "KINDLING", UiStyle.ACCENT, 28f);
        title.setLocalTranslation((w - title.getLineWidth()) / 2f, h * 0.58f, 32f);
        root.attachChild(title);

        // Progress bar
        barW = Math.min(360f, w * 0.5f);
        float barH = 6f;
        float barX = (w - barW) / 2f;
        float barY = h * 0.46f;
        Geometry track = UiStyle.solidQuad(assetManager, UiStyle.PANEL_SOFT, "LoadingTrack");
        track.setLocalScale(barW, barH, 1f);
        track.setLocalTranslation(barX, barY, 31f);
        root.attachChild(track);
        barFill = UiStyle.solidQuad(assetManager, UiStyle.ACCENT, "LoadingFill");
        // Uses the eased value so a relayout mid-load keeps the current fill.
        barFill.setLocalScale(Math.max(1f, barW * shownProgress), barH, 1f);
        barFill.setLocalTranslation(barX, barY, 32f);
        root.attachChild(barFill);

        // Status line beneath the bar.
        status = UiStyle.text(assetManager, lastStatus.isEmpty() ? "Preparing the fire..." : lastStatus,
                UiStyle.TEXT_DIM, 14f);
        status.setLocalTranslation((w - status.getLineWidth()) / 2f, barY - 16f, 32f);
        root.attachChild(status);

        BitmapText hint = UiStyle.text(assetManager, "ESC - back to menu",
                UiStyle.TEXT_DIM, 12f);
        hint.setLocalTranslation((w - hint.getLineWidth()) / 2f, h * 0.12f, 32f);
        root.attachChild(hint);
    }

    /**
     * Records the target fraction and refreshes the status line when its text changes;
     * the bar itself eases toward the target in {@link #update}.
     */
    public void setProgress(int done, int total) {
        // Clamps to 0..1; a non-positive total yields 0 instead of dividing by zero. Example: 3 of
        // 12 gives 0.25.
        targetProgress = total <= 0 ? 0f : Math.min(1f, (float) done / total);
        String text = "Preparing the fire... " + done + " / " + total;
        // Only touches the text node when the counts change.
        if (!text.equals(lastStatus)) {
            lastStatus = text;
            if (status != null) {
                status.setText(text);
                // Recentres because the line width changes as the digits grow, keeping the
                // original y.
                status.setLocalTranslation((app.getCamera().getWidth() - status.getLineWidth()) / 2f,
                        status.getLocalTranslation().y, 32f);
            }
        }
    }

    @Override
    public void update(float tpf) {
        // barFill stays null until the first relayout, so updates before then do nothing.
        if (barFill == null) return;
        // Exponential ease toward the target so the bar never teleports.
        shownProgress += (targetProgress - shownProgress) * Math.min(1f, tpf * 8f);
        // At least 1 unit wide so the quad never collapses to zero. The height must match barH in
        // relayout.
        barFill.setLocalScale(Math.max(1f, barW * shownProgress), 6f, 1f);
    }
}
