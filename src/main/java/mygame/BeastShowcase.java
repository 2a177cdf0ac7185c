/*
 * Builds a creature demonstration scene in front of the player. Each entry point first tops up the
 * inventory with bronze gear and torches, then flattens the camera direction onto the ground to
 * get a forward and a right axis. It levels a soil pad along that axis with pad and spawns
 * creatures at points from at through the creature manager. It posts a world notice only when a
 * lore manager exists. The class holds no state, so each call works only from the player, camera
 * and world as they are at that moment.
 */
package mygame;

import com.jme3.math.Vector3f;

import java.util.List;
import java.util.function.BiFunction;

import mygame.blocks.Blocks;
import mygame.creatures.Bear;
import mygame.creatures.Boar;
import mygame.creatures.Chicken;
import mygame.creatures.Coinseer;
import mygame.creatures.Coldmouth;
import mygame.creatures.Creature;
import mygame.creatures.CreatureManager;
import mygame.creatures.Crow;
import mygame.creatures.Goblin;
import mygame.creatures.GoblinWarchief;
import mygame.creatures.Lynx;
import mygame.creatures.Oryx;
import mygame.creatures.Rabbit;
import mygame.creatures.Sheep;
import mygame.creatures.Sparrow;
import mygame.creatures.Stalker;
import mygame.creatures.Wolf;
import mygame.creatures.Woodrot;
import mygame.creatures.Wright;
import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.items.Items;

final class BeastShowcase {
    private BeastShowcase() {
    }

    static void populate(Main app) {
        stockInventory(app.inventory);

        Vector3f centre = app.player.getPosition();
        // Floored so that pad's soil row at gy - 1 sits directly under the creatures placed at gy.
        int gy = (int) Math.floor(centre.y);

        Vector3f fwd = app.getCamera().getDirection().clone();
        fwd.y = 0f;
        // Looking straight up or down leaves almost no horizontal component, and normalizing that
        // would blow up, so the view falls back to +Z.
        if (fwd.lengthSquared() < 1e-4f) {
            fwd.set(0f, 0f, 1f);
        }
        fwd.normalizeLocal();
        Vector3f right = new Vector3f(-fwd.z, 0f, fwd.x); // perpendicular to fwd on the ground

        // Level ground ahead of the player, so nothing perches on a slope.
        pad(app, centre.add(fwd.mult(11f)), gy, 15);

        // Centred 11 ahead with half 15, the pad spans from 4 behind to 26 ahead, which covers the
        // bear at 7 and the pair at 17.
        CreatureManager creatures = app.getCreatureManager();

        // A bear straight ahead.
        creatures.spawnLoose(new Bear(app, at(centre, fwd, right, 7f, 0f, gy)));

        // A wolf and a lynx further out, one to either side.
        creatures.spawnLoose(new Wolf(app, at(centre, fwd, right, 17f, -5f, gy)));
        // A positive across value lies to the right axis side: with fwd (0,0,1) the right axis is
        // (-1,0,0), so the lynx lands at x - 5 and the wolf at x + 5.
        creatures.spawnLoose(new Lynx(app, at(centre, fwd, right, 17f, 5f, gy)));

        // The notice is skipped when there is no lore manager; the spawns above still happen.
        if (app.loreManager != null) {
            app.loreManager.speakWorldNotice("A bear ahead — calm until you crowd it. A wolf and a lynx behind.");
        }
    }

    /**
     * One of each creature, in a row across the player's view, spaced far enough apart to tell
     * them apart.
     */
    static void menagerie(Main app) {
        stockInventory(app.inventory);

        Vector3f centre = app.player.getPosition();
        int gy = (int) Math.floor(centre.y);

        Vector3f fwd = app.getCamera().getDirection().clone();
        fwd.y = 0f;
        if (fwd.lengthSquared() < 1e-4f) {
            fwd.set(0f, 0f, 1f);
        }
        fwd.normalizeLocal();
        Vector3f right = new Vector3f(-fwd.z, 0f, fwd.x);

        // Half 26 gives a 53-block square centred 16 ahead, wide enough for the 51.2-block row at
        // 13 ahead.
        pad(app, centre.add(fwd.mult(16f)), gy, 26);

        // Each constructor taking (Main, Vector3f) serves as a factory, so adding a creature here
        // lengthens the row automatically.
        List<BiFunction<Main, Vector3f, Creature>> kinds = List.of(
            Bear::new, Wolf::new, Lynx::new,
            Boar::new, Sheep::new, Oryx::new, Rabbit::new, Stalker::new,
            Chicken::new, Crow::new, Sparrow::new,
            Goblin::new, GoblinWarchief::new, Wright::new, Coinseer::new,
            Woodrot::new, Coldmouth::new
        );

        CreatureManager creatures = app.getCreatureManager();
        float spread = 3.2f;
        // With 17 kinds, edge is 16 × 3.2 × 0.5 = 25.6, so offsets run from -25.6 to +25.6 and the
        // row is centred on the view line.
        float edge = (kinds.size() - 1) * spread * 0.5f;
        for (int i = 0; i < kinds.size(); i++) {
            Vector3f where = at(centre, fwd, right, 13f, i * spread - edge, gy);
            creatures.spawnLoose(kinds.get(i).apply(app, where));
        }

        if (app.loreManager != null) {
            app.loreManager.speakWorldNotice("Every creature in the game, stood in a line. Look quickly.");
        }
    }

    /**
     * The point is moved along fwd and right, then its height is replaced by the whole-block
     * ground level, whatever the player's exact height.
     */
    private static Vector3f at(Vector3f centre, Vector3f fwd, Vector3f right, float ahead, float across, int y) {
        Vector3f p = centre.add(fwd.mult(ahead)).add(right.mult(across));
        p.y = y;
        return p;
    }

    /** A square of soil just below {@code y}, with eight blocks of air cleared above it. */
    private static void pad(Main app, Vector3f middle, int y, int half) {
        ChunkManager chunks = app.getChunkManager();
        int x0 = (int) Math.floor(middle.x);
        int z0 = (int) Math.floor(middle.z);
        for (int x = x0 - half; x <= x0 + half; x++) {
            for (int z = z0 - half; z <= z0 + half; z++) {
                // Each column gets soil one below y, then eight cells from y upward are cleared;
                // half 15 covers 31 × 31 columns.
                chunks.placeBlockAt(new Vector3f(x, y - 1, z), Blocks.SOIL);
                for (int dy = 0; dy < 8; dy++) {
                    chunks.removeBlockAt(new Vector3f(x, y + dy, z));
                }
            }
        }
    }

    /** Bronze gear and a stack of torches. */
    private static void stockInventory(Inventory inventory) {
        add(inventory, Items.BRONZE_SWORD, 1);
        add(inventory, Items.BRONZE_HELMET, 1);
        add(inventory, Items.BRONZE_ARMOR, 1);
        add(inventory, Items.BRONZE_LEGGINGS, 1);
        add(inventory, Items.BRONZE_BOOTS, 1);
        add(inventory, Items.TORCH, 16);
    }

    /**
     * Tops up to a required count rather than blindly adding, counting copies already carried
     * first; reports when there is no room.
     */
    private static void add(Inventory inventory, Item item, int amount) {
        // Existing copies are counted by name: holding 10 torches against 16 adds 6, and holding
        // 20 adds none.
        int missing = Math.max(0, amount - inventory.countItem(item.getName()));
        if (missing > 0 && !inventory.addItem(item, missing)) {
            System.err.println("Beast showcase: no slot for " + item.getName());
        }
    }
}
