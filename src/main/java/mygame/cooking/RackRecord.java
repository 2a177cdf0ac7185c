package mygame.cooking;

import java.util.List;

/**
 * A cooking rack at a block position and the food hung on it.
 */
public class RackRecord {

    /**
     * This is the rack's cell; the fire it cooks over is at y - 1.
     */
    public int x;
    public int y;
    public int z;

    /** Whether the bar runs along X; otherwise along Z. */
    public boolean axisX;

    /**
     * A null list and an empty list both count as no food.
     */
    public List<RackSlot> slots;
}
