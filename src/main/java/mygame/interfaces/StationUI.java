/*
 * Modal that lists a station's recipes, runs one when its WORK button is pressed and stays in step
 * with the inventory. open stores the title, the recipes and an optional held slot, resets
 * scrolling, then rebuilds or shows the screen and frees the mouse; hide captures the mouse again.
 * relayout rebuilds every node, keeps only discovered recipes unless the world is creative, shows
 * a scrolled window of rows and records a craftability signature. update recomputes that signature
 * each frame and rebuilds when it differs. convert consumes the ingredients, adds the result or
 * refunds them, wears the held cast and notifies the app.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import java.util.List;

import mygame.Main;
import mygame.crafting.CraftingRecipes;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.ui.ItemIcon;
import mygame.ui.ItemTooltip;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;
import mygame.ui.UiTooltip;

// Modal listing a station's conversion recipes, scrollable, with a WORK button per row.
public class StationUI extends UiScreen {

    private final Main app;
    private final Inventory inventory;
    private final UiTooltip tooltip;
    /**
     * Hit rectangles of the shown rows, refilled by each relayout and scanned by handleMouseMove
     * to pick the tooltip.
     */
    private final java.util.List<RecipeHover> recipeHovers = new java.util.ArrayList<>();

    private String title = "STATION";
    private List<CraftingRecipes.Recipe> conversions = List.of();
    /**
     * The signature of the last layout. open resets it to MIN_VALUE and each relayout overwrites
     * it.
     */
    private int lastCraftabilitySignature = Integer.MIN_VALUE;
    /**
     * scroll is the index of the first shown discovered recipe. maxScroll comes from the last
     * relayout and bounds scrollBy.
     */
    private int scroll, maxScroll;
    /**
     * Inventory slot of the held item, or -1 for none. Every check treats an index outside the
     * inventory the same as none.
     */
    private int heldSlot = -1;

    public StationUI(Main app, Inventory inventory) {
        super(app.getGuiNode(), "StationUI");
        this.app = app;
        this.inventory = inventory;
        this.tooltip = new UiTooltip(app.getAssetManager());
    }

    public void open(String title, List<CraftingRecipes.Recipe> conversions) {
        // With no held slot, any recipe that names a required held item can never be run.
        open(title, conversions, -1);
    }

    public void open(String title, List<CraftingRecipes.Recipe> conversions, int heldSlot) {
        this.title = title;
        this.conversions = conversions;
        this.heldSlot = heldSlot;
        this.scroll = 0;
        this.lastCraftabilitySignature = Integer.MIN_VALUE;
        // A station that is already open is rebuilt in place rather than shown again.
        if (isVisible()) relayout();
        else show();
        // The mouse is freed so the rows and buttons can be clicked; hide captures it again.
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        boolean wasVisible = isVisible();
        super.hide();
        // The mouse is recaptured only when the station was actually open, and the held slot is
        // cleared on every hide.
        if (wasVisible) app.setMouseCaptured(true);
        heldSlot = -1;
    }

    public void scrollBy(int delta) {
        // Clamps to 0..maxScroll and rebuilds only when the value actually changes, so scrolling
        // past either end does nothing.
        int next = Math.max(0, Math.min(scroll + delta, maxScroll));
        if (next != scroll) { scroll = next; relayout(); }
    }

    private static final float ROW_H = 56f;
    private static final float CARD_HEIGHT = 570f;

    @Override
    public void relayout() {
        root.detachAllChildren();
        buttons.clear();
        recipeHovers.clear();
        tooltip.hide();
        // The signature is stored here, so update only triggers another rebuild once readiness or
        // the held slot changes.
        lastCraftabilitySignature = craftabilitySignature(inventory, conversions, heldSlot);

        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "StationScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        float cw = Math.min(540f, w * 0.85f);
        float ch = Math.min(h * 0.8f, CARD_HEIGHT);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;

        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText head = UiStyle.displayText(app.getAssetManager(), title, UiStyle.TEXT_DIM, 16f);
        head.setLocalTranslation(cx + 24f, cy + ch - 18f, 2f);
        root.attachChild(head);

        BitmapText held = UiStyle.text(app.getAssetManager(), heldStatus(), UiStyle.TEXT_DIM, 12f);
        // The held-status line is right-aligned 24 inside the card by subtracting its own width.
        held.setLocalTranslation(cx + cw - 24f - held.getLineWidth(), cy + ch - 20f, 2f);
        root.attachChild(held);

        // Counts the rows that fit between the header and the close button, with at least one.
        // With h = 570, ch = 456 gives (456 - 126) / 56 = 5 rows.
        int visible = Math.max(1, (int) ((ch - 126f) / ROW_H));
        // Creative shows every recipe; otherwise only the discovered ones.
        java.util.List<CraftingRecipes.Recipe> discovered = app.getWorldRules().isCreative()
                ? conversions
                : conversions.stream().filter(inventory::hasDiscovered).toList();
        // For example, 12 discovered recipes with 5 visible rows give maxScroll 7. scroll is
        // clamped again because the discovered list may have shrunk since the last layout.
        maxScroll = Math.max(0, discovered.size() - visible);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        List<CraftingRecipes.Recipe> shown = discovered.subList(scroll,
                Math.min(discovered.size(), scroll + visible));

        float rowY = cy + ch - ROW_H;
        for (CraftingRecipes.Recipe r : shown) {
            // The same readiness check colours the requirement line and enables or disables the
            // WORK button.
            boolean can = canConvert(r);
            Geometry rowBg = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "StationRow");
            rowBg.setLocalScale(cw - 48f, ROW_H - 8f, 1f);
            rowBg.setLocalTranslation(cx + 24f, rowY - ROW_H + 8f, 2f);
            root.attachChild(rowBg);
            // The hover rectangle matches the row background exactly.
            recipeHovers.add(new RecipeHover(cx + 24f, rowY - ROW_H + 8f, cw - 48f, ROW_H - 8f, r));
            Geometry icon = ItemIcon.forItem(app.getAssetManager(), r.resultItemName,
                    cx + 24f + 8f, rowY - ROW_H + 8f + 6f, ROW_H - 20f, 3f);
            // An item with no icon simply leaves the row without one.
            if (icon != null) {
                ItemIcon.setAvailable(icon, can);
                root.attachChild(icon);
            }
            float textX = cx + 24f + ItemIcon.textOffset();

            BitmapText name = UiStyle.text(app.getAssetManager(),
                    displayName(r.resultItemName)
                            + (r.resultAmount > 1 ? "  x" + r.resultAmount : ""), UiStyle.TEXT, 16f);
            name.setLocalTranslation(textX, rowY - 8f, 3f);
            root.attachChild(name);

            BitmapText ing = UiStyle.text(app.getAssetManager(), requirementLine(r), can ? UiStyle.TEXT_DIM : UiStyle.DANGER_TEXT, 13f);
            ing.setLocalTranslation(textX, rowY - 27f, 3f);
            root.attachChild(ing);

            UiButton work = new UiButton(app.getAssetManager(), "WORK",
                    can ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> convert(r));
            work.setEnabled(can);
            work.setBounds(cx + cw - 24f - 92f, rowY - ROW_H + 15f, 80f, 32f, 14f);
            work.setLayer(3f);
            root.attachChild(work);
            buttons.add(work);

            rowY -= ROW_H;
        }

        if (maxScroll > 0) {
            float trackTop = cy + ch - 52f;
            float trackH = visible * ROW_H;
            float barX = cx + cw - 18f;
            Geometry track = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "StationScrollTrack");
            track.setLocalScale(4f, trackH, 1f);
            track.setLocalTranslation(barX, trackTop - trackH, 3f);
            root.attachChild(track);

            // The thumb height is proportional to the share of rows shown, with a minimum of 24; t
            // runs from 0 at the top to 1 at the bottom. Five of 12 rows with trackH 280 give a
            // thumb of about 116.7.
            float thumbH = Math.max(24f, trackH * visible / discovered.size());
            float t = (float) scroll / maxScroll;
            Geometry thumb = UiStyle.solidQuad(app.getAssetManager(), UiStyle.ACCENT, "StationScrollThumb");
            thumb.setLocalScale(4f, thumbH, 1f);
            thumb.setLocalTranslation(barX, trackTop - thumbH - t * (trackH - thumbH), 4f);
            root.attachChild(thumb);
        }

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE", UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24f - 120f, cy + 14f, 120f, 36f, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
        // The tooltip is attached again after detachAllChildren so hovering still works after a
        // rebuild.
        root.attachChild(tooltip);
    }

    @Override
    public void handleMouseMove(float x, float y) {
        super.handleMouseMove(x, y);
        for (RecipeHover hover : recipeHovers) {
            // The first row containing the pointer wins; if the pointer is over no row, the
            // tooltip is hidden.
            if (hover.contains(x, y)) {
                tooltip.show(ItemTooltip.forRecipe(hover.recipe()), x, y, app.getCamera().getWidth(), app.getCamera().getHeight());
                return;
            }
        }
        tooltip.hide();
    }

    @Override
    public void update(float tpf) {
        if (isVisible() && lastCraftabilitySignature != craftabilitySignature(inventory, conversions, heldSlot))
            relayout();
    }

    /**
     * Signature with no held slot, so only ingredient readiness counts.
     */
    static int craftabilitySignature(Inventory inventory, java.util.List<CraftingRecipes.Recipe> conversions) {
        return craftabilitySignature(inventory, conversions, -1);
    }

    /**
     * A rolling hash with multiplier 31: one bit per recipe for readiness, then the held item's
     * name hash and its damage. Because of the last two terms, wear on the held cast changes the
     * signature even when no readiness bit changes. Two recipes, ready and then not ready, give 31
     * * (31 * 1 + 1) + 0 = 992.
     */
    static int craftabilitySignature(Inventory inventory, java.util.List<CraftingRecipes.Recipe> conversions,
                                     int heldSlot) {
        int signature = 1;
        for (CraftingRecipes.Recipe recipe : conversions) {
            boolean ready = inventory.hasIngredients(recipe)
                    && heldItemMatches(inventory, heldSlot, recipe.requiredHeldItemName);
            signature = 31 * signature + (ready ? 1 : 0);
        }
        if (heldSlot >= 0 && heldSlot < inventory.getSize()) {
            InventorySlot slot = inventory.getSlots().get(heldSlot);
            signature = 31 * signature + (slot.isEmpty() ? 0 : slot.getItem().getName().hashCode());
            signature = 31 * signature + slot.getDamage();
        }
        return signature;
    }

    private static boolean heldItemMatches(Inventory inventory, int heldSlot, String requiredName) {
        // A recipe with no required held item matches whatever is held, including nothing.
        if (requiredName == null) return true;
        if (heldSlot < 0 || heldSlot >= inventory.getSize()) return false;
        InventorySlot slot = inventory.getSlots().get(heldSlot);
        return !slot.isEmpty() && requiredName.equals(slot.getItem().getName());
    }

    private boolean canConvert(CraftingRecipes.Recipe recipe) {
        return inventory.hasIngredients(recipe)
                && heldItemMatches(inventory, heldSlot, recipe.requiredHeldItemName);
    }

    private void convert(CraftingRecipes.Recipe r) {
        // The cast is looked up before anything changes. An unknown result name aborts before any
        // ingredient is consumed.
        mygame.items.Item result = mygame.items.Item.getByName(r.resultItemName);
        mygame.items.Item expectedCast = r.requiredHeldItemName == null ? null
                : mygame.items.Item.getByName(r.requiredHeldItemName);
        // canConvert is checked again, so a button from an outdated layout cannot run a recipe the
        // inventory no longer supports. A failed consume also stops here.
        if (result == null || !canConvert(r) || !inventory.consume(r)) return;
        if (!inventory.addItem(result, r.resultAmount)) {
            // No room for the result: hand the ingredients back.
            for (java.util.Map.Entry<String, Integer> e : r.ingredients.entrySet()) {
                mygame.items.Item back = mygame.items.Item.getByName(e.getKey());
                if (back != null) inventory.addItem(back, e.getValue());
            }
            return;
        }
        // The cast only wears after the result has actually been added.
        wearHeldCast(inventory, heldSlot, expectedCast);
        app.onMetalWorked(r.resultItemName);
        relayout();
    }

    /**
     * Adds one damage only when the held slot holds exactly the expected cast instance. When
     * damage reaches max durability the slot is cleared, and only then does it return true. With a
     * max of 3 and damage 2, damage becomes 3, the slot is cleared and the result is true.
     */
    static boolean wearHeldCast(Inventory inventory, int heldSlot, mygame.items.Item expectedCast) {
        if (expectedCast == null || heldSlot < 0 || heldSlot >= inventory.getSize()) return false;
        InventorySlot slot = inventory.getSlots().get(heldSlot);
        if (slot.isEmpty() || slot.getItem() != expectedCast) return false;
        slot.setDamage(slot.getDamage() + 1);
        if (slot.getDamage() >= expectedCast.getMaxDurability()) {
            slot.clear();
            return true;
        }
        return false;
    }

    private String displayName(String registryName) {
        mygame.items.Item item = mygame.items.Item.getByName(registryName);
        // An unknown registry name is shown as it is.
        return item != null ? item.getDisplayName() : registryName;
    }

    private String formatIngredients(CraftingRecipes.Recipe r) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> e : r.ingredients.entrySet()) {
            if (sb.length() > 0) sb.append(",  ");
            // Produces text such as "2x Ore,  1x Coal" in the map's iteration order.
            sb.append(e.getValue()).append("x ").append(displayName(e.getKey()));
        }
        return sb.toString();
    }

    private String requirementLine(CraftingRecipes.Recipe recipe) {
        String needs = "needs  " + formatIngredients(recipe);
        if (recipe.requiredHeldItemName == null) return needs;
        // With a held item requirement the line reads "hold <item>  |  needs ...".
        return "hold " + displayName(recipe.requiredHeldItemName) + "  |  " + needs;
    }

    private String heldStatus() {
        if (heldSlot < 0 || heldSlot >= inventory.getSize()) return "NO CAST HELD  |  POURING LOCKED";
        InventorySlot slot = inventory.getSlots().get(heldSlot);
        // The held item counts as a cast only when it has durability and its name contains "cast",
        // ignoring case; anything else shows the locked message.
        if (slot.isEmpty() || slot.getItem().getMaxDurability() <= 0
                || !slot.getItem().getName().toLowerCase(java.util.Locale.ROOT).contains("cast"))
            return "NO CAST HELD  |  POURING LOCKED";
        // Uses lets left never go below 0, and the plural is dropped for exactly one: "1 POUR
        // LEFT", but "3 POURS LEFT".
        int left = Math.max(0, slot.getItem().getMaxDurability() - slot.getDamage());
        return "HELD: " + slot.getItem().getDisplayName().toUpperCase(java.util.Locale.ROOT)
                + "  " + left + " POUR" + (left == 1 ? "" : "S") + " LEFT";
    }

    private record RecipeHover(float x, float y, float width, float height,
                               CraftingRecipes.Recipe recipe) {
        boolean contains(float px, float py) {
            // Edges are inclusive, so a point exactly on a row border counts as inside it.
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }
}
