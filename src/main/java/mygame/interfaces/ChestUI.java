package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;
import com.jme3.ui.Picture;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.Item;
import mygame.ui.ItemTooltip;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;
import mygame.ui.UiTooltip;

/**
 * The open-chest screen: a quick-transfer grid — click a chest slot to pull
 * it into your pack, click a pack slot to stow it in the chest.
 */
public class ChestUI extends UiScreen {

    /**
     * COLS drives both the drawn grid and the row and column used when recording slot rectangles.
     */
    private static final int COLS = 7;          // slots per grid row
    private static final float SLOT = 52f;      // slot square size
    private static final float PAD = 8f;        // gap between slots

    private final Main app;
    private final UiTooltip tooltip;
    private Inventory chest;

    public ChestUI(Main app) {
        super(app.getGuiNode(), "ChestUI");
        this.app = app;
        this.tooltip = new UiTooltip(app.getAssetManager());
    }

    /** Open the panel for this chest: move any coins from the player's pack
     * into the purse first, then show the cursor. */
    public void open(Inventory chest) {
        this.chest = chest;
        // This runs before show(), so the first layout already reflects the pack after the coins
        // have been absorbed.
        app.getPlayer().getPurse().absorb(app.getPlayer().getInventory());
        show();
        app.setMouseCaptured(false);
    }

    /** Hide the panel and recapture the mouse if it was showing. */
    @Override
    public void hide() {
        boolean wasVisible = isVisible();
        super.hide();
        if (wasVisible) {
            app.setMouseCaptured(true);
        }
    }

    @Override
    public void relayout() {
        // Everything is rebuilt from scratch. The rectangle lists are cleared so that clicks never
        // hit a slot from an earlier layout.
        root.detachAllChildren();
        buttons.clear();
        chestRects.clear();
        playerRects.clear();
        tooltip.hide();   // its popup was detached with the rest of the subtree
        if (chest == null) {
            return;
        }
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();
        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "ChestScrim");
        scrim.setLocalScale(w, h, 1);
        root.attachChild(scrim);

        // Rows are rounded up so a partial last row still gets space. For example, 27 slots / 7 =
        // 3.86 becomes 4 rows.
        int chestRows = (int) Math.ceil(chest.getSize() / (float) COLS);
        int invRows = (int) Math.ceil(app.getPlayer().getInventory().getSize() / (float) COLS);
        // Each slot pitch is 60, and the trailing gap is dropped: 7 * 60 - 8 = 412 wide, so the
        // panel is 460.
        float gridW = COLS * (SLOT + PAD) - PAD;
        float cw = gridW + 48f;
        // This is 150 for the title, label and button, plus 60 per row. Four chest rows and six
        // pack rows give 750.
        float ch = 150f + (chestRows + invRows) * (SLOT + PAD);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;

        // Centered panel
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.displayText(app.getAssetManager(), "CHEST", UiStyle.ACCENT, 16);
        title.setLocalTranslation(cx + 24f, cy + ch - 18f, 2f);
        root.attachChild(title);

        float gx = cx + 24f;
        float topY = cy + ch - 50f;
        layoutGrid(chest, gx, topY, chestRects);

