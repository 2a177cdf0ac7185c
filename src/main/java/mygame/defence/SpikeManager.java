/*
 * Runs a periodic spike-damage tick and tracks how worn each spike is. update adds up frame time,
 * and after each TICK it checks every living creature and then the player for a spike block
 * overlapping their body. Each overlap deals damage and calls spend, which lowers that spike's
 * integrity in the shared SpikeStore. Records are keyed by the lower spike block: the placement
 * and removal callbacks maintain them, and spend creates a missing one at full integrity. Once
 * integrity reaches zero, spend deletes both spike halves.
 */
package mygame.defence;

import com.jme3.math.Vector3f;

import java.util.ArrayList;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.blocks.SpikesBlock;
import mygame.creatures.Creature;

/**
 * Tick-based spike contact damage for creatures and the player.
 *
 * <p>Contact is proximity-based: a small horizontal margin around the body counts as
 * touching a spike. Each hit wears down the spike's integrity until it breaks.</p>
 */
public class SpikeManager {

    private static final float TICK = 0.55f;
    private static final float CONTACT_MARGIN = 0.06f;
    private static final float CREATURE_DAMAGE = 7f;
    private static final float PLAYER_DAMAGE = 4f;

    /**
     * Hits a spike absorbs: a new record at 12 breaks on its twelfth hit, when spend brings it to
     * 0.
     */
    public static final int FULL_INTEGRITY = 12;

    private final Main main;
    private final ChunkManager chunks;
    private final SpikeStore store;
    private float timer = 0f;

    public SpikeManager(Main main, ChunkManager chunks, SpikeStore store) {
        this.main = main;
        this.chunks = chunks;
        this.store = store;
    }

    public SpikeStore getStore() {
        return store;
    }

    public void onSpikePlaced(Vector3f lowerPos) {
        SpikeRecord r = new SpikeRecord();
        r.x = (int) Math.floor(lowerPos.x);
        r.y = (int) Math.floor(lowerPos.y);
        r.z = (int) Math.floor(lowerPos.z);
        r.integrity = FULL_INTEGRITY;
        store.put(r);
    }

    public void onSpikeRemoved(Vector3f lowerPos) {
        store.remove((int) Math.floor(lowerPos.x),
                (int) Math.floor(lowerPos.y),
                (int) Math.floor(lowerPos.z));
    }

    public void update(float tpf) {
        timer += tpf;
        if (timer < TICK) return;
        // The timer is reset rather than reduced by TICK, so time beyond the threshold is dropped
        // and at most one tick runs per frame.
        timer = 0f;
        if (chunks == null) return;
        stickCreatures();
        stickPlayer();
    }

    private void stickCreatures() {
        if (main.getCreatureManager() == null) return;
        // Iterating a copy keeps this loop independent of changes made to the manager's list while
        // damage is applied.
        for (Creature c : new ArrayList<>(main.getCreatureManager().getCreatures())) {
            if (c == null || !c.isAlive()) continue;
            Vector3f p = c.getPosition();
            float r = c.getRadius() + CONTACT_MARGIN;
            Vector3f spike = spikeAround(p.x, p.y, p.z, r, c.getHeight());
            if (spike == null) continue;
            // Knockback is horizontal, from the spike cell's centre to the creature; when the
            // creature stands almost exactly over the centre, +X is used so the direction is never
            // zero.
            Vector3f away = new Vector3f(p.x - (spike.x + 0.5f), 0, p.z - (spike.z + 0.5f));
            if (away.lengthSquared() < 1.0e-4f) away.set(1, 0, 0);
            c.takeDamage(CREATURE_DAMAGE, away);
            spend(spike);
        }
    }

    private void stickPlayer() {
        if (main.getPlayer() == null || main.getPlayer().isDead()) return;
        Vector3f p = main.getPlayer().getPosition();
        // The player uses a fixed body radius and height instead of CONTACT_MARGIN.
        Vector3f spike = spikeAround(p.x, p.y, p.z, 0.36f, 1.8f);
        if (spike == null) return;
        main.getPlayer().applyEnvironmentalDamage(PLAYER_DAMAGE, Player.DeathCause.GENERIC);
        main.playSfx("hit", p, 0.5f);
        spend(spike);
    }

    /**
     * Scans every cell in a box around the body and returns the spike cell nearest the body's
     * horizontal position. For example, x = 5.2 and radius 0.36 scan columns 4 and 5. Equal
     * distances keep the first cell found, because the comparison is strict.
     */
    private Vector3f spikeAround(float x, float y, float z, float radius, float height) {
        float minY = y - 0.06f;
        float maxY = y + Math.max(0.1f, height) - 0.01f;
        int x0 = (int) Math.floor(x - radius);
        int x1 = (int) Math.floor(x + radius);
        int z0 = (int) Math.floor(z - radius);
        int z1 = (int) Math.floor(z + radius);
        int y0 = (int) Math.floor(minY);
        int y1 = (int) Math.floor(maxY) + 1;
        Vector3f best = null;
        float bestDist = Float.MAX_VALUE;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                for (int cy = y0; cy <= y1; cy++) {
                    if (!(chunks.getBlockAt(cx, cy, cz) instanceof SpikesBlock)) continue;
                    // The vertical test uses the block's placement offset, so a shifted spike is
                    // compared at its drawn height rather than its grid row.
                    float baseY = cy + chunks.placementOffset(cx, cy, cz);
                    if (maxY <= baseY || minY >= baseY + 1f) continue;
                    float dx = (cx + 0.5f) - x;
                    float dz = (cz + 0.5f) - z;
                    float d = dx * dx + dz * dz;
                    if (d < bestDist) {
                        bestDist = d;
                        best = new Vector3f(cx, cy, cz);
                    }
                }
            }
        }
        return best;
    }

    private void spend(Vector3f cell) {
        int bx = (int) cell.x;
        int by = (int) cell.y;
        int bz = (int) cell.z;
        // An upper half is moved down one cell because records are keyed by the lower block.
        if (chunks.getBlockAt(bx, by, bz) instanceof SpikesBlock s && s.isUpper()) by -= 1;
        SpikeRecord r = store.get(bx, by, bz);
        // A spike with no record starts at FULL_INTEGRITY, so this first hit leaves it at 11.
        if (r == null) {
            r = new SpikeRecord();
            r.x = bx;
            r.y = by;
            r.z = bz;
            r.integrity = FULL_INTEGRITY;
            store.put(r);
        }
        r.integrity -= 1;
        if (r.integrity > 0) return;

        // The record is dropped before the blocks, and the upper half is removed before the lower.
        store.remove(bx, by, bz);
        if (chunks.getBlockAt(bx, by + 1, bz) instanceof SpikesBlock up && up.isUpper()) {
            chunks.removeBlockAt(new Vector3f(bx, by + 1, bz));
        }
        if (chunks.getBlockAt(bx, by, bz) instanceof SpikesBlock) {
            chunks.removeBlockAt(new Vector3f(bx, by, bz));
        }
    }
}
