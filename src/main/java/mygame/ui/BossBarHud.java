package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.Locale;

import mygame.creatures.Boss;
import mygame.creatures.Creature;

/**
 * One bar for one boss at a time. Back to front: frame, track, ghost, fill, title. Once the boss
 * is gone it fades out over FADE_OUT instead of vanishing.
 */
public class BossBarHud {

    /** What the bar needs to know about a boss for one frame. */
    public record Readout(String spoken, float fraction, boolean enraged) { }

    // Sized by the view, like the other HUD elements.
    private static final float WIDTH_RATIO = 0.42f;
    private static final float MIN_WIDTH = 260f;
    private static final float HEIGHT_RATIO = 0.018f;
    private static final float MIN_HEIGHT = 10f;
    private static final float SIDE_MARGIN = 24f;
    private static final float TOP_RATIO = 0.045f;
    private static final float GAP = 6f;                    // title -> bar
    private static final float FRAME = 2f;

    // The frame sits at LAYER; track, ghost, fill and title step in front of it
    // in that order -- the order is what makes a slipping health section read correctly.
    private static final float LAYER = 1.3f;

    /** Seconds to fade out once the boss is gone. */
    static final float FADE_OUT = 0.9f;
    /** Seconds the ghost bar waits before it starts to slip toward the real HP. */
    static final float GHOST_HOLD = 0.45f;
    /** Fraction of the BAR WIDTH per second the ghost slips at once it runs. */
    static final float GHOST_RATE = 0.5f;

    private static final ColorRGBA FRAME_COLOR = new ColorRGBA(0.02f, 0.02f, 0.03f, 0.88f);
    private static final ColorRGBA TRACK = new ColorRGBA(0.10f, 0.09f, 0.10f, 0.75f);
    /** Dark blood red while the boss is calm. */
    static final ColorRGBA CALM = new ColorRGBA(0.62f, 0.13f, 0.11f, 1f);
    /** Bright orange once the boss is ROUSED. */
    static final ColorRGBA ROUSED = new ColorRGBA(0.98f, 0.42f, 0.09f, 1f);
    private static final ColorRGBA GHOST = new ColorRGBA(0.85f, 0.80f, 0.74f, 0.55f);

    private final Camera cam;
    private final Node guiNode;
    private final Node root = new Node("BossBar");
    private final Geometry frame;
    private final Geometry track;
    private final Geometry ghostBar;
    private final Geometry fill;
    private final BitmapText title;

    private float barX, barY, barW, barH;
    private float titleTop;

    private Readout boss;           // null = no boss showing
    private float fraction;         // health fraction shown by the fill
    private float ghost;            // ghost bar (lags behind on a loss)
    private float ghostHold;        // seconds left before it starts slipping
    private float alpha;            // 1 shown -> 0 after the boss is gone

    private String drawnTitle = "";

    public BossBarHud(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        this.guiNode = guiNode;

        frame = UiStyle.solidQuad(assetManager, FRAME_COLOR, "BossBarFrame");
        track = UiStyle.solidQuad(assetManager, TRACK, "BossBarTrack");
        ghostBar = UiStyle.solidQuad(assetManager, GHOST, "BossBarGhost");
        fill = UiStyle.solidQuad(assetManager, CALM, "BossBarFill");

        title = UiStyle.displayText(assetManager, "", UiStyle.TEXT, 18f);
        title.setName("BossBarTitle");

        root.attachChild(frame);
        root.attachChild(track);
        root.attachChild(ghostBar);   // BEFORE fill: it is the section that fell off
        root.attachChild(fill);
        root.attachChild(title);
        // With no guiNode the bar stays detached.
        if (guiNode != null) guiNode.attachChild(root);

        layout();
        // Hidden until the first boss shows up.
        root.setCullHint(Spatial.CullHint.Always);
    }

    /** The boss's readout for this frame, or null when the creature is not a living boss. */
    public static Readout readout(Creature creature) {
        // A dead boss gives null, so feeding this straight into setBoss starts the fade on the
        // frame the boss dies.
        if (creature instanceof Boss b && creature.isAlive()) {
            float max = creature.getMaxHealth();
            // A max of zero or less reads as an empty bar rather than dividing by zero.
            return new Readout(b.beast().spoken,
                    max <= 0f ? 0f : creature.getHealth() / max,
                    creature.isEnraged());
        }
        return null;
    }

    /** Feed the boss in -- or null the moment it leaves this floor / dies. */
    public void setBoss(Readout readout) {
        if (readout == null) {
            boss = null;              // the fade-out carries it from here
            return;
        }
        // hide() may have detached the root; put it back.
        if (guiNode != null && root.getParent() == null) guiNode.attachChild(root);

        // Clamped to 0..1, so health above max still draws a full bar and never a longer one.
        float f = Math.max(0f, Math.min(1f, readout.fraction()));
        // The boss is matched by its spoken name only. boss is already null during a fade, so a
        // boss that comes back mid-fade counts as fresh.
        boolean fresh = boss == null || !boss.spoken().equals(readout.spoken());
        if (fresh) {
            // A new appearance is not a loss, so no ghost is left hanging off the bar.
            ghost = f;
            ghostHold = 0f;
        } else if (f < fraction) {
            // Only a DROP leaves a ghost. Regeneration just pulls the fill up.
            ghostHold = GHOST_HOLD;
        } else if (f > ghost) {
            // Regeneration past the ghost drags it up. The ghost then never sits below the fill,
            // so the next drop shows the lost section from where the fill was.
            ghost = f;
        }
        fraction = f;
        boss = readout;
        // Cancels any fade in progress.
        alpha = 1f;

        String text = titleText(readout.spoken(), readout.enraged());
        if (!text.equals(drawnTitle)) {
            drawnTitle = text;
            title.setText(text);
            placeTitle();              // a longer name must stay CENTRED
        }
        UiStyle.setQuadColor(fill, fillColor(readout.enraged()));
        resizeBars();
    }

