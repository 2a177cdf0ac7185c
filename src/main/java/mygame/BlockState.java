package mygame;

/**
 * Plain mutable record of one block id at integer coordinates. The no-argument constructor leaves
 * blockId null.
 */
public class BlockState {
    public int x, y, z;
    public String blockId;
    /** Vertical render offset of the block, in blocks; 0 unless given. */
    public float yOffset;

    public BlockState() {}

    public BlockState(int x, int y, int z, String blockId) {
        this(x, y, z, blockId, 0f);
    }

    public BlockState(int x, int y, int z, String blockId, float yOffset) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.yOffset = yOffset;
    }
}
