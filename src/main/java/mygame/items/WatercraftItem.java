package mygame.items;

import mygame.Main;

/**
 * A boat or a raft. Using it in the air hands the launch to the watercraft manager.
 */
public final class WatercraftItem extends Item {

    /** {@code true} = the boat, {@code false} = the raft. */
    private final boolean boat;

    public WatercraftItem(boolean boat) {
        super(boat ? "boat" : "raft");
        this.boat = boat;
    }

    @Override
    public boolean useInAir(Main app) {
        // The launch outcome comes from the watercraft manager, for either the boat or the raft.
        return app.getWatercraft().launch(boat);
    }

    @Override
    public String provenanceLine() {
        // This line is the controls hint shown for both the boat and the raft.
        return "Launch on open water. E boards or steps off; W/S paddle and A/D steer.";
    }
}
