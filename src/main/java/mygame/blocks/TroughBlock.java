/*
 * Feeding trough block. The empty and full variants differ only in the top atlas cell given to the
 * protected constructor, and interaction is passed to the pen manager as integer cell coordinates.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * A feeding trough for penned animals; interacting with it is handled by the
 * pen manager.
 */
public class TroughBlock extends Block {

    /** The empty trough. */
    public TroughBlock() {
        this("trough", EMPTY_TOP);
    }

    static final int[] EMPTY_TOP = {1, 1};
    static final int[] FULL_TOP = {1, 0};

    protected TroughBlock(String name, int[] topUV) {
        super(name,
              topUV,                     // top
              new int[]{0, 1},           // bottom
              new int[]{0, 0},           // sides
              "Textures/Blocks/troughAtlas.png");
    }

    /**
     * Computed once from ChunkData.withFace and shared by every trough variant.
     */
    private static final int SHELL = ChunkData.withFace(0, 3, 5);

    @Override
    public int getShapeShell() { return SHELL; }

    @Override public boolean isOccluding() { return false; }

    @Override public float getBreakDuration() { return 1.2f; }

    @Override
    public Item createDrop() {
        return Items.TROUGH;
    }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Flooring before the cast keeps negative positions in their own cell: x = -0.5 floors to
        // -1, where a plain cast would give 0. With no pen manager this returns false.
        return app.getPenManager() != null
                && app.getPenManager().interact(
                        (int) Math.floor(blockPos.x),
                        (int) Math.floor(blockPos.y),
                        (int) Math.floor(blockPos.z));
    }
}
