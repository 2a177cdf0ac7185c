package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.Collections;
import java.util.List;

import mygame.Main;
import mygame.items.Item;

/**
 * Base block. The name serves as both the id and the display name, and subclasses override the
 * behaviour defaults below.
 */
public abstract class Block {
    private final String name;
    private final int[] topUV;
    private final int[] bottomUV;
    private final int[] sideUV;
    private final String atlasPath;

    private final float size;

    /** Side length of a block (= voxel size), in world units. */
    public static final float DEFAULT_BLOCK_SIZE = 1f;

    /** Numeric palette ID of this block. */
    private short numericId = 0;

    /** Lower-left U/V of this block's terrain-sheet region (0..1). */
    private float sheetU0 = 0f;
    private float sheetV0 = 0f;
    private boolean sheetAssigned = false;

    /**
     * Until this is called, U0 and V0 read 0 and isSheetAssigned is false.
     */
    void assignSheetRegion(float u0, float v0) {
        this.sheetU0 = u0;
        this.sheetV0 = v0;
        this.sheetAssigned = true;
    }

    public float getSheetU0() { return sheetU0; }
    public float getSheetV0() { return sheetV0; }
    /** {@code false} until a terrain-sheet region has been assigned. */
    public boolean isSheetAssigned() { return sheetAssigned; }

    public Block(String name, int[] topUV, int[] bottomUV, int[] sideUV, String atlasPath) {
        this(name, topUV, bottomUV, sideUV, atlasPath, DEFAULT_BLOCK_SIZE);
    }

    public Block(String name, int[] topUV, int[] bottomUV, int[] sideUV, String atlasPath, float size) {
        this.name = name;
        this.topUV = topUV;
        this.bottomUV = bottomUV;
        this.sideUV = sideUV;
        this.atlasPath = atlasPath;
        this.size = size;
    }

    /**
     * The ID reads 0 until the palette assigns one.
     */
    void assignNumericId(short id) {
        this.numericId = id;
    }

