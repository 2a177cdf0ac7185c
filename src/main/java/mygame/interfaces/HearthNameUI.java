/*
 * Remembers which hearth is being renamed, pre-fills and focuses the text field, then shows the
 * card. SET NAME or the field's own submit callback calls `commit`, which asks the fire manager to
 * rename and either closes or rebuilds with an error line. Escape dismisses, and every other key
 * goes to the field. `onClosed` runs once each time the screen goes from visible to hidden.
 */
package mygame.interfaces;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.Vector2f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;

import mygame.fire.FireManager;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;
import mygame.ui.UiTextField;

/**
 * Small prompt that lets the player give a hearth fire a name.
 *
 * Purely an overlay — opens and closes without touching mouse capture.
 * Uses the shared {@link UiTextField}/{@link UiButton} widgets.
 */
public class HearthNameUI extends UiScreen {
    /**
     * Caps only; the card takes the smaller of these and 80% of the width or 50% of the height.
     */
    private static final float CARD_W = 440f;
    private static final float CARD_H = 220f;

    private final AssetManager assetManager;
    private final Camera cam;
    private final FireManager fires;
    private final UiTextField field;

    /**
     * Null until `open`; `commit` with no key simply closes.
     */
    private FireManager.HearthKey key;
    /**
     * Empty means the hint line is drawn in the error's place.
     */
    private String error = "";
    /**
     * Defaults to a no-op so `hide` can run it unconditionally; `setOnClosed` maps null back to a
     * no-op.
     */
    private Runnable onClosed = () -> {};

    public HearthNameUI(Node guiNode, AssetManager assetManager, Camera cam, FireManager fires) {
        super(guiNode, "HearthName");
        this.assetManager = assetManager;
        this.cam = cam;
        this.fires = fires;
        // The field calls `commit` when it submits, the same path as the SET NAME button.
        this.field = new UiTextField(assetManager, this::commit);
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed != null ? onClosed : () -> {};
    }

    @Override
    public void hide() {
        // Only a real close unfocuses the field and fires `onClosed`, so hiding twice notifies
        // once.
        boolean was = isVisible();
        super.hide();
        if (was) {
            field.setFocused(false);
            onClosed.run();
        }
    }

    public void open(FireManager.HearthKey key, String currentName) {
        this.key = key;
        this.error = "";
        // A null current name starts as an empty field.
        field.setValue(currentName == null ? "" : currentName);
        field.setFocused(true);
        show();
    }

    public FireManager.HearthKey target() {
        return key;
    }

    private void commit() {
        if (key == null) {
            hide();
            return;
        }
        FireManager.RenameResult result = fires.renameHearth(key, field.getValue());
        // OK and UNCHANGED close, and NOT_A_HEARTH closes silently. DUPLICATE and TOO_LONG keep
        // the prompt open with a specific message. Any other result falls to the character-set
        // message.
        switch (result) {
            case OK, UNCHANGED -> {
                error = "";
                hide();
            }
            case DUPLICATE -> {
                error = "A fire already answers to that name.";
                relayout();
            }
            case TOO_LONG -> {
                error = "Too long for the list. 24 characters.";
                relayout();
            }
            case NOT_A_HEARTH -> hide();
            default -> {
                error = "Letters, numbers, spaces and dashes.";
                relayout();
            }
        }
    }

    /**
     * Used by KEEP and Escape; closes without renaming.
     */
    public void dismiss() {
        error = "";
        hide();
    }

    public boolean handleKey(KeyInputEvent evt) {
        // Returns false while hidden so the caller can route the key elsewhere; Escape is always
        // consumed.
        if (!isVisible()) return false;
        if (evt.getKeyCode() == KeyInput.KEY_ESCAPE) {
            dismiss();
            return true;
        }
        return field.handleKey(evt);
    }

    @Override
    public void update(float tpf) {
        if (isVisible()) field.update(tpf);
    }

    public void handleFieldClick(Vector2f m) {
        // A click inside the field focuses it; clicks elsewhere leave focus as it is.
        if (isVisible() && field.contains(m.x, m.y)) {
            field.setFocused(true);
        }
    }

    @Override
    public void relayout() {
        root.detachAllChildren();
        buttons.clear();

        float w = cam.getWidth();
        float h = cam.getHeight();
        float cardW = Math.min(CARD_W, w * 0.80f);
        float cardH = Math.min(CARD_H, h * 0.50f);
        float x = (w - cardW) / 2f;
        float y = (h - cardH) / 2f;

        UiPanel card = new UiPanel(assetManager);
        card.setBounds(x, y, cardW, cardH);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.text(assetManager, "NAME THIS FIRE", UiStyle.ACCENT, 20f);
        title.setLocalTranslation(x + 20, y + cardH - 18f, 2f);
        root.attachChild(title);
        BitmapText sub = UiStyle.text(assetManager, "It will bring you back, while it burns.", UiStyle.TEXT_DIM, 14f);
        sub.setLocalTranslation(x + 20, y + cardH - 46f, 2f);
        root.attachChild(sub);

        // The error or hint line sits 14 px below the field's bottom edge, in one shared slot.
        field.setBounds(x + 20, y + cardH - 108f, cardW - 40f, 40f, 18f);
        field.setLayer(3f);
        root.attachChild(field);

        if (!error.isEmpty()) {
            BitmapText err = UiStyle.text(assetManager, error, UiStyle.DANGER_TEXT, 13f);
            err.setLocalTranslation(x + 20, y + cardH - 122f, 2f);
            root.attachChild(err);
        } else {
            BitmapText hint = UiStyle.text(assetManager, "Letters, numbers, spaces and dashes. 24 characters.",
                    UiStyle.TEXT_DIM, 12f);
            hint.setLocalTranslation(x + 20, y + cardH - 122f, 2f);
            root.attachChild(hint);
        }

        // Two buttons fill the width between 20 px margins with a 12 px gap; cardW 440 gives 194
        // each, at x+20 and x+226.
        float btnW = (cardW - 52f) / 2f;
        UiButton keep = new UiButton(assetManager, "KEEP", UiButton.Kind.NORMAL, this::dismiss);
        keep.setBounds(x + 20, y + 20, btnW, 42, 16);
        keep.setLayer(2f);
        root.attachChild(keep);
        buttons.add(keep);

        UiButton set = new UiButton(assetManager, "SET NAME", UiButton.Kind.PRIMARY, this::commit);
        set.setBounds(x + cardW - 20 - btnW, y + 20, btnW, 42, 16);
        set.setLayer(2f);
        root.attachChild(set);
        buttons.add(set);
    }
}
