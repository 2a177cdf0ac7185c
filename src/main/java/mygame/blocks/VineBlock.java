package mygame.blocks;

import java.util.List;

import mygame.items.Item;
import mygame.items.Items;

/**
 * A climbing vine plant. It is not ground cover and always drops a single vine.
 */
public class VineBlock extends PlantBlock {

    public VineBlock() {
        super("vine", "Textures/Blocks/vineAtlas.png");
    }

    @Override
    public Block.RenderShape getRenderShape() { return Block.RenderShape.VINE; }

    @Override
    public boolean isGroundCover() { return false; }

    @Override
    public float getBreakDuration() { return 0.35f; }

    @Override
    protected Item selfDrop() { return Items.VINE; }

    @Override
    public List<Item> createDrops() {
        // Skips the plant drop rules: always exactly one vine, in an immutable list.
        return List.of(Items.VINE);
    }
}
