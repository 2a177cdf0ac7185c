package mygame.items;

/**
 * A handful of gravel. It has no block to set down.
 */
public class GravelItem extends Item {

    public GravelItem() {
        // No block is given, so hasBlock is false and the item stacks.
        super("gravel");
    }
}
