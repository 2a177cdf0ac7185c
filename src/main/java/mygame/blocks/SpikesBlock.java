package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

/**
 * One half of a two-block spike installation: the lower half (upper == false)
 * or the upper half (upper == true).
 */
public class SpikesBlock extends Block {

    private final boolean upper;

    public SpikesBlock(String name, boolean upper) {
        super(name,
              new int[]{1, 0},   // top
              new int[]{0, 0},   // bottom
              new int[]{0, 0},   // sides
              "Textures/Blocks/spikesAtlas.png");
        this.upper = upper;
    }

    public boolean isUpper() {
        return upper;
    }

    @Override
    public Block.RenderShape getRenderShape() {
        return Block.RenderShape.SPIKES;
    }

    // The spikes do not fill their cell, so neighbouring faces stay visible,
    // but they still block sight.
    @Override
    public boolean isOccluding() {
        return false;
    }

    @Override
    public boolean blocksSight() {
        return true;
    }

    @Override
    public Item createDrop() {
        return Items.SPIKES;
    }

    @Override
    public float getBreakDuration() {
        return 1.4f;
    }

    /**
     * Breaking one half of the pair removes its partner too, then notifies the
     * spike manager with the position of the lower half.
     */
    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        // Without a chunk manager nothing is removed and the spike manager is not told either.
        if (app.getChunkManager() == null) {
            return;
        }
        // The lower half's partner is one block up and the upper half's is one block down.
        Vector3f partner = pos.add(0, upper ? -1 : 1, 0);
        // Only the opposite half is removed, so a neighbouring spike of the same half is left
        // standing.
        if (app.getChunkManager().getBlockAt(partner) instanceof SpikesBlock other
                && other.isUpper() != upper) {
            app.getChunkManager().removeBlockAt(partner);
        }
        if (app.getSpikeManager() != null) {
            // The manager always receives the lower half's position, so the pair is reported the
            // same way whichever half broke.
            app.getSpikeManager().onSpikeRemoved(upper ? partner : pos);
        }
    }
}
