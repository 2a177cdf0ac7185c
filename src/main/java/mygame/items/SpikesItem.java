package mygame.items;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Blocks;
import mygame.creatures.Creature;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;

/** Spikes — a two-cell trap: {@link Blocks#SPIKES} with
 *  {@link Blocks#SPIKES_TOP} in the cell above. Both cells must be free of
 *  creatures and the player. */
public class SpikesItem extends Item {
    public SpikesItem() { super("spikes", Blocks.SPIKES); }

    /**
     * Without a placement offset, both cells are checked exactly at pos.
     */
    @Override public boolean canPlaceAt(Main app, Vector3f pos) { return canPlaceAt(app, pos, 0f); }

    @Override
    public boolean canPlaceAt(Main app, Vector3f pos, float yOffset) {
        ChunkManager world = app.getChunkManager();
        if (world == null) return false;
        // The top half needs room below height 256: a base at y 255 is refused.
        if ((int) Math.floor(pos.y) + 1 >= ChunkData.HEIGHT) return false;
        // The top cell must be placeable too.
        Vector3f head = pos.add(0f, 1f, 0f);
        // The top cell is tested unshifted, before yOffset is applied.
        if (!world.isPlaceableAt(head)) return false;
        // pos.add returns a new vector, so pos itself is never shifted.
        Vector3f base = pos.add(0f, yOffset, 0f);
        head.y += yOffset;
        // Inset 0.001 from each face so blocks merely touching the shifted top cell don't count.
        // This check runs only when there is an offset.
        if (yOffset != 0f && BodyCollision.boxColliding(world,
                head.x + 0.001f, head.y + 0.001f, head.z + 0.001f,
                head.x + 0.999f, head.y + 0.999f, head.z + 0.999f)) return false;
        // A live creature in either cell blocks placement.
        if (app.getCreatureManager() != null) {
            for (Creature c : app.getCreatureManager().getCreatures()) {
                // Dead or null creatures never block placement.
                if (c == null || !c.isAlive()) continue;
                Vector3f cp = c.getPosition();
                float r = c.getRadius();
                // The box stands on the creature's feet, centred at half height. Height is clamped
                // to at least 0.1. For example, height 1.8 gives a centre at y + 0.9 and a
                // half-extent of 0.9.
                BoundingBox body = new BoundingBox(
                        new Vector3f(cp.x, cp.y + Math.max(0.1f, c.getHeight()) * 0.5f, cp.z),
                        r, Math.max(0.1f, c.getHeight()) * 0.5f, r);
                if (occupies(head, body) || occupies(base, body)) return false;
            }
        }
        // So does the player.
        if (app.getPlayer() == null) return true;
        // The player's box is taken at the player's current position.
        BoundingBox playerBody = app.getPlayer().getBoundingBox(app.getPlayer().getPosition());
        return !occupies(head, playerBody) && !occupies(base, playerBody);
    }

    private static boolean occupies(Vector3f cell, BoundingBox body) {
        // Treats the cell as a unit box whose minimum corner is at cell, so its centre is offset
        // by 0.5 on every axis.
        return body.intersects(new BoundingBox(cell.add(0.5f, 0.5f, 0.5f), 0.5f, 0.5f, 0.5f));
    }

    @Override
    public void onPlaced(Main app, Vector3f pos) {
        ChunkManager world = app.getChunkManager();
        if (world == null) return;
        // The top half goes in the cell above, with the same placement offset.
        world.placeBlockAt(pos.add(0, 1, 0), Blocks.SPIKES_TOP, world.placementOffset(pos));
        // Registered only when a spike manager exists; the blocks are placed either way.
        if (app.getSpikeManager() != null) app.getSpikeManager().onSpikePlaced(pos);
    }
}
