package mygame.blocks;

import mygame.farm.VesselKind;
import mygame.items.Item;
import mygame.items.Items;

/**
 * A water-holding structure (well, cistern or water tank); the kind decides
 * its drop and break time.
 */
public class WaterVesselBlock extends Block {
    private final VesselKind kind;

    public WaterVesselBlock(String name, VesselKind kind, String atlasPath) {
        super(name,
              new int[]{1, 1},   // top
              new int[]{0, 0},   // bottom
              new int[]{0, 1},   // sides
              atlasPath);
        this.kind = kind;
    }

    public VesselKind kind() { return kind; }

    @Override
    public Item createDrop() {
        return switch (kind) {
            case WELL -> Items.WELL;
            case CISTERN -> Items.CISTERN;
            // Every kind other than well and cistern drops a water tank.
            default -> Items.WATER_TANK;
        };
    }

    @Override
    public float getBreakDuration() {
        // A cistern takes 3.2; every other kind takes 2.4.
        return kind == VesselKind.CISTERN ? 3.2f : 2.4f;
    }
}
