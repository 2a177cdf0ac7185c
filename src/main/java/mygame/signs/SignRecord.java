package mygame.signs;

/**
 * One persisted sign—the source of truth. The panel block is re-stamped from
 * this record when its chunk is generated.
 */
public class SignRecord {
    /**
     * World block coordinates of the sign's cell.
     */
    public int x;
    public int y;
    public int z;

    /** Lines joined by {@code \n}. */
    public String text;

    /** Facing index (0–3) of the panel. */
    public int facing;
}
