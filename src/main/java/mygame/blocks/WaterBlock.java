package mygame.blocks;

/**
 * A water block state: flow level 0-7, falling or not, and renewable. Only a
 * level-0, non-falling state may be renewable; falling water is always level 0.
 * Water cannot be broken or targeted and is placed into.
 */
public class WaterBlock extends Block {
    private final int level;
    private final boolean falling;
    private final boolean renewable;

    /**
     * Plain water is a renewable level-0 source.
     */
    public WaterBlock() { this("water", 0, false, true); }

    public WaterBlock(String name, int level, boolean falling, boolean renewable) {
        super(name, new int[]{0,0}, new int[]{0,0}, new int[]{0,0},
              "Textures/Blocks/waterAtlas.png");
        // Allowed states: level 0 to 7, falling only at level 0, and renewable only for a level-0
        // state that is not falling. So renewable implies isSource, but a source need not be
        // renewable.
        if (level < 0 || level > 7 || ((falling && level != 0) || (renewable && (level != 0 || falling)))) {
            throw new IllegalArgumentException("Invalid water state");
        }
        this.level = level;
        this.falling = falling;
        this.renewable = renewable;
    }

    public boolean isSource() { return level == 0 && !falling; }
    public boolean isFalling() { return falling; }
    public boolean isRenewable() { return renewable; }
    public int level() { return level; }

    public float getSurfaceHeight() {
        // Level 0 gives 0.88 and level 7 gives 0.18; falling water fills the full height.
        return falling ? 1f : 0.88f - level * 0.10f;
    }

    /**
     * A negative break duration marks water as unbreakable.
     */
    @Override public float getBreakDuration() { return -1f; }
    @Override public boolean isOccluding() { return false; }
    @Override public boolean isPlacedInto() { return true; }
    @Override public boolean isSolidObstacle() { return false; }
    @Override public boolean isTargetable() { return false; }
}
