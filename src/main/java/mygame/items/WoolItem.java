package mygame.items;

/** Wool. Not placeable; drops with its own icon. */
public class WoolItem extends Item {

    public WoolItem() {
        super("wool", null);
    }

    @Override
    public String getDropPath() {
        // The drop icon path is fixed, because there is no block texture to fall back on.
        return "Textures/Icons/wool_drop.png";
    }

    @Override
    public float handSize() {
        return HAND_SIZE_LARGE;
    }
}
