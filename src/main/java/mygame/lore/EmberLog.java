package mygame.lore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The record of Ember lines seen, one entry per distinct exact text, in the order
 * first seen. Deduping by text through a {@link LinkedHashMap} keeps repeats out,
 * and the record is capped at {@link #MAX_ENTRIES}.
 *
 * <p><b>Pure model, no jME imports.</b> It receives the {@code day} and
 * {@code critical} flag the caller hands it.
 *
 * <p><b>Unread counting.</b> {@link #record} also counts UNREAD lines — first-seen entries
 * since the last {@link #markRead}.
 */
public final class EmberLog {

    /** Cap on retained entries. Evicts the OLDEST first. */
    public static final int MAX_ENTRIES = 120;

    /** One recorded line, with public mutable fields for the save. */
    public static final class Entry {
        public String text;
        /**
         * A row built by the no-arg constructor keeps -1 until the save sets a day.
         */
        public int day = -1;
        public boolean critical;

        /** No-arg for deserialization. */
        public Entry() {
        }

        public Entry(String text, int day, boolean critical) {
            this.text = text;
            this.day = day;
            this.critical = critical;
        }
    }

    /** Distinct texts in order first seen. */
    private final LinkedHashMap<String, Entry> byText = new LinkedHashMap<>();
    /** First-seen lines since the last {@link #markRead}. */
    private int unread;

    /** Record {@code text} if it's new. Returns {@code true} when a new entry was added. A null, blank or
     * repeated text is a no-op. */
    public boolean record(String text, int day, boolean critical) {
        // Dedupe is by exact string, so texts that differ only in case or spacing are separate
        // entries.
        if (text == null || text.isBlank() || byText.containsKey(text)) return false;
        byText.put(text, new Entry(text, day, critical));
        unread++;
        evictOverflow();
        return true;
    }

    /** Drop the oldest entries past {@link #MAX_ENTRIES} — insertion order, so the head of the map is the first
     * line recorded. {@code unread} is clamped down to the survivor count so it never exceeds the entries left. */
    private void evictOverflow() {
        while (byText.size() > MAX_ENTRIES) {
            // record adds one line at a time, so the loop drops at most one line there; restore
            // can drop many.
            String eldest = byText.keySet().iterator().next();
            byText.remove(eldest);
            // Once only unread lines are left, dropping more lowers unread with them.
            if (unread > byText.size()) unread = byText.size();
        }
    }

    /** The recorded lines in order first seen — an unmodifiable snapshot. */
    public List<Entry> entries() {
        return Collections.unmodifiableList(new ArrayList<>(byText.values()));
    }

    /** Newest-first snapshot. The stored first-seen order stays intact. */
    public List<Entry> newestFirst() {
        // A fresh list, so reversing or editing it leaves the record untouched.
        List<Entry> rows = new ArrayList<>(byText.values());
        Collections.reverse(rows);
        return rows;
    }

    public int size() {
        return byText.size();
    }

    /** First-seen lines since the last {@link #markRead}. */
    public int unreadCount() {
        return unread;
    }

    /** Everything in the record is acknowledged. */
    public void markRead() {
        unread = 0;
    }

    /** Set the unread count from a saved read count: total − read, clamped to at least 0. A negative read
     * count means nothing is unread. */
    public void restoreUnread(int readCount) {
        // With 100 entries: read 90 gives 10 unread, read 150 gives 0, read -1 gives 0.
        unread = readCount < 0 ? 0 : Math.max(0, byText.size() - readCount);
    }

    /** A copy of the record in order first seen, for a save — a copy so the live map can't be aliased into the snapshot. */
    public List<Entry> export() {
        return new ArrayList<>(byText.values());
    }

    /** Rebuild the record from a save — the inverse of {@link #export}. A {@code null} {@code rows} is a no-op.
     * Null, textless and blank rows are skipped; {@link LinkedHashMap#putIfAbsent} re-applies the exact-text
     * dedupe and keeps the saved order. */
    public void restore(List<Entry> rows) {
        if (rows == null) return;
        for (Entry row : rows) {
            if (row == null || row.text == null || row.text.isBlank()) continue;
            // Rows merge into the existing entries rather than replacing them. The first copy of a
            // text wins, and the row object itself is stored.
            byText.putIfAbsent(row.text, row);
        }
        // Restored lines count as read; then honor the retention cap.
        unread = 0;
        evictOverflow();
    }
}
