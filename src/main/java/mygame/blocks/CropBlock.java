package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.farm.CropSpec;
import mygame.farm.FarmMath;
import mygame.farm.PlotRecord;
import mygame.items.Item;

/**
 * One growth stage of a crop. The block name is the crop's name plus
 * {@code "Crop"} plus the stage number.
 */
public class CropBlock extends PlantBlock {

    /** Three stages per crop. */
    public static final int STAGES = 3;

    private final CropSpec crop;
    private final int stage;

    public CropBlock(CropSpec crop, int stage) {
        // For example, stage 2 gets the name suffix "Crop2" and atlas cell {1, 0}; stage 0 gets
        // {0, 0}.
        super(crop.name().toLowerCase() + "Crop" + stage,
              new int[]{stage / 2, stage % 2},
              "Textures/Blocks/" + crop.name().toLowerCase() + "CropAtlas.png");
        this.crop = crop;
        this.stage = stage;
    }

    public CropSpec crop() { return crop; }
    public int stage() { return stage; }

    @Override
    public float plantHeight() {
        // Stages are read at three sizes.
        return stage == 0 ? 0.25f : stage == 1 ? 0.6f : 0.9f;
    }

    /** Crops have their own drop tables; grass's seed roll has no business here. */
    @Override
    protected double seedChance() {
        return 0.0;
    }

    @Override
    public List<Item> createDropsAt(Main app, Vector3f pos) {
        ArrayList<Item> out = new ArrayList<>(6);
        // The seed comes back on every break, mature or not, if the item exists.
        Item seed = Item.getByName(crop.seedItem());
        if (seed != null) out.add(seed);

        PlotRecord r = app.getFarmManager() == null ? null
                : app.getFarmManager().recordUnder(pos);
        // Maturity is taken from the plot record, not from this block's stage; no record counts as
        // immature.
        if (r == null || FarmMath.stageOf(r) < 2) {
            // Pulled immature: only the seed comes back.
            return out;
        }
        float roll = FarmMath.harvestRoll((int) Math.floor(pos.x), (int) Math.floor(pos.y),
                (int) Math.floor(pos.z), r.sownAt);
        Item yield = Item.getByName(crop.yieldItem());
        // One extra, on a high roll.
        int amount = crop.yieldAmount() + (roll > 0.7f ? 1 : 0);
        for (int i = 0; yield != null && i < amount; i++) out.add(yield);
        if (crop.byproductItem() != null) {
            Item by = Item.getByName(crop.byproductItem());
            for (int i = 0; by != null && i < crop.byproductAmount(); i++) out.add(by);
        }
        return out;
    }

    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        if (app.getFarmManager() == null) return;
        PlotRecord r = app.getFarmManager().recordUnder(pos);
        // Uses the same maturity test as the drops, stage 2 or more, so the harvest record matches
        // what dropped.
        app.getFarmManager().commitHarvest(pos, r != null && FarmMath.stageOf(r) >= 2);
    }

    /** The stage block a crop should currently wear. */
    public static Block stageBlock(CropSpec s, int stage) {
        // Clamps the stage to 0-2, e.g. 5 gives stage 2 and -1 gives stage 0.
        return Blocks.byName(s.name().toLowerCase() + "Crop" + Math.max(0, Math.min(2, stage)));
    }
}
