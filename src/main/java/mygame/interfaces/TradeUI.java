/*
 * Builds a modal trade screen on the GUI node for buying offers with the player's inventory and
 * purse. open() fetches the offer list once from TradeCatalog for the current world seed and day
 * count, resets to the first page, shows the screen and frees the mouse, while hide() recaptures
 * it. relayout() rebuilds every node and button from the camera size, the current page and the
 * purse. Paging and successful trades therefore just change state and call relayout() again.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import java.util.List;

import mygame.Main;
import mygame.WorldState;
import mygame.inventory.Inventory;
import mygame.trade.TradeCatalog;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

/**
 * The Wanderer's trade screen. Offers for the current seed and day are
 * shown a page at a time.
 */
public class TradeUI extends UiScreen {

    /**
     * Rows per page; the page count is a ceiling division by this, e.g. 13 offers give (13 + 5) /
     * 6 = 3 pages.
     */
    private static final int OFFERS_PER_PAGE = 6;

    private final Main app;
    private final Inventory inventory;

    /**
     * Empty until open() fills it, and only open() replaces it, so the list stays fixed while the
     * screen is visible.
     */
    private List<TradeCatalog.Offer> openOffers = List.of();
    /**
     * Zero-based index; relayout() clamps it to the last page.
     */
    private int page;

    public TradeUI(Main app, Inventory inventory) {
        super(app.getGuiNode(), "TradeUI");
        this.app = app;
        this.inventory = inventory;
    }

    public void open() {
        // Returning early keeps the current offer list and page when the screen is already open.
        if (isVisible()) return;
        openOffers = TradeCatalog.offersFor(WorldState.getCurrentSeed(), app.getDayCount());
        page = 0;
        show();
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // Read before super.hide() so the mouse is recaptured only when the screen was actually
        // showing; hiding an already hidden screen leaves capture alone.
        boolean wasVisible = isVisible();
        super.hide();
        if (wasVisible) app.setMouseCaptured(true);
    }

    @Override
    public void relayout() {
        // Each call rebuilds from scratch, so the button list is cleared too and holds only the
        // controls attached in this pass.
        root.detachAllChildren();
        buttons.clear();
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "TradeScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        // The card is at most 520 wide and high and centred; on 1280x720 this gives cw 520, ch
        // 520, cx 380 and cy 100.
        float cw = Math.min(520f, w * 0.85f);
        float ch = Math.min(h * 0.9f, 520f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.displayText(app.getAssetManager(), "THE WANDERER", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + 24f, cy + ch - 18f, 2f);
        root.attachChild(title);

        String greeting = app.getDayCount() >= 7
                ? "\"You asked about Maren. She asked your questions, in your order. "
                + "Hers is the only fire on this road still burning.\""
                : "\"A fire in Maren's old ring - well. Coin for goods; the light vouches for you. "
                + "Ask me about her after a seventh night.\"";
        float gy = cy + ch - 46f;
        // Lines wrap at 60 characters and step down 18 units each, so gy ends below the greeting
        // and anchors the coin line and the offer rows.
        for (String line : NoteUI.wrap(greeting, 60)) {
            BitmapText t = UiStyle.text(app.getAssetManager(), line, UiStyle.ACCENT, 13f);
            t.setLocalTranslation(cx + 24f, gy, 2f);
            root.attachChild(t);
            gy -= 18f;
        }
        BitmapText coins = UiStyle.text(app.getAssetManager(),
                "your coins: " + app.getPlayer().getPurse().count(), UiStyle.TEXT, 14f);
        coins.setLocalTranslation(cx + 24f, gy - 4f, 2f);
        root.attachChild(coins);

        // At least one page, so an empty list clamps page to 0 and subList(0, 0) yields no rows.
        int pages = Math.max(1, (openOffers.size() + OFFERS_PER_PAGE - 1) / OFFERS_PER_PAGE);
        page = Math.min(page, pages - 1);
        int firstOffer = page * OFFERS_PER_PAGE;
        List<TradeCatalog.Offer> shown = openOffers.subList(firstOffer,
                Math.min(openOffers.size(), firstOffer + OFFERS_PER_PAGE));

        float rowY = gy - 30f;
        for (TradeCatalog.Offer offer : shown) {
            // Affordability is rechecked on every rebuild, so after a trade, offers the player can
            // no longer pay for turn to danger text with a disabled button.
            boolean can = TradeCatalog.canAfford(inventory, app.getPlayer().getPurse(), offer);
            Geometry rowBg = UiStyle.solidQuad(app.getAssetManager(), UiStyle.PANEL_SOFT, "TradeRow");
            rowBg.setLocalScale(cw - 48f, 38f, 1f);
            rowBg.setLocalTranslation(cx + 24f, rowY - 38f, 2f);
            root.attachChild(rowBg);

            BitmapText label = UiStyle.text(app.getAssetManager(), offer.label(),
                    can ? UiStyle.TEXT : UiStyle.DANGER_TEXT, 14f);
            label.setLocalTranslation(cx + 38f, rowY - 10f, 3f);
            root.attachChild(label);

            UiButton trade = new UiButton(app.getAssetManager(), "TRADE",
                    can ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL,
                    () -> executeTrade(offer));
            trade.setEnabled(can);
            trade.setBounds(cx + cw - 24f - 84f, rowY - 34f, 72f, 30f, 13f);
            trade.setLayer(3f);
            root.attachChild(trade);
            buttons.add(trade);

            rowY -= 44f;
        }

        if (pages > 1) {
            // A paging action is supplied only when that direction has a page; it changes page and
            // then rebuilds.
            UiButton prev = new UiButton(app.getAssetManager(), "< PREV", UiButton.Kind.NORMAL,
                    page > 0 ? () -> { page--; relayout(); } : null);
            prev.setBounds(cx + 24f, cy + 14f, 82f, 36f, 13f);
            prev.setLayer(2f);
            root.attachChild(prev);
            buttons.add(prev);
            BitmapText pageText = UiStyle.text(app.getAssetManager(),
                    (page + 1) + " / " + pages, UiStyle.TEXT_DIM, 13f);
            pageText.setLocalTranslation(cx + 118f, cy + 38f, 2f);
            root.attachChild(pageText);
            UiButton next = new UiButton(app.getAssetManager(), "NEXT >", UiButton.Kind.NORMAL,
                    page < pages - 1 ? () -> { page++; relayout(); } : null);
            next.setBounds(cx + 164f, cy + 14f, 82f, 36f, 13f);
            next.setLayer(2f);
            root.attachChild(next);
            buttons.add(next);
        }

        // Uses the overridden hide(), so closing also recaptures the mouse.
        UiButton close = new UiButton(app.getAssetManager(), "CLOSE", UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24f - 120f, cy + 14f, 120f, 36f, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }

    private void executeTrade(TradeCatalog.Offer offer) {
        // Only a successful trade triggers a rebuild, which refreshes the coin count and every
        // row's affordability; a failed one leaves the screen as drawn.
        if (TradeCatalog.execute(inventory, app.getPlayer().getPurse(), offer)) {
            relayout();
        }
    }
}
