/*
 * Defines the scorched ground block, which reuses the campfire atlas with tile {0, 1} on its
 * sides, breaks in 0.8 seconds and is biteable.
 */
package mygame.blocks;

import java.util.Collections;
import java.util.List;

import mygame.items.Item;

/** The ground mark a fire leaves behind. */
public final class ScorchedEarthBlock extends Block {
    public ScorchedEarthBlock() {
        super("scorchedEarth", new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 1},
                "Textures/Blocks/campfireAtlas.png");
    }

    @Override public float getBreakDuration() { return 0.8f; }

    /** Breaking it yields nothing. */
    @Override public List<Item> createDrops() { return Collections.emptyList(); }

    @Override public boolean isBiteable() { return true; }
}
