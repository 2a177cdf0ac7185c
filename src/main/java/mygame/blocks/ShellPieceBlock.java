package mygame.blocks;

import mygame.items.Item;
import mygame.world.ChunkData;

/**
 * A block whose geometry is given by a packed shape shell, built through a
 * fluent {@link Builder}. Pieces never occlude terrain faces.
 */
public class ShellPieceBlock extends Block {

    private final int shapeShell;
    private final boolean solid;
    private final boolean sight;
    private final boolean sky;
    private final float breakSeconds;
    private final String dropItemName;
    private final String placementLabel;
    private final int mountFace;
    private final RenderShape shape;

    /**
     * Builder fields are read once here, so later builder calls do not change a built piece; the
     * tile arrays are shared, though.
     */
    private ShellPieceBlock(Builder b) {
        super(b.name, b.topUV, b.bottomUV, b.sideUV, b.atlas);
        this.shapeShell = b.shell;
        this.solid = b.solid;
        this.sight = b.sight;
        this.sky = b.sky;
        this.breakSeconds = b.breakSeconds;
        // Without a drops(...) call, createDrop looks up an item with the same name as the piece.
        this.dropItemName = b.drop != null ? b.drop : b.name;
        this.placementLabel = b.label;
        this.mountFace = b.mount;
        this.shape = b.shape;
    }

    @Override
    public RenderShape getRenderShape() { return shape; }

    /** Starts a fluent builder for a piece. */
    public static Builder piece(String name, String atlas) {
        return new Builder(name, atlas);
    }

    @Override public int getShapeShell() { return shapeShell; }
    @Override public String placementLabel() { return placementLabel; }
    /** The face this piece is mounted on, or -1 for none. */
    public int mountFace() { return mountFace; }

    /**
     * Final, so no subclass can make a piece displaceable.
     */
    @Override public final boolean isDisplaceable() { return false; }

    /**
     * Final, so no subclass can make a piece occlude terrain faces.
     */
    @Override public final boolean isOccluding() { return false; }
    @Override public boolean isSolidObstacle() { return solid; }
    @Override public boolean blocksSight() { return sight; }
    @Override public boolean blocksSky() { return sky; }
    @Override public float getBreakDuration() { return breakSeconds; }

    /**
     * Final, so no subclass can make a piece biteable.
     */
    @Override public final boolean isBiteable() { return false; }

    /** Drops the configured item, or the item named like the piece. */
    @Override
    public Item createDrop() {
        return Item.getByName(dropItemName);
    }

    /** Shell bounds of this piece for the given face. */
    public float lo(int negFace) { return ChunkData.faceLo(shapeShell, negFace); }
    public float hi(int posFace) { return ChunkData.faceHi(shapeShell, posFace); }

    /** Fluent constructor for piece registry entries. */
    public static final class Builder {
        private final String name;
        private final String atlas;
        private int[] topUV = {0, 0};
        private int[] bottomUV = {0, 0};
        private int[] sideUV = {0, 0};
        private int shell = 0;
        /**
         * Defaults are solid, blocking neither sight nor sky, breaking in 0.8 s, with no mount
         * face and a cube shape.
         */
        private boolean solid = true;
        private boolean sight = false;
        private boolean sky = false;
        private float breakSeconds = 0.8f;
        private String drop;
        private String label;
        private int mount = -1;
        private RenderShape shape = RenderShape.CUBE;

        private Builder(String name, String atlas) {
            this.name = name;
            this.atlas = atlas;
        }

        public Builder tiles(int[] top, int[] bottom, int[] side) {
            // The arrays are stored as given; tile() passes one array for all three faces.
            this.topUV = top;
            this.bottomUV = bottom;
            this.sideUV = side;
            return this;
        }

        /** The piece renders as a SLOPE instead of a cube. */
        public Builder slope() { this.shape = RenderShape.SLOPE; return this; }

        public Builder tile(int[] all) { return tiles(all, all, all); }

        /** Slices as alternating face/slice pairs, packed into the shell
         *  via {@link ChunkData#withFace}. */
        public Builder shell(int... faceThenSlices) {
            // The arguments must come in face/slice pairs; a trailing face with no slice throws
            // ArrayIndexOutOfBoundsException.
            int packed = 0;
            for (int i = 0; i < faceThenSlices.length; i += 2) {
                packed = ChunkData.withFace(packed,
                        faceThenSlices[i], faceThenSlices[i + 1]);
            }
            // Replaces any shell set by an earlier call instead of adding to it.
            this.shell = packed;
            return this;
        }

        public Builder blocksSight() { this.sight = true; return this; }
        public Builder blocksSky() { this.sky = true; return this; }
        public Builder notSolid() { this.solid = false; return this; }
        public Builder breaks(float seconds) { this.breakSeconds = seconds; return this; }
        public Builder drops(String itemName) { this.drop = itemName; return this; }
        public Builder label(String text) { this.label = text; return this; }
        public Builder mountedOn(int face) { this.mount = face; return this; }

        public ShellPieceBlock build() { return new ShellPieceBlock(this); }
    }
}
