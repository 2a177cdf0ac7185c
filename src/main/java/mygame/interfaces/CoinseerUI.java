/*
 * A coin-gambling screen with two tabs. The wheel tab settles a 50/50 stake at once, then animates
 * a needle toward a sector that matches the outcome. The gem tab makes a 3% offering and keeps a
 * won gem pending until the inventory has room. Each state change updates fields such as stake,
 * message, spinning, gemTab and angle, then calls relayout, which rebuilds the whole board from
 * them. A control on root calls animate every update, and hide jumps any running spin to its end.
 * Clicks are divided by root's scale so they hit buttons laid out in board units.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;

import java.util.List;
import java.util.Random;

import mygame.Main;
import mygame.inventory.CoinPurse;
import mygame.inventory.Inventory;
import mygame.items.Items;
import mygame.render.FortuneWheel;
import mygame.ui.UiButton;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

public class CoinseerUI extends UiScreen {
    private final Main app;
    private final Random random = new Random();
    /**
     * The pending gem win lives in this object, so it survives closing and reopening the screen.
     */
    private final RareFortune rareFortune = new RareFortune();
    private String message = "Choose your stake. Minimum 5 coins.";
    /**
     * Computed when a spin starts but shown only when the animation finishes or the screen is
     * hidden mid-spin.
     */
    private String resultMessage;
    private int stake = 5;
    private boolean spinning;
    private float elapsed;
    /**
     * Target needle rotation in radians, measured from zero at the start of the spin.
     */
    private float endAngle;
    private float angle;
    /**
     * Reassigned to the new wheel's needle on every wheel-tab relayout, because relayout detaches
     * the old one.
     */
    private Node pointer;
    private static final float DURATION = 3.4f;
    private static final float TAU = (float) (Math.PI * 2.0);
    private boolean gemTab;

    public CoinseerUI(Main app) {
        super(app.getGuiNode(), "CoinseerUI");
        this.app = app;
        // Runs animate on each scene update of root, which ties the spin to frame time without a
        // separate update hook.
        root.addControl(new AbstractControl() {
            @Override
            protected void controlUpdate(float tpf) {
                CoinseerUI.this.animate(tpf);
            }

            @Override
            protected void controlRender(RenderManager rm, ViewPort vp) {
            }
        });
    }

    public void open() {
        // Clamps a remembered stake to the current purse but never below 5. With a balance of 3,
        // maxStake gives 3, min(5,3)=3 and max(5,3)=5, so the stake shows 5 while the spin button
        // stays disabled.
        stake = Math.max(5, Math.min(stake, maxStake(app.getPlayer().getPurse().count())));
        if (rareFortune.hasPendingWin()) {
            message = "Make room in your bag to claim your gem.";
        }
        show();
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // The coins were already settled in handleGamble, so cutting the spin short only finishes
        // the visual state and message.
        if (spinning) {
            spinning = false;
            angle = endAngle;
            message = resultMessage;
        }
        // Read before super.hide so the mouse is recaptured only when a visible screen actually
        // closes.
        boolean visible = isVisible();
        super.hide();
        if (visible) {
            app.setMouseCaptured(true);
        }
    }

    private void animate(float tpf) {
        if (!spinning) {
            return;
        }
        elapsed = Math.min(DURATION, elapsed + tpf);
        // Cubic ease-out. Halfway through (elapsed 1.7), remaining is 0.5 and the needle sits at 1
        // - 0.125 = 0.875 of endAngle, so it slows sharply near the end.
        float remaining = 1.0f - elapsed / DURATION;
        angle = endAngle * (1.0f - remaining * remaining * remaining);
        if (pointer != null) {
            pointer.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_Z));
        }
        // Rebuilding here re-enables the buttons, which are built disabled while spinning, and
        // shows the result text.
        if (elapsed >= DURATION) {
            spinning = false;
            message = resultMessage;
            relayout();
        }
    }

    /** Opaque dark card colour. */
    private static final ColorRGBA INK = new ColorRGBA(0.025f, 0.021f, 0.018f, 1f);
    private static final ColorRGBA GOLD = new ColorRGBA(0.95f, 0.66f, 0.30f, 1f);

    /** Places a label at board coordinates, scaled with the root node. */
    private void text(String value, float x, float y, float size, ColorRGBA colour) {
        BitmapText label = UiStyle.text(app.getAssetManager(), value, colour, size);
        label.setLocalTranslation(x, y, 5);
        root.attachChild(label);
    }

    private void centred(String value, float x, float y, float size, ColorRGBA colour) {
        BitmapText label = UiStyle.text(app.getAssetManager(), value, colour, size);
        // Shifts left by half the rendered width so x is the label's centre.
        label.setLocalTranslation(x - label.getLineWidth() / 2f, y, 5);
        root.attachChild(label);
    }

    private void box(String name, float x, float y, float w, float h,
            ColorRGBA colour, float z) {
        Geometry q = UiStyle.solidQuad(app.getAssetManager(), colour, name);
        q.setLocalTranslation(x, y, z);
        q.setLocalScale(w, h, 1);
        root.attachChild(q);
    }

    private void button(String label, float x, float y, float w, float h,
            boolean enabled, UiButton.Kind kind, Runnable action) {
        UiButton b = new UiButton(app.getAssetManager(), label, kind, action);
        b.setName("CoinseerButton-" + label);
        // Tall buttons get a 21-point label, all others 17.
        b.setBounds(x, y, w, h, h > 48f ? 21f : 17f);
        b.setLayer(6f);
        b.setEnabled(enabled);
        Geometry border = UiStyle.solidQuad(app.getAssetManager(),
                new ColorRGBA(0.40f, 0.29f, 0.16f, 1f), "ButtonFrame");
        // A frame quad 1.5 units larger on each side, placed just behind the button's own layer.
        border.setLocalTranslation(-1.5f, -1.5f, -0.1f);
        border.setLocalScale(w + 3f, h + 3f, 1);
        b.attachChild(border);
        root.attachChild(b);
        buttons.add(b);
    }

    private void selectStake(int value) {
        // Every stake change goes through this clamp, so button lambdas may pass values below 5 or
        // above the maximum.
        stake = Math.max(5,
                Math.min(value, maxStake(app.getPlayer().getPurse().count())));
        relayout();
    }

    public float wheelAngle() {
        return angle;
    }

    /**
     * Lays out the board for landscape or portrait windows. The board shrinks
     * to fit small windows and may grow up to 1.55x in portrait.
     */
    @Override
    public void relayout() {
        // Nothing is kept between layouts. Every label, quad and button is recreated from the
        // current fields.
        root.detachAllChildren();
        buttons.clear();
        root.setLocalTranslation(0, 0, 0);
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();
        // Portrait is chosen when the width is under 85% of the height.
        boolean portrait = w < h * 0.85f;
        float cw = portrait ? 600f : 840f;
        float ch = portrait ? 820f : 570f;
        // For 1280x720, 1280/872 is about 1.47 and 720/602 about 1.20, capped at 1 in landscape,
        // so the scale is 1. For a 1080x1920 portrait window, 1080/632 is about 1.71, which is
        // capped at 1.55.
        float scale = Math.min(portrait ? 1.55f : 1f,
                Math.min(w / (cw + 32f), h / (ch + 32f)));
        // Offsets are in board units because root is scaled afterwards. Dividing the window by the
        // scale centres the card.
        float cx = (w / scale - cw) / 2f;
        float cy = (h / scale - ch) / 2f;
        root.setLocalScale(scale, scale, 1);

        // Sized in board units so that, after scaling, it covers the whole window.
        box("CoinseerScrim", 0, 0, w / scale, h / scale, UiStyle.SCRIM, 0);
        box("CardFrame", cx - 2f, cy - 2f, cw + 4f, ch + 4f,
                new ColorRGBA(0.46f, 0.31f, 0.14f, 1f), 1);
        box("CoinseerCard", cx, cy, cw, ch, INK, 2);
        box("HeaderLine", cx + 24f, cy + ch - 90f, cw - 48f, 1f,
                new ColorRGBA(0.25f, 0.18f, 0.11f, 1f), 3);

        text("THE COINSEER", cx + 28f, cy + ch - 25f, 29f, GOLD);
        text(gemTab ? "The gilded offering" : "The turning seal",
                cx + 28f, cy + ch - 62f, 17f, UiStyle.TEXT_DIM);
        int balance = app.getPlayer().getPurse().count();
        int max = maxStake(balance);
        boolean ready = !spinning;

        text("YOUR PURSE", cx + cw - 175f, cy + ch - 29f, 12f, UiStyle.TEXT_DIM);
        text(balance + " coins", cx + cw - 175f, cy + ch - 51f, 21f, GOLD);

        if (!gemTab) {
            float wx = cx + (portrait ? 300 : 220);
            float wy = cy + (portrait ? 550 : 294);
            float radius = portrait ? 150f : 162f;
            Node seal = FortuneWheel.create(app.getAssetManager(), false);
            seal.setLocalTranslation(wx, wy, 3);
            seal.setLocalScale(radius, radius, 1);
            root.attachChild(seal);
            pointer = (Node) seal.getChild("FortuneNeedle");
            // Reapplying the current angle keeps the needle in place when a relayout happens
            // mid-spin.
            pointer.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_Z));
            centred("50% WIN CHANCE", wx, wy - radius - 23f, 18f, GOLD);
            centred("Gold: 2x return   /   Red: lose stake",
                    wx, wy - radius - 49f, 14f, UiStyle.TEXT_DIM);

            // Stake display and its adjustment buttons.
            float bx = cx + (portrait ? 44 : 438);
            float by = cy + (portrait ? 105 : 130);
            float bw = portrait ? 512f : 354f;
            box("StakeWell", bx - 12f, by - 12f, bw + 24f, portrait ? 208f : 294f,
                    new ColorRGBA(0.052f, 0.042f, 0.031f, 1f), 3);
            float top = by + (portrait ? 182 : 262);
            text("YOUR STAKE", bx, top, 14f, UiStyle.TEXT_DIM);
            centred(Integer.toString(stake), bx + bw / 2f, top - 25f, 42f, GOLD);
            float adjustY = top - 116f;
            // Four buttons share the well width minus the three 6-unit gaps between them.
            float step = (bw - 18f) / 4f;
            String[] labels = {"-5", "-1", "+1", "+5"};
            int[] changes = {-5, -1, 1, 5};
            for (int i = 0; i < 4; i++) {
                int delta = changes[i];
                // Decrease buttons need a stake above 5, increase buttons a stake below max. The
                // sum is done in long to avoid int overflow, and selectStake then raises it to at
                // least 5: a stake of 7 minus 5 gives 2, which becomes 5.
                button(labels[i], bx + i * (step + 6f), adjustY, step, 38f,
                        ready && (delta < 0 ? stake > 5 : stake < max),
                        UiButton.Kind.NORMAL,
                        () -> selectStake((int) Math.min((long) stake + delta, max)));
            }
            if (!portrait) {
                // Half the balance, rounded down. A balance of 9 gives 4, which selectStake raises
                // to 5.
                button("HALF", bx, adjustY - 48f, (bw - 8f) / 2f, 36f,
                        ready && max >= 5, UiButton.Kind.NORMAL,
                        () -> selectStake(balance / 2));
                button("MAX", bx + (bw + 8f) / 2f, adjustY - 48f, (bw - 8f) / 2f, 36f,
                        ready && max >= 5, UiButton.Kind.NORMAL,
                        () -> selectStake(max));
            }
            // Disabled while the chosen stake exceeds what the purse allows, for example the
            // forced minimum of 5 on a small balance.
            button(spinning ? "SPINNING..." : "SPIN FOR " + stake, bx, by, bw, 54f,
                    ready && stake <= max, UiButton.Kind.PRIMARY, this::handleGamble);
            centred(spinning ? "The seal is turning..." : message,
                    portrait ? cx + cw / 2f : bx + bw / 2f,
                    cy + (portrait ? 326 : 100), portrait ? 18f : 15f,
                    spinning ? GOLD : UiStyle.TEXT);
            if (portrait) {
                button("HALF", cx + 44f, cy + 53f, 122f, 34f,
                        ready && max >= 5, UiButton.Kind.NORMAL,
                        () -> selectStake(balance / 2));
                button("MAX", cx + 176f, cy + 53f, 122f, 34f,
                        ready && max >= 5, UiButton.Kind.NORMAL,
                        () -> selectStake(max));
            }
        } else {
            Node seal = FortuneWheel.create(app.getAssetManager(), false);
            seal.setLocalTranslation(cx + cw / 2f, cy + ch * 0.60f, 3);
            seal.setLocalScale(95f, 95f, 1);
            root.attachChild(seal);
            centred("GILDED GEM", cx + cw / 2f, cy + ch * 0.60f - 122f, 28f, GOLD);
            centred("3% chance  /  5 coins per offering",
                    cx + cw / 2f, cy + ch * 0.60f - 158f, 18f, UiStyle.TEXT);
            // The gem tab shows the last offering's message, or the prompt set when switching
            // tabs.
            centred(message, cx + cw / 2f, cy + 142f, 16f, UiStyle.TEXT_DIM);
            button(rareFortune.hasPendingWin() ? "CLAIM FORTUNE" : "OFFER 5 COINS",
                    cx + (cw - 300f) / 2f, cy + 65f, 300f, 54f,
                    ready && balance >= 5, UiButton.Kind.PRIMARY, this::handleOffer);
        }
        // Switching tabs replaces the message with that tab's prompt. It is disabled mid-spin so
        // the wheel keeps its needle.
        button(gemTab ? "BACK TO WHEEL" : "GILDED GEM", cx + 24f, cy + 12f, 170f, 30f, ready,
                UiButton.Kind.NORMAL, () -> {
                    gemTab = !gemTab;
                    message = gemTab ? "A rare gem. An uncertain offering." : "Choose your stake.";
                    relayout();
                });
        // Always enabled, since hide finishes any running spin.
        button("LEAVE", cx + cw - 128f, cy + 12f, 104f, 30f, true, UiButton.Kind.NORMAL, this::hide);
    }

    @Override
    public boolean handleClick(float x, float y) {
        // Screen pixels are turned into unscaled board units to match the button bounds set in
        // relayout.
        return super.handleClick(x / root.getLocalScale().x, y / root.getLocalScale().y);
    }

    @Override
    public void handleMouseMove(float x, float y) {
        super.handleMouseMove(x / root.getLocalScale().x, y / root.getLocalScale().y);
    }

    enum OfferResult {
        NEED_COINS,
        LOSS,
        WIN,
        WAITING_FOR_ROOM
    }

    static final class RareFortune {
        private boolean pendingWin;

        /**
         * A pending win skips the roll. Coins are spent only on a loss or a delivered gem, so
         * waiting for room costs nothing and the gem can be claimed on a later offer.
         */
        OfferResult offer(CoinPurse purse, Inventory inventory, Random random) {
            if (purse.count() < 5) {
                return OfferResult.NEED_COINS;
            }
            // nextFloat is in [0, 1), so values under 0.03 give a 3% win.
            if (!pendingWin && random.nextFloat() >= 0.03f) {
                purse.spend(5);
                return OfferResult.LOSS;
            }
            pendingWin = true;
            if (!inventory.canAddItems(List.of(Items.GILDED_GEM))) {
                return OfferResult.WAITING_FOR_ROOM;
            }
            purse.spend(5);
            inventory.addItem(Items.GILDED_GEM, 1);
            pendingWin = false;
            return OfferResult.WIN;
        }

        boolean hasPendingWin() {
            return pendingWin;
        }
    }

    /**
     * After a win the purse ends at balance + stake, and stake * 2 is added. The two caps keep
     * both values within int. For any balance up to about a billion this is simply the balance.
     */
    static int maxStake(int balance) {
        return Math.min(balance, Math.min(Integer.MAX_VALUE / 2, Integer.MAX_VALUE - balance));
    }

    /** Returns whether the stake was won, or null if the stake is not allowed. */
    static Boolean gamble(CoinPurse purse, int stake, Random random) {
        if (stake < 5 || stake > maxStake(purse.count())) {
            return null;
        }
        // The outcome is drawn before any coins move. Spending then refunding double leaves a net
        // gain of stake on a win.
        boolean won = random.nextBoolean();
        purse.spend(stake);
        if (won) {
            purse.add(stake * 2);
        }
        return won;
    }

    private void handleGamble() {
        if (spinning) {
            return;
        }
        Boolean won = gamble(app.getPlayer().getPurse(), stake, random);
        if (won == null) {
            message = "Choose an affordable stake of at least five coins.";
            relayout();
            return;
        }
        resultMessage = won
                ? "YOU WON  +" + stake + " coins  /  " + stake * 2 + " returned"
                : "LOST  " + stake + " coins";
        message = "The Coinseer turns the seal. Hold your breath...";
        // Indices 0 to 11: even sectors 0, 2 … 10 for a win, odd sectors 1 … 11 for a loss, picked
        // at random within that parity.
        int sector = random.nextInt(6) * 2 + (won ? 0 : 1);
        // Five full turns, then settle in the middle of the chosen sector.
        endAngle = 31.415928f + (sector + 0.5f) * TAU / 12f;
        angle = 0f;
        elapsed = 0f;
        spinning = true;
        relayout();
    }

    private void handleOffer() {
        Inventory inv = app.getPlayer().getInventory();
        // The switch covers all four OfferResult values, so every outcome sets a message.
        message = switch (rareFortune.offer(app.getPlayer().getPurse(), inv, random)) {
            case NEED_COINS -> "\"Five coins. No fewer.\"";
            case LOSS -> "Silence. Nothing happens.";
            case WIN -> "\"The gem glows... you are chosen.\"";
            case WAITING_FOR_ROOM -> "\"Make room. Fortune will not be discarded.\"";
        };
        relayout();
        // The hotbar is refreshed because a WIN adds a gem to the inventory slots.
        app.getHotbarUI().update(inv.getSlots());
    }
}
