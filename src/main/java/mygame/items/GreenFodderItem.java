package mygame.items;

import com.jme3.math.ColorRGBA;

/** A bundle of green fodder: shown with the stick's held-hand shape while it is its own item. */
public class GreenFodderItem extends Item {

    public GreenFodderItem() {
        super("greenFodder");
    }

    /**
     * Used only when no greenFodder held model exists; the tint turns the stick green.
     */
    @Override public String getHeldFallbackModelPath() { return "Models/held/stick.glb"; }
    @Override public ColorRGBA getHeldFallbackTint() {
        return new ColorRGBA(0.42f, 0.62f, 0.24f, 1f);
    }
    @Override public float handSize() { return Item.HAND_SIZE_LARGE; }
}
