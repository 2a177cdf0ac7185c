package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.farm.CropSpec;

/**
 * Seeds for a crop, sown by using them on a block ({@code useOnBlock}).
 * Each kind carries its own tint.
 */
public class CropSeedsItem extends Item {
    private final CropSpec spec;
    private final com.jme3.math.ColorRGBA tint;

    public CropSeedsItem(CropSpec spec, com.jme3.math.ColorRGBA tint) {
        // The item name comes from spec.seedItem(), so a null spec fails here.
        super(spec.seedItem(), null);
        this.spec = spec;
        this.tint = tint;
    }

    /**
     * False with no farm manager; otherwise sow, given this spec, decides.
     */
    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        return app.getFarmManager() != null
                && app.getFarmManager().sow(blockPos, spec);
    }
    /**
     * Every seed kind shares the barley seed model; only the tint differs.
     */
    @Override public String getHeldFallbackModelPath() { return "Models/held/barleySeeds.glb"; }
    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() { return tint; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
