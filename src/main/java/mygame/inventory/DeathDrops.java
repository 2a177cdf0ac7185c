package mygame.inventory;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Player;
import mygame.items.ArmorPiece;
import mygame.items.Item;
import mygame.world.GroundItem;
import mygame.world.GroundItemManager;

/**
 * Scatters a dead player's carried items and worn armor on the ground.
 *
 * <p>The inventory is cleared only after every stack has been spawned; if a
 * spawn fails, the stacks already made are removed again.
 */
public final class DeathDrops {

    private DeathDrops() {
    }

    /**
     * Snapshot of one stack. Damage is kept so a dropped item keeps its wear.
     */
    private record Stack(Item item, int quantity, int damage) {
    }

    /** Spawns recoverable ground copies and empties the player's carried stakes. */
    public static int scatter(Player player, GroundItemManager ground) {
        if (player == null || ground == null) {
            return 0;
        }
        // Everything is gathered first and the inventory is not touched until all spawns have
        // succeeded.
        List<Stack> stacks = new ArrayList<>();
        for (InventorySlot slot : player.getInventory().getSlots()) {
            if (!slot.isEmpty()) {
                stacks.add(new Stack(slot.getItem(), slot.getQuantity(),
                        slot.getDamage()));
            }
        }
        for (ArmorPiece piece : ArmorPiece.values()) {
            String name = player.getEquippedPiece(piece);
            // Equipped names with no matching Item are not dropped.
            Item item = name == null ? null : Item.getByName(name);
            if (item != null) {
                stacks.add(new Stack(item, 1, 0));
            }
        }

        List<GroundItem> made = new ArrayList<>();
        Vector3f at = player.getPosition().clone();
        try {
            for (int i = 0; i < stacks.size(); i++) {
                Stack stack = stacks.get(i);
                // 2.39996310 rad is the golden angle, which spreads successive stacks around the
                // player without lining them up.
                float angle = i * 2.39996310f;
                // Radius cycles through six rings and height through three. For example, i = 7
                // gives radius 0.215 and height 0.44.
                float radius = 0.16f + 0.055f * (i % 6);
                Vector3f point = at.add((float) Math.cos(angle) * radius,
                        0.35f + (i % 3) * 0.09f,
                        (float) Math.sin(angle) * radius);
                made.add(ground.spawnDeathStack(stack.item(), stack.quantity(),
                        point, angle, stack.damage()));
            }
        } catch (RuntimeException failure) {
            // Already spawned stacks are removed before rethrowing, so a failed scatter leaves no
            // duplicates on the ground.
            ground.despawn(made);
            throw failure;
        }
        player.getInventory().getSlots().forEach(InventorySlot::clear);
        for (ArmorPiece piece : ArmorPiece.values()) {
            player.setEquippedPiece(piece, null);
        }
        // Number of ground stacks spawned, carried items and armor together.
        return made.size();
    }
}
