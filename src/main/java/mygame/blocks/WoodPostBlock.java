package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/** Wooden post: a non-occluding, solid frame member rendered with the post shape. It links to
 *  other posts across faces 2 and 3 and to centred {@link TimberBraceBlock}s whose foot faces it. */
public class WoodPostBlock extends Block {
    /** Inset applied to the post's shaped faces. */
    public static final int HALF_INSET = 3;
    /**
     * FACE_LO to FACE_HI is a centred band 0.25 wide, from 0.375 to 0.625.
     */
    public static final float FACE_LO = 0.375f;
    public static final float FACE_HI = 0.625f;
    public static final float SHOE_OUT = 0.375f;
    public static final float SHOE_HIGH = 0.35f;

    public WoodPostBlock() {
        super("woodPost", new int[]{1, 0}, new int[]{1, 0}, new int[]{0, 0}, "Textures/Blocks/logAtlas.png");
    }
    @Override public RenderShape getRenderShape() { return RenderShape.POST; }
    @Override public boolean isOccluding() { return false; }
    @Override public boolean isSolidObstacle() { return true; }
    /* Faces 0, 1, 4 and 5 are inset by HALF_INSET; faces 2 and 3 stay full. */
    @Override public int getShapeShell() {
        // Starts from a shell of 0 and insets each of faces 0, 1, 4 and 5 by HALF_INSET in turn.
        return ChunkData.withFace(ChunkData.withFace(ChunkData.withFace(ChunkData.withFace(
                0, 0, HALF_INSET), 1, HALF_INSET), 4, HALF_INSET), 5, HALF_INSET);
    }

    @Override public boolean linksWith(Block other, int towardFace) {
        // towardFace ^ 1 is the opposite face of each pair (0/1, 2/3, 4/5). The brace's foot must
        // point back at this post and the brace must be centred.
        if (other instanceof TimberBraceBlock b)
            return b.footFace() == (towardFace ^ 1) && b.centred();
        // Posts join other posts only across faces 2 and 3.
        return other instanceof WoodPostBlock && (towardFace == 2 || towardFace == 3);
    }

    @Override public float getBreakDuration() { return 1.2f; }

    @Override public Item createDrop() { return Items.WOOD_POST; }
}
