/*
 * Only the constructor differs from SoilBlock: it passes a new block name and its own atlas tiles,
 * and every rule is inherited unchanged.
 */
package mygame.blocks;

/**
 * Soil packed hard by feet: the surface of trails. It keeps the soil rules (soil drop, wear,
 * bites) on the soil atlas, with the bare worn top and bare sides. A sapling roots in it; the
 * hoe will not till it.
 */
public class TroddenSoilBlock extends SoilBlock {
    public TroddenSoilBlock() {
        super("troddenSoil",
              new int[]{1, 1}, // top: the worn, bare tile
              new int[]{0, 1}, // bottom
              new int[]{0, 1}); // sides: bare soil
    }
}
