package mygame.lore;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.Rectangle;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.ui.UiStyle;

/**
 * The on-screen scroll for Ember's lines: a parchment quad placed above the hotbar,
 * the line's text inside it and a small dismiss hint below.
 *
 * <p>{@link #show} passes a transient line; {@link #speak} takes any kind.
 * {@link EmberScroll} decides which line owns the face, whether another waits behind
 * it, and how far the scroll is unrolled and faded. This class only turns that state
 * into geometry, colour and text.
 */
public class EmberLineHud {

    /**
     * Called only for WRITING lines, before the scroll state sees them.
     */
    public interface Archivist {
        void record(String text, boolean critical);
    }


    /** Text area = the quad, inset (parchment margins). */
    private static final float TEXT_INSET_X = 0.13F;  // fraction of width, each side
    private static final float TEXT_TOP     = 0.80F;  // fraction of height; 1.0 = the top of the quad
    private static final float TEXT_BOX_H   = 0.60F;  // fraction of height

    // Ink on the parchment: a warm brown, and a redder tone for critical lines.
    private static final ColorRGBA INK         = new ColorRGBA(0.24f, 0.16f, 0.07f, 1f);
    private static final ColorRGBA INK_URGENT  = new ColorRGBA(0.46f, 0.13f, 0.06f, 1f);
    private static final ColorRGBA HINT        = new ColorRGBA(0.95f, 0.92f, 0.86f, 1f);
    // The dismiss-key hint row sits below the scroll.
    private static final float HINT_SIZE = 13f;

    private final Camera cam;
    private final Node root = new Node("EmberLine");

    // The parchment quad (with its unrolling mesh), the line's text and the hint row.
    private final Geometry scroll;
    private final ScrollMesh scrollMesh = new ScrollMesh();
    private final BitmapText text;
    private final BitmapText hint;

    /** Pure timing + hold policy — see {@link EmberScroll}. */
    private final EmberScroll state = new EmberScroll();
    private Archivist archivist;
    // Label of the dismiss key shown in the hint row.
    private String dismissKeyLabel = "J";

    /**
     * Starts null, so the first repaint always writes the text, even when it is "".
     */
    private String painted;   // text currently in the BitmapText (avoid per-frame setText)
    private float panelW = 1, panelH = 1;

    public EmberLineHud(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        scroll = UiStyle.texturedQuad(assetManager, "Textures/Interface/scroll_bg.png", "EmberScroll");
        scroll.setMesh(scrollMesh);
        root.attachChild(scroll);
        text = UiStyle.displayText(assetManager, "", INK, 17f);
        root.attachChild(text);
        hint = UiStyle.text(assetManager, "", HINT, HINT_SIZE);
        root.attachChild(hint);
        guiNode.attachChild(root);
        // Hides everything before the first layout; relayout then applies the state's alphas,
        // which are 0 while idle.
        applyAlpha(0f, 0f);
        relayout();
    }

    public void show(String line, boolean critical) {
        speak(line, EmberScroll.Kind.TRANSIENT, critical);
    }

    /** Writing lines are also handed to the archivist, when one is set. */
    public void speak(String line, EmberScroll.Kind kind, boolean critical) {
        // The archivist gets the line even when the scroll then ignores it as empty or treats it
        // as a restart of the current sticky line.
        if (kind == EmberScroll.Kind.WRITING && archivist != null) {
            archivist.record(line, critical);
        }
        state.speak(line, kind, critical);
        relayout();
    }

    public void setArchivist(Archivist archivist) {
        this.archivist = archivist;
    }

    public void setDismissKeyLabel(String label) {
        // A null or blank label falls back to J.
        dismissKeyLabel = label != null && !label.isBlank() ? label : "J";
        relayout();
    }

    public boolean dismiss() {
        boolean did = state.dismiss();
        if (did) {
            relayout();
        }
        return did;
    }

    public void clearSticky() {
        state.clearSticky();
        relayout();
    }

    public boolean isIdle() {
        return state.isIdle();
    }

    public boolean acceptsNewLine() {
        return state.acceptsNewLine();
    }

    /** Place the scroll for the current screen size: quad, text box, font and hint row. */
    public void relayout() {
        EmberScroll.Layout l = EmberScroll.layout(cam.getWidth(), cam.getHeight());
        panelW = l.w();
        panelH = l.h();
        scrollMesh.set(panelW, panelH, state.unroll());
        // The parchment sits at z 1.4, below the text and hint at 1.5, so it is drawn behind them.
        scroll.setLocalTranslation(l.x(), l.y(), 1.4f);
        text.setSize(l.fontSize());
        // 0.74 = the width left after TEXT_INSET_X on each side
        text.setBox(new Rectangle(0f, 0f, l.w() * 0.74f, l.h() * TEXT_BOX_H));
        text.setAlignment(BitmapFont.Align.Center);
        text.setVerticalAlignment(BitmapFont.VAlign.Center);
        // The box top is at 80% of the quad height, and the box is 60% tall, so it spans 20%–80%.
        // For h = 165.6 that is y+33 to y+132.
        text.setLocalTranslation(l.x() + l.w() * TEXT_INSET_X, l.y() + l.h() * TEXT_TOP, 1.5f);
        hint.setText(hintText());
        hint.setLocalTranslation(l.x(), l.hintY(), 1.5f);
        repaint();
        applyAlpha(state.parchmentAlpha(), state.inkAlpha());
    }

    private String hintText() {
        EmberScroll.Entry e = state.drawn();
        if (e != null && EmberScroll.sticks(e.kind())) {
            String base = "[" + dismissKeyLabel + "]  set aside";
            // Naming "1 more" is enough, because the buffer holds at most one line.
            return state.pending() > 0 ? base + "   (1 more)" : base;
        }
        return "";
    }

    private void repaint() {
        EmberScroll.Entry e = state.displayed();
        String want = e == null ? "" : e.text();
        // setText only runs when the text changes, so the text is not rebuilt every frame.
        if (!want.equals(painted)) {
            text.setText(want);
            painted = want;
        }
    }

    public void update(float tpf) {
        update(tpf, false);
    }

    public void update(float tpf, boolean suppressed) {
        // While suppressed the scroll is hidden and its timers do not advance.
        root.setCullHint(suppressed ? Spatial.CullHint.Always : Spatial.CullHint.Never);
        if (suppressed) {
            return;
        }
        // The hint is rebuilt here only when the buffered count changes.
        boolean wasPending = state.pending() > 0;
        // Suppression was handled above, so the state is always advanced here.
        state.update(tpf, false);
        repaint();
        if (state.pending() > 0 != wasPending) {
            hint.setText(hintText());
        }
        // panelW and panelH come from the last relayout, so a screen resize needs relayout to take
        // effect.
        scrollMesh.set(panelW, panelH, state.unroll());
        applyAlpha(state.parchmentAlpha(), state.inkAlpha());
    }

    private void applyAlpha(float parchment, float ink) {
        EmberScroll.Entry e = state.displayed();
        ColorRGBA inkColor = e != null && e.critical() ? INK_URGENT : INK;
        // A new colour each time, so the shared INK constants keep alpha 1.
        text.setColor(new ColorRGBA(inkColor.r, inkColor.g, inkColor.b, ink));
        hint.setColor(new ColorRGBA(HINT.r, HINT.g, HINT.b, ink * 0.9f));
        UiStyle.setQuadColor(scroll, new ColorRGBA(1f, 1f, 1f, parchment));
    }

    public void setVisible(boolean visible) {
        // The next update(tpf, suppressed) call sets the cull hint again and overrides this one.
        root.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }
}
