package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.environment.SeasonContext;
import mygame.environment.SeasonCurve;
import mygame.items.Item;
import mygame.items.Items;

/**
 * Leaves: broken by hand they may drop a stick and fruit; shorn with shears
 * they drop leaves and occasionally a sapling as well.
 */
public class LeafBlock extends Block {

    /**
     * Rolled only when shearing, apart from the fruit roll.
     */
    private static final double SAPLING_CHANCE = 0.17;

    protected LeafBlock(String blockName, String atlasPath) {
        super(blockName, new int[]{1, 0}, new int[]{1, 0}, new int[]{0, 0},
                atlasPath);
    }

    public LeafBlock() {
        this("leaf", "Textures/Blocks/leafAtlas.png");
    }

    /** Per-leaf drop chances; subclasses override them. */
    protected double appleChance() { return 0.08; }
    /**
     * NeedleBlock sets the apple and pear chances to zero.
     */
    protected double pearChance() { return 0.04; }
    protected double stickChance() { return 0.18; }

    /**
     * Drops when broken with shears in hand: leaves, a chance of a sapling,
     * and fruit. Otherwise the plain drops.
     */
    @Override
    public List<Item> createDropsAt(Main app, Vector3f pos) {
        // Shears are matched by identity with Items.SHEARS; a null app or player gives the plain
        // drops.
        boolean sheared = app != null
                && app.getPlayer() != null
                && app.getPlayer().getSelectedItem() == Items.SHEARS;
        if (!sheared) return createDrops();

        // At most three items: leaves, a sapling and one fruit.
        List<Item> drops = new ArrayList<>(3);
        drops.add(Items.LEAVES);
        if (Math.random() < SAPLING_CHANCE)
            drops.add(Items.SAPLING);
        addFruit(drops);
        return drops;
    }

    @Override
    public List<Item> createDrops() {
        // At most a stick and one fruit.
        List<Item> drops = new ArrayList<>(2);
        if (Math.random() < stickChance()) drops.add(Items.STICK);
        addFruit(drops);
        return drops;
    }

    /** One roll for an apple or a pear, scaled by
     *  {@link SeasonCurve#fruitScale} for the current season. */
    private void addFruit(List<Item> drops) {
        // One roll picks at most one fruit, e.g. with a scale of 0.5 an apple below 0.04, a pear
        // from 0.04 to 0.06, otherwise none.
        double fruit = SeasonCurve.fruitScale(
                SeasonContext.season());
        double roll = Math.random();
        double apple = appleChance() * fruit;
        if (roll < apple) {
            drops.add(Items.APPLE);
        } else if (roll < apple + pearChance() * fruit) {
            drops.add(Items.PEAR);
        }
    }
}