    public void update(float tpf, boolean suppressed) {
        if (boss == null && alpha > 0f) {
            // Linear fade: from 1 it takes FADE_OUT, e.g. 0.9 s, or about 56 frames at tpf 0.016.
            alpha = Math.max(0f, alpha - tpf / FADE_OUT);
            if (alpha <= 0f) {
                // Fully faded: zero everything so the next boss starts from a blank bar.
                fraction = 0f;
                ghost = 0f;
                ghostHold = 0f;
            }
        }
        // This runs while suppressed too, so the ghost keeps slipping behind a hidden bar.
        if (ghost > fraction) {
            float dt = tpf;
            // Hold first, THEN slip: the reader gets to register the hit before
            // the evidence moves.
            if (ghostHold > 0f) {
                // A frame can finish the hold and slip with its remainder. With hold 0.05 and tpf
                // 0.1, the ghost slips 0.05 s x 0.5 = 0.025 of the bar.
                float spend = Math.min(ghostHold, dt);
                ghostHold -= spend;
                dt -= spend;
            }
            // Clamped at the fill so the ghost never slips below it.
            if (dt > 0f) ghost = Math.max(fraction, ghost - dt * GHOST_RATE);
            resizeBars();
        }

        // Suppression only culls; it leaves alpha and the fade untouched.
        boolean draw = alpha > 0f && !suppressed;
        root.setCullHint(draw ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (draw) applyAlpha();
    }

    /** Is the bar on screen right now (fading out included)? */
    public boolean isShowing() {
        return boss != null || alpha > 0f;
    }

    /** Clear the bar's state and detach it from the GUI. */
    public void hide() {
        boss = null;
        alpha = 0f;
        fraction = 0f;
        ghost = 0f;
        ghostHold = 0f;
        root.setCullHint(Spatial.CullHint.Always);
        root.removeFromParent();
    }

    /** Re-anchor after the resolution changed. */
    public void relayout() {
        layout();
    }

    static String titleText(String spoken, boolean enraged) {
        String name = spoken == null ? "" : spoken.toUpperCase(Locale.ROOT);
        return enraged ? name + "  -  ROUSED" : name;
    }

    static ColorRGBA fillColor(boolean enraged) {
        return enraged ? ROUSED : CALM;
    }

    private void layout() {
        // 42% of the view, at least 260 px, but never wider than the view less both margins. At
        // 1280 px that is 537.6; at 280 px it is capped to 232.
        barW = Math.min(Math.max(1f, cam.getWidth() - SIDE_MARGIN * 2f),
                Math.max(MIN_WIDTH, cam.getWidth() * WIDTH_RATIO));
        barH = Math.max(MIN_HEIGHT, cam.getHeight() * HEIGHT_RATIO);
        barX = (cam.getWidth() - barW) / 2f;

        // Must run before barY: the bar hangs below the title's line height at this size.
        title.setSize(Math.max(15f, cam.getHeight() * 0.026f));
        // High on the screen.
        titleTop = cam.getHeight() - cam.getHeight() * TOP_RATIO;
        barY = titleTop - title.getLineHeight() - GAP - barH;

        frame.setLocalScale(barW + FRAME * 2f, barH + FRAME * 2f, 1f);
        frame.setLocalTranslation(barX - FRAME, barY - FRAME, LAYER);
        track.setLocalScale(barW, barH, 1f);
        track.setLocalTranslation(barX, barY, LAYER + 0.05f);

        ghostBar.setLocalTranslation(barX, barY, LAYER + 0.1f);
        fill.setLocalTranslation(barX, barY, LAYER + 0.15f);

        placeTitle();
        resizeBars();
    }

    private void placeTitle() {
        // Centred over the bar.
        title.setLocalTranslation((cam.getWidth() - title.getLineWidth()) / 2f,
                titleTop, LAYER + 0.2f);
    }

    private void resizeBars() {
        // A zero fraction still leaves a tiny scale, never a scale of zero.
        ghostBar.setLocalScale(Math.max(0.001f, barW * ghost), barH, 1f);
        fill.setLocalScale(Math.max(0.001f, barW * fraction), barH, 1f);
    }

    private void applyAlpha() {
        tint(frame, FRAME_COLOR);
        tint(track, TRACK);
        tint(ghostBar, GHOST);
        // During the fade boss is null, so the fill falls back to the calm colour.
        tint(fill, fillColor(boss != null && boss.enraged()));
        // Enraged is TOLD twice: the orange bar and the title's accent colour.
        ColorRGBA base = boss != null && boss.enraged() ? UiStyle.ACCENT : UiStyle.TEXT;
        title.setColor(new ColorRGBA(base.r, base.g, base.b, base.a * alpha));
    }

    private void tint(Geometry g, ColorRGBA base) {
        UiStyle.setQuadColor(g, new ColorRGBA(base.r, base.g, base.b, base.a * alpha));
    }
}
