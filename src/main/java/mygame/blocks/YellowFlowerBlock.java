/*
 * Defines a yellow flower plant, giving the plant base class its height, its own drop item and its
 * seed chance.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/** Yellow flower plant. */
public class YellowFlowerBlock extends PlantBlock {

    public YellowFlowerBlock() {
        super("yellowFlower", "Textures/Blocks/yellowFlowerAtlas.png");
    }

    @Override public float plantHeight() { return 0.6f; }

    @Override protected Item selfDrop() { return Items.YELLOW_FLOWER; }
    @Override protected double seedChance() { return 0.06; }
}
