package mygame.inventory;

import mygame.items.Items;

/**
 * Sells workbenches for coins.
 */
public final class WrightTrade {

    public static final int BENCH_PRICE = 25;

    /**
     * Outcome of a purchase, telling apart the two ways it can fail.
     */
    public enum Result { BOUGHT, NOT_ENOUGH_COINS, PACK_FULL }

    private WrightTrade() {}

    /**
     * Buy a bench, or nothing at all.
     *
     * Both ways to fail are checked before anything is spent, and the coins
     * are refunded if the delivery still fails.
     */
    public static Result buyBench(CoinPurse purse, Inventory inventory) {
        // Checked first, so a short purse is reported even when the pack is also full.
        if (purse.count() < BENCH_PRICE) return Result.NOT_ENOUGH_COINS;
        // Checked before spending so a full pack costs nothing.
        if (!inventory.canSupply(Items.WORKBENCH, 1)) return Result.PACK_FULL;
        // The spend can still fail after the count check; nothing has been delivered then.
        if (!purse.spend(BENCH_PRICE)) return Result.NOT_ENOUGH_COINS;
        if (inventory.supply(Items.WORKBENCH, 1)) return Result.BOUGHT;
        purse.add(BENCH_PRICE);  // refund: the bench could not be delivered
        return Result.PACK_FULL;
    }
}
