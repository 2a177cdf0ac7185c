/*
 * Defines the nest box block type: a half-high shell that does not occlude, breaks in one second
 * and drops itself. Interacting with it passes the cell's integer coordinates to the pen manager,
 * and the result of that call becomes the result of the interaction.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * A nest box set beside a pen; interacting with it is handled by the pen manager.
 */
public class NestBoxBlock extends Block {

    public NestBoxBlock() {
        super("nestBox",
              new int[]{1, 1}, // top
              new int[]{0, 1}, // bottom
              new int[]{0, 0}, // sides
              "Textures/Blocks/nestBoxAtlas.png");
    }

    /**
     * A low box, half a block high; shared by every nest box.
     */
    private static final int SHELL = ChunkData.withFace(0, 3, 4);

    @Override
    public int getShapeShell() { return SHELL; }

    /**
     * The shell does not fill the cell, so it must not hide the faces of the blocks next to it.
     */
    @Override public boolean isOccluding() { return false; }

    @Override public float getBreakDuration() { return 1.0f; }

    @Override
    public Item createDrop() {
        return Items.NEST_BOX;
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
                && app.getPenManager().interactNest(
                        (int) Math.floor(blockPos.x),
                        (int) Math.floor(blockPos.y),
                        (int) Math.floor(blockPos.z));
    }
}
