/*
 * Single-line text input drawn as a background quad, a text label and a thin caret quad under one
 * node. setBounds must run before anything lays out sensibly, since the height and font size used
 * by layoutText stay zero until then. Each edit from handleKey updates the buffer, re-renders the
 * label and moves the caret to the end of the text. update only blinks the caret while focused,
 * and setFocused swaps the background colour and hides the caret on blur.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

/**
 * A focusable single-line text input with a blinking caret. Supports limited key-code handling for typing.
 */
public class UiTextField extends Node {
    /**
     * Applied both when setValue truncates and when typing drops further characters.
     */
    private static final int MAX_LENGTH = 24;

    private final Geometry bg;
    private final BitmapText text;
    private final Geometry caret;
    /**
     * Raw buffer mirrored into the label after each edit; getValue trims it, so leading or
     * trailing spaces are kept here but not returned.
     */
    private final StringBuilder value = new StringBuilder();
    private final Runnable onEnter;

    /**
     * Cached so contains and setLayer can reuse them; all zero until setBounds is called.
     */
    private float x, y, w, h, fontSize;
    private boolean focused;
    private float blinkTimer;

    public UiTextField(AssetManager am, Runnable onEnter) {
        super("UiTextField");
        this.onEnter = onEnter;
        this.bg = UiStyle.solidQuad(am, UiStyle.PANEL_SOFT, "TextFieldBg");
        attachChild(bg);
        this.text = UiStyle.text(am, "", UiStyle.TEXT, 18f);
        this.text.setLocalTranslation(10, 0, 1);
        attachChild(text);
        this.caret = UiStyle.solidQuad(am, UiStyle.ACCENT, "TextFieldCaret");
        attachChild(caret);
    }

    public void setBounds(float x, float y, float w, float h, float fontSize) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.fontSize = fontSize;
        // Keeps the current z so a depth set by setLayer survives a resize.
        setLocalTranslation(x, y, getLocalTranslation().z);
        bg.setLocalScale(w, h, 1);
        text.setSize(fontSize);
        layoutText();
    }

    public void setLayer(float z) {
        setLocalTranslation(x, y, z);
    }

    private void layoutText() {
        // BitmapText hangs downward from its translation, so its top is placed above the middle:
        // h=40 and line height 20 give y=(40+17)/2=28.5.
        text.setLocalTranslation(10, (h + text.getLineHeight() * 0.85f) / 2f, 1);
        // 10 px padding plus text width plus a 2 px gap; empty text puts the caret at x=12.
        float cx = 10 + text.getLineWidth() + 2;
        // Caret is fontSize tall and vertically centred: h=40 and fontSize 18 give y=11.
        caret.setLocalTranslation(cx, (h - fontSize) / 2f, 1);
        caret.setLocalScale(2, fontSize, 1);
    }

    public boolean contains(float mx, float my) {
        // Inclusive edges, tested in the same parent space as setBounds.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    public void setFocused(boolean f) {
        this.focused = f;
        // Restarting at zero begins a visible blink phase on the next update.
        this.blinkTimer = 0;
        UiStyle.setQuadColor(bg, f ? UiStyle.BTN_HOVER : UiStyle.PANEL_SOFT);
        // Focusing does not show the caret here; update does that on its next call.
        if (!f) caret.setCullHint(Spatial.CullHint.Always);
    }

    public boolean isFocused(){ return focused; }

    public String getValue() { return value.toString().trim(); }

    public void clear() { value.setLength(0); text.setText(""); layoutText(); }

    public void setValue(String initial) {
        value.setLength(0);
        // A 30-character string keeps only its first 24 characters.
        if (initial != null) value.append(initial.length() > MAX_LENGTH ? initial.substring(0, MAX_LENGTH) : initial);
        text.setText(value.toString());
        layoutText();
    }

    /** Handle a key event while focused. Returns true if consumed. */
    public boolean handleKey(KeyInputEvent evt) {
        // Key releases and input while unfocused return false so other handlers still see them.
        if (!focused || !evt.isPressed()) return false;
        int code = evt.getKeyCode();
        if (code == KeyInput.KEY_BACK) {
            if (value.length() > 0) value.setLength(value.length() - 1);
        } else if (code == KeyInput.KEY_RETURN || code == KeyInput.KEY_NUMPADENTER) {
            if (onEnter != null) onEnter.run();
            // Enter returns early because the value is unchanged, so no re-render is needed.
            return true;
        } else {
            char c = evt.getKeyChar();
            // Keys with no accepted character, such as arrows, still fall through and are reported
            // as consumed.
            boolean typable = Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_';
            if (typable && value.length() < MAX_LENGTH) value.append(c);
        }
        text.setText(value.toString());
        layoutText();
        return true;
    }

    public void update(float tpf) {
        if (!focused) return;
        blinkTimer += tpf;
        // One-second cycle, visible for the first 0.55 s: timer 2.3 gives 0.3 (shown), 1.7 gives
        // 0.7 (hidden).
        boolean on = (blinkTimer % 1.0f) < 0.55f;
        caret.setCullHint(on ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }
}
