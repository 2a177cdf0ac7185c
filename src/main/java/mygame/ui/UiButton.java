/*
 * Builds a clickable menu button as a scene node holding a unit quad background and a text label
 * in front of it. The owning screen calls setBounds to position, size and center it, then feeds it
 * hover and click events; contains tests points against the stored bounds. The hover, selected and
 * enabled flags decide the quad and label colors through refreshColor and refreshLabelColor. click
 * runs the action only while the button is enabled.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

/**
 * Themed clickable button: a panel quad (fill + hover state) with a centered
 * font label. Pure rendering + hit bounds; the owning screen owns layout and routes clicks.
 *
 * <p>The quad sits at z=0 and the label slightly in front at z=1.
 */
public class UiButton extends Node {

    /** Visual variants. */
    public enum Kind { NORMAL, PRIMARY, DANGER, SELECTABLE, DISABLED }

    private final Geometry bg;
    private final BitmapText label;
    private final Runnable action;
    private final Kind kind;

    /**
     * These stay zero until setBounds runs, so before that contains matches only the point (0,0).
     */
    private float x, y, w, h, fontSize;
    private boolean hovered;
    private boolean selected;
    private boolean enabled;

    public UiButton(AssetManager assetManager, String text, Kind kind, Runnable action) {
        super("UiButton");
        this.kind = kind;
        this.action = action;
        // A button is enabled only if its kind is not DISABLED and it has an action; setEnabled
        // applies the same rule.
        this.enabled = kind != Kind.DISABLED && action != null;
        this.bg = UiStyle.solidQuad(assetManager, baseColor(), "UiButtonBg");
        attachChild(bg);
        this.label = UiStyle.displayText(assetManager, text,
                enabled ? UiStyle.TEXT : UiStyle.TEXT_DISABLED, 18f);
        this.label.setLocalTranslation(0f, 0f, 1f);
        attachChild(this.label);
        refreshColor();
    }

    /** Sets the panel bounds (bottom-left, in the parent's space) and scales text. */
    public void setBounds(float x, float y, float w, float h, float fontSize) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.fontSize = fontSize;
        // Keeps the current z, so a depth set by setLayer survives a later bounds change.
        setLocalTranslation(x, y, getLocalTranslation().z);
        bg.setLocalScale(w, h, 1f);
        label.setSize(fontSize);
        centerLabel();
    }

    /** Sets the z depth of the button. */
    public void setLayer(float z) {
        // Uses the stored x and y, so calling this before setBounds moves the button to the
        // origin.
        setLocalTranslation(x, y, z);
    }

    public void setText(String text) {
        label.setText(text);
        // fontSize is zero until setBounds runs, and that first setBounds centers the label.
        if (fontSize > 0) centerLabel();
    }

    public String getText() {
        return label.getText();
    }

    private void centerLabel() {
        float lw = label.getLineWidth();
        float lh = label.getLineHeight();
        // For example, w=200, h=40, lw=80 and lh=20 give a label position of (60, 28.5).
        label.setLocalTranslation((w - lw) / 2f, (h + lh * 0.85f) / 2f, 1f);
    }

    /**
     * The test includes the edges and uses the parent's space, the same space as setBounds.
     */
    public boolean contains(float mx, float my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    public void setHovered(boolean hovered) {
        // A disabled button never shows hover, and the quad is recolored only when the state
        // changes.
        boolean h = enabled && hovered;
        if (h != this.hovered) {
            this.hovered = h;
            refreshColor();
        }
    }

    public void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            refreshColor();
            refreshLabelColor();
        }
    }

    public void setEnabled(boolean enabled) {
        boolean next = enabled && kind != Kind.DISABLED && action != null;
        if (this.enabled != next) {
            this.enabled = next;
            // Clears hover so that re-enabling does not bring back a stale highlight.
            if (!next) this.hovered = false;
            refreshColor();
            refreshLabelColor();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void refreshColor() {
        ColorRGBA c;
        if (!enabled)        c = UiStyle.BTN_DISABLED;
        else if (selected)   c = hovered ? UiStyle.BTN_HOVER : UiStyle.BTN_SELECTED;
        else                 c = hovered ? hoverColor() : baseColor();
        UiStyle.setQuadColor(bg, c);
    }

    private void refreshLabelColor() {
        final ColorRGBA color;

        if (!enabled) {
            color = UiStyle.TEXT_DISABLED.clone();
        } else if (selected) {
            color = UiStyle.ACCENT.clone();
        } else {
            color = UiStyle.TEXT.clone();
        }

        label.setColor(color);
    }

    private ColorRGBA baseColor() {
        switch (kind) {
            case PRIMARY: return UiStyle.BTN_PRIMARY;
            case DANGER:  return UiStyle.BTN_DANGER;
            case DISABLED:return UiStyle.BTN_DISABLED;
            default:      return UiStyle.BTN;
        }
    }

    private ColorRGBA hoverColor() {
        switch (kind) {
            case PRIMARY: return UiStyle.BTN_PRIMARY_HOVER;
            case DANGER:  return UiStyle.BTN_DANGER_HOVER;
            case DISABLED:return UiStyle.BTN_DISABLED;
            default:      return UiStyle.BTN_HOVER;
        }
    }

    public void click() {
        if (enabled && action != null) {
            UiSfx.playClick();
            action.run();
        }
    }
}
