/*
 * Defines the stook block type: a full-height shell set in from the sides, non-occluding, breaking
 * in 0.6 seconds and dropping itself. Interacting with it sends the cell's integer coordinates to
 * the pen manager's interactStook, whose answer becomes the result. Like the nest box, it holds no
 * state of its own, so a single instance serves every stook in the world.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * A stook of sheaves that cures green fodder into hay. Its record lives with the pen manager,
 * which handles interacting with it.
 */
public class StookBlock extends Block {

    public StookBlock() {
        super("stook",
              new int[]{1, 0}, // top
              new int[]{0, 1}, // bottom
              new int[]{0, 0}, // sides
              "Textures/Blocks/stookAtlas.png");
    }

    /**
     * Full height, one slice in from each side; shared by every stook.
     */
    private static final int SHELL = ChunkData.withFace(ChunkData.withFace(
            ChunkData.withFace(ChunkData.withFace(0, 0, 1), 1, 1), 4, 1), 5, 1);

    @Override
    public int getShapeShell() { return SHELL; }

    /**
     * The shell does not fill the cell, so the faces of its neighbours must still be drawn.
     */
    @Override public boolean isOccluding() { return false; }

    @Override public float getBreakDuration() { return 0.6f; }

    @Override
    public Item createDrop() {
        return Items.STOOK;
    }

    /**
     * Marks the block as one whose onInteract is worth calling.
     */
    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Floored like the trough, so -0.5 lands on cell -1. With no pen manager this returns
        // false.
        return app.getPenManager() != null
                && app.getPenManager().interactStook(
                        (int) Math.floor(blockPos.x),
                        (int) Math.floor(blockPos.y),
                        (int) Math.floor(blockPos.z));
    }
}