    public short getNumericId() {
        return numericId;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public float getSize() {
        return size;
    }

    public int[] getTopUV() {
        return topUV;
    }

    public int[] getBottomUV() {
        return bottomUV;
    }

    public int[] getSideUV() {
        return sideUV;
    }

    public String getAtlasPath() {
        return atlasPath;
    }

    public float getBreakDuration() {
        return 1f;
    }

    /**
     * Time to break this block in seconds with the given tool: the base duration divided by
     * the mining multiplier (clamped to at least 0.01).
     */
    public float getBreakDuration(Item tool, float miningMultiplier) {
        // The 0.01 floor means a zero or negative multiplier gives 100 times the base duration
        // rather than dividing by zero. A base of 1 with multiplier 0 takes 100 s. This default
        // ignores the tool.
        return getBreakDuration() / Math.max(0.01f, miningMultiplier);
    }

    /** Tool tier needed for this block to drop anything; 0 means no tool is required. */
    public int getRequiredToolTier() {
        return 0;
    }

    /** Whether breaking this block calls for an axe. */
    public boolean requiresAxe() {
        return false;
    }

    /** Blocks worn down slice by slice with repeated strikes instead of breaking outright. */
    public boolean isWearable() {
        return false;
    }

    /** Whether wildlife can bite chunks from this block. */
    public boolean isBiteable() {
        return false;
    }

    /** Number of bite slices around the block. */
    public int getBiteAxisSlices() {
        return 6;
    }

    /** Strikes needed to wear this block down completely (only meaningful when {@link #isWearable()}). */
    public int getMaxWearSlices() {
        return 0;
    }

    /** UV used when the top of a worn wearable block is exposed - defaults to the plain top. */
    public int[] getWornTopUV() {
        return getTopUV();
    }

    /** UV for an exposed cut on the given face, or null if the block has none. */
    public int[] getCutUV(int face) {
        return null;
    }

    /** Colour tint applied to an exposed cut. */
    public float[] getCutTint() {
        return CUT_TINT_COMPACTED;
    }

    /** Default cut tint. */
    protected static final float[] CUT_TINT_COMPACTED = {-0.15f, -0.60f, -0.035f};

    /** The item this block drops when broken, or null if it drops nothing. */
    public Item createDrop() {
        return null;
    }

    /**
     * The complete drop list for a break of this block: the single {@link #createDrop()} item,
     * or an empty list if there is none.
     */
    public List<Item> createDrops() {
        var d = createDrop();
        // Returns an immutable empty or single-element list.
        return d == null ? Collections.emptyList() : Collections.singletonList(d);
    }

    /** Drops for a break at the given world position; defaults to {@link #createDrops()}. */
    public List<Item> createDropsAt(Main app, Vector3f pos) {
        // Overrides may return null instead of a list, as the casting table does, so callers must
        // allow for it.
        return createDrops();
    }

    /** Position-aware break hook. Default no-op. */
    public void onBreakAt(Main app, Vector3f pos) {
    }

    public static Block getBlockByName(String blockName) {
        return Blocks.byName(blockName);
    }

    /** Break hook. Default no-op. */
    public void onBreak() {}

    /** Placement hook. Default no-op. */
    public void onPlace() {}

    /** Whether the player can interact with (activate) this block. */
    public boolean isInteractive() {
        return false;
    }

    /** Whether this block blocks mob line of sight. */
    public boolean blocksSight() {
        // Follows isOccluding unless overridden. Changing isOccluding alone also changes sight
        // blocking.
        return isOccluding();
    }

    /** Whether this block renders as an opaque, occluding cube. */
    public boolean isOccluding() {
        return true;
    }

    /** Whether this block blocks direct skylight. */
    public boolean blocksSky() {
        // Follows isOccluding as well, so skylight changes along with opacity unless overridden.
        return isOccluding();
    }

    /** Placement ordinarily displaces this block instead of failing on occupancy. */
    public boolean isDisplaceable() {
        // By default, any non-solid block is displaced by placement.
        return !isSolidObstacle();
    }
    /** Whether placement may replace this block; defaults to ground cover. */
    public boolean isPlacedInto() {
        return isGroundCover();
    }
    /** Label shown when placing this block, or null for the default. */
    public String placementLabel() {
        return null;
    }

    /** Collision shell for cubic world blocks; 0 for none. */
    public int getShapeShell() {
        return 0;
    }

    /** How a block's mesh is generated. CUBE is a full cube; the rest are procedural
     *  shapes for special blocks that aren't full cubes. */
    public enum RenderShape {
        CUBE,
        CAMPFIRE,
        TORCH,
        NOTE,
        DOORWAY,
        POST,   // central column pole
        PLANT,  // crossed quads
        VINE,   // thin hanging stripes under a ceiling
        FENCE,
        PIPE,
        SPIKES,
        RACK,
        SIGN,
        FIRELAY,
        LANTERN,
        BAND,
        SLOPE,
        COMPOST_BIN,
        BOXES
    }

    /** Whether this block connects with {@code other}. */
    public boolean linksWith(Block other) {
        return false;
    }

    /** Whether this block links toward an adjacent cell in the given direction;
     *  defaults to {@link #linksWith(Block)}. */
    public boolean linksWith(Block other, int towardFace) {
        // The default ignores the face and only checks the block.
        return linksWith(other);
    }

    /** Pipe bore radius. */
    public float pipeRadius() {
        return 0.18F;
    }

    /** Height of the pipe bore. */
    public float pipeHeight() {
        return 0.34F;
    }

    /** Overlay plants occupying the air cell above another block. */
    public boolean isGroundCover() {
        return false;
    }

    public RenderShape getRenderShape() {
        return RenderShape.CUBE;
    }

    /** Whether this block blocks player movement/collision. */
    public boolean isSolidObstacle() {
        return true;
    }

    /** Whether the selector should target this block. */
    public boolean isTargetable() {
        return true;
    }

    /**
     * Activate this block.
     * @return true if the interaction was consumed, so the caller can skip block placement.
     */
    public boolean onInteract(Main app, Vector3f blockPos) {
        // False means the caller may go on to place the held block.
        return false;
    }
}
