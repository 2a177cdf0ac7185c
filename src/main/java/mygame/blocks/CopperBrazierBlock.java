package mygame.blocks;

import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;

/**
 * A copper brazier.
 *
 * <p>It IS a {@link CampfireBlock} - same fire behaviour - with the fire type
 * {@link FireManager.FireType#BRAZIER}, rendered as an occluding full cube.
 */
public class CopperBrazierBlock extends CampfireBlock {
    public CopperBrazierBlock() {
        super("copperBrazier", new int[]{0, 0}, new int[]{1, 1}, new int[]{1, 0},
                "Textures/Blocks/copperBrazierAtlas.png");
    }

    /**
     * Only the fire type and shape differ; fire behaviour is inherited from CampfireBlock.
     */
    @Override public FireManager.FireType getFireType() { return FireManager.FireType.BRAZIER; }

    /** A brazier is a metal vessel, not a log pile - a full cube. */
    @Override public RenderShape getRenderShape() { return RenderShape.CUBE; }

    /**
     * Occluding because it renders as a full cube, unlike a thin or open shape.
     */
    @Override public boolean isOccluding() { return true; }

    /** Sturdier to knock over than a loose-log campfire - metal, not branches. */
    @Override public float getBreakDuration() { return 2.5f; }

    /** Breaking one returns it. */
    @Override public Item createDrop() { return Items.COPPER_BRAZIER; }
}
