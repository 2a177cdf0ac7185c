package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.items.Item;

/** Fills the stone temple's two chests with a few basic items. Deterministic
 *  per-chest so a reload gives the same haul; counts vary from chest to chest. */
public final class TempleLoot {

    private TempleLoot() {}

    /** True if this block column is one of the temple's two chests. */
    public static boolean isTempleChest(long seed, int x, int z) {
        for (int[] c : StoneTempleGenerator.chestPositions(seed))
            if (c[0] == x && c[1] == z) return true;
        return false;
    }

    /** The loot a given temple chest holds, or null if it isn't part of the temple. */
    public static List<Item> lootAt(long seed, int x, int z) {
        if (!isTempleChest(seed, x, z)) return null;
        // The seed comes from the world seed and the column, so a reload gives the same haul.
        // Rolls are drawn in order, so inserting a line changes every roll after it.
        Random r = new Random(seed ^ (x * 341873128712L + z * 132897987541L));
        List<Item> out = new ArrayList<>();
        add(out, "coin", 2 + r.nextInt(3));            // always some coin
        add(out, "flint", 1 + r.nextInt(2));
        add(out, "arrow", 3 + r.nextInt(4));
        add(out, "coalOreBlock", 2 + r.nextInt(3));
        add(out, "kindling", 1 + r.nextInt(2));
        // Copper's count is rolled only when copper is chosen, which shifts the bone roll.
        if (r.nextFloat() < 0.5f) add(out, "copperIngot", 1 + r.nextInt(2));
        if (r.nextFloat() < 0.35f) add(out, "bone", 2);
        return out;
    }

    private static void add(List<Item> out, String itemName, int count) {
        Item item = Item.getByName(itemName);
        // An unknown name adds nothing.
        for (int i = 0; item != null && i < count; i++) out.add(item);
    }
}
