package mygame.items;

import java.util.List;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.world.PlacementContext;

/** Places a brewery vessel in one of four facings. */
public final class BreweryItem extends Item {
    public BreweryItem() { super("brewery", Blocks.BREWERY); }

    @Override public List<Block> ring(PlacementContext context) {
        // The four facings of the vessel. BREWERY itself also serves as the item's default block.
        return List.of(Blocks.BREWERY, Blocks.BREWERY_WEST, Blocks.BREWERY_NORTH, Blocks.BREWERY_EAST);
    }

    /** Picks the vessel's pose from the face the player is looking at. */
    @Override public int autoPose(PlacementContext context) {
        // Every look face yields a pose from 0 to 3. Faces other than 1, 4 and 5 fall to 3.
        return switch (context.lookFace) {
            case 1 -> 1;
            case 4 -> 0;
            case 5 -> 2;
            default -> 3;
        };
    }

    @Override public String provenanceLine() {
        return "6 barley grain + 1 water bucket become 3 beers in 3 game minutes. "
             + "Breaking the vessel discards its batch.";
    }
}
