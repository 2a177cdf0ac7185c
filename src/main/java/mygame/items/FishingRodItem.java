package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;

/** A fishing rod. Right-click in the air hands off to the fishing manager (cast, or reel in). */
public final class FishingRodItem extends Item {

    public FishingRodItem() { super("fishingRod"); }

    /**
     * Kept unstackable even though it has no durability, which the base rule would let stack.
     */
    @Override public boolean isStackable() { return false; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }

    @Override public Vector3f heldGripPoint() { return new Vector3f(0.0055f, -0.14f, 0.0065f); }

    @Override public String provenanceLine() {
        return "Right-click water to cast. Wait for the bobber to dip, then right-click to reel in.";
    }

    @Override public boolean useInAir(Main app) {
        // Without a fishing manager the use is unhandled; otherwise every right-click counts as
        // handled, cast or reel alike.
        if (app.getFishingManager() == null) return false;
        app.getFishingManager().useRod(); return true;
    }
}
