package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.fire.FireManager;

/**
 * The campfire's fuel readout: a thin horizontal gauge with a matching tier / clock
 * label just below it, both centred horizontally a little below the screen middle.
 *
 * <h3>One driver, all states</h3>
 * <ul>
 *   <li><b>Lit</b> — solid fill, {@code OAK  64%  3:42 LEFT}, orange</li>
 *   <li><b>Unlit</b> — grey fill, {@code COAL  UNLIT  40%}: a fed-but-cold fire</li>
 *   <li><b>Out</b> — {@code OAK  OUT}, dull red</li>
 *   <li><b>Hidden</b> — no target: the whole element retracts</li>
 * </ul>
 *
 * <p>The fill colour shifts toward red under a fifth of the tank, and {@link #flashRejected}
 * is the feedback hook for refused input.</p>
 */
public class FireFuelUI {

    /** Tank fraction under which the fill turns warning-red ("add fuel now"). */
    static final float LOW_FUEL = 0.2f;

    private static final ColorRGBA TRACK = new ColorRGBA(0f, 0f, 0f, 0.55f);
    private static final ColorRGBA BURNING = new ColorRGBA(1.0f, 0.55f, 0.12f, 1f);
    private static final ColorRGBA LOW = new ColorRGBA(0.97f, 0.30f, 0.12f, 1f);
    private static final ColorRGBA UNLIT = new ColorRGBA(0.46f, 0.49f, 0.56f, 1f);
    private static final ColorRGBA OUT = new ColorRGBA(0.42f, 0.08f, 0.06f, 1f);

    private static final float BAR_WIDTH_RATIO = 0.13f;
    private static final float BAR_HEIGHT_RATIO = 0.010f; // a few px: a gauge, not a healthbar
    /** Gauge position as a fraction of screen height BELOW the middle. */
    private static final float DROP_RATIO = 0.075f;

    private final Camera cam;
    private final Node root = new Node("FireFuel");
    private final Geometry track;
    private final Geometry fill;
    private final BitmapText label;

    /** Visible only while a campfire target is set. */
    private boolean visible;
    /** Length of the rejection flash, in seconds. */
    private static final float FLASH = 0.15f;
    private float rejectTimer;
    /** Overlay master switch. */
    private boolean hudVisible = true;
    private float fraction;
    /**
     * -1 is further than 0.002 from any fraction of 0 or more, so the first readout always sizes
     * the fill.
     */
    private float appliedFraction = -1f;
    /**
     * Compared by identity, which works because fillColor only ever returns the static colour
     * constants.
     */
    private ColorRGBA appliedColor;
    private String appliedText = "";

    public FireFuelUI(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        track = UiStyle.solidQuad(assetManager, TRACK, "FireFuelTrack");
        fill = UiStyle.solidQuad(assetManager, BURNING, "FireFuelFill");
        label = UiStyle.text(assetManager, "", UiStyle.TEXT, 15f);
        root.attachChild(track);
        root.attachChild(fill);
        root.attachChild(label);
        guiNode.attachChild(root);
        relayout();
        applyVisibility();
    }

    /**
     * Push a readout: visibility, tints, fill length and the label, each only when changed.
     * {@code null} retracts the element.
     */
    public void setTarget(FireManager.FuelReadout readout) {
        // Hiding keeps the last applied text, colour and fill, so the next readout only re-pushes
        // what differs.
        if (readout == null) {
            if (visible) {
                visible = false;
                applyVisibility();
            }
            return;
        }
        fraction = readout.fraction();
        String text = labelText(readout);
        if (!text.equals(appliedText)) {
            appliedText = text;
            label.setText(text);
            centerLabel();
        }
        ColorRGBA color = fillColor(readout.lit(), fraction);
        if (color != appliedColor) {
            appliedColor = color;
            UiStyle.setQuadColor(fill, color);
        }
        // Changes under 0.2% of the tank skip the rescale, but the fraction field is still
        // updated, so relayout uses the latest value.
        if (Math.abs(fraction - appliedFraction) > 0.002f) {
            appliedFraction = fraction;
            resizeFill();
        }
        if (!visible) {
            visible = true;
            applyVisibility();
        }
    }

    /** Refused input flashes the gauge text red for a beat. */
    public void flashRejected() {
        rejectTimer = FLASH;
    }

    /** Client-frame tick: fades an active rejection flash back to the resting text colour. */
    public void update(float tpf) {
        if (rejectTimer <= 0f) return;
        // Clamping at 0 makes the last tick land exactly on the resting colour, where k = 0 gives
        // UiStyle.TEXT.
        rejectTimer = Math.max(0f, rejectTimer - tpf);
        label.setColor(flashColor(rejectTimer / FLASH));
    }

