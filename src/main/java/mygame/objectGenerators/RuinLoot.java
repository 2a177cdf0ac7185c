package mygame.objectGenerators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.items.Item;

/**
 * Loot for ruin chests: which world columns hold one (the hay-barn chests
 * from {@link RuinGenerator#ruinChestColumns}) and what they contain, filled
 * deterministically per {@code (seed, x, z)}.
 */
public final class RuinLoot {

    private RuinLoot() {}

    /** True when ({@code x}, {@code z}) is one of the seed's ruin-chest columns. */
    public static boolean isRuinChest(long seed, int x, int z) {
        // Recomputes the stamp table on every call and scans it linearly.
        for (int[] chest : RuinGenerator.ruinChestColumns(seed)) {
            if (chest[0] == x && chest[1] == z) return true;
        }
        return false;
    }

    /** The deterministic contents of the ruin chest at ({@code x}, {@code z}),
     *  or null when that column is not a ruin chest. */
    public static List<Item> lootAt(long seed, int x, int z) {
        // null means this is not a ruin chest; a ruin chest always gets at least the first four
        // items.
        if (!isRuinChest(seed, x, z)) return null;
        // + binds tighter than ^, so the seed is xored with the whole weighted sum. The same
        // (seed, x, z) always gives the same contents.
        Random r = new Random(seed ^ x * 341873128712L + z * 132897987541L);
        List<Item> out = new ArrayList<>();
        // Draw order is part of the result; reordering or inserting a draw changes every later
        // item. Straw 3..6, sticks 2..5.
        add(out, "straw", 3 + r.nextInt(4));
        add(out, "stick", 2 + r.nextInt(4));
        add(out, "kindling", 1 + r.nextInt(2));
        add(out, "barleySeeds", 2 + r.nextInt(3));
        // The nextFloat draw always happens, but the count draw happens only on success, so later
        // rolls depend on earlier outcomes.
        if (r.nextFloat() < 0.55f) add(out, "flint", 1 + r.nextInt(2));
        if (r.nextFloat() < 0.45f) add(out, "apple", 1 + r.nextInt(3));
        if (r.nextFloat() < 0.30f) add(out, "cordage", 1 + r.nextInt(2));
        return out;
    }

    private static void add(List<Item> out, String itemName, int count) {
        Item item = Item.getByName(itemName);
        // An unknown name adds nothing; otherwise the same Item reference is added count times.
        for (int i = 0; item != null && i < count; i++) out.add(item);
    }
}
