package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.WorldState;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;
import mygame.items.Items;
import mygame.objectGenerators.RuinLoot;
import mygame.objectGenerators.TempleLoot;

public class ChestBlock extends Block {

    public ChestBlock() {
        super("chest", new int[]{1, 1}, new int[]{1, 0}, new int[]{0, 0}, "Textures/Blocks/chestAtlas.png");
    }

    @Override
    public float getBreakDuration() {
        return 1.8f;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        if (app.getChestStore() == null || app.getChestUI() == null) {
            return false;
        }
        // Floor rather than a cast, so negative positions land on the right block: -0.5 floors to
        // -1, while a cast gives 0.
        int x = (int) Math.floor(blockPos.x);
        int y = (int) Math.floor(blockPos.y);
        int z = (int) Math.floor(blockPos.z);
        // Read before getOrCreate, because getOrCreate makes the entry and a null check after it
        // would always be false.
        boolean firstTouch = app.getChestStore().get(x, y, z) == null;
        Inventory contents = app.getChestStore().getOrCreate(x, y, z);
        // On first open, a chest on temple floor is seeded with the temple loot,
        // once per footprint.
        if (firstTouch && standsOnTempleFloor(app, x, y, z)) {
            List<Item> loot = TempleLoot.lootAt(WorldState.getCurrentSeed(), x, z);
            // The claim is taken only when a table exists, and a false claimOnce means already
            // claimed, so the loot is added at most once per footprint.
            if (loot != null && app.getLoreManager() != null
                    && app.getLoreManager().claimOnce(lootClaimId(x, z))) {
                for (Item item : loot) {
                    contents.addItem(item, 1);
                }
            }
        }
        // Ruin chests are seeded the same way on first open, under their own claim.
        if (firstTouch) {
            List<Item> ruin = RuinLoot.lootAt(WorldState.getCurrentSeed(), x, z);
            if (ruin != null && app.getLoreManager() != null
                    && app.getLoreManager().claimOnce(ruinClaimId(x, z))) {
                for (Item item : ruin) {
                    contents.addItem(item, 1);
                }
            }
        }
        app.getChestUI().open(contents);
        return true;
    }

    /** Claim key for a strongbox at this footprint - sibling namespace to the temple's. */
    private static String ruinClaimId(int x, int z) {
        return "loot:ruin:" + x + ":" + z;
    }

    /** The single source of the per-chest loot claim key - seed/open and break must agree. */
    private static String lootClaimId(int x, int z) {
        return "loot:temple:" + x + ":" + z;
    }

    /** True if the block below is temple floor rock. */
    private static boolean standsOnTempleFloor(Main app, int x, int y, int z) {
        if (app.getChunkManager() == null) {
            return false;
        }
        Block below = app.getChunkManager().getBlockAt(x, y - 1, z);
        // Either rock type counts as temple floor.
        return below instanceof RockBlock || below instanceof GildedRockBlock;
    }

    @Override
    public Item createDrop() {
        return Items.CHEST;
    }

    @Override
    public List<Item> createDropsAt(Main app, Vector3f pos) {
        List<Item> drops = new ArrayList<>();
        drops.add(Items.CHEST);
        if (app.getChestStore() != null) {
            int x = (int) Math.floor(pos.x);
            int y = (int) Math.floor(pos.y);
            int z = (int) Math.floor(pos.z);
            // An opened chest has a store entry and drops its contents; the loot tables apply only
            // when no entry exists.
            Inventory contents = app.getChestStore().get(x, y, z);
            if (contents != null) {
                // Every stored item drops as a single item, quantity times.
                for (InventorySlot slot : contents.getSlots()) {
                    if (slot != null && !slot.isEmpty()) {
                        for (int i = 0; i < slot.getQuantity(); i++) {
                            drops.add(slot.getItem());
                        }
                    }
                }
            } else if (RuinLoot.isRuinChest(WorldState.getCurrentSeed(), x, z)) {
                // An unopened ruin chest drops its loot table, but only while unclaimed.
                List<Item> ruin = RuinLoot.lootAt(WorldState.getCurrentSeed(), x, z);
                if (ruin != null && app.getLoreManager() != null
                        && !app.getLoreManager().wasClaimed(ruinClaimId(x, z))) {
                    drops.addAll(ruin);
                }
            } else if (standsOnTempleFloor(app, x, y, z)) {
                // An unopened chest on temple floor drops the temple loot, but only
                // while unclaimed, so the loot cannot be collected twice.
                List<Item> loot = TempleLoot.lootAt(WorldState.getCurrentSeed(), x, z);
                if (loot != null && app.getLoreManager() != null
                        && !app.getLoreManager().wasClaimed(lootClaimId(x, z))) {
                    drops.addAll(loot);
                }
            }
        }
        return drops;
    }

    @Override
    public void onBreakAt(Main app, Vector3f pos) {
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        // Only an actual generated temple chest claims the temple loot.
        if (app.getChestStore() != null && app.getChestStore().get(x, y, z) == null
                && app.getLoreManager() != null
                && standsOnTempleFloor(app, x, y, z)
                && TempleLoot.isTempleChest(WorldState.getCurrentSeed(), x, z)) {
            // Picking up an unopened temple chest => treat its loot as taken.
            app.getLoreManager().claimOnce(lootClaimId(x, z));
        }
        // Picking up an unopened ruin chest claims its loot the same way.
        if (app.getChestStore() != null && app.getChestStore().get(x, y, z) == null
                && app.getLoreManager() != null
                && RuinLoot.isRuinChest(WorldState.getCurrentSeed(), x, z)) {
            app.getLoreManager().claimOnce(ruinClaimId(x, z));
        }
        if (app.getChestStore() != null) {
            app.getChestStore().remove(x, y, z);
        }
    }
}
