package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import mygame.trials.TrialsProgress;

/**
 * "Trial Complete" pop-up HUD for the trials system.
 *
 * update(tpf, suppressed) animates in-flight cards and pulls the next queued card
 * into an ease-out slide-in slot. show(List<Trial>) collapses a burst of more than
 * MAX_VISIBLE ordinary trials into a single "N TRIALS COMPLETE" card; bonus
 * completions are always their own card and are never folded into a burst summary.
 * setSting sets the sound played when a batch is shown; setEnabled gates the whole
 * feature.
 *
 * The stack anchors top-right, below a clearance derived from the HUD font size.
 * The root Node's cull hint hides the whole stack while suppressed, and all stack
 * geometry is placed on a fixed z layer.
 *
 * The card planning is available as the pure plan(...) factory.
 */
public class TrialToastHud {

    /** What one toast card renders. */
    public record Card(String arcLabel, String title, String reward, boolean bonus) {}

    private static final float WIDTH = 320f, HEIGHT = 72f, MARGIN = 16f;
    /**
     * Fixed at construction, so a later HUD font change does not move the stack.
     */
    private final float topClearance;
    private static final float GUTTER = 8f;
    private static final int MAX_VISIBLE = 3;
    // Padding kept clear on a card's right edge when fitting the title.
    private static final float RIGHT_PAD = 12f;
    private static final float TITLE_SIZE = 15f;
    // Smallest font size a long title is shrunk to.
    private static final float TITLE_MIN_SIZE = 11f;
    /**
     * Phase boundaries used by layout(): the slide ends at 0.25s and the hold at 4.25s. The fade
     * ends at LIFE, and update() then removes the card.
     */
    private static final float SLIDE = 0.25f, HOLD = 4.0f, FADE = 0.8f,
            LIFE = SLIDE + HOLD + FADE;          // 5.05s total
    private static final float SLIDE_FROM = 40f;
    /**
     * Minimum gap between two card spawns. At most one card is pulled per update() call, however
     * large tpf is.
     */
    private static final float STAGGER = 0.35f;
    // Fixed z layer for every card; text and the coin icon sit 0.2 above it.
    private static final float LAYER = 1.6f;

    private final Camera cam;
    private final AssetManager assetManager;

    private final Node root = new Node("TrialToasts");
    private final Deque<Card> queue = new ArrayDeque<>();
    private final List<Live> live = new ArrayList<>();
    /**
     * Keeps counting while the queue is empty or the stack is suppressed, so the first card after
     * a quiet spell spawns on the next unsuppressed frame.
     */
    private float staggerTimer;
    private boolean enabled = true;
    /**
     * Never null; setSting swaps null for a no-op so show() can run it unchecked.
     */
    private Runnable sting = () -> { };

    /** One in-flight card: its scene nodes + age. */
    private static final class Live {
        final Node node;
        final UiPanel panel;
        final BitmapText arc, title, reward;
        final Geometry icon;
        float t;
        Live(Node node, UiPanel panel, BitmapText arc, BitmapText title,
                BitmapText reward, Geometry icon) {
            this.node = node; this.panel = panel; this.arc = arc;
            this.title = title; this.reward = reward; this.icon = icon;
        }
    }

    public TrialToastHud(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        this.assetManager = assetManager;
        // Clearance below the top of the screen: 76 + 2 HUD lines, plus a 14 gap
        // and a 46 band. Deriving it from the rendered glyph size keeps the anchor
        // in step with the HUD font.
        float hudLine = UiStyle.font(assetManager).getCharSet().getRenderedSize();
        // Example: a rendered size of 20 gives 76 + 40 + 14 + 46 = 176 units below the top edge.
        this.topClearance = 76f + 2f * hudLine + 14f + 46f;
        // Attached once to guiNode; later show/hide is cull-hint only.
        guiNode.attachChild(root);
    }

    /** Sets the sting played when a batch is shown; null means no-op. */
    public void setSting(Runnable sting) {
        this.sting = sting != null ? sting : () -> { };
    }

