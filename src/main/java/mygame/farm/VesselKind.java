/*
 * Lists the fixed vessel types, each with a litre capacity and a groundwater flag. TankStore saves
 * a kind by its enum name and restores it with byName, which returns null for an unknown name
 * where valueOf would throw.
 */
package mygame.farm;

/**
 * The three water vessels. A well fills itself from the water under it; a
 * tank and a cistern hold what is poured in. Any of them feeds the plots
 * that its channels and conduits reach.
 */
public enum VesselKind {

    TANK(200f, false),
    WELL(120f, true),
    CISTERN(600f, false);

    private final float capacity;
    private final boolean drawsGroundwater;

    VesselKind(float capacity, boolean drawsGroundwater) {
        this.capacity = capacity;
        this.drawsGroundwater = drawsGroundwater;
    }

    /** Litres the vessel holds when brimming. */
    public float capacity() { return capacity; }

    /** True if the vessel needs, and fills from, water under it. */
    public boolean drawsGroundwater() { return drawsGroundwater; }

    /**
     * Restore a saved kind from its enum name, or null if unknown.
     */
    public static VesselKind byName(String name) {
        if (name == null) return null;
        for (VesselKind k : values()) {
            // The match is exact and case-sensitive, so a record whose saved name no longer
            // matches a constant is dropped by TankStore.apply.
            if (k.name().equals(name)) return k;
        }
        return null;
    }
}