        BitmapText invLabel = UiStyle.text(app.getAssetManager(), "YOUR PACK", UiStyle.TEXT, 13);
        // The pack grid starts below the chest rows.
        float invTop = topY - chestRows * (SLOT + PAD) - 26f;
        invLabel.setLocalTranslation(gx, invTop + 18f, 2f);
        root.attachChild(invLabel);
        layoutGrid(app.getPlayer().getInventory(), gx, invTop - 4f, playerRects);

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE", UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24f - 120f, cy + 12f, 120f, 34f, 15f);
        close.setLayer(3f);
        root.attachChild(close);
        buttons.add(close);
        // Attached last so the tooltip draws above every sibling.
        root.attachChild(tooltip);
    }

    /** Slot rectangles for {@link #handleClick}: x, y, width, height and the inventory index. */
    private final List<float[]> chestRects = new ArrayList<>();
    private final List<float[]> playerRects = new ArrayList<>();

    private void layoutGrid(Inventory inv, float gx, float topY, List<float[]> rects) {
        List<InventorySlot> slots = inv.getSlots();
        for (int i = 0; i < inv.getSize(); i++) {
            int row = i / COLS, col = i % COLS;
            float sx = gx + col * (SLOT + PAD);
            // Screen y grows upward, so row 0 sits at the top and later rows step down by 60.
            float sy = topY - SLOT - row * (SLOT + PAD);
            // The slot index travels as the fifth float and is cast back to int in hit().
            rects.add(new float[] { sx, sy, SLOT, SLOT, i });

            Geometry bg = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "slot");
            bg.setLocalScale(SLOT, SLOT, 1);
            bg.setLocalTranslation(sx, sy, 2f);
            root.attachChild(bg);

            // An index past the backing list leaves that cell empty rather than throwing.
            InventorySlot slot = i < slots.size() ? slots.get(i) : null;
            if (slot != null && !slot.isEmpty()) {
                Item item = slot.getItem();
                try {
                    Picture icon = new Picture("icon" + i);
                    icon.setImage(app.getAssetManager(), item.getDropPath(), true);
                    icon.setWidth(42f);
                    icon.setHeight(42f);
                    icon.setLocalTranslation(sx + 5f, sy + 5f, 3f);
                    root.attachChild(icon);
                } catch (Exception ignored) {
                    // No icon for the item — draw the slot without it.
                }
                BitmapText qty = UiStyle.text(app.getAssetManager(),
                        String.valueOf(slot.getQuantity()), UiStyle.TEXT, 13);
                qty.setLocalTranslation(sx + SLOT - 16f, sy + 16f, 4f);
                root.attachChild(qty);
            }
        }
    }

    /** A click on a chest slot moves it into the pack; a click on a pack slot moves it into the chest. */
    @Override
    public boolean handleClick(float x, float y) {
        // The base class gets the first chance, so the CLOSE button wins over any slot beneath it.
        if (super.handleClick(x, y)) {
            return true;   // the CLOSE button
        }
        if (chest == null) {
            return false;
        }
        Integer ci = hit(chestRects, x, y);
        if (ci != null) {
            transfer(chest, app.getPlayer().getInventory(), ci);
            return true;
        }
        Integer pi = hit(playerRects, x, y);
        if (pi != null) {
            transfer(app.getPlayer().getInventory(), chest, pi);
            return true;
        }
        return false;
    }

    @Override
    public void handleMouseMove(float x, float y) {
        super.handleMouseMove(x, y);   // the CLOSE button
        if (chest != null) {
            Integer ci = hit(chestRects, x, y);
            if (showTooltip(chest, ci, x, y)) {
                return;
            }
            Integer pi = hit(playerRects, x, y);
            if (showTooltip(app.getPlayer().getInventory(), pi, x, y)) {
                return;
            }
        }
        tooltip.hide();
    }

    /** Show the tooltip for the occupied slot at an inventory index, or decline
     * so the caller can try the other grid. */
    private boolean showTooltip(Inventory inventory, Integer index, float x, float y) {
        // A null index means neither grid was hit. Returning false lets the caller try the pack
        // grid or hide the tooltip.
        if (index == null || index < 0 || index >= inventory.getSize()) {
            return false;
        }
        InventorySlot slot = inventory.getSlots().get(index);
        if (slot.isEmpty()) {
            return false;
        }
        tooltip.show(ItemTooltip.forItem(slot.getItem(), slot.getQuantity()), x, y,
                app.getCamera().getWidth(), app.getCamera().getHeight());
        return true;
    }

    /** The inventory index of the slot under (x, y), or null. */
    private static Integer hit(List<float[]> rects, float x, float y) {
        for (float[] r : rects) {
            // Edges are inclusive. The 8-pixel gaps keep neighbouring slots from sharing a border
            // point.
            if (x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]) {
                return (int) r[4];
            }
        }
        return null;
    }

    /** Move an entire slot from one inventory to the other, if the destination takes it. */
    private void transfer(Inventory from, Inventory to, int index) {
        List<InventorySlot> slots = from.getSlots();
        // Indices past the backing list are ignored, matching the empty cells drawn for them in
        // layoutGrid.
        if (index >= slots.size()) {
            return;
        }
        InventorySlot slot = slots.get(index);
        if (slot == null || slot.isEmpty()) {
            return;
        }
        Item item = slot.getItem();
        int qty = slot.getQuantity();
        // Coins go into the purse instead of the other inventory.
        boolean coins = app.getPlayer().getPurse().collect(slot);
        // Only vacate the slot once the destination actually took the stack.
        if (coins || to.addItem(item, qty, slot.getDamage())) {
            if (!coins) {
                slot.removeQuantity(qty);
            }
            // Either direction changes the player's pack, so the hotbar is refreshed after the
            // grids are rebuilt.
            relayout();
            app.getHotbarUI().update(app.getPlayer().getInventory().getSlots());
        }
    }
}
