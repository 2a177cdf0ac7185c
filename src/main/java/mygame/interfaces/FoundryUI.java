/*
 * Draws a centred modal card for the foundry block whose coordinates `open` stores. The card shows
 * the melt state, a tank fill bar, the linked table status and a scrollable list of recipes, each
 * with a LOAD button. Every `relayout` rebuilds everything under `root` from scratch and records a
 * hash of the foundry record and the player's inventory. `update` recomputes that hash each frame
 * and rebuilds only when it differs, so countdowns and inventory changes appear without the caller
 * asking. `open` releases the mouse and `hide` recaptures it.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import mygame.Main;
import mygame.foundry.FoundryManager;
import mygame.foundry.FoundryMath;
import mygame.foundry.FoundryRecipe;
import mygame.foundry.FoundryRecord;
import mygame.foundry.MetalSpec;
import mygame.inventory.InventorySlot;
import mygame.items.Item;
import mygame.ui.ItemIcon;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

public class FoundryUI extends UiScreen {
    /**
     * Upper bound only; the card takes the smaller of this and 88% of the screen height.
     */
    private static final float CARD_HEIGHT = 650f;

    private final Main app;
    private final FoundryManager manager;
    /**
     * Block coordinates of the shown foundry, passed to the manager by `relayout`, `signature` and
     * `load`.
     */
    private int x, y, z;
    private int scroll;
    /**
     * Stays 0 until the first `relayout`, so `scrollBy` before that leaves `scroll` at 0.
     */
    private int maxScroll;
    /**
     * Reset in `open` so a hash stored for a previous foundry cannot suppress the first rebuild.
     */
    private int lastSignature = Integer.MIN_VALUE;

    public FoundryUI(Main app, FoundryManager manager) {
        super(app.getGuiNode(), "FoundryUI");
        this.app = app;
        this.manager = manager;
    }

    public void open(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        scroll = 0;
        lastSignature = Integer.MIN_VALUE;
        // An already visible screen is rebuilt in place for the new coordinates instead of being
        // shown again.
        if (isVisible()) {
            relayout();
        } else {
            show();
        }
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // Read before `super.hide()` so the mouse is recaptured only on a real visible-to-hidden
        // change, not on repeated hides.
        boolean wasVisible = isVisible();
        super.hide();
        if (wasVisible) {
            app.setMouseCaptured(true);
        }
    }

    public void scrollBy(int delta) {
        // Clamped to 0..`maxScroll`, e.g. `scroll` 2, `maxScroll` 3, delta +5 gives 3; an
        // unchanged value skips the rebuild.
        int next = Math.max(0, Math.min(scroll + delta, maxScroll));
        if (next != scroll) {
            scroll = next;
            relayout();
        }
    }

    @Override
    public void relayout() {
        root.detachAllChildren();
        buttons.clear();
        // Stored at the start of the rebuild so `update` stays idle until the foundry or inventory
        // changes again.
        lastSignature = signature();
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "FoundryScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        // On a 1280x720 screen: cw = 620, ch = 633.6, cx = 330, cy = 43.2.
        float cw = Math.min(620f, w * 0.90f);
        float ch = Math.min(CARD_HEIGHT, h * 0.88f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText head = UiStyle.displayText(app.getAssetManager(), "SMELTER FOUNDRY", UiStyle.TEXT_DIM, 17f);
        head.setLocalTranslation(cx + 24, cy + ch - 18f, 2f);
        root.attachChild(head);

        FoundryRecord record = manager.recordAt(x, y, z);
        // A missing or empty record reads COLD. Melting rounds the seconds up with a floor of 1,
        // so 0.3 s shows "1s". Otherwise the molten metal and its units are shown.
        String state = record == null || record.isEmpty()
                ? "COLD · EMPTY"
                : record.isMelting()
                ? "HEATING · " + displayMetal(record.pendingMetalId) + " · "
                + Math.max(1, (int) Math.ceil(record.meltSecondsRemaining)) + "s"
                : "MOLTEN " + displayMetal(record.moltenMetalId).toUpperCase()
                + " · " + record.moltenUnits + "/12 UNITS";
        BitmapText status = UiStyle.text(app.getAssetManager(), state, UiStyle.TEXT, 15f);
        status.setLocalTranslation(cx + 24, cy + ch - 50f, 2f);
        root.attachChild(status);

        Geometry tankBg = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "FoundryTankBg");
        tankBg.setLocalScale(cw - 48, 12, 1f);
        tankBg.setLocalTranslation(cx + 24, cy + ch - 78f, 2f);
        root.attachChild(tankBg);
        if (record != null && record.moltenUnits > 0) {
            Geometry fill = UiStyle.solidQuad(app.getAssetManager(), UiStyle.ACCENT, "FoundryTankFill");
            // Fill width is the bar width scaled by the fraction of tank capacity filled.
            fill.setLocalScale((cw - 48) * record.moltenUnits / FoundryMath.TANK_CAPACITY, 12, 1f);
            fill.setLocalTranslation(cx + 24, cy + ch - 78f, 3f);
            root.attachChild(fill);
        }

        BitmapText table = UiStyle.text(app.getAssetManager(), manager.linkedTableStatus(x, y, z),
                UiStyle.TEXT_DIM, 12f);
        table.setLocalTranslation(cx + 24, cy + ch - 96f, 2f);
        root.attachChild(table);

        List<FoundryRecipe> recipes = FoundryRecipe.all();
        // Outside creative mode, a recipe is listed only when the player has discovered every
        // input item it needs for one batch.
        if (!app.getWorldRules().isCreative()) {
            recipes = recipes.stream()
                    .filter(r -> r.inputsFor(1).keySet().stream()
                            .allMatch(app.getPlayer().getInventory()::hasDiscovered))
                    .toList();
        }
        // Each row takes 58 px after 190 px of header and footer; with ch = 633.6, 443.6 / 58
        // gives 7 rows, and never fewer than 1.
        int visible = Math.max(1, (int) ((ch - 190f) / 58f));
        maxScroll = Math.max(0, recipes.size() - visible);
        // Re-clamped because the filtered list can shrink between layouts, leaving an old scroll
        // past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        float rowY = cy + ch - 122f;
        // With 10 recipes, 7 visible rows and scroll 3, recipes 3 through 9 are drawn.
        for (FoundryRecipe recipe : recipes.subList(scroll, Math.min(recipes.size(), scroll + visible))) {
            // This one check drives icon dimming, requirement text colour, button style and
            // whether LOAD is enabled.
            boolean available = manager.canStartBatch(x, y, z, recipe.id());
            Geometry rowBg = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "FoundryRecipeRow");
            rowBg.setLocalScale(cw - 48, 50, 1f);
            rowBg.setLocalTranslation(cx + 24, rowY - 50, 2f);
            root.attachChild(rowBg);
            Geometry icon = ItemIcon.forItem(app.getAssetManager(), recipe.metal().ingotItemName(),
                    cx + 24 + 8, rowY - 50 + 7, 36f, 3f);
            if (icon != null) {
                ItemIcon.setAvailable(icon, available);
                root.attachChild(icon);
            }
            // Text keeps the icon offset even when no icon was created, so rows stay aligned.
            float textX = cx + 24 + ItemIcon.textOffset();
            BitmapText name = UiStyle.text(app.getAssetManager(), recipe.displayName(), UiStyle.TEXT, 15f);
            name.setLocalTranslation(textX, rowY - 10f, 3f);
            root.attachChild(name);
            BitmapText needs = UiStyle.text(app.getAssetManager(), requirementLine(recipe),
                    available ? UiStyle.TEXT_DIM : UiStyle.DANGER_TEXT, 12f);
            needs.setLocalTranslation(textX, rowY - 29f, 3f);
            root.attachChild(needs);
            UiButton load = new UiButton(app.getAssetManager(), "LOAD",
                    available ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> load(recipe));
            load.setEnabled(available);
            // Right-aligned inside the card's 24 px margin.
            load.setBounds(cx + cw - 24 - 90, rowY - 42, 78, 32, 14);
            load.setLayer(3f); root.attachChild(load); buttons.add(load);
            rowY -= 58f;
        }
        if (maxScroll > 0) {
            BitmapText wheel = UiStyle.text(app.getAssetManager(), "MOUSE WHEEL · MORE BATCHES",
                    UiStyle.TEXT_DIM, 11f);
            wheel.setLocalTranslation(cx + 24, cy + 24, 2f);
            root.attachChild(wheel);
        }
        UiButton close = new UiButton(app.getAssetManager(), "CLOSE", UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24 - 120, cy + 14, 120, 36, 15);
        close.setLayer(2f); root.attachChild(close); buttons.add(close);
    }

    private void load(FoundryRecipe recipe) {
        // `startBatch` returns a message on failure or null on success; the screen is rebuilt
        // either way.
        String error = manager.startBatch(x, y, z, recipe.id());
        if (error != null && app.getLoreManager() != null) {
            app.getLoreManager().speakWorldNotice(error);
        }
        relayout();
    }

    @Override
    public void update(float tpf) {
        if (isVisible() && signature() != lastSignature) {
            relayout();
        }
    }

    private int signature() {
        // A missing record contributes 0. Melt seconds are rounded up, so the countdown changes
        // the hash once per second rather than every frame.
        FoundryRecord r = manager.recordAt(x, y, z);
        int sig = r == null ? 0 : Objects.hash(r.activeRecipeId,
                (int) Math.ceil(r.meltSecondsRemaining), r.moltenMetalId, r.moltenUnits,
                manager.linkedTableStatus(x, y, z));
        if (app.getPlayer() != null) {
            for (InventorySlot slot : app.getPlayer().getInventory().getSlots()) {
                // Folded in slot order with a multiplier of 31, so moving items between slots also
                // changes the hash.
                sig = 31 * sig + (slot.isEmpty() ? 0
                        : Objects.hash(slot.getItem().getName(), slot.getQuantity()));
            }
        }
        return sig;
    }

    private static String requirementLine(FoundryRecipe recipe) {
        // Remelt recipes get fixed text; all others list their one-batch inputs.
        if (recipe.isRemelt()) {
            return "needs 1–3x " + display(recipe.metal().ingotItemName()) + ", 1x " + display("coalOreBlock");
        }
        StringBuilder out = new StringBuilder("needs ");
        for (Map.Entry<String, Integer> entry : recipe.inputsFor(1).entrySet()) {
            // "needs " is 6 characters, so the separator appears only before the second and later
            // entries, e.g. "needs 2x A,  1x B".
            if (out.length() > 6) {
                out.append(",  ");
            }
            out.append(entry.getValue()).append("x ").append(display(entry.getKey()));
        }
        return out.toString();
    }

    private static String display(String itemName) {
        Item item = Item.getByName(itemName);
        // Unknown item names are shown as the raw name.
        return item == null ? itemName : item.getDisplayName();
    }

    private static String displayMetal(String id) {
        MetalSpec metal = MetalSpec.byId(id);
        return metal == null ? "Unknown Metal" : metal.displayName();
    }
}
