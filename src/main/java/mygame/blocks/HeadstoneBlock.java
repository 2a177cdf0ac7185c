package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.ring.Beast;

/**
 * A headstone for one beast, in a plain and a fed state. It cannot be broken;
 * interacting makes an offering through the ring manager.
 */
public class HeadstoneBlock extends Block {
    private final Beast beast;
    private final boolean fed;

    public HeadstoneBlock(Beast beast, boolean fed) {
        super(name(beast, fed), new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0},
                "Textures/Blocks/altarAtlas.png");
        this.beast = beast;
        this.fed = fed;
    }

    /**
     * E.g. a beast id "wolf" that is fed gives "headstoneWolfFed"; an empty id throws at
     * charAt(0).
     */
    static String name(Beast beast, boolean fed) {
        return "headstone" + Character.toUpperCase(beast.id.charAt(0)) + beast.id.substring(1) + (fed ? "Fed" : "");
    }

    /** The registered headstone of {@code beast} in the requested state; null
     *  for a null beast or when no such headstone is registered. */
    public static HeadstoneBlock of(Beast beast, boolean fed) {
        if (beast == null) return null;
        // Looked up by name, so the registered name must match name().
        Block b = Blocks.byName(name(beast, fed));
        return b instanceof HeadstoneBlock h ? h : null;
    }

    public Beast getBeast() { return beast; }
    public boolean isFed() { return fed; }

    /**
     * Negative duration; per the class comment a headstone cannot be broken.
     */
    @Override public float getBreakDuration() { return -1f; }
    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Without a ring manager the interaction stays unhandled.
        if (app.getRingManager() == null) return false;
        // A null overlay means nothing is spoken, but the offering still counts as handled.
        String overlay = app.getRingManager().offer(blockPos);
        if (overlay != null && app.getLoreManager() != null)
            app.getLoreManager().speakWorldNotice(overlay);
        return true;
    }
}
