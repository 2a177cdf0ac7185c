/*
 * Builds the trade list a world offers on a given day and carries out a chosen trade against a
 * player's inventory and coin purse. offersFor adds the one offer picked by rotatingOffer after
 * the fixed ones. execute checks affordability and that every named item resolves, then snapshots
 * all slots and moves items. If any removal or addition fails it rolls the slots back. Coins are
 * settled through the purse only after every item move has succeeded.
 */
package mygame.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mygame.inventory.CoinPurse;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;

/**
 * Deterministic barter rules. Fixed offers are always available;
 * the rotating offer depends only on the world seed and a three-day window,
 * so it varies between worlds but stays the same within a window.
 */
public final class TradeCatalog {
    /**
     * Days 0 to 2 form window 0, and days 3 to 5 form window 1.
     */
    public static final int ROTATION_DAYS = 3;

    public record Offer(Map<String, Integer> give, Map<String, Integer> get, String label) {
        /**
         * The maps are copied into unmodifiable ones, so later changes to the caller's maps cannot
         * alter the offer; both sides must be non-empty and the label non-blank.
         */
        public Offer {
            give = Map.copyOf(give);
            get  = Map.copyOf(get);
            if (give.isEmpty() || get.isEmpty()) throw new IllegalArgumentException("A trade must give and receive something");
            validateAmounts(give);
            validateAmounts(get);
            if (label == null || label.isBlank()) throw new IllegalArgumentException("A trade needs a label");
        }
        /**
         * Rejects blank names and amounts of zero or below, so every count that canAfford and
         * execute use is at least 1.
         */
        private static void validateAmounts(Map<String, Integer> items) {
            for (Map.Entry<String, Integer> e : items.entrySet())
                if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null || e.getValue() <= 0)
                    throw new IllegalArgumentException("Trade item names and amounts must be valid");
        }
    }

    /**
     * The key "coin" is settled through the purse instead of inventory slots; every other key
     * names an item that is looked up by name when a trade runs.
     */
    private static final List<Offer> FIXED_OFFERS = List.of(
        new Offer(Map.of("coin", 5), Map.of("coalOreBlock", 3), "5 Coins  ->  3 Coal"),
        new Offer(Map.of("coin", 8), Map.of("mudBrick", 4), "8 Coins  ->  4 Mud Brick"),
        new Offer(Map.of("coin", 12), Map.of("hide", 1), "12 Coins  ->  1 Hide"),
        new Offer(Map.of("coin", 4), Map.of("gypsum", 2), "4 Coins  ->  2 Gypsum"),
        new Offer(Map.of("coin", 7), Map.of("tinOreBlock", 2), "7 Coins  ->  2 Tin Ore"),
        new Offer(Map.of("wool", 3), Map.of("coin", 2), "3 Wool  ->  2 Coins"),
        new Offer(Map.of("mutton", 2), Map.of("coin", 3), "2 Raw Mutton  ->  3 Coins"),
        new Offer(Map.of("bone", 3), Map.of("coin", 2), "3 Bones  ->  2 Coins"),
        new Offer(Map.of("feather", 4), Map.of("coin", 2), "4 Feathers  ->  2 Coins"),
        new Offer(Map.of("gypsum", 4), Map.of("coin", 3), "4 Gypsum  ->  3 Coins"),
        new Offer(Map.of("rotHeart", 1), Map.of("coin", 6), "1 Rot Heart  ->  6 Coins"),
        new Offer(Map.of("wolfPelt", 2), Map.of("coin", 3), "2 Wolf Pelts  ->  3 Coins"),
        new Offer(Map.of("lynxPelt", 1), Map.of("coin", 8), "1 Lynx Pelt  ->  8 Coins"),
        new Offer(Map.of("silverIngot", 1), Map.of("coin", 12), "1 Silver Ingot  ->  12 Coins"),
        new Offer(Map.of("coin", 10), Map.of("hay", 4), "10 Coins  ->  4 Hay"),
        new Offer(Map.of("cheese", 1), Map.of("coin", 5), "1 Cheese  ->  5 Coins"),
        new Offer(Map.of("egg", 6), Map.of("coin", 3), "6 Eggs  ->  3 Coins"),
        new Offer(Map.of("silverIngot", 4, "rotHeart", 2), Map.of("gildedGem", 1), "4 Silver + 2 Rot Hearts -> Gem"),
        new Offer(Map.of("ironIngot", 4, "rotHeart", 2), Map.of("warchiefIron", 1), "4 Iron + 2 Rot Hearts -> Warchief Iron")
    );

    /**
     * rotatingOffer indexes this list, so changing its order or size changes which offer every
     * world sees on a given day.
     */
    private static final List<Offer> ROTATING_OFFERS = List.of(
        new Offer(Map.of("coin", 60), Map.of("burningStump", 1), "RARE: 60 Coins  ->  1 Burning Stump"),
        new Offer(Map.of("coin", 6), Map.of("kindling", 4), "SPECIAL: 6 Coins  ->  4 Kindling"),
        new Offer(Map.of("coin", 8), Map.of("cookedMutton", 3), "SPECIAL: 8 Coins  ->  3 Cooked Mutton"),
        new Offer(Map.of("coin", 10), Map.of("gypsumBlock", 2), "SPECIAL: 10 Coins  ->  2 Gypsum Blocks")
    );

    private TradeCatalog() {}

    public static List<Offer> fixedOffers() { return FIXED_OFFERS; }

    /**
     * The fixed offers come first, in order, followed by exactly one rotating offer, all in an
     * unmodifiable list.
     */
    public static List<Offer> offersFor(long worldSeed, int day) {
        List<Offer> offers = new ArrayList<>(FIXED_OFFERS);
        offers.add(rotatingOffer(worldSeed, day));
        return List.copyOf(offers);
    }

    public static Offer rotatingOffer(long worldSeed, int day) {
        // Negative days are clamped to 0, so they share window 0 with days 0 to 2.
        long window = Math.floorDiv(Math.max(0, day), ROTATION_DAYS);
        long mixedSeed = mix64(worldSeed);
        // floorMod keeps the index between 0 and 3 even when the mixed seed is negative. The
        // window is added after mixing, so each new window moves one step through the list from a
        // start set by the seed. For example, if the mixed seed mod 4 is 1, day 7 (window 2) picks
        // index 3 and day 9 (window 3) wraps to index 0.
        int index = (int) Math.floorMod(mixedSeed + window, (long) ROTATING_OFFERS.size());
        return ROTATING_OFFERS.get(index);
    }

    /**
     * Each entry on the give side is checked on its own, so a two-item offer needs both amounts; a
     * null argument counts as not affordable.
     */
    public static boolean canAfford(Inventory inv, CoinPurse purse, Offer offer) {
        if (inv == null || purse == null || offer == null) return false;
        for (Map.Entry<String, Integer> e : offer.give().entrySet()) {
            int have = "coin".equals(e.getKey()) ? purse.count() : inv.countItem(e.getKey());
            if (have < e.getValue()) return false;
        }
        return true;
    }

    public static boolean execute(Inventory inv, CoinPurse purse, Offer offer) {
        // The registry check also looks up "coin", so an offer involving coins runs only if an
        // item with that name exists.
        if (!canAfford(inv, purse, offer) || !registryEntriesExist(offer)) return false;
        // Every slot is captured before any change, so a partial removal or a failed add can be
        // undone.
        List<SlotSnapshot> before = snapshot(inv);
        for (Map.Entry<String, Integer> e : offer.give().entrySet()) {
            if ("coin".equals(e.getKey())) continue;
            if (!inv.removeItem(e.getKey(), e.getValue())) { restore(inv, before); return false; }
        }
        for (Map.Entry<String, Integer> e : offer.get().entrySet()) {
            if ("coin".equals(e.getKey())) continue;
            Item item = Item.getByName(e.getKey());
            if (!inv.addItem(item, e.getValue())) { restore(inv, before); return false; }
        }
        // Coins move last, after all slot changes have succeeded, so a rollback never has to
        // refund the purse; canAfford has already confirmed the balance.
        for (Map.Entry<String, Integer> e : offer.give().entrySet())
            if ("coin".equals(e.getKey())) purse.spend(e.getValue());
        for (Map.Entry<String, Integer> e : offer.get().entrySet())
            if ("coin".equals(e.getKey())) purse.add(e.getValue());
        return true;
    }

    private static boolean registryEntriesExist(Offer offer) {
        for (String name : offer.give().keySet())
            if (Item.getByName(name) == null) return false;
        for (String name : offer.get().keySet())
            if (Item.getByName(name) == null) return false;
        return true;
    }

    /**
     * Saves each slot's item and quantity in slot order, which is the order restore relies on.
     */
    private static List<SlotSnapshot> snapshot(Inventory inv) {
        List<SlotSnapshot> result = new ArrayList<>(inv.getSize());
        for (InventorySlot slot : inv.getSlots())
            result.add(new SlotSnapshot(slot.getItem(), slot.getQuantity()));
        return result;
    }

    /**
     * Writes the saved values back by index, which assumes the slot list has kept its size and
     * order since the snapshot was taken.
     */
    private static void restore(Inventory inv, List<SlotSnapshot> snapshot) {
        for (int i = 0; i < snapshot.size(); i++) {
            InventorySlot slot = inv.getSlots().get(i);
            SlotSnapshot saved = snapshot.get(i);
            slot.setItem(saved.item());
            slot.setQuantity(saved.quantity());
        }
    }

    /**
     * Rounds of xor-shift and multiply spread the seed's bits. Because floorMod by 4 reads only
     * the low bits, seeds that differ only in their high bits can still start at different offers.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Holds one slot's item reference and quantity as they were when the snapshot was taken.
     */
    private record SlotSnapshot(Item item, int quantity) {}
}
