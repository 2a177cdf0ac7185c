package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

/**
 * A coin icon and live coin count in the top-right corner. The number ticks
 * toward each new total and gains pulse the icon.
 */
public class CoinBagHud {

    public static final float CLEARANCE = 46f;
    private static final float ICON_SIZE = 32f;
    private static final float MARGIN = 16f;     // right edge
    private static final float GAP = 10f;        // coin -> number
    private static final float LAYER = 1.55f;

    /** Seconds spent on one coin pulse. */
    private static final float PULSE = 0.30f;
    /** Extra icon size at the pulse's peak: 32 -> 43.2 px. */
    private static final float PULSE_SCALE = 0.35f;
    /** Count speed floor, in coins per second. */
    private static final float MIN_TICK_RATE = 12f;
    /** Roughly how long a count takes to finish, in seconds. */
    private static final float TICK_TIME = 0.35f;

    private final Camera cam;
    private final Node root = new Node("CoinBag");
    private final Geometry icon;
    private final BitmapText count;
    private final float topClearance;

    private boolean primed;
    private int target;
    private float shown;
    // setText only when the displayed number changes.
    private int drawn = Integer.MIN_VALUE;
    private float pulseT;

    public CoinBagHud(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        float hudLine = UiStyle.font(assetManager).getCharSet().getRenderedSize();
        // Follows the HUD font size, e.g. a rendered size of 20 gives 130 px from the top.
        topClearance = 76f + 2f * hudLine + 14f;
        // ItemIcon may return null; the count still shows without it.
        icon = ItemIcon.forItem(assetManager, "coin", 0, 0, ICON_SIZE, 0.05f);
        if (icon != null) root.attachChild(icon);
        count = UiStyle.displayText(assetManager, "0", UiStyle.ACCENT, 17f);
        root.attachChild(count);
        root.setLocalTranslation(0f, 0f, LAYER);
        guiNode.attachChild(root);
        layout();
    }

    /**
     * Sync with the bag count. The first value snaps (no counting up from 0);
     * afterwards the display TICKS toward it, and a gain pulses the icon.
     */
    public void setCoins(int coins) {
        // The first value after creation is shown as is, with no count-up and no pulse.
        if (!primed) {
            primed = true;
            target = coins;
            shown = coins;
            return;
        }
        // Only a gain pulses, and each gain restarts the pulse; a loss just ticks down.
        if (coins > target) pulseT = PULSE;
        target = coins;
    }

    /** @param suppressed true to hide the float. */
    public void update(float tpf, boolean suppressed) {
        root.setCullHint(suppressed ? Spatial.CullHint.Always : Spatial.CullHint.Never);
        // While suppressed, the count and the pulse hold where they are.
        if (suppressed) return;

        if (shown != target) {
            // The rate is recomputed each frame to close the remaining gap in about TICK_TIME,
            // never slower than 12 coins/s. A gap of 100 runs at 285.7/s; a gap of 2 runs at 12/s.
            float rate = Math.max(MIN_TICK_RATE, Math.abs(target - shown) / TICK_TIME);
            float step = rate * tpf;
            // Snaps when this frame's step would overshoot the target.
            if (step >= Math.abs(target - shown)) {
                shown = target;                  // clamp as a unit
            } else {
                shown += Math.signum(target - shown) * step;
            }
        }
        if (pulseT > 0f) pulseT = Math.max(0f, pulseT - tpf);
        layout();
    }

    /** The number on screen right now. */
    public int displayedCoins() {
        return Math.round(shown);
    }

    /** True while the bounce is running. */
    public boolean isPulsing() {
        return pulseT > 0f;
    }

    private void layout() {
        int value = Math.round(shown);
        if (value != drawn) {
            drawn = value;
            count.setText(String.valueOf(value));
        }
        float top = cam.getHeight() - topClearance;

        // The number is right-aligned to the margin; the coin sits just left of it.
        float textRight = cam.getWidth() - MARGIN;
        float textX = textRight - count.getLineWidth();
        // Centres the text line vertically against the icon's square.
        float textY = top - (ICON_SIZE - count.getLineHeight()) / 2f;
        count.setLocalTranslation(textX, textY, 0.05f);

        if (icon != null) {
            float u = pulseT > 0f ? pulseT / PULSE : 0f;   // 1 -> 0 over the bounce
            // Largest at the start of the bounce, easing back to rest.
            float swell = ICON_SIZE * PULSE_SCALE * (1f - (1f - u) * (1f - u));
            float s = ICON_SIZE + swell;
            icon.setLocalScale(s, s, 1f);
            // Kept centred on the ICON_SIZE square while it swells.
            icon.setLocalTranslation(textX - GAP - ICON_SIZE - swell / 2f,
                    top - ICON_SIZE - swell / 2f, 0.05f);
        }
    }

    /** Re-place the float after a resolution change. */
    public void relayout() {
        layout();
    }
}
