package mygame.blocks;

import mygame.items.Item;
import mygame.items.Items;

/**
 * Tilled soil, poor or rich, in one of three wetness states. Breaking it
 * drops soil.
 */
public class TilledSoilBlock extends Block {

    private final boolean rich;
    // 0 dry / 1 damp / 2 wet — wetter soil is drawn darker (see surfaceBrightness).
    private final int wetness;

    public TilledSoilBlock(String name, boolean rich) {
        // New tilled soil starts dry (wetness 0).
        this(name, rich, 0);
    }

    public TilledSoilBlock(String name, boolean rich, int wetness) {
        // Only the top tile tells rich from poor; wetness shows through brightness, not through
        // tiles.
        super(name,
              new int[]{0, rich ? 1 : 0},  // top
              new int[]{1, 0},             // bottom
              new int[]{1, 0},             // sides
              "Textures/Blocks/tilledSoilAtlas.png");
        this.rich = rich;
        this.wetness = wetness;
    }

    public float surfaceBrightness() {
        // Wet gives 0.48 and damp gives 0.72; any other wetness value draws as dry at 1.0.
        return wetness == 2 ? 0.48f : (wetness == 1 ? 0.72f : 1.0f);
    }

    /** The block instance matching a tilth and moisture state. */
    public static TilledSoilBlock forState(int tilth, float moisture) {
        // Tilth 2 or higher counts as rich.
        boolean rich = tilth >= 2;
        // The limits are strict: moisture 0.61 is wet, exactly 0.60 is damp and exactly 0.10 is
        // dry.
        if (moisture > 0.60f) {
            return rich ? Blocks.TILLED_RICH_WET : Blocks.TILLED_POOR_WET;
        }
        if (moisture > 0.10f) {
            return rich ? Blocks.TILLED_RICH_DAMP : Blocks.TILLED_POOR_DAMP;
        }
        return rich ? Blocks.TILLED_RICH : Blocks.TILLED_POOR;
    }

    public boolean isRich() {
        return rich;
    }

    @Override
    public Item createDrop() {
        return Items.SOIL;
    }

    @Override
    public float getBreakDuration() {
        return 1.5f;
    }
}
