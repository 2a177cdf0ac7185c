package mygame.items;

import mygame.blocks.Blocks;

/** Gypsum shard is a drop item that sets down as gypsum ore. */
public class GypsumOreItem extends Item {

    public GypsumOreItem() {
        // Named gypsum, so it is shown as "Gypsum"; it places GYPSUM_ORE.
        super("gypsum", Blocks.GYPSUM_ORE);
    }
}
