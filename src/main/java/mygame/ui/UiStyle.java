package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;

/**
 * Shared palette + asset loaders for the 2D menu layer.
 *
 * <p>Two font tiers ship as BMFonts: the body {@link #FONT_ASSET} renders
 * normal text, and the display {@link #DISPLAY_FONT_ASSET} renders hero text,
 * such as {@code displayText} button labels. Callers may pass any pixel
 * {@code size}; BitmapText scales the glyph quads. Solid-color and
 * texture-mapped quads use unshaded, alpha-blended materials.
 */
public final class UiStyle {

    /** Body-text BMFont, relative to the assets root. */
    public static final String FONT_ASSET = "Interface/Fonts/KindlingFont.fnt";
    /** Display/hero-text BMFont, relative to the assets root. */
    public static final String DISPLAY_FONT_ASSET = "Interface/Fonts/KindlingDisplay.fnt";

    // Palette. Callers reference a single slot so a palette swap is localized here.
    public static final ColorRGBA BACKDROP = new ColorRGBA(0.043f, 0.051f, 0.070f, 1f);
    public static final ColorRGBA SCRIM = new ColorRGBA(0.016f, 0.024f, 0.039f, 0.78f);
    public static final ColorRGBA PANEL = new ColorRGBA(0.078f, 0.090f, 0.118f, 0.97f);
    public static final ColorRGBA PANEL_SOFT = new ColorRGBA(0.110f, 0.125f, 0.157f, 0.97f);
    public static final ColorRGBA ACCENT = new ColorRGBA(0.980f, 0.549f, 0.157f, 1f);
    public static final ColorRGBA ACCENT_DIM = new ColorRGBA(0.980f, 0.549f, 0.157f, 0.35f);
    public static final ColorRGBA TEXT = new ColorRGBA(0.941f, 0.945f, 0.957f, 1f);
    public static final ColorRGBA TEXT_DIM = new ColorRGBA(0.601f, 0.628f, 0.690f, 1f);
    /** Muted red for error/failure text. */
    public static final ColorRGBA DANGER_TEXT = new ColorRGBA(0.980f, 0.420f, 0.400f, 1f);
    public static final ColorRGBA BTN = new ColorRGBA(0.145f, 0.161f, 0.204f, 0.97f);
    public static final ColorRGBA BTN_HOVER = new ColorRGBA(0.216f, 0.239f, 0.298f, 0.98f);
    public static final ColorRGBA BTN_PRIMARY = new ColorRGBA(0.760f, 0.396f, 0.086f, 0.97f);
    public static final ColorRGBA BTN_PRIMARY_HOVER = new ColorRGBA(0.930f, 0.510f, 0.140f, 1f);
    public static final ColorRGBA BTN_DANGER = new ColorRGBA(0.420f, 0.114f, 0.114f, 0.97f);
    public static final ColorRGBA BTN_DANGER_HOVER = new ColorRGBA(0.600f, 0.160f, 0.160f, 1f);
    public static final ColorRGBA BTN_SELECTED = new ColorRGBA(0.180f, 0.200f, 0.255f, 0.98f);

    public static final ColorRGBA BTN_DISABLED = new ColorRGBA(0.080f, 0.090f, 0.115f, 0.88f);

    public static final ColorRGBA TEXT_DISABLED = new ColorRGBA(0.390f, 0.410f, 0.455f, 1f);

    /**
     * Filled on first use from whichever AssetManager arrives first, then kept for the process.
     * Later managers are ignored.
     */
    private static BitmapFont cachedFont;
    private static BitmapFont cachedDisplayFont;

    private UiStyle() {
    }

    /** Loads (and caches) the body-text BMFont. */
    public static BitmapFont font(AssetManager assetManager) {
        if (cachedFont == null) {
            cachedFont = assetManager.loadFont(FONT_ASSET);
        }
        return cachedFont;
    }

    /** Loads (and caches) the display/hero-text BMFont. */
    public static BitmapFont displayFont(AssetManager assetManager) {
        if (cachedDisplayFont == null) {
            cachedDisplayFont = assetManager.loadFont(DISPLAY_FONT_ASSET);
        }
        return cachedDisplayFont;
    }

    /**
     * Creates a single-quad solid-color geometry (unit size; scale per layout).
     * Each quad gets its own material, so it can be recolored (e.g. an alpha fade)
     * without affecting other quads.
     */
    public static Geometry solidQuad(AssetManager assetManager, ColorRGBA color, String name) {
        // Unit quad with its origin at the bottom-left, so setLocalScale(w, h, 1) gives a w-by-h
        // rectangle from the translation point.
        Geometry geom = new Geometry(name, new Quad(1, 1));
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        // Cloned so a later edit to this material's colour never writes into a shared palette
        // constant.
        mat.setColor("Color", color.clone());
        // Alpha blending is what makes fades visible; without it the colour's alpha has no effect
        // on screen.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        return geom;
    }

    /** Sets a quad's material color to a copy of {@code color}. */
    public static void setQuadColor(Geometry quad, ColorRGBA color) {
        // A fresh copy on each call, so the caller may reuse or mutate its ColorRGBA afterwards.
        quad.getMaterial().setColor("Color", color.clone());
    }

    /** Creates a single-quad texture-mapped geometry (unit size; scale per layout). */
    public static Geometry texturedQuad(AssetManager assetManager, String texturePath, String name) {
        Geometry geom = new Geometry(name, new Quad(1, 1));
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setTexture("ColorMap", assetManager.loadTexture(texturePath));
        // White leaves the texture colours unchanged, and a later setQuadColor can lower only the
        // alpha for fades.
        mat.setColor("Color", ColorRGBA.White.clone());
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        return geom;
    }

    /** Creates a body-text display with an initial size in pixels. */
    public static BitmapText text(AssetManager assetManager, String value, ColorRGBA color, float size) {
        return build(font(assetManager), value, color, size);
    }

    /** Creates a hero-text display (the display font) with an initial pixel size. */
    public static BitmapText displayText(AssetManager assetManager, String value, ColorRGBA color, float size) {
        return build(displayFont(assetManager), value, color, size);
    }

    private static BitmapText build(BitmapFont face, String value, ColorRGBA color, float size) {
        BitmapText t = new BitmapText(face);
        t.setText(value);
        // Cloned for the same reason as the quads: fading the text must not alter the palette.
        t.setColor(color.clone());
        // BitmapText scales the glyph quads, so any pixel size works with the font's single
        // rendered size.
        t.setSize(size);
        return t;
    }
}
