package mygame.settings;

/**
 * One-click graphics presets. Each only sets the knobs below; everything stays
 * individually tunable afterwards.
 */
public enum GraphicsPreset {
    /**
     * Render distances fall inside GameSettings' 3..8 clamp and fire lights inside its 4..64
     * clamp, so loading keeps them unchanged.
     */
    LOW("Low", 4, false, false, 8),
    BALANCED("Balanced", 5, true, true, 16),
    HIGH("High", 7, true, true, 32);

    public final String label;
    public final int renderDistance;
    public final boolean shadows;
    public final boolean bloom;
    public final int fireLights;

    GraphicsPreset(String label, int renderDistance, boolean shadows, boolean bloom, int fireLights) {
        this.label = label;
        this.renderDistance = renderDistance;
        this.shadows = shadows;
        this.bloom = bloom;
        this.fireLights = fireLights;
    }

    /** Write this preset into the settings (not persisted; the caller saves). */
    public void apply(GameSettings settings) {
        settings.graphicsPreset = name();
        settings.renderDistance = renderDistance;
        settings.directionalShadows = shadows;
        // The preset's own name is stored as the shadow tier. This relies on LOW, BALANCED and
        // HIGH also being ShadowQuality names.
        settings.shadowQuality = name();
        settings.bloom = bloom;
        settings.maxFireLights = fireLights;
    }

    /** Label for a stored preset name; anything unknown reads Custom. */
    public static String labelFor(String name) {
        try {
            // Matching is case-sensitive. "CUSTOM", null and any other unknown name all read
            // Custom.
            return valueOf(name).label;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return "Custom";
        }
    }
}
