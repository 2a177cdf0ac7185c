package mygame.cooking;

/**
 * One hook's worth of food.
 */
public class RackSlot {

    /** 0..RackMath.HOOKS-1. */
    public int hook;

    /** CookSpec enum name of the food. */
    public String spec;

    /** Seconds cooked so far. */
    public float seconds;
}
