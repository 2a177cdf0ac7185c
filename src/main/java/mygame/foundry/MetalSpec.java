package mygame.foundry;

import java.util.Locale;

/** A metal's baked-in identity: its ingot item and how it cools. */
public enum MetalSpec {

    /**
     * Colors are packed 0xRRGGBB with no alpha byte.
     */
    COPPER ("copper", "copperIngot", 6.0f,  0xFF8A35),
    TIN    ("tin",    "tinIngot",    6.0f,  0xFFF0C2),
    BRONZE ("bronze", "bronzeIngot", 7.0f,  0xE39A2D),
    IRON   ("iron",   "ironIngot",   8.0f,  0xFFE0A0),
    NICKEL ("nickel", "nickelIngot", 8.0f,  0xF4E6C4),
    STEEL  ("steel",  "steelIngot",  10.0f, 0xDCEBFF),
    SILVER ("silver", "silverIngot", 8.0f,  0xF2F5FF);

    private final String id;
    private final String ingotItemName;
    private final float coolingSeconds;
    private final int hotRgb;

    MetalSpec(String id, String ingotItemName, float coolingSeconds, int hotRgb) {
        this.id = id;
        this.ingotItemName = ingotItemName;
        this.coolingSeconds = coolingSeconds;
        this.hotRgb = hotRgb;
    }

    public String id() {
        return id;
    }

    public String ingotItemName() {
        return ingotItemName;
    }

    public float coolingSeconds() {
        return coolingSeconds;
    }

    public int hotRgb() {
        return hotRgb;
    }

    /** Sentence-case name for UI text ("Copper"). */
    public String displayName() {
        // Locale.ROOT keeps the capital letter the same under any default locale. An empty id
        // would throw here, so every id must have at least one character.
        return id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }

    /** Look up by baked-in id, or null if unknown. */
    public static MetalSpec byId(String id) {
        if (id == null) return null;
        // Ids are matched exactly and case-sensitively. Each call scans the constants in
        // declaration order.
        for (MetalSpec spec : values()) {
            if (spec.id.equals(id)) {
                return spec;
            }
        }
        return null;
    }

    /** The spec for an ingot item by name, or null if it isn't a foundry ingot. */
    public static MetalSpec byIngot(String itemName) {
        if (itemName == null) return null;
        // Each ingot name belongs to one constant, so the first match is the only match.
        for (MetalSpec spec : values()) {
            if (spec.ingotItemName.equals(itemName)) {
                return spec;
            }
        }
        return null;
    }
}
