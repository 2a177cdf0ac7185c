package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.settings.GameSettings;

/**
 * Red edge wash shown after a hit: STEPS nested bands on each screen edge, culled entirely while
 * no flash is running.
 */
public final class DamageFlashHud extends Node {
    private static final float FLASH_SECONDS = 0.5f;
    private static final float PEAK_ALPHA = 0.55f;
    private static final float BAND_FRACTION = 0.16f;
    private static final int STEPS = 4;

    /**
     * Four bars per step, at index i * 4 + s, where s = 0 is bottom, 1 is top, 2 is left and 3 is
     * right; relayout and update both rely on this order.
     */
    private final Geometry[] bars = new Geometry[STEPS * 4];
    private final ColorRGBA tint = new ColorRGBA();
    private float timer = 0f;
    private float strength = 1f;

    public DamageFlashHud(AssetManager assets, float screenWidth, float screenHeight) {
        super("DamageFlash");
        for (int i = 0; i < bars.length; i++) {
            bars[i] = UiStyle.solidQuad(assets, ColorRGBA.BlackNoAlpha, "DamageFlashBar" + i);
            attachChild(bars[i]);
        }
        // Starts culled so nothing draws until the first flash.
        setCullHint(Spatial.CullHint.Always);
        relayout(screenWidth, screenHeight);
    }

    public void flash(float fraction) {
        // Hits that arrive while the wash is still fading keep the stronger of the two
        // strengths; every hit restarts the full flash window.
        float hit = hitStrength(fraction);
        // Once the timer has run out, the old strength is stale and is replaced rather than
        // compared.
        strength = timer > 0f ? Math.max(strength, hit) : hit;
        timer = FLASH_SECONDS;
        setCullHint(Spatial.CullHint.Inherit);
    }

    /**
     * Relative impact size of a wound: roughly 29% of max health or more reads as a full hit;
     * lighter wounds render softer, down to a floor of 0.35.
     */
    static float hitStrength(float fractionOfMaxHealth) {
        // Examples: 0.1 of max health gives 0.35, 0.2 gives 0.7, and 0.3 or more gives 1.
        return FastMath.clamp(fractionOfMaxHealth * 3.5f, 0.35f, 1f);
    }

    /**
     * Edge-wash opacity for the remaining flash time: full intensity on impact,
     * easing out over the flash window (quadratic — the body of the effect is in
     * the first frames, which is what makes a hit read as a hit).
     */
    static float washAlpha(float secondsLeft, float strength) {
        if (secondsLeft <= 0f) return 0f;
        float t = FastMath.clamp(secondsLeft / FLASH_SECONDS, 0f, 1f);
        // Example: 0.25 s left at strength 1 gives t = 0.5 and an alpha of 0.55 * 0.25 = 0.1375.
        return PEAK_ALPHA * strength * t * t;
    }

    public void clear() {
        timer = 0f;
        setCullHint(Spatial.CullHint.Always);
    }

    public void update(float tpf) {
        if (timer <= 0f) return;
        timer -= tpf;
        if (timer <= 0f) {
            // Re-culls the node, so an expired flash costs nothing until the next hit.
            clear();
            return;
        }
        // Several translucent bands per edge, strongest at the viewport boundary and
        // decaying inward with a linear ramp.
        float alpha = washAlpha(timer, strength);
        // Reduced motion keeps the wash but at a quarter of the opacity.
        if (GameSettings.get().reducedMotion) alpha *= 0.25f;
        for (int i = 0; i < STEPS; i++) {
            // For i = 0..3, d is 1, 0.75, 0.5, 0.25; band 0 has inset 0, so it is the outermost
            // band.
            float d = (STEPS - i) / (float) STEPS; // linear falloff, largest at the outer band
            tint.set(0.62f, 0.04f, 0.03f, alpha * d);
            for (int s = 0; s < 4; s++) UiStyle.setQuadColor(bars[i * 4 + s], tint);
        }
    }

    public void relayout(float screenWidth, float screenHeight) {
        // A floor of 1 keeps the bar scales positive for a zero-sized window.
        float w = Math.max(1f, screenWidth);
        float h = Math.max(1f, screenHeight);
        // Example: at 1920x1080 the band is 172.8 px and each of the 4 steps is 43.2 px deep.
        float band = Math.min(w, h) * BAND_FRACTION;
        float step = band / STEPS;
        for (int i = 0; i < STEPS; i++) {
            float inset = i * step;
            place(bars[i * 4], 0f, inset, w, step);                 // bottom
            place(bars[i * 4 + 1], 0f, h - inset - step, w, step);  // top
            place(bars[i * 4 + 2], inset, 0f, step, h);             // left
            place(bars[i * 4 + 3], w - inset - step, 0f, step, h);  // right
        }
    }

    private static void place(Geometry bar, float x, float y, float w, float h) {
        bar.setLocalScale(w, h, 1f);
        bar.setLocalTranslation(x, y, 0f);
    }
}
