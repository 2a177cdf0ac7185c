package mygame.creatures;

/** Shared contact-damage rule for mob melee attacks. */
public final class MobDamage {
    private MobDamage() {
    }

    /** Applies the global 15% mob-melee increase; negative damage is clamped to zero. */
    public static float scale(float baseDamage) {
        // Example: 12 → 13.8.
        return Math.max(0f, baseDamage) * 1.15f;
    }
}
