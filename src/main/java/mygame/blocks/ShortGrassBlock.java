/*
 * Short grass variant of GrassBlock: 0.85 blocks tall, 0.85 seconds to break, and a 0.10 base seed
 * chance.
 */
package mygame.blocks;

/** Short grass. */
public class ShortGrassBlock extends GrassBlock {
    public ShortGrassBlock() {
        super("shortGrass", "Textures/Blocks/shortGrassAtlas.png");
    }
    @Override public float plantHeight() { return 0.85f; }
    @Override public float getBreakDuration() { return 0.85f; }
    @Override protected double seedChance() { return 0.10; }
}
