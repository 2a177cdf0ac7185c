package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * A sheet of chipboard, mounted on a face.
 *
 * <p>One class, six placements: {@link Blocks#CHIPBOARD_FLOOR},
 * {@link Blocks#CHIPBOARD_CEILING}, and the four verticals are the same code with a
 * different {@link #mountFace}, meshed from {@link #getShapeShell()}.
 */
public class ChipboardPanelBlock extends Block {

    public static final int THICKNESS = 1;

    private final int mountFace;
    private final int shapeShell;

    ChipboardPanelBlock(String name, int mountFace) {
        super(name, new int[]{0, 0}, new int[]{0, 0}, new int[]{1, 0},
                "Textures/Blocks/chipboardAtlas.png");
        this.mountFace = mountFace;
        // A panel is thin only along its own normal (mountFace^1 is its opposite face).
        this.shapeShell = ChunkData.withFace(0, mountFace ^ 1, 7);
    }

    @Override public int getShapeShell() { return shapeShell; }

    /** A thin plate does not hide what is behind it. */
    @Override public boolean isOccluding() { return false; }

    @Override public Item createDrop() { return Items.CHIPBOARD; }

    @Override public float getBreakDuration() { return 0.45f; }

    /** Which way the panel faces. */
    public int getMountFace() { return mountFace; }

    /**
     * The panel that goes on a clicked face.
     *
     * <p>The inventory holds one chipboard item while the world has six panel
     * variants; the clicked face decides the orientation. The dominant component of
     * the normal picks the axis.
     *
     * @param faceNormal the normal of the face clicked, or null for "nothing was clicked"
     * @return the panel to place
     */
    public static Block forFace(Vector3f faceNormal) {
        // With no clicked face, the panel defaults to the floor variant.
        if (faceNormal == null) {
            return Blocks.CHIPBOARD_FLOOR;
        }
        float ax = Math.abs(faceNormal.x);
        float ay = Math.abs(faceNormal.y);
        float az = Math.abs(faceNormal.z);
        if (ay >= ax && ay >= az) {
            // Dominance is >=, so a diagonal click resolves to the horizontal variant.
            return faceNormal.y > 0 ? Blocks.CHIPBOARD_FLOOR : Blocks.CHIPBOARD_CEILING;
        }
        // A tie between X and Z goes to the X wall, e.g. normal (0.5, 0.2, 0.5) gives an X wall.
        if (ax >= az) {
            // The sign is inverted: a face pointing +X gets the NEG_X wall, and likewise on Z
            // below.
            return faceNormal.x > 0 ? Blocks.CHIPBOARD_WALL_NEG_X : Blocks.CHIPBOARD_WALL_POS_X;
        }
        return faceNormal.z > 0 ? Blocks.CHIPBOARD_WALL_NEG_Z : Blocks.CHIPBOARD_WALL_POS_Z;
    }
}
