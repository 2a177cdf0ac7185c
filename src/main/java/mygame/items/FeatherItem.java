package mygame.items;

/**
 * A dropped feather.
 */
public class FeatherItem extends Item {
    /**
     * No block and no overrides, so every behaviour is Item's default.
     */
    public FeatherItem() { super("feather", null); }
}
