/*
 * Defines an altar stone block that may hold a head string, and finds the variant for a given head
 * through the shared block registry. Using the block hands its world position to the ring
 * manager's offer, and any note that comes back is spoken as a world notice.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import mygame.Main;

/** Altar stone that may carry an offering head; a null head means the stone is empty. */
public class AltarStoneBlock extends Block {
    private final String head;

    public AltarStoneBlock(String name, String head) {
        super(name, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, "Textures/Blocks/altarAtlas.png");
        this.head = head;
    }

    public String getHead() {
        return head;
    }

    public boolean isEmpty() {
        return head == null;
    }

    public static AltarStoneBlock forHead(String head) {
        if (head == null || head.isEmpty()) return null;
        // The variant name capitalises the head's first letter, so head "wolf" looks up
        // "altarStoneWolf"; a missing block, or a block of another type, gives null.
        Block b = Blocks.byName("altarStone" + Character.toUpperCase(head.charAt(0)) + head.substring(1));
        return b instanceof AltarStoneBlock a ? a : null;
    }

    @Override public float getBreakDuration() { return -1f; }
    @Override public boolean isInteractive() { return false; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        if (app.getRingManager() == null) return false;
        String note = app.getRingManager().offer(blockPos);
        if (note != null && app.getLoreManager() != null) app.getLoreManager().speakWorldNotice(note);
        // Returns true whenever a ring manager exists, even when the offer gives no note.
        return true;
    }
}
