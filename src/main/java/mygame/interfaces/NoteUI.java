/*
 * Shows one lore note as a modal card whose height follows the wrapped body, and frees the mouse
 * cursor while open. open stores the note and then shows the screen. relayout rebuilds every
 * element from that note and draws only an empty root when no note is set. The static wrap helper
 * is also used by the journal's Ember Log view.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.lore.NoteRegistry;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

/**
 * Reads a lore note: parchment card, wrapped body, CLOSE. The cursor is
 * freed while the note is open and captured again on close.
 */
public class NoteUI extends UiScreen {

    /** Parchment ink used for the note body. */
    private static final ColorRGBA PARCHMENT_TEXT = new ColorRGBA(0.92f, 0.85f, 0.70f, 1f);
    /**
     * Body wrap width in characters for the note text.
     */
    private static final int WRAP_CHARS = 52;

    private final Main app;
    /**
     * The note being displayed; stays set after close, so a later relayout redraws the same note.
     */
    private NoteRegistry.Note note;

    public NoteUI(Main app) {
        super(app.getGuiNode(), "NoteUI");
        this.app = app;
    }

    public void open(NoteRegistry.Note note) {
        // Stored before show() so the layout built on showing has the note to draw.
        this.note = note;
        show();
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // Cursor capture is restored only if the note was actually open.
        boolean was = isVisible();
        super.hide();
        if (was) app.setMouseCaptured(true);
    }

    @Override
    public void relayout() {
        root.detachAllChildren();
        buttons.clear();
        // With no note there is nothing to draw; the root stays empty.
        if (note == null) return;
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "NoteScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        List<String> lines = wrap(note.body, WRAP_CHARS);
        float cw = Math.min(560f, w * 0.85f);
        // Card height grows with the body: 10 lines give 150 + 220 = 370 px, capped at 85% of the
        // screen height.
        float ch = Math.min(h * 0.85f, 150f + lines.size() * 22f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.displayText(
                app.getAssetManager(), note.title.toUpperCase(), UiStyle.ACCENT, 16f);
        title.setLocalTranslation(cx + 24, cy + ch - 18, 2f);
        root.attachChild(title);

        // Body text starts 58 px below the card top, under the title, and each line moves 22 px
        // down.
        float y = cy + ch - 58;
        for (String line : lines) {
            BitmapText t = UiStyle.text(app.getAssetManager(), line, PARCHMENT_TEXT, 15f);
            t.setLocalTranslation(cx + 28, y, 2f);
            root.attachChild(t);
            y -= 22;
        }

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE",
                UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24 - 120, cy + 14, 120, 36, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }

    /** Word-wrap on spaces; never splits a word. */
    static List<String> wrap(String text, int maxChars) {
        // text must be non-null. Each "\n" starts a new paragraph, and an empty paragraph becomes
        // an empty line; Java's split drops trailing empty pieces, so trailing newlines add no
        // lines.
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            if (paragraph.isEmpty()) { out.add(""); continue; }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // A line breaks only when it already holds text and adding a space plus the word
                // would exceed maxChars. With maxChars 10, "alpha beta gamma" gives "alpha beta"
                // (exactly 10) then "gamma". A word longer than maxChars goes on its own line
                // unsplit.
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // Runs of spaces give empty words, so the extra spaces are kept in the output.
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }
}