    /** Gates the feature; disabling clears all live + queued cards. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Re-enabling restores nothing, and batches passed to show() while disabled are dropped.
        if (!enabled) {
            queue.clear();
            clearLive();
        }
    }

    /**
     * Pure, scene-free planner: builds the popup cards from a batch. Burst policy:
     * if the batch holds more than MAX_VISIBLE ORDINARY trials, all of them fold
     * into one card (count label + summed coin-reward string) instead of a
     * card apiece. Bonus completions are always their own cards and never part
     * of the summary.
     */
    public static List<Card> plan(List<TrialsProgress.Trial> batch) {
        List<Card> out = new ArrayList<>();
        if (batch == null || batch.isEmpty()) return out;
        List<TrialsProgress.Trial> ordinary = new ArrayList<>();
        List<TrialsProgress.Trial> bonuses = new ArrayList<>();
        for (TrialsProgress.Trial t : batch) {
            // Null entries are skipped, so a batch holding only nulls yields no cards and no
            // sting.
            if (t == null) continue;
            (t.bonus() ? bonuses : ordinary).add(t);
        }
        // Four or more ordinary trials fold into one card; exactly three still get a card each.
        // The summary sums coins only, and earned titles do not appear in it.
        if (ordinary.size() > MAX_VISIBLE) {
            int coins = 0;
            for (TrialsProgress.Trial t : ordinary) coins += t.reward().coins();
            out.add(new Card("TRIALS", ordinary.size() + " TRIALS COMPLETE",
                    coins > 0 ? "+" + coins + " COINS" : "", false));
        } else {
            for (TrialsProgress.Trial t : ordinary) out.add(card(t));
        }
        // Bonus cards always queue after the ordinary cards of the same batch.
        for (TrialsProgress.Trial t : bonuses) out.add(card(t));
        return out;
    }

    private static Card card(TrialsProgress.Trial t) {
        int coins = t.reward().coins();
        String reward = coins > 0 ? "+" + coins + " COINS" : "";
        String earned = t.reward().title();
        if (earned != null && !earned.isBlank()) {
            // Example: 50 coins plus an earned title gives "+50 COINS", three spaces, then the
            // title. With no coins it is the title alone, and with neither the reward line is
            // empty.
            reward = reward.isEmpty() ? earned : reward + "   " + earned;
        }
        String label = t.arc().title();
        if (t.bonus()) label = label + "  -  ARC COMPLETE";
        return new Card(label, t.title(), reward, t.bonus());
    }

    /** Spawn entry point: enqueue the planned cards and play the sting. */
    public void show(List<TrialsProgress.Trial> batch) {
        if (!enabled) return;
        List<Card> cards = plan(batch);
        // No cards means no sting. The sting plays once per batch, not once per card.
        if (cards.isEmpty()) return;
        queue.addAll(cards);
        sting.run();
    }

    /** True when no card is queued or in-flight. */
    public boolean isIdle() {
        return queue.isEmpty() && live.isEmpty();
    }

    /** Queued (not yet spawned) card count. */
    public int queuedCount() {
        return queue.size();
    }

    /** Currently in-flight card count. */
    public int visibleCount() {
        return live.size();
    }

    /**
     * Per-frame tick: hides the stack while suppressed, expires finished cards,
     * pulls the next queued card into an ease-out slide slot when a slot is free
     * and the stagger has elapsed, and lays every card out top-right on LAYER.
     */
    public void update(float tpf, boolean suppressed) {
        // Set on every call, so it overrides any setVisible() made since the last tick.
        root.setCullHint(suppressed ? Spatial.CullHint.Always : Spatial.CullHint.Never);

        // Advance + expire in-flight cards (hidden included, so expiry still counts
        // down while suppressed).
        for (int i = live.size() - 1; i >= 0; i--) {
            Live l = live.get(i);
            l.t += tpf;
            if (l.t >= LIFE) {
                l.node.removeFromParent();
                live.remove(i);
            }
        }

        // Pull at most one card per STAGGER when not suppressed and a slot is free.
        staggerTimer += tpf;
        // The queue is non-empty here, so poll() never hands build() a null.
        if (!suppressed && !queue.isEmpty() && live.size() < MAX_VISIBLE
                && staggerTimer >= STAGGER) {
            // Reset to zero rather than decremented, so surplus time does not shorten the next
            // stagger.
            staggerTimer = 0f;
            live.add(build(queue.poll()));
        }

        layout();
    }

    /**
     * Builds one card's nodes: a {@link UiPanel}, the arc label, the title (sized to
     * fit the panel width), the reward line, and a coin icon on the left. Text and
     * icon sit at LAYER+0.2 so they paint over the panel; everything is
     * repositioned each frame by layout().
     */
    private Live build(Card c) {
        Node node = new Node("TrialToast");
        UiPanel panel = new UiPanel(assetManager);
        node.attachChild(panel);

        float textX = ItemIcon.textOffset() + 4f;
        BitmapText arc = UiStyle.text(assetManager, c.arcLabel(), UiStyle.ACCENT, 11f);
        BitmapText title = UiStyle.text(assetManager, c.title(), UiStyle.TEXT,
                titleSize(UiStyle.font(assetManager), c.title(), WIDTH - textX - RIGHT_PAD));
        BitmapText reward = UiStyle.text(assetManager, c.reward(), UiStyle.TEXT_DIM, 12f);
        arc.setLocalTranslation(textX, HEIGHT - 12f, LAYER + 0.2f);
        title.setLocalTranslation(textX, HEIGHT - 28f, LAYER + 0.2f);
        reward.setLocalTranslation(textX, 24f, LAYER + 0.2f);
        node.attachChild(arc); node.attachChild(title); node.attachChild(reward);

        Geometry icon = ItemIcon.forItem(assetManager, "coin",
                8f, 18f, 36f, LAYER + 0.2f);
        if (icon != null) node.attachChild(icon);

        root.attachChild(node);
        return new Live(node, panel, arc, title, reward, icon);
    }

