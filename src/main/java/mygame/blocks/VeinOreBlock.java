package mygame.blocks;

import mygame.items.Item;

/**
 * A generic ore vein block whose drop, tool tier, break time and atlas are
 * given at construction.
 */
public final class VeinOreBlock extends Block {

    private final String dropName;
    private final int requiredTier;
    private final float breakDuration;

    /**
     * One class serves many ores. The tier, time and drop name are stored as given, without
     * checks.
     */
    public VeinOreBlock(String blockName, String dropName, int requiredTier,
                        float breakDuration, String atlasPath) {
        super(blockName,
              new int[]{0, 0}, // top
              new int[]{0, 0}, // bottom
              new int[]{0, 0}, // sides
              atlasPath);
        this.dropName = dropName;
        this.requiredTier = requiredTier;
        this.breakDuration = breakDuration;
    }

    @Override
    public Item createDrop() { return Item.getByName(dropName); }
    @Override
    public int getRequiredToolTier() { return requiredTier; }
    @Override
    public float getBreakDuration() { return breakDuration; }
    @Override
    public boolean isBiteable() { return true; }
}
