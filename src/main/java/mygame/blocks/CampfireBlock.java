/*
 * Turns player actions on a campfire cell into fire-manager calls: adding fuel, lighting with
 * kindling, cooking held food and giving guidance. onInteract first tries the held item as fuel,
 * then as something to cook, and finally asks the lore manager for progress guidance if the fire
 * is lit and the hand is empty or holds an item that is not a block, food or flint hoe. Fuel
 * values and cooking results come from fixed name tables. The protected constructor and
 * getFireType let subclasses reuse this behaviour with another fire type.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.fire.FireManager;
import mygame.inventory.Inventory;
import mygame.items.FlintHoeItem;
import mygame.items.Item;
import mygame.items.Items;

/**
 * A ground fire that accepts fuel and cooks raw food when interacted with.
 */
public class CampfireBlock extends Block {

    public CampfireBlock() {
        super("campfire", new int[]{0, 0}, new int[]{1, 1}, new int[]{1, 0},
                "Textures/Blocks/campfireAtlas.png");
    }

    /**
     * A subclass that overrides getFireType also changes isSolidObstacle and the fire type
     * recorded for hearth lightings.
     */
    protected CampfireBlock(String name, int[] topUV, int[] bottomUV, int[] sideUV, String atlasPath) {
        super(name, topUV, bottomUV, sideUV, atlasPath);
    }

    public FireManager.FireType getFireType() { return FireManager.FireType.CAMPFIRE; }

    @Override
    public float getBreakDuration() {
        return 1.0f;
    }

    @Override
    public boolean isOccluding() {
        return false;
    }

    @Override
    public boolean isSolidObstacle() {
        // Campfires can be walked through; other fire types are solid.
        return getFireType() != FireManager.FireType.CAMPFIRE;
    }

    @Override
    public boolean isDisplaceable() {
        return false;
    }

    @Override
    public Block.RenderShape getRenderShape() {
        return Block.RenderShape.CAMPFIRE;
    }

    @Override
    public Item createDrop() {
        return Items.CAMPFIRE;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        // Floor-based coordinates keep the target cell stable for negative x/z.
        final int x = (int) Math.floor(blockPos.x);
        final int y = (int) Math.floor(blockPos.y);
        final int z = (int) Math.floor(blockPos.z);
        Item held = app.getPlayer().getSelectedItem();
        float fuel = fuelValue(held);
        // A positive fuel value also means held is not null, because fuelValue returns 0 for null.
        if (fuel > 0f) {
            boolean kindling = "kindling".equals(held.getName());
            // wasLit is read before any fuel is added so recordHearthTransition can see an
            // unlit-to-lit change.
            boolean wasLit = app.getFireManager().isLit(x, y, z);
            // At 0.995 of capacity or more the fire counts as full. Only kindling on an unlit full
            // fire is consumed, passing zero fuel with the kindling flag set; anything else
            // flashes a rejection and clicks, but the interaction still counts as handled.
            if (app.getFireManager().getFuelFraction(x, y, z) >= 0.995f) {
                if (kindling && !wasLit) {
                    app.getPlayer().consumeSelectedItem(1);
                    app.getFireManager().addFuel(x, y, z, 0f, true);
                    recordHearthTransition(app, wasLit, x, y, z);
                    return true;
                }
                if (app.getFireFuelUI() != null) app.getFireFuelUI().flashRejected();
                app.playSfx("ui_click", null, .35f);
                return true;
            }
            // The item is consumed before its fuel is added; for example a woodPlank adds 45 and a
            // logBlock 90.
            app.getPlayer().consumeSelectedItem(1);
            app.getFireManager().addFuel(x, y, z, fuel, kindling);
            recordHearthTransition(app, wasLit, x, y, z);
            // Fuel without kindling left the fire unlit: hint at how to light it.
            if (!wasLit && !kindling && !app.getFireManager().isLit(x, y, z)
                    && app.getLoreManager() != null) app.getLoreManager().speakDousedFireHint();
            return true;
        }
        // Cookable food in hand is exchanged for its cooked result, if the fire has fuel for it.
        Item cooked = cookedResult(held);
        if (cooked != null) {
            Inventory inventory = app.getPlayer().getInventory();
            List<Item> result = List.of(cooked);
            int selected = app.getSelectedHotbarIndex();
            // The slot exchange is checked first, and && skips consumeFuel when it fails, so a
            // full inventory costs no fuel.
            if (inventory.canExchangeSlot(selected, 1, result)
                    && app.getFireManager().consumeFuel(x, y, z,
                            app.getFireManager().cookCostAt(x, y, z))) {
                // Lore and trials credit the cook only when the exchange itself succeeds.
                if (inventory.exchangeSlot(selected, 1, result)) {
                    if (app.getLoreManager() != null) app.getLoreManager().onCooked();
                    if (app.getTrialsProgress() != null) app.getTrialsProgress().recordCooked(cooked.getName());
                }
            }
            // Cookable food in hand always counts as handled, even when cooking did not happen.
            return true;
        }
        // Otherwise a lit fire offers progress guidance.
        if (held == null || !held.hasBlock() && !held.isFood() && !(held instanceof FlintHoeItem)) {
            if (app.getFireManager().isLit(x, y, z) && app.getLoreManager() != null) {
                app.getLoreManager().speakProgressGuidance();
                return true;
            }
        }
        // Returning false leaves the use unconsumed, so the caller may go on to place a block.
        return false;
    }

    /** Records a hearth lighting when the fire went from unlit to lit. */
    private void recordHearthTransition(Main app, boolean wasLit, int x, int y, int z) {
        // Records only when the fire was unlit before the action and is lit after it.
        if (!wasLit && app.getFireManager().isLit(x, y, z) && app.getTrialsProgress() != null) {
            app.getTrialsProgress().recordHearthLit(getFireType());
        }
    }

    /**
     * Matches on the item name alone; unlisted items give null, which skips cooking.
     */
    private static Item cookedResult(Item item) {
        if (item == null) return null;
        return switch (item.getName()) {
            case "rawChicken" -> Items.COOKED_CHICKEN;
            case "egg" -> Items.COOKED_EGG;
            case "rawFowl" -> Items.COOKED_FOWL;
            case "rawTrout" -> Items.COOKED_TROUT;
            case "rawWolfMeat" -> Items.COOKED_WOLF_MEAT;
            case "rawBearMeat" -> Items.COOKED_BEAR_MEAT;
            case "rawBoarMeat" -> Items.COOKED_BOAR_MEAT;
            case "rawPerch" -> Items.COOKED_PERCH;
            case "mutton" -> Items.COOKED_MUTTON;
            case "beef" -> Items.COOKED_BEEF;
            case "animalBlood" -> Items.BLOOD_MEAL;
            case "curd" -> Items.CHEESE;
            default -> null;
        };
    }

    /** Fuel one item adds to a fire; 0 if the item cannot be burned. */
    public static float fuelValue(Item item) {
        if (item == null) return 0f;
        return switch (item.getName()) {
            case "logBlock" -> 90f;
            case "woodPlank" -> 45f;
            case "stick" -> 15f;
            case "kindling" -> 30f;
            case "coalOreBlock" -> 540f;
            case "charcoal" -> 180f;
            case "bearFat" -> 270f;
            case "woodenPickaxe", "woodSpear" -> 60f;
            default -> 0f;
        };
    }
}
