package mygame.blocks;

import java.util.ArrayList;
import java.util.List;

import mygame.environment.SeasonContext;
import mygame.environment.SeasonCurve;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Shared traits of short ground plants.
 *
 * All plants draw with {@link RenderShape#PLANT}, break quickly, never occlude
 * or obstruct, and may drop a seed when broken, with a chance scaled by the
 * season. A subclass may also drop itself.
 */
public abstract class PlantBlock extends Block {

    protected PlantBlock(String name, String atlasPath) {
        // Uses tile {0, 0} on the top, bottom and sides.
        this(name, new int[] {0, 0}, atlasPath);
    }

    /** @param tile atlas tile shared by top/bottom/sides */
    protected PlantBlock(String name, int[] tile, String atlasPath) {
        super(name, tile, tile, tile, atlasPath);
    }

    @Override public Block.RenderShape getRenderShape()        { return Block.RenderShape.PLANT; }
    @Override public boolean isGroundCover()                { return true; }
    @Override public boolean isOccluding()                 { return false; }
    @Override public boolean isSolidObstacle()             { return false; }
    @Override public float   getBreakDuration()            { return 0.08f; }

    /** Rendered height of the sprite, in blocks, above the cell floor. */
    public float plantHeight() { return 0.55f; }

    /** Chance of a seed on break, before the season scale. */
    protected double seedChance() { return 0.12; }

    /** The plant's own item, dropped on every break; null for none. */
    protected Item selfDrop() { return null; }

    /** Self (if any), plus a seed rolled against the season's seeding scale. */
    @Override
    public List<Item> createDrops() {
        // Capacity 2 because the list holds at most the self drop plus one seed.
        ArrayList<Item> out = new ArrayList<>(2);
        Item self = selfDrop();
        if (self != null) out.add(self);
        // The season scale multiplies the base chance: for example, 0.12 at a scale of 0.5 gives a
        // 6% seed chance.
        double seasonScale = SeasonCurve.grassSeedScale(
                SeasonContext.season());
        // A product of 1 or more always drops a seed; a product of 0 or less never does.
        if (Math.random() < seedChance() * seasonScale) {
            // One of three seed kinds, with equal chance.
            double r = Math.random();
            out.add(r < 1.0 / 3.0 ? Items.WHEAT_SEEDS
                    : r < 2.0 / 3.0 ? Items.BARLEY_SEEDS
                    : Items.OAT_SEEDS);
        }
        return out;
    }
}
