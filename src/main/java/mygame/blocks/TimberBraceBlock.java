package mygame.blocks;

import mygame.items.Item;

/**
 * Timber knee brace: a sloped band rising one block along its foot face
 * direction, optionally offset sideways inside the cell.
 */
public class TimberBraceBlock extends Block {
    public static final float H  = 0.35f;
    /**
     * Default depth span. Insets of 3 eighths on both sides give 0.375 and 0.625.
     */
    public static final float D0 = 0.375f;
    public static final float D1 = 0.625f;
    public static final int LINK_RUN_UP = 64;

    private final int footFace;
    private final float d0, d1;

    /**
     * Brace outline in (s, y): starts at the foot, rises to the top corner, runs back along y = 1
     * to s = 0.65 and drops to height H at s = 0.
     */
    public static float[][] profile() {
        return new float[][]{{0,0},{1,1},{0.65f,1},{0,H}};
    }

    /** Profile of a brace continuing a run. */
    public static float[][] runProfile() {
        // Top edge runs parallel to the bottom, H above it, ending at 1 + H so the band reaches
        // into the next brace of the run.
        return new float[][]{{0,0},{1,1},{1,1f+H},{0,H}};
    }

    TimberBraceBlock(String name, int footFace) { this(name, footFace, 0); }

    TimberBraceBlock(String name, int footFace, int offset) {
        super(name + Blocks.offsetSuffix(offset),
                new int[]{0, 1},   // top
                new int[]{0, 1},   // bottom
                new int[]{0, 0},   // sides
                "Textures/Blocks/logAtlas.png");
        this.footFace = footFace;
        int[] in = Blocks.offsetInsets(offset);
        // Insets are in eighths of a block. For example, inset 3 gives d0 = 0.375 and d1 = 1 -
        // 0.375 = 0.625.
        this.d0 = in[0] * 0.125f;
        this.d1 = 1f - in[1] * 0.125f;
    }

    public float d0() { return d0; }
    public float d1() { return d1; }

    /** True when the brace sits at the default centred depth. */
    public boolean centred() { return d0 == D0 && d1 == D1; }
    public int footFace() { return footFace; }

    /** Local brace frame (s along the rise, y up, d across) -> cell-local XYZ. */
    public void toCell(float s, float y, float d, float[] out) {
        // Face 0 rises along +X, face 1 along -X and face 4 along +Z. Any other face takes the -Z
        // case, with s mirrored as 1 - s.
        switch (footFace) {
            case 0 -> { out[0] = s;        out[2] = d; }
            case 1 -> { out[0] = 1f - s;   out[2] = d; }
            case 4 -> { out[2] = s;        out[0] = d; }
            default -> { out[2] = 1f - s;  out[0] = d; }
        }
        out[1] = y;
    }

    /** Direction version of {@link #toCell}. */
    public void dirToCell(float ds, float dy, float dd, float[] out) {
        // Same axis mapping as toCell, but only negated and not offset by 1, because directions
        // are not translated.
        switch (footFace) {
            case 0 -> { out[0] = ds;  out[2] = dd; }
            case 1 -> { out[0] = -ds; out[2] = dd; }
            case 4 -> { out[2] = ds;  out[0] = dd; }
            default -> { out[2] = -ds; out[0] = dd; }
        }
        out[1] = dy;
    }

    /** Horizontal step of the rise direction. */
    public int riseStepX() {
        // Matches toCell: +1 where s maps to +x, -1 where it maps to 1 - x.
        return footFace == 0 ? 1 : (footFace == 1 ? -1 : 0);
    }
    public int riseStepZ() {
        return footFace == 4 ? 1 : (footFace == 5 ? -1 : 0);
    }
    public boolean risesAlongZ() {
        return footFace == 4 || footFace == 5;
    }

    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.BAND; }
    @Override public boolean isOccluding() { return false; }
    @Override public boolean isSolidObstacle() { return false; }
    @Override public boolean isDisplaceable() { return false; }
    @Override public float getBreakDuration() { return 0.9f; }

    @Override public String placementLabel() { return "knee brace"; }

    @Override
    public Item createDrop() {
        return Item.getByName("timberBrace");
    }
}
