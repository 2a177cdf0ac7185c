package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.WaterBlock;
import mygame.farm.VesselKind;

/**
 * A placeable water vessel: wraps a {@link Block} and tags it with a {@link VesselKind}.
 * Vessels that draw groundwater need water within reach of where they are placed.
 */
public class WaterVesselItem extends Item {

    /** Horizontal radius around the vessel searched for water. */
    public static final int WELL_WATER_RADIUS = 6;

    /** How many cells below the vessel are searched for water. */
    private static final int WELL_WATER_DEPTH = 5;

    private final VesselKind kind;

    public WaterVesselItem(String id, Block block, VesselKind kind) {
        super(id, block);
        this.kind = kind;
    }

    public VesselKind kind() { return kind; }

    @Override
    public boolean canPlaceAt(Main app, Vector3f pos) {
        // No placing into a cell that holds water.
        if (cellHoldsWater(app, pos)) return false;
        // Groundwater vessels also need water within reach.
        return !kind.drawsGroundwater() || waterWithinReach(app, pos);
    }

    /** Speaks the dry-well hint when a groundwater vessel is refused for lack of water. */
    @Override
    public void explainRefusal(Main app, Vector3f pos) {
        // Repeats the placement tests so the hint is spoken only when missing water caused the
        // refusal, not for a flooded cell.
        if (kind.drawsGroundwater() && app.getLoreManager() != null
                && !cellHoldsWater(app, pos) && !waterWithinReach(app, pos)) {
            app.getLoreManager().speakDryWellHint();
        }
    }

    /**
     * Whether a water block lies within the horizontal radius around the position, at its
     * level or up to the search depth below it.
     */
    public static boolean waterWithinReach(Main app, Vector3f pos) {
        // Without a chunk manager no water is found, so groundwater vessels are refused.
        if (app.getChunkManager() == null) return false;
        int px = (int) pos.x, py = (int) pos.y, pz = (int) pos.z;
        // Searches six layers, from the vessel's own level down to 5 below.
        for (int dy = 0; dy <= WELL_WATER_DEPTH; dy++) {
            for (int dx = -WELL_WATER_RADIUS; dx <= WELL_WATER_RADIUS; dx++) {
                for (int dz = -WELL_WATER_RADIUS; dz <= WELL_WATER_RADIUS; dz++) {
                    // A circular search: cells with dx²+dz² over 36 are skipped. So (6,0) counts,
                    // but (5,4), at 41, does not.
                    if (dx * dx + dz * dz > WELL_WATER_RADIUS * WELL_WATER_RADIUS) continue;
                    if (app.getChunkManager().getBlockAt(px + dx, py - dy, pz + dz)
                            instanceof WaterBlock) return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPlaced(Main app, Vector3f pos) {
        if (app.getFarmManager() != null) {
            // Vessels that don't draw groundwater always report false here.
            app.getFarmManager().onVesselPlaced(pos, kind,
                    kind.drawsGroundwater() && waterWithinReach(app, pos));
        }
    }
}