    /**
     * The flash colour at {@code k} of the window still remaining: a hard pop toward the
     * warning red that eases back to the resting text colour. Pure.
     */
    static ColorRGBA flashColor(float k) {
        // k = 1 gives full DANGER_TEXT and 0.5 gives the midpoint; alpha is always 1.
        float t = Math.max(0f, Math.min(1f, k));
        ColorRGBA a = UiStyle.TEXT;
        ColorRGBA b = UiStyle.DANGER_TEXT;
        return new ColorRGBA(a.r + (b.r - a.r) * t, a.g + (b.g - a.g) * t,
                a.b + (b.b - a.b) * t, 1f);
    }

    /** Master show/hide flag for the whole HUD layer. */
    public void setHudVisible(boolean hudVisible) {
        this.hudVisible = hudVisible;
        applyVisibility();
    }

    public void relayout() {
        float barWidth = cam.getWidth() * BAR_WIDTH_RATIO;
        // The bar is at least 3 px high; for example, a screen 1080 high gives 10.8 px.
        float barHeight = Math.max(3f, cam.getHeight() * BAR_HEIGHT_RATIO);
        float x = (cam.getWidth() - barWidth) / 2f;
        // Example: a screen 1080 high puts the bar's bottom at 540 - 81 = 459.
        float y = cam.getHeight() / 2f - cam.getHeight() * DROP_RATIO;
        // One-px dark halo so the thin bar reads over bright backgrounds.
        track.setLocalScale(barWidth + 2f, barHeight + 2f, 1f);
        // The track extends 1 px past the fill on every side. The depths 1.0, 1.1 and 1.2 stack
        // track, fill and label in that order.
        track.setLocalTranslation(x - 1f, y - 1f, 1.0f);
        fill.setLocalTranslation(x, y, 1.1f);
        resizeFill();
        // Retune the type size to the resolution and re-run the width-dependent centring.
        label.setSize(Math.max(12f, cam.getHeight() * 0.017f));
        centerLabel();
    }

    private void resizeFill() {
        float barWidth = cam.getWidth() * BAR_WIDTH_RATIO;
        float barHeight = Math.max(3f, cam.getHeight() * BAR_HEIGHT_RATIO);
        // The 0.001 minimum keeps the scale non-zero for an empty tank.
        fill.setLocalScale(Math.max(0.001f, barWidth * fraction), barHeight, 1f);
    }

    private void centerLabel() {
        float y = cam.getHeight() / 2f - cam.getHeight() * DROP_RATIO;
        label.setLocalTranslation((cam.getWidth() - label.getLineWidth()) / 2f, y - 6f, 1.2f);
    }

    private void applyVisibility() {
        // The element shows only when a target is set and the HUD master switch is on.
        root.setCullHint(visible && hudVisible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }

    /** Gauge colour by state and remaining fraction. Pure. */
    static ColorRGBA fillColor(boolean lit, float fraction) {
        if (!lit) {
            // Spent tank is a cold dark red; a fed-but-unlit fire is just grey.
            return fraction <= 0f ? OUT : UNLIT;
        }
        // The check is strict, so exactly 0.2 still draws BURNING.
        return fraction < LOW_FUEL ? LOW : BURNING;
    }

    /**
     * The label line: {@code "OAK  64%  3:42 LEFT"} while lit; {@code "COAL  UNLIT  40%"}
     * unlit; {@code "OAK  OUT"} spent. Pure.
     */
    static String labelText(FireManager.FuelReadout readout) {
        String tier = readout.type().name();
        // Rounds to the nearest whole percent, so 0.64 reads 64%.
        int percent = Math.round(readout.fraction() * 100f);
        if (!readout.lit()) {
            return readout.secondsLeft() <= 0f
                    ? tier + "  OUT"
                    : tier + "  UNLIT  " + percent + "%";
        }
        return tier + "  " + percent + "%  " + clock(readout.secondsLeft()) + " LEFT";
    }

    /** {@code M:SS} from whole seconds. Pure. */
    static String clock(float seconds) {
        // Fractional seconds are truncated and negatives read 0:00; for example, 222.9 s gives
        // 3:42.
        int total = (int) Math.max(0f, seconds);
        // Minutes are not capped; for example, 3725 s gives 62:05.
        return (total / 60) + ":" + String.format("%02d", total % 60);
    }
}
