package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/**
 * A torch: a thin shaft standing upright on the floor or leaning against a
 * wall. Non-occluding and non-solid.
 */
public class TorchBlock extends Block {
    public TorchBlock() {
        super("torch",
              new int[]{0, 0}, // top
              new int[]{1, 0}, // bottom
              new int[]{1, 0}, // sides
              "Textures/Blocks/torchAtlas.png");
    }

    @Override public float getBreakDuration() { return 0.3f; }
    @Override public boolean isOccluding() { return false; }
    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.TORCH; }
    @Override public boolean isSolidObstacle() { return false; }

    @Override
    public Item createDrop() { return Items.TORCH; }

    // --- GEOMETRY -------------------------------------------------------------

    public static final int WALL_NONE = -1, WALL_NEG_X = 0, WALL_POS_X = 1,
                            WALL_NEG_Z = 2, WALL_POS_Z = 3;

    /** Half-width of the shaft. */
    public static final float ARM_HALF = 0.06f;

    /** Facing: the first solid side in the order -X, +X, -Z, +Z wins; none means upright. */
    public static int pickWall(boolean negXSolid, boolean posXSolid, boolean negZSolid, boolean posZSolid) {
        // Only one wall is chosen: a torch between walls on -X and +X leans against -X.
        return negXSolid ? WALL_NEG_X : posXSolid ? WALL_POS_X : negZSolid ? WALL_NEG_Z
            : posZSolid ? WALL_POS_Z : WALL_NONE;
    }

    /** Lean of the shaft for a facing. */
    public static float leanX(int wall) { return wall == WALL_NEG_X ? 0.2f : (wall == WALL_POS_X ? -0.2f : 0f); }
    public static float leanZ(int wall) { return wall == WALL_NEG_Z ? 0.2f : (wall == WALL_POS_Z ? -0.2f : 0f); }

    /** Top of the shaft. */
    public static float tipHeight(int wall) { return wall == WALL_NONE ? 0.8f : 0.92f; }

    /**
     * Any lean that is not positive, including zero, returns face 1.
     */
    public static float wallFace(float lean) { return lean > 0f ? 0f : 1f; }
    /**
     * For example, lean 0.2 gives 0.58, lean -0.2 gives 0.42 and lean 0 gives 0.5.
     */
    public static float shaftCentre(float lean) { return 0.5f + lean * 0.4f; }
    /**
     * The arm spans from the wall face to the far edge of the shaft. Lean 0.2 gives 0 to 0.64;
     * lean -0.2 gives 0.36 to 1.
     */
    public static float armLow(float lean) { return Math.min(wallFace(lean), shaftCentre(lean) - ARM_HALF); }
    public static float armHigh(float lean) { return Math.max(wallFace(lean), shaftCentre(lean) + ARM_HALF); }
}
