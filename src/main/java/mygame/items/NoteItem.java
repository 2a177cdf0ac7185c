package mygame.items;

import com.jme3.math.Vector3f;

import mygame.Main;
import mygame.blocks.Blocks;
import mygame.lore.NoteRegistry;

/**
 * A physical lore page from {@link mygame.lore.NoteRegistry}. Each instance
 * carries a {@code noteId}, is non-stackable, and places as a
 * {@link Blocks#NOTE}, or as {@link Blocks#NOTE_READ} once that note has been
 * read.
 */
public class NoteItem extends Item {

    private final String noteId;

    public NoteItem(String noteId) {
        // Each note id gets its own registry name, e.g. "note-" + id.
        super("note-" + noteId, Blocks.NOTE);
        this.noteId = noteId;
    }

    public String getNoteId() { return noteId; }

    /**
     * Unstackable, so every page keeps its own noteId.
     */
    @Override public boolean isStackable() { return false; }

    @Override public String getDropPath() { return "Textures/Icons/note_drop.png"; }

    @Override public String getHeldModelPath() { return "Models/held/note.glb"; }

    /** Show the note's title; falls back to a generic "Weathered page" if the
     *  registry can't resolve the id. */
    @Override
    public String getDisplayName() {
        NoteRegistry.Note n = NoteRegistry.byId(noteId);
        return n != null ? n.title : "Weathered page";
    }

    /** Placement hook: register with the NoteRegistry so the placed cell
     *  knows which note it holds, and swap in the read block if it's already
     *  been read. */
    @Override
    public void onPlaced(Main app, Vector3f pos) {
        NoteRegistry reg = app.getNoteRegistry();
        // Without a registry nothing is recorded, and the cell keeps the unread NOTE block.
        if (reg == null) return;
        // Floor rather than a cast alone, so negative coordinates land in the right cell: -0.5
        // maps to -1.
        int bx = (int) Math.floor(pos.x);
        int by = (int) Math.floor(pos.y);
        int bz = (int) Math.floor(pos.z);
        reg.placeNote(noteId, bx, by, bz);
        if (reg.isRead(noteId)) {
            // Overwrites the NOTE block at pos with the read variant.
            app.getChunkManager().placeBlockAt(pos, Blocks.NOTE_READ);
        }
    }
}
