package mygame.settings;

/**
 * Shadow quality tier of the directional sun shadows.
 *
 * <pre>
 *   tier      map   distance  fadeRange
 *   Low       512   48       12
 *   Balanced  1024  72       16
 *   High      2048  72       16
 * </pre>
 */
public enum ShadowQuality {

	/**
	 * Balanced and High share distance and fade; only the map size differs. GraphicsPreset and
	 * GameSettings store these constant names as text, so renaming one breaks saved values.
	 */
	LOW("Low", 512, 48f, 12f),
	BALANCED("Balanced", 1024, 72f, 16f),
	HIGH("High", 2048, 72f, 16f);

	public final String label;
	public final int mapSize;
	public final float distance;
	public final float fadeDistance;

	ShadowQuality(String label, int mapSize, float distance, float fadeDistance) {
		this.label = label;
		this.mapSize = mapSize;
		this.distance = distance;
		this.fadeDistance = fadeDistance;
	}

	/** Parse a persisted name; anything unknown (or null) falls back to BALANCED. */
	public static ShadowQuality from(String value) {
		try {
			return valueOf(value);
		} catch (IllegalArgumentException | NullPointerException ignored) {
			return BALANCED;
		}
	}

	/** The tier cycle order: Low -> Balanced -> High -> Low. */
	public ShadowQuality next() {
		// This switch has no default, so a new constant will not compile until it is given a case
		// here.
		return switch (this) {
			case LOW -> BALANCED;
			case BALANCED -> HIGH;
			case HIGH -> LOW;
		};
	}
}
