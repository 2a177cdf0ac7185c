/*
 * Declares a brewery furnishing whose geometry comes from the shared furniture shapes rotated by
 * turns, and sends every use to the brewing interaction.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.brewing.BrewingInteraction;

/** The brewery furnishing; {@code turns} sets the direction its tap faces. */
public final class BreweryBlock extends BoxShapeBlock {
    public BreweryBlock(String name, int turns) {
        // Turns 1, 2 and 3 label the tap west, north and east; any other value, including 0, reads
        // south.
        super(name, "brewery", "Brewery - tap facing " + (turns == 1 ? "west" : turns == 2 ? "north"
                : turns == 3 ? "east" : "south"), FurnitureShapes.boxes("brewery", turns));
    }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f position) {
        return BrewingInteraction.interact(app, position);
    }
}
