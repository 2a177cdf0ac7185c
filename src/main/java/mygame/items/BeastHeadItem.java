/*
 * Trophy item made for one beast: its id is the beast's id plus a Head suffix, its display name
 * comes from a switch over the beast constants, and it never stacks.
 */
package mygame.items;

import mygame.ring.Beast;

/** A named beast's head; does not stack. */
public class BeastHeadItem extends Item {
    private final Beast beast;

    public BeastHeadItem(Beast beast) {
        super(beast.id + "Head", null);
        this.beast = beast;
    }

    /** Which beast this head is from. */
    public Beast getBeast() { return beast; }

    @Override
    public String getDisplayName() {
        // This switch has no default, so a new Beast constant needs its own case here.
        return switch (beast) {
            case WOODROT -> "Woodrot's Head";
            case WARCHIEF -> "Warchief's Head";
            case COLDMOUTH -> "Coldmouth's Head";
            case COLOSSUS -> "The Colossus's Head";
        };
    }

    @Override public boolean isStackable() { return false; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
