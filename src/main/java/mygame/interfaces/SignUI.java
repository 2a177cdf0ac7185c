/*
 * Centred modal for editing the text of the sign at a stored x, y, z position. open records the
 * position, loads the current text into a single-line field, focuses it and shows the screen.
 * CARVE or the field's own submit callback hands the value to the onCommit consumer and then hides
 * the screen; Escape and LEAVE IT only hide it. Every way out goes through hide, which unfocuses
 * the field and runs onClosed only when the board was actually visible. Each key the field
 * consumes triggers a full relayout, so the board preview and the fit message follow the typed
 * text.
 */
package mygame.interfaces;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.Vector2f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;
import mygame.ui.UiTextField;

/**
 * The centred modal for writing on a sign, with an ON THE BOARD preview that
 * shows how the text will lay onto the board's lines.
 *
 * Escape leaves the board plain.
 */
public class SignUI extends UiScreen {

    private static final float CARD_W = 460f;
    private static final float CARD_H = 300f;

    private final AssetManager assetManager;
    private final Camera cam;
    private final UiTextField field;

    /**
     * Position of the sign being edited, set by open and read back through the target getters;
     * this class does not otherwise use it.
     */
    private int x, y, z;
    /**
     * Both handlers default to no-ops so they can always be called; the setters turn null back
     * into a no-op.
     */
    private java.util.function.Consumer<String> onCommit = t -> {};
    private Runnable onClosed = () -> {};

    public SignUI(Node guiNode, AssetManager assetManager, Camera cam) {
        super(guiNode, "Sign");
        this.assetManager = assetManager;
        this.cam = cam;
        // The field is given commit as its callback, so submitting from the field acts the same as
        // pressing CARVE.
        this.field = new UiTextField(assetManager, this::commit);
    }

    public void setOnCommit(java.util.function.Consumer<String> onCommit) {
        this.onCommit = onCommit != null ? onCommit : t -> {};
    }

    /** Invoked whenever the board closes however it closes. */
    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed != null ? onClosed : () -> {};
    }

    @Override
    public void hide() {
        // Visibility is read before super.hide, so onClosed runs once per real close and hiding an
        // already hidden board does nothing extra.
        boolean was = isVisible();
        super.hide();
        if (was) {
            field.setFocused(false);
            onClosed.run();
        }
    }

    public void open(int x, int y, int z, String current) {
        this.x = x; this.y = y; this.z = z;
        // The field is single-line; newlines become spaces.
        field.setValue(current == null ? "" : current.replace("\n", " "));
        field.setFocused(true);
        show();
    }

    public int targetX() { return x; }
    public int targetY() { return y; }
    public int targetZ() { return z; }

    private void commit() {
        // onCommit receives the raw field value even when it does not fit the board. hide then
        // runs onClosed, so a commit always fires onCommit before onClosed.
        onCommit.accept(field.getValue());
        hide();
    }

    public void dismiss() {
        hide();
    }

    /** Escape leaves the board plain; everything else is the field's editing. */
    public boolean handleKey(KeyInputEvent evt) {
        // Returns false while hidden, so the caller can send the key elsewhere; the result says
        // whether the key was consumed.
        if (!isVisible()) return false;
        if (evt.getKeyCode() == KeyInput.KEY_ESCAPE) {
            dismiss();
            return true;
        }
        boolean used = field.handleKey(evt);
        // The whole layout is rebuilt only when the field used the key, which refreshes the
        // preview lines and the fit message.
        if (used) relayout();
        return used;
    }

    @Override
    public void update(float tpf) {
        // The field is only ticked while the board is shown.
        if (isVisible()) field.update(tpf);
    }

    /** A click on the field refocuses it. */
    public void handleFieldClick(Vector2f m) {
        if (!isVisible()) return;
        // A click outside the field does not unfocus it here; only a click inside it can set
        // focus.
        if (field.contains(m.x, m.y)) field.setFocused(true);
    }

    @Override
    public void relayout() {
        root.detachAllChildren();
        buttons.clear();

        float w = cam.getWidth();
        float h = cam.getHeight();
        // The card is at most 460 by 300 and shrinks to 80% of the width and 60% of the height. A
        // 640x480 screen gives min(460, 512) = 460 by min(300, 288) = 288.
        float cardW = Math.min(CARD_W, w * 0.8f);
        float cardH = Math.min(CARD_H, h * 0.6f);
        float cx = (w - cardW) / 2f;
        float cy = (h - cardH) / 2f;

        UiPanel card = new UiPanel(assetManager);
        card.setBounds(cx, cy, cardW, cardH);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.text(assetManager, "WRITE ON THE SIGN", UiStyle.ACCENT, 20f);
        title.setLocalTranslation(cx + 20f, cy + cardH - 18f, 2f);
        root.attachChild(title);

        // The field is laid out on every relayout but keeps its value, so rebuilding does not lose
        // the typed text.
        field.setBounds(cx + 20f, cy + cardH - 88f, cardW - 40f, 40f, 18f);
        field.setLayer(3f);
        root.attachChild(field);

        // ON THE BOARD — preview of the lines the text lays onto, with a
        // warning when it does not fit.
        BitmapText label = UiStyle.text(assetManager, "ON THE BOARD", UiStyle.TEXT_DIM, 12f);
        label.setLocalTranslation(cx + 20f, cy + cardH - 104f, 2f);
        root.attachChild(label);

        // SignText.layout splits the value into board lines. Each line becomes its own text node,
        // starting 126 below the card top and stepping down 20 per line.
        java.util.List<String> lines = mygame.signs.SignText.layout(field.getValue());
        float lineY = cy + cardH - 126f;
        for (String line : lines) {
            BitmapText preview = UiStyle.text(assetManager, line, UiStyle.TEXT, 15f);
            preview.setLocalTranslation(cx + 32f, lineY, 2f);
            root.attachChild(preview);
            lineY -= 20f;
        }

        // The warning and the hint share one position, so exactly one of them is drawn depending
        // on SignText.fits.
        if (!mygame.signs.SignText.fits(field.getValue())) {
            BitmapText warn = UiStyle.text(assetManager,
                    "Too long for the board — the rest will not be carved.",
                    UiStyle.DANGER_TEXT, 12f);
            warn.setLocalTranslation(cx + 20f, cy + 70f, 2f);
            root.attachChild(warn);
        } else {
            BitmapText hint = UiStyle.text(assetManager,
                    "4 lines, 18 characters each.", UiStyle.TEXT_DIM, 12f);
            hint.setLocalTranslation(cx + 20f, cy + 70f, 2f);
            root.attachChild(hint);
        }

        // Two equal buttons share the card width less 20 margins on each side and a 12 gap. A
        // 460-wide card gives (460 - 52) / 2 = 204 each, and CARVE starts 12 past the right edge
        // of LEAVE IT.
        float btnW = (cardW - 52f) / 2f;
        UiButton cancel = new UiButton(assetManager, "LEAVE IT", UiButton.Kind.NORMAL, this::dismiss);
        cancel.setBounds(cx + 20f, cy + 20f, btnW, 42f, 16f);
        cancel.setLayer(2f);
        root.attachChild(cancel);
        buttons.add(cancel);

        UiButton carve = new UiButton(assetManager, "CARVE", UiButton.Kind.PRIMARY, this::commit);
        carve.setBounds(cx + 32f + btnW, cy + 20f, btnW, 42f, 16f);
        carve.setLayer(2f);
        root.attachChild(carve);
        buttons.add(carve);
    }
}
