/*
 * Builds a full-screen pause overlay: a dimming scrim, a centred card, a dim PAUSED header and a
 * column of six buttons whose callbacks lead back into the app or into other screens. relayout
 * rebuilds everything from scratch, so it can run again after the screen size changes. The buttons
 * list is cleared together with root, so it only ever holds the buttons of the latest layout.
 * Journal, trials and settings hide this menu before opening their own screen, and only settings
 * is given a callback that shows it again.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import mygame.Main;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

/**
 * The in-game pause menu, drawn with the shared UI framework.
 */
public class PauseMenu extends UiScreen {
    private final Main app;

    public PauseMenu(Main app) {
        super(app.getGuiNode(), "PauseMenu");
        this.app = app;
    }

    /** Builds the menu. */
    public void layout() {
        // The first build and every later rebuild go through the same relayout code.
        relayout();
    }

    @Override
    public void relayout() {
        // Clearing both root and buttons first stops repeated layouts from stacking duplicate
        // nodes or keeping buttons from an earlier layout.
        root.detachAllChildren();
        buttons.clear();

        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        // Dimming scrim over the whole screen.
        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "PauseScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        // The card is at most 320 by 422 and shrinks to 70% of the width and 90% of the height. An
        // 800x600 screen gives min(320, 560) = 320 wide and min(422, 540) = 422 high, centred at
        // (240, 89).
        float cw = Math.min(320f, w * 0.7f);
        float ch = Math.min(422f, h * 0.9f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;

        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        // Quiet header.
        BitmapText title = UiStyle.displayText(app.getAssetManager(), "PAUSED", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + 24f, cy + ch - 18f, 2f);
        root.attachChild(title);

        float pad = 24f;
        float btnW = cw - pad * 2f;
        float gap = 10f;
        // Six buttons and five gaps share the card height less 88 for the header and margins,
        // clamped to 30..44. With ch = 422 this is (422 - 88 - 50) / 6 = 47.3, which clamps to 44.
        float btnH = Math.max(30f, Math.min(44f,
                (ch - 88f - gap * 5f) / 6f));
        // The first button's bottom edge sits 60 plus one button height below the card top,
        // leaving room for the header. Each later row steps down by btnH + gap.
        float y = cy + ch - 60f - btnH;

        // Primary action up top, the irreversible quit last on a danger button.
        UiButton resume = new UiButton(app.getAssetManager(), "RESUME", UiButton.Kind.PRIMARY, app::togglePauseMenu);
        resume.setBounds(cx + pad, y, btnW, btnH, 18f);
        resume.setLayer(2f);
        root.attachChild(resume);
        buttons.add(resume);
        y -= btnH + gap;

        UiButton journal = new UiButton(app.getAssetManager(), "JOURNAL", UiButton.Kind.NORMAL, this::openJournal);
        journal.setBounds(cx + pad, y, btnW, btnH, 17f);
        journal.setLayer(2f);
        root.attachChild(journal);
        buttons.add(journal);
        y -= btnH + gap;

        UiButton trials = new UiButton(app.getAssetManager(), "TRIALS", UiButton.Kind.NORMAL, this::openTrials);
        trials.setBounds(cx + pad, y, btnW, btnH, 17f);
        trials.setLayer(2f);
        root.attachChild(trials);
        buttons.add(trials);
        y -= btnH + gap;

        UiButton settings = new UiButton(app.getAssetManager(), "SETTINGS", UiButton.Kind.NORMAL, this::openSettings);
        settings.setBounds(cx + pad, y, btnW, btnH, 17f);
        settings.setLayer(2f);
        root.attachChild(settings);
        buttons.add(settings);
        y -= btnH + gap;

        UiButton toMenu = new UiButton(app.getAssetManager(), "QUIT TO MENU", UiButton.Kind.NORMAL, app::quitToMenu);
        toMenu.setBounds(cx + pad, y, btnW, btnH, 17f);
        toMenu.setLayer(2f);
        root.attachChild(toMenu);
        buttons.add(toMenu);
        y -= btnH + gap;

        UiButton quit = new UiButton(app.getAssetManager(), "SAVE & QUIT", UiButton.Kind.DANGER, app::stop);
        quit.setBounds(cx + pad, y, btnW, btnH, 17f);
        quit.setLayer(2f);
        root.attachChild(quit);
        buttons.add(quit);
    }

    private void openSettings() {
        // Hide the pause menu while settings is up; it is shown again when settings closes.
        hide();
        // Passing show as the close callback is what brings this menu back once settings closes.
        app.getSettingsUI().open(this::show);
    }

    private void openJournal() {
        // Hide the menu while the journal is up.
        hide();
        app.getJournalUI().open();
    }

    private void openTrials() {
        hide();
        // Trials opens through the journal screen, with the menu hidden first as for the journal.
        app.getJournalUI().openTrials();
    }
}
