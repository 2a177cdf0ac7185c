package mygame.blocks;

/**
 * Terrain atlas geometry. Up to 64 regions use an 8x8 grid; more regions use a 16x16 grid.
 */
public record AtlasLayout(int regionsPerRow) {
    /** Pixels along one side of an atlas region. */
    public static final int REGION_PIXELS = 16 * 16;
    public static final int MIN_GRID = 8;
    public static final int MAX_GRID = 16;

    public AtlasLayout {
        if (regionsPerRow != MIN_GRID && regionsPerRow != MAX_GRID) {
            throw new IllegalArgumentException("Unsupported atlas grid: " + regionsPerRow);
        }
    }

    public static AtlasLayout forRegions(int count) {
        if (count < 0 || count > MAX_GRID * MAX_GRID) {
            throw new IllegalArgumentException("Terrain atlas supports at most 256 regions: " + count);
        }
        // From 0 to 64 regions the grid is 8x8; from 65 to 256 it is 16x16.
        return new AtlasLayout(count <= 64 ? MIN_GRID : MAX_GRID);
    }

    public int pixels() {
        return regionsPerRow * REGION_PIXELS;
    }

    public float tileSize() {
        // An 8 grid gives 1/16 and a 16 grid gives 1/32.
        return 1f / (regionsPerRow * 2f);
    }

    public float halfTexel() {
        // An 8 grid is 8 * 256 = 2048 pixels wide, so this is 0.5 / 2048.
        return .5f / pixels();
    }

    public float u(int region) {
        return (region % regionsPerRow) / (float) regionsPerRow;
    }

    /** Region rows count down from the top of the image, but V starts at the bottom. */
    public float v(int region) {
        // On an 8 grid, region 9 sits in row 1, so v = 1 - 2/8 = 0.75.
        return 1f - ((region / regionsPerRow) + 1f) / regionsPerRow;
    }
}
