/*
 * Defines a soil block type with its atlas cells, soil drop, break time and one-slice top wear.
 * Subclasses reuse the soil atlas through the protected constructor with their own names and UVs.
 */
package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/**
 * Plain soil: drops soil, wears one slice off its top and can be bitten.
 */
public class SoilBlock extends Block {
    public SoilBlock() {
        this("soil", new int[]{1, 0}, new int[]{0, 0}, new int[]{0, 0});
    }

    protected SoilBlock(String name, int[] topUV, int[] bottomUV, int[] sideUV) {
        super(name, topUV, bottomUV, sideUV, "Textures/Blocks/soilAtlas.png");
    }

    @Override
    public Item createDrop() {
        return Items.SOIL;
    }

    @Override
    public float getBreakDuration() {
        return 1.5f;
    }

    @Override
    public boolean isWearable() { return true; }

    @Override
    public int getMaxWearSlices() { return 1; }

    /**
     * One shared array is returned on every call, so writing into it would change the worn top of
     * every soil block.
     */
    private static final int[] WORN_TOP_UV = {1, 1};

    @Override
    public int[] getWornTopUV() { return WORN_TOP_UV; }

    @Override
    public boolean isBiteable() { return true; }
}
