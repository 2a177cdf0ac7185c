/*
 * A crafted item whose provenance text, and optionally a placed block or a durability pool, are
 * fixed at construction. Each public constructor fills one combination and funnels into the
 * private one, passing zero durability or a null block for whatever it omits.
 */
package mygame.items;

import mygame.blocks.Block;

/**
 * A crafted item with a fixed provenance line and, optionally, a placed block or a durability
 * pool.
 */
public class ForgeItem extends Item {

    private final int maxDurability;
    private final String provenance;

    public ForgeItem(String name, String provenance) { this(name, null, 0, provenance); }

    public ForgeItem(String name, Block block, String provenance) { this(name, block, 0, provenance); }

    public ForgeItem(String name, int maxDurability, String provenance) {
        this(name, null, maxDurability, provenance);
    }

    private ForgeItem(String name, Block block, int maxDurability, String provenance) {
        super(name, block);
        this.maxDurability = maxDurability;
        this.provenance = provenance;
    }

    /**
     * Zero from the name-only and block constructors, which Item treats as indestructible and
     * stackable.
     */
    @Override public int getMaxDurability() { return maxDurability; }
    @Override public String provenanceLine() { return provenance; }
}
