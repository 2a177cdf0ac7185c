/*
 * Defines a sapling plant 0.62 blocks tall whose breaking yields the sapling item.
 */
package mygame.blocks;

import java.util.List;

import mygame.items.Item;
import mygame.items.Items;

public class SaplingBlock extends PlantBlock {
    public SaplingBlock() {
        super("sapling", new int[] {0, 0}, "Textures/Blocks/saplingAtlas.png");
    }

    @Override public float plantHeight() { return 0.62f; }
    /** Always drops itself and never a seed. */
    @Override public List<Item> createDrops() { return List.of(Items.SAPLING); }
    /**
     * The single-drop form also returns the sapling, so both drop paths agree.
     */
    @Override public Item createDrop() { return Items.SAPLING; }
}
