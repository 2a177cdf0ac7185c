package mygame.items;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/**
 * A metal-headed pick, axe or sword. The haft changes the registry name and scales durability, but
 * the icon and held-model paths always use baseName.
 */
public final class MetalToolItem extends Item {

    public enum Kind { PICKAXE, AXE, SWORD }

    /**
     * How a metal head is hafted: a plain stick, or bone, which makes the tool
     * last longer. The suffix is appended to the registry name.
     */
    public enum Haft {
        STICK("", 1.0f),
        BONE("Bone", 1.25f);

        private final String suffix;
        private final float durabilityMultiplier;
        Haft(String suffix, float durabilityMultiplier) {
            this.suffix = suffix;
            this.durabilityMultiplier = durabilityMultiplier;
        }
        public String suffix() { return suffix; }
        public float durabilityMultiplier() { return durabilityMultiplier; }
    }

    private final Kind kind;
    private final int durability;
    private final int tier;
    private final float miningSpeed;
    private final float meleeBonus;
    private final Haft haft;
    /** Stick-hafted registry name — the shared texture/model base for this head,
     *  so both haft variants show the same drop art and held model. */
    private final String baseName;

    public MetalToolItem(String name, Kind kind, int durability,
                         int tier, float miningSpeed, float meleeBonus) {
        this(name, kind, durability, tier, miningSpeed, meleeBonus, Haft.STICK);
    }

    public MetalToolItem(String baseName, Kind kind, int durability,
                         int tier, float miningSpeed, float meleeBonus, Haft haft) {
        // The registry name is the base plus the haft suffix, so BONE registers under baseName +
        // "Bone".
        super(baseName + haft.suffix());
        this.baseName = baseName;
        this.haft = haft;
        this.kind = kind;
        // Rounded to the nearest whole use. For example, 130 * 1.25 = 162.5 rounds to 163 for a
        // bone haft.
        this.durability = Math.round(durability * haft.durabilityMultiplier());
        this.tier = tier;
        this.miningSpeed = miningSpeed;
        this.meleeBonus = meleeBonus;
    }

    /** The hafting of this instance. */
    public Haft getHaft() { return haft; }

    /** Both haft variants share the head's art. */
    @Override public String getDropPath() { return "Textures/Icons/" + baseName + "_drop.png"; }
    @Override public String getHeldModelPath() { return "Models/held/" + baseName + ".glb"; }

    /** Bone-hafted variants derive their name from the base name (camel case
     *  split into words) and append the haft. */
    @Override
    public String getDisplayName() {
        // The stick variant keeps the name Item derives from its registry name.
        if (haft == Haft.STICK) return super.getDisplayName();
        // Puts a space at each lower-to-upper case break, so "copperPickaxe" becomes "Copper
        // Pickaxe (Bone Haft)".
        String pretty = baseName.replaceAll("([a-z])([A-Z])", "$1 $2");
        return Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1) + " (Bone Haft)";
    }

    @Override public boolean isAxe() { return kind == Kind.AXE; }

    /**
     * This is the haft-scaled value, not the durability passed to the constructor.
     */
    @Override public int getMaxDurability() { return durability; }
    /** Swords report tier 0; picks and axes report their head's tier. */
    @Override public int getToolTier() { return kind == Kind.SWORD ? 0 : tier; }
    @Override public float getMiningSpeedMultiplier() { return miningSpeed; }
    @Override public float getMeleeDamageBonus() { return meleeBonus; }

    @Override public float handSize() { return HAND_SIZE_LARGE; }

    /** Grip offset per tool kind. */
    @Override
    public Vector3f heldGripPoint() {
        // The switch expression must cover every Kind, so a new Kind won't compile until it gets a
        // grip. Picks and axes share one grip; swords sit lower.
        return switch (kind) {
            case PICKAXE -> new Vector3f(0, -0.077f, 0f);
            case AXE -> new Vector3f(0, -0.077f, 0f);
            case SWORD -> new Vector3f(0, -0.124f, 0f);
        };
    }
    @Override public Quaternion heldRotation() { return TOOL_FORWARD; }

    @Override
    public String provenanceLine() {
        return "Head poured at the smelter; hafted with cordage at the bench.";
    }
}
