/*
 * A modal screen for the wright's workbench: the first visit hands over a free bench, and later
 * visits sell more benches for coins or trade logs or sticks. `open` picks the opening line from
 * the bench-given flag, shows the screen and frees the mouse. `relayout` rebuilds every node and
 * button from `message` and the player's current counts. Each button handler sets `message` and
 * calls `relayout`, so labels, stock figures and enabled states follow each change.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.scene.Geometry;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.inventory.Inventory;
import mygame.inventory.WrightTrade;
import mygame.items.Item;
import mygame.items.Items;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

public class WrightUI extends UiScreen {
    /**
     * Either 4 logs or 16 sticks pays for one bench, never both.
     */
    static final int REPLACEMENT_LOGS = 4;
    static final int REPLACEMENT_STICKS = 16;

    private final Main app;
    /**
     * Dialogue shown on the card, wrapped at 52 characters by `relayout`; `open` and every handler
     * replace it before rebuilding.
     */
    private String message;

    public WrightUI(Main app) {
        super(app.getGuiNode(), "WrightUI");
        this.app = app;
    }

    /** Refreshes wording from current progress, then shows the panel. */
    public void open() {
        // Wording depends only on whether the free bench has already been given.
        message = app.isWrightBenchGiven()
                ? "\"Another workshop? Twenty-five coins buys a bench. "
                        + "I still take logs or sticks, too.\""
                : "\"So her fire found a keeper. I told her the bench was a "
                        + "loan, and a loan comes home. This one I squared for you.\"";
        show();
        // Freed so the buttons can be clicked; `hide` captures it again.
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // Checked before `super.hide()` so hiding an already hidden screen does not grab the
        // mouse.
        boolean wasVisible = isVisible();
        super.hide();
        if (wasVisible) {
            app.setMouseCaptured(true);
        }
    }

    @Override
    public void relayout() {
        // The whole screen is rebuilt on each call; clearing `buttons` drops the old buttons'
        // handlers along with their nodes.
        root.detachAllChildren();
        buttons.clear();
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "WrightScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        float cw = Math.min(560f, w * 0.85f);
        // After the gift the card is taller to fit the stock line and a second button row.
        float ch = app.isWrightBenchGiven() ? 290f : 220f;
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.displayText(app.getAssetManager(),
                "THE WRIGHT", UiStyle.ACCENT, 16f);
        title.setLocalTranslation(cx + 24f, cy + ch - 18f, 2f);
        root.attachChild(title);

        // Message lines start 52 below the card top and step down 20 each, e.g. three lines sit at
        // ch-52, ch-72 and ch-92.
        float lineY = cy + ch - 52f;
        for (String line : wrap(message, 52)) {
            BitmapText msg = UiStyle.text(app.getAssetManager(), line, UiStyle.TEXT, 15f);
            msg.setLocalTranslation(cx + 24f, lineY, 2f);
            root.attachChild(msg);
            lineY -= 20f;
        }

        Inventory inv = app.getPlayer().getInventory();
        // Width is capped at 270 and otherwise leaves 174 px for margins and the 110 px LEAVE
        // button, e.g. cw 560 gives min(270, 386) = 270.
        float bw = Math.min(270f, cw - 174f);
        float bh = 38f;
        // The bottom row sits 20 above the card edge; the coin button goes one row higher at
        // by+48, its 38 px height plus a 10 px gap.
        float by = cy + 20f;
        if (!app.isWrightBenchGiven()) {
            UiButton take = new UiButton(app.getAssetManager(), "TAKE THE BENCH",
                    UiButton.Kind.PRIMARY, this::handleGift);
            take.setBounds(cx + 24f, by, bw, bh, 14f);
            take.setLayer(2f);
            root.attachChild(take);
            buttons.add(take);
        } else {
            BitmapText stock = UiStyle.text(app.getAssetManager(),
                    "Coins: " + app.getPlayer().getPurse().count()
                    + "   Logs: " + inv.countItem("logBlock")
                    + "   Sticks: " + inv.countItem("stick"),
                    UiStyle.TEXT, 13f);
            stock.setLocalTranslation(cx + 24f, cy + ch - 120f, 2f);
            root.attachChild(stock);

            UiButton coins = new UiButton(app.getAssetManager(), "BUY BENCH: 25 COINS",
                    UiButton.Kind.PRIMARY, this::handleCoinPurchase);
            // Enabled from the purse count against `BENCH_PRICE`; `buyBench` still reports the
            // real outcome if clicked.
            coins.setEnabled(app.getPlayer().getPurse().count() >= WrightTrade.BENCH_PRICE);
            coins.setBounds(cx + 24f, by + 48f, bw, bh, 14f);
            coins.setLayer(2f);
            root.attachChild(coins);
            buttons.add(coins);

            UiButton trade = new UiButton(app.getAssetManager(), "TRADE: 4 LOGS / 16 STICKS",
                    UiButton.Kind.NORMAL, this::handleReplacement);
            // Enabled when either tender is enough, matching the two paying branches of
            // `handleReplacement`.
            trade.setEnabled(inv.countItem("logBlock") >= REPLACEMENT_LOGS
                    || inv.countItem("stick") >= REPLACEMENT_STICKS);
            trade.setBounds(cx + 24f, by, bw, bh, 14f);
            trade.setLayer(2f);
            root.attachChild(trade);
            buttons.add(trade);
        }

        UiButton close = new UiButton(app.getAssetManager(), "LEAVE", UiButton.Kind.NORMAL, this::hide);
        // Right-aligned on the bottom row, 24 px in from the card edge.
        close.setBounds(cx + cw - 24f - 110f, by, 110f, bh, 14f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }

    /**
     * Greedy word wrap: a word moves to a new line only when it would push the current line past
     * maxChars. A longer word stays whole on its own line. E.g. "the bench was a loan" at 10 gives
     * "the bench" and "was a loan".
     */
    static List<String> wrap(String text, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    private void handleGift() {
        // Guards against the gift being taken twice, since the button exists only before the flag
        // is set.
        if (app.isWrightBenchGiven()) return;
        // The flag is set before the add, so a full pack still counts as the gift and the bench
        // goes to the loot queue.
        app.setWrightBenchGiven(true);
        if (app.getPlayer().getInventory().addItem(Items.WORKBENCH, 1)) {
            message = "\"Mind the joints and it will outlive us both. Coins or timber will buy another when you need it.\"";
        } else {
            app.queueLoot(Items.WORKBENCH);
            message = "\"Your pack is full. It will find its way to you - good work always does.\"";
        }
        relayout();
    }

    private void handleCoinPurchase() {
        if (!app.isWrightBenchGiven()) return;
        // `buyBench` does the coin check, payment and pack check; this only maps its result to a
        // line.
        message = switch (WrightTrade.buyBench(
                app.getPlayer().getPurse(), app.getPlayer().getInventory())) {
            case BOUGHT -> "\"Another bench, squared and true. Need more? Just ask.\"";
            case NOT_ENOUGH_COINS -> "\"Twenty-five coins for a bench.\"";
            case PACK_FULL -> "\"Make room for the bench first. Your coins are still yours.\"";
        };
        relayout();
    }

    private void handleReplacement() {
        Inventory inv = app.getPlayer().getInventory();
        // Logs first; sticks only when there are not enough logs.
        String tender;
        int amount;
        // Logs take priority, e.g. with 5 logs and 20 sticks only 4 logs are taken.
        if (inv.countItem("logBlock") >= REPLACEMENT_LOGS) {
            tender = "logBlock";
            amount = REPLACEMENT_LOGS;
        } else if (inv.countItem("stick") >= REPLACEMENT_STICKS) {
            tender = "stick";
            amount = REPLACEMENT_STICKS;
        } else {
            message = "\"Bring 4 logs, or 16 sound sticks if your axe is gone.\"";
            relayout();
            return;
        }
        // Payment is taken before the bench is added; if the bench does not fit, the same amount
        // of that item is put back.
        inv.removeItem(tender, amount);
        if (inv.addItem(Items.WORKBENCH, 1)) {
            message = "\"Squared and true. Try to hold on to this one.\"";
        } else {
            Item refund = Item.getByName(tender);
            if (refund != null) inv.addItem(refund, amount);
            message = "\"No room on your back for it. Come back lighter.\"";
        }
        relayout();
    }
}
