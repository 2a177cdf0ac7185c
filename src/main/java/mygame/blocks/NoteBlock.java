/*
 * Makes a world block that stands for a lore note kept in the app's note registry, looked up by
 * the floored cell the block sits in. Interacting opens the note; the first read marks it read,
 * reports progress and swaps an unread block for the read variant. Breaking drops the note's page
 * item and lifts the note from the registry.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.items.Item;
import mygame.items.Items;
import mygame.lore.NoteRegistry;

public class NoteBlock extends Block {
    private final boolean read;

    public NoteBlock(String name, boolean read) {
        // An unread note uses atlas tile {0, 0} on every face and a read one uses {1, 0}, so the
        // two variants differ only in texture.
        super(name, read ? new int[] {1, 0} : new int[] {0, 0},
                read ? new int[] {1, 0} : new int[] {0, 0},
                read ? new int[] {1, 0} : new int[] {0, 0},
                "Textures/Blocks/noteAtlas.png");
        this.read = read;
    }

    @Override public float getBreakDuration() { return 0.6f; }

    /** A registered note drops its page item. */
    @Override
    public java.util.List<Item> createDropsAt(Main app, Vector3f pos) {
        NoteRegistry reg = app.getNoteRegistry();
        if (reg != null) {
            // Flooring rather than casting maps negative positions to the right cell: x = -0.3
            // floors to -1, where a plain int cast would give 0.
            NoteRegistry.Note note = reg.noteAt((int) Math.floor(pos.x),
                    (int) Math.floor(pos.y), (int) Math.floor(pos.z));
            if (note != null) {
                Item page = Items.notePage(note.id);
                return page != null ? List.of(page) : List.of();
            }
        }
        return List.of();
    }

    /** Lift the note registered at this cell. */
    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        NoteRegistry reg = app.getNoteRegistry();
        if (reg != null) {
            reg.liftNoteAt((int) Math.floor(pos.x), (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z));
        }
    }

    @Override public boolean isOccluding()        { return false; }
    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.NOTE; }
    @Override public boolean isSolidObstacle()    { return false; }
    @Override public boolean isInteractive()      { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        int wx = (int) Math.floor(blockPos.x);
        int wy = (int) Math.floor(blockPos.y);
        int wz = (int) Math.floor(blockPos.z);
        NoteRegistry registry = app.getNoteRegistry();
        // Returning false when there is no registry or no note at this cell reports the
        // interaction as not handled.
        if (registry == null) return false;
        NoteRegistry.Note note = registry.noteAt(wx, wy, wz);
        if (note == null) return false;
        // The note opens before the read check, so an already-read note still shows its text.
        app.getNoteUI().open(note);
        if (!registry.isRead(note.id)) {
            // The "last-camp" note grants a gilded gem on first read; if the
            // inventory has no room, the note stays unread.
            if ("last-camp".equals(note.id)
                    && !app.getPlayer().getInventory().addItem(
                            Items.GILDED_GEM, 1)) {
                // Returning before markRead leaves the note unread, so the next interaction tries
                // the gem grant again.
                return true;
            }
            registry.markRead(note.id);
            // Report the number of authored notes read so far.
            if (app.getTrialsProgress() != null) {
                app.getTrialsProgress().recordPageRead(registry.authoredReadCount());
            }
            // A block already built as the read variant stays in place.
            if (!read) app.getChunkManager().placeBlockAt(blockPos, Blocks.NOTE_READ);
        }
        return true;
    }
}
