/*
 * Defines the bedrock block type: every face uses the atlas tile at {0, 0}, and the break duration
 * is the only behaviour it overrides.
 */
package mygame.blocks;

/**
 * The floor of the world, laid at y 0 under every column. It cannot be broken and drops
 * nothing.
 */
public class BedrockBlock extends Block {
    public BedrockBlock() {
        super("bedrock", new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/bedrockAtlas.png");
    }

    /**
     * A negative break duration marks bedrock as unbreakable, as for water.
     */
    @Override public float getBreakDuration() { return -1f; }
}
