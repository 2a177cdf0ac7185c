package mygame.blocks;

import java.util.ArrayList;
import java.util.List;

import mygame.environment.SeasonContext;
import mygame.environment.SeasonCurve;
import mygame.farm.CropSpec;
import mygame.items.Item;

/**
 * A taller grass: shares the grass rules but breaks a little slower and now and
 * then also drops a wild seed of a crop that is in season.
 */
public class TallGrassBlock extends GrassBlock {
    public TallGrassBlock() {
        super("tallGrass", "Textures/Blocks/tallGrassAtlas.png");
    }

    @Override
    public float plantHeight() { return 1.45f; }

    @Override
    public float getBreakDuration() { return 1.3f; }

    @Override
    protected double seedChance() { return 0.30; }

    @Override
    public List<Item> createDrops() {
        // Copies the inherited drops into a mutable list so a seed can be appended to it.
        List<Item> out = new ArrayList<>(super.createDrops());
        // About 8% of breaks try for an extra wild seed, apart from the inherited seedChance.
        if (Math.random() < 0.08) {
            SeasonCurve.Season season = SeasonContext.season();
            List<CropSpec> inSeason = new ArrayList<>(4);
            for (CropSpec c : CropSpec.values()) {
                if (c.wildSeedIn(season)) inSeason.add(c);
            }
            // A season with no wild-seed crops adds nothing.
            if (!inSeason.isEmpty()) {
                // Uniform pick: Math.random() is below 1, so with 3 crops the index is 0, 1 or 2.
                CropSpec pick = inSeason.get((int) (Math.random() * inSeason.size()));
                Item seed = Item.getByName(pick.seedItem());
                // A seed name with no matching item is skipped.
                if (seed != null) out.add(seed);
            }
        }
        return out;
    }
}
