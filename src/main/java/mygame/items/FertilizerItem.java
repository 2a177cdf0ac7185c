package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;

/** Plant food used on farmland, with a fertility value and a growth boost;
 *  its provenance line names where it came from. */
public final class FertilizerItem extends Item {
    private final int fertility;
    private final float boost;
    private final String source;

    /**
     * The name is both the item name and the key passed to fertilize; source becomes the
     * provenance line.
     */
    public FertilizerItem(String name, int fertility, float boost,
                          String source) {
        super(name, null);
        this.fertility = fertility;
        this.boost = boost;
        this.source = source;
    }

    /**
     * Without a farm manager nothing is applied and false is returned.
     */
    @Override public boolean useOnBlock(Main app, Vector3f blockPos) {
        return app.getFarmManager() != null
                && app.getFarmManager().fertilize(blockPos, getName(),
                        fertility, boost);
    }

    @Override public String provenanceLine() { return source; }
}
