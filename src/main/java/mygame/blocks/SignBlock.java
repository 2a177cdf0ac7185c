package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;

/**
 * A sign whose text the player can edit. It comes in four facings, one
 * preset block per facing, and can stand free or be mounted on a wall.
 */
public class SignBlock extends Block {

    /** Facing as quarter turns, 0 to 3. */
    private final int facing;

    /** Returned by {@link #pickFace} when there is nothing to mount on. */
    public static final int FACE_NONE = -1;

    public SignBlock() {
        this("sign", 0);
    }

    /**
     * @param facing quarter turns; taken modulo 4
     */
    public SignBlock(String name, int facing) {
        super(name, new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0}, "Textures/Blocks/signAtlas.png");
        // floorMod keeps negative input in range: -1 becomes 3 and 5 becomes 1.
        this.facing = Math.floorMod(facing, 4);
    }

    public int facing() { return facing; }

    /** The preset sign block for a facing, taken modulo 4. */
    public static SignBlock forFacing(int n) {
        // Values 0, 4 or -4 all land on the default SIGN preset.
        return switch (Math.floorMod(n, 4)) {
            case 1 -> Blocks.SIGN_EAST;
            case 2 -> Blocks.SIGN_SOUTH;
            case 3 -> Blocks.SIGN_WEST;
            default -> Blocks.SIGN;
        };
    }

    @Override public RenderShape getRenderShape() { return RenderShape.SIGN; }
    @Override public boolean isOccluding()    { return false; }
    @Override public boolean isSolidObstacle(){ return false; }
    @Override public boolean isInteractive()  { return true; }
    @Override public Item createDrop()        { return Items.SIGN; }
    @Override public float getBreakDuration() { return 0.7f; }

    /** The facing for a sign mounted against the first blocked neighbour,
     *  checked in the order -x, +x, -z, +z; {@link #FACE_NONE} if none. */
    public static int pickFace(boolean blockNegX, boolean blockPosX,
                               boolean blockNegZ, boolean blockPosZ) {
        // Each blocked side maps to the opposite preset: -x gives 1 (east), +x gives 3 (west), -z
        // gives 2 (south) and +z gives 0.
        if (blockNegX) return 1;
        if (blockPosX) return 3;
        if (blockNegZ) return 2;
        if (blockPosZ) return 0;
        // Check for this before calling forFacing, because floorMod would turn -1 into facing 3.
        return FACE_NONE;
    }

    /** Offset of the text plane for a wall-mounted or free-standing sign. */
    public static float textOffset(boolean wallMounted) { return wallMounted ? 0.355f : 0.1f; }

    /** Height of the text plane for a wall-mounted or free-standing sign. */
    public static float textHeight(boolean wallMounted) { return wallMounted ? 0.51f : 0.64f; }

    /** Writable panel dimensions for a wall-mounted or free-standing sign. */
    public static float panelWidth(boolean wallMounted) { return wallMounted ? 0.82f : 0.76f; }

    /**
     * The wall panel is 0.82 by 0.48; the free-standing panel is 0.76 by 0.46.
     */
    public static float panelHeight(boolean wallMounted) { return wallMounted ? 0.48f : 0.46f; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        if (app.getSignManager() == null) return false;
        // Returns false only when there is no sign manager; otherwise the editor opens and the
        // interaction is handled.
        app.getSignManager().openForEditing(blockPos);
        return true;
    }
}