    /** Pure: the largest title font size ≤ TITLE_SIZE that keeps
     *  {@code title}'s rendered width within {@code available}, never below
     *  TITLE_MIN_SIZE. Width per font unit is scale-invariant, so the ratio
     *  measured off the font that renders the title gives the rendered width. */
    static float titleSize(BitmapFont font, String title, float available) {
        if (title == null || title.isEmpty()) return TITLE_SIZE;
        // Rendered width per unit of font size. Example: width 300 at rendered size 30 gives 10.
        // With 120 available that fits size 12; 250 caps at 15; 80 clamps up to 11.
        float unit = font.getLineWidth(title) / font.getCharSet().getRenderedSize();
        // A zero width would divide by zero below, so the default size is used instead.
        if (unit <= 0f) return TITLE_SIZE;
        float fits = available / unit;
        return Math.max(TITLE_MIN_SIZE, Math.min(TITLE_SIZE, fits));
    }

    /** Repositions, resizes, and fades every live card (slot i anchors top-right). */
    private void layout() {
        float x = cam.getWidth() - WIDTH - MARGIN;
        float top = cam.getHeight() - HEIGHT - topClearance;
        for (int i = 0; i < live.size(); i++) {
            Live l = live.get(i);
            float alpha, offset;
            if (l.t < SLIDE) {                      // ease-out slide in
                float u = l.t / SLIDE;
                // Quadratic ease-out. At u = 0.5, e = 0.75, so alpha is 0.75 and the card sits 10
                // units right of its rest spot.
                float e = 1f - (1f - u) * (1f - u);
                alpha = e;
                offset = SLIDE_FROM * (1f - e);
            } else if (l.t < SLIDE + HOLD) {        // hold opaque
                alpha = 1f;
                offset = 0f;
            } else {                                // linear fade out
                // Example: at t = 4.65, alpha = 1 - 0.4 / 0.8 = 0.5.
                alpha = 1f - (l.t - SLIDE - HOLD) / FADE;
                offset = 0f;
            }
            alpha = Math.max(0f, Math.min(1f, alpha));

            // No-overlap stack: slot i sits one HEIGHT+GUTTER band below slot i-1.
            float y = top - i * (HEIGHT + GUTTER);
            // Slot i is the card's index in live, so slot 2 sits 160 units below slot 0. When an
            // older card expires, the rest move up a band on the same frame.
            l.node.setLocalTranslation(x + offset, y, LAYER);
            l.panel.setBounds(0f, 0f, WIDTH, HEIGHT);
            applyAlpha(l, alpha);
        }
    }

    /** Multiplies alpha across the labels, the panel quads, and the coin icon quad. */
    private static void applyAlpha(Live l, float a) {
        fade(l.arc, UiStyle.ACCENT, a);
        fade(l.title, UiStyle.TEXT, a);
        fade(l.reward, UiStyle.TEXT_DIM, a);
        ColorRGBA base;
        for (Spatial s : l.panel.getChildren()) {
            if (s instanceof Geometry g) {
                // Matches the names UiPanel gives its quads. Every other child, the body included,
                // is reset to PANEL, so a setBodyColor value is overwritten on each frame.
                base = "PanelAccent".equals(g.getName()) ? UiStyle.ACCENT : UiStyle.PANEL;
                UiStyle.setQuadColor(g, new ColorRGBA(base.r, base.g, base.b, base.a * a));
            }
        }
        if (l.icon != null) {
            UiStyle.setQuadColor(l.icon, new ColorRGBA(1f, 1f, 1f, a));
        }
    }

    private static void fade(BitmapText t, ColorRGBA base, float a) {
        // Scales the palette alpha, so a base alpha below 1 stays proportionally lower throughout
        // the fade.
        t.setColor(new ColorRGBA(base.r, base.g, base.b, base.a * a));
    }

    private void clearLive() {
        for (Live l : live) l.node.removeFromParent();
        live.clear();
    }

    /** Repositions the live stack against the current camera size. */
    public void relayout() {
        // Layout only: ages do not advance, so slides and fades stay where they are.
        layout();
    }

    /** Show/hide the whole stack via cull hint. */
    public void setVisible(boolean visible) {
        // Holds only until the next update(), which sets the hint again from its suppressed flag.
        root.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }
}
