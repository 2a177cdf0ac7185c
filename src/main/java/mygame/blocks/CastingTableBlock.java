/*
 * Defines the foundry casting table, a non-occluding block with a custom collision shell that
 * needs tool tier 1 and takes 1.8 seconds to break. Both its interaction and whether it may drop
 * are handed to the foundry manager.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/** The foundry's casting table. */
public class CastingTableBlock extends Block {
    private static final int TABLE_SHELL = ChunkData.withFace(0, 3, 3);

    public CastingTableBlock() {
        super("castingTable", new int[]{1, 1}, new int[]{1, 0}, new int[]{0, 1}, "Textures/Blocks/smelterAtlas.png");
    }

    @Override public float getBreakDuration() { return 1.8f; }
    @Override public int getRequiredToolTier() { return 1; }
    @Override public int getShapeShell() { return TABLE_SHELL; }
    @Override public boolean isOccluding() { return false; }
    @Override public Item createDrop() { return Items.CASTING_TABLE; }

    /**
     * Without a foundry manager the normal drop is given. Otherwise canBreakCastingTable decides,
     * and a refusal returns null instead of an empty list.
     */
    @Override public List<Item> createDropsAt(Main app, Vector3f pos) {
        return app.getFoundryManager() == null
                || app.getFoundryManager().canBreakCastingTable(pos, true)
                ? createDrops() : null;
    }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Returns false when there is no foundry manager, so the use is not consumed.
        return app.getFoundryManager() != null
                && app.getFoundryManager().interactCastingTable(blockPos, app.getSelectedHotbarIndex());
    }
}
