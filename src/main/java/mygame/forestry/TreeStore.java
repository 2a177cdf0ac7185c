/*
 * Keeps runtime tree state. Changed records are stored by definition id, while untouched trees get
 * a fresh record built on demand and held in a weak map keyed by definition. `previewCut` computes
 * one cut on a copy and stores nothing; applying the result is left to `put`. `export` and
 * `restore` move copies in and out, so saved data and live records do not share scar lists.
 */
package mygame.forestry;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Runtime tree store. Unchanged trees resolve lazily to fresh records. */
public final class TreeStore {
    private final Map<String, TreeRecord> changes = new HashMap<>();
    private final Map<TreeDefinition, TreeRecord> pristine = new WeakHashMap<>();
    public TreeRecord view(TreeDefinition tree) {
        TreeRecord r = changes.get(tree.id());
        // A changed record always takes precedence; otherwise the fresh record is built from a new
        // definition assembled from the same five components.
        return r != null ? r : pristine.computeIfAbsent(tree,
                t -> TreeRecord.fresh(new TreeDefinition(
                        t.x(), t.y(), t.z(), t.species(), t.height())));
    }
    /**
     * Keyed by id, so putting a later record replaces the earlier one for that tree.
     */
    public void put(TreeRecord record) { changes.put(record.tree.id(), record); }
    public Collection<TreeRecord> changed() { return changes.values(); }
    public List<TreeRecord> export() {
        return changes.values().stream().map(TreeRecord::copy).toList();
    }
    /** Replaces the changed records, dropping invalid ones. */
    public void restore(List<TreeRecord> records) {
        changes.clear();
        if (records == null) return;
        for (TreeRecord record : records)
            if (record != null && record.valid()) put(record.copy());
    }

    public record Cut(TreeRecord next, int logs, boolean felled) {}
    public Cut previewCut(TreeDefinition definition, boolean stump, int tier, boolean creative) {
        // `before` is left untouched and all changes go to `next`.
        TreeRecord before = view(definition), next = before.copy();
        if (before.falling()) return null;
        // A stump hit on a downed tree removes the stump once and yields no logs.
        if (stump && !before.standing()) {
            if (before.stumpRemoved) return null; next.stumpRemoved = true;
            return new Cut(next, 0, false);
        }
        if (before.harvested()) return null;
        // Creative mode adds 20; otherwise the cut grows by 0.5 per tier above 1, so tier 3 adds 2
        // and fells a standing tree in three hits instead of six.
        next.cut += creative ? 20f : 1f + Math.max(0, tier - 1) * .5f;
        if (before.standing()) {
            if (next.cut < 6f) return new Cut(next, 0, false);
            // Felling resets the cut so that cutting the fallen trunk starts from zero.
            next.cut = 0f; next.phase = "FALLING"; next.angularSpeed = .12f;
            return new Cut(next, 0, true);
        }
        if (next.cut < 2f) return new Cut(next, 0, false);
        // Each time the cut reaches 2, a fallen trunk gives up to 3 logs; for example 5 remaining
        // gives 3 and then 2, and the second cut marks the tree HARVESTED.
        int logs = Math.min(3, next.remaining); next.cut = 0f; next.remaining -= logs;
        if (next.remaining == 0) next.phase = "HARVESTED";
        return new Cut(next, logs, false);
    }
}
