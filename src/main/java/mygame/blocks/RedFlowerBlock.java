/*
 * Red flower plant 0.6 blocks tall; each break drops a red flower and rolls a seed at 0.06, half
 * PlantBlock's 0.12.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

public class RedFlowerBlock extends PlantBlock {
    public RedFlowerBlock() {
        super("redFlower", "Textures/Blocks/redFlowerAtlas.png");
    }

    @Override public float plantHeight() { return 0.6f; }
    @Override protected Item selfDrop() { return Items.RED_FLOWER; }
    @Override protected double seedChance() { return 0.06; }
}
