/*
 * Charcoal item with no block, held by borrowing the coal ore model under a dark grey-brown tint.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

public class CharcoalItem extends Item {
    public CharcoalItem() { super("charcoal", null); }

    @Override
    public String getHeldFallbackModelPath() { return "Models/held/coalOreBlock.glb"; }

    @Override
    public com.jme3.math.ColorRGBA getHeldFallbackTint() { return new com.jme3.math.ColorRGBA(0.34f, 0.31f, 0.29f, 1f); }
}
