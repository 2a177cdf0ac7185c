package mygame.interfaces;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mygame.Main;
import mygame.Player;
import mygame.fire.FireManager;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

/**
 * "You died" screen with death-cause subtitle and run stats.
 *
 * Lists the lit fires, plus a few nearest cold ones, each with a name,
 * a distance and its remaining fuel.
 */
public class DeathScreenUI extends UiScreen {

    private enum Stage { EULOGY, CHOOSE, RETURNING }

    private static final ColorRGBA DEATH_SCRIM = new ColorRGBA(0.16f, 0.015f, 0.02f, 0.72f);
    static final String GENERIC_SUBTITLE = "Your journey ends here... for now.";
    static final String STALKER_SUBTITLE =
            "The last thing you notice is how it moves — like something that once walked upright, by firelight, and remembers neither.";
    static final String STALKER_ONCE_ID = "stalker-death-screen";
    static final String WOLF_SUBTITLE =
            "The pack watched you long before you watched it.";
    static final String WOLF_ONCE_ID = "wolf-death-screen";
    static final String NOTHING_BURNING = "EVERY FIRE HAS GONE OUT.";
    static final String WAKE_ELSEWHERE = "WAKE SOMEWHERE ELSE";

    /** How often a watching screen re-checks the fire list. */
    private static final float POLL_INTERVAL = 0.5f;

    /** Cold entries shown below the lit ones. */
    private static final int COLD_SHOWN = 3;

    /** Vertical space for one wake-point row, button plus breathing room. */
    private static final float ROW_PITCH = 56f;

    /** Clickable height of one wake-point row. */
    private static final float ROW_HEIGHT = 48f;

    private final Main app;
    private final AssetManager assetManager;
    private final Camera cam;
    private String subtitle = GENERIC_SUBTITLE;
    private int currentDayNumber = 1;
    private int bestRunDays = 0;

    private Stage stage = Stage.EULOGY;
    private List<FireManager.Checkpoint> checkpoints = List.of();
    private Vector3f deathPos = new Vector3f();
    private FireManager.HearthKey selected;
    private String notice = "";
    private String returningTo = "";
    /** First visible row of the list. */
    private int scroll;
    private float pollTimer;
    private String signature = "";

    private Supplier<List<FireManager.Checkpoint>> checkpointSource = List::of;
    private Consumer<FireManager.HearthKey> onReturnTo = key -> {};
    private Runnable onWakeSomewhere = () -> {};

    public DeathScreenUI(Node guiNode, AssetManager assetManager, BitmapFont guiFont, Camera cam, Main app) {
        super(guiNode, "DeathScreen");
        this.assetManager = assetManager;
        this.cam = cam;
        this.app = app;
    }

    /** Where the screen reads the live fire list — polled while it watches. */
    public void setCheckpointSource(Supplier<List<FireManager.Checkpoint>> source) {
        // A null source falls back to an empty list, so polling never has to check for null.
        this.checkpointSource = source != null ? source : List::of;
    }

    /** Wiring for the two recovery actions. */
    public void setRespawnHandlers(Consumer<FireManager.HearthKey> onReturnTo,
                                   Runnable onWakeSomewhere) {
        // Null handlers become no-ops, so the buttons can always call them.
        this.onReturnTo = onReturnTo != null ? onReturnTo : key -> {};
        this.onWakeSomewhere = onWakeSomewhere != null ? onWakeSomewhere : () -> {};
    }

    /** Show the screen using the application's current day and best-run record. */
    public void showForCause(Player.DeathCause cause) {
        // The day is shown one-based, so a day count of 0 reads as day 1. It is clamped to at
        // least 1.
        int day = Math.max(1, app.getDayCount() + 1);
        int best = app.getTrialsProgress() != null ? app.getTrialsProgress().getBestRunDays() : 0;
        showForCause(cause, day, best);
    }

    /**
     * Show the screen with the cause-specific subtitle and the best-run tally.
     * {@code currentDayNumber} is the day the player was on; {@code bestRunDays}
     * the furthest run reached. The fire list is read from the checkpoint
     * source; the screen still always offers {@link #WAKE_ELSEWHERE} from an
     * empty list.
     */
    public void showForCause(Player.DeathCause cause, int currentDayNumber, int bestRunDays) {
        // Distances here are measured from the origin, because no death position is given.
        showForCause(cause, currentDayNumber, bestRunDays, checkpointSource.get(),
                new Vector3f());
    }

    /** Show the screen with the world's checkpoints, sorted by distance to {@code deathPos}. */
    public void showForCause(Player.DeathCause cause, int currentDayNumber, int bestRunDays,
                             List<FireManager.Checkpoint> checkpoints, Vector3f deathPos) {
        // The && short-circuits, so claimOnce runs only for a death of the matching cause. A wolf
        // death never consumes the stalker flag. With no lore manager, every such death counts as
        // the first and shows the lore line.
        boolean firstStalkerDeath = cause == Player.DeathCause.STALKER
                && (app.getLoreManager() == null
                || app.getLoreManager().claimOnce(STALKER_ONCE_ID));
        boolean firstWolfDeath = cause == Player.DeathCause.WOLF
                && (app.getLoreManager() == null
                || app.getLoreManager().claimOnce(WOLF_ONCE_ID));
        subtitle = subtitleFor(cause, firstStalkerDeath || firstWolfDeath);
        this.currentDayNumber = Math.max(1, currentDayNumber);
        this.bestRunDays = Math.max(0, bestRunDays);
        this.checkpoints = checkpoints != null ? checkpoints : List.of();
        // This is a copy, so a caller that later moves its vector does not shift the belongings
        // readout or the row distances.
        this.deathPos = deathPos != null ? deathPos.clone() : new Vector3f();
        stage = Stage.EULOGY;
        selected = null;
        notice = "";
        scroll = 0;
        pollTimer = 0f;
        // Seeding the signature from the list just shown means the first poll rebuilds only on a
        // real change.
        signature = listSignature(this.checkpoints);
        show();
    }

    /**
     * Pick the cause-specific subtitle.
     *
     * <p>The lore line for a cause is shown only when
     * {@code firstClaimedDeath} is set; otherwise the generic text is used.
     * Pure.
     */
    static String subtitleFor(Player.DeathCause cause, boolean firstClaimedDeath) {
        if (firstClaimedDeath) {
            if (cause == Player.DeathCause.STALKER) return STALKER_SUBTITLE;
            if (cause == Player.DeathCause.WOLF) return WOLF_SUBTITLE;
        }
        return GENERIC_SUBTITLE;
    }

    /**
     * Label of the screen's primary button, by what the world still
     * holds: no lit fire means waking elsewhere, one lit fire names it,
     * several route through the list. Pure.
     */
    static String primaryActionLabel(int litCount, String soleName) {
        // Zero or negative counts both mean no lit fire.
        if (litCount <= 0) return WAKE_ELSEWHERE;
        if (litCount == 1) {
            return "RETURN TO " + (soleName == null || soleName.isBlank()
                    ? "YOUR FIRE" : soleName.toUpperCase());
        }
        return "CHOOSE A FIRE";
    }

    /**
     * The dim half of a wake-point row: fuel as M:SS countdown, or COLD.
     */
    static String fuelText(boolean lit, float fuelSeconds) {
        if (!lit) return "COLD";
        // Rounded and floored at zero: 125.6 s becomes 126, which reads "2:06 LEFT". Negative fuel
        // reads "0:00 LEFT".
        int total = Math.max(0, Math.round(fuelSeconds));
        return String.format("%d:%02d LEFT", total / 60, total % 60);
    }

    /**
     * A wake-point row: name, distance, fuel.
     */
    static String rowLabel(FireManager.Checkpoint c, Vector3f from) {
        String name = c.name() == null || c.name().isBlank() ? "UNNAMED" : c.name();
        // Only horizontal (X/Z) distance counts; height is ignored. An offset of 3 and 4 shows
        // "5m".
        int metres = Math.round((float) Math.hypot(
                c.centerX() - from.x, c.centerZ() - from.z));
        return name + "   ·   " + metres + "m   ·   " + fuelText(c.lit(), c.fuelSeconds());
    }

    /**
     * Change signature for the watch poll — key, lit, name and whole-minutes
     * of fuel per fire, so a dousing or a spent fuel shows on the next
     * poll instead of leaving a dead choice clickable.
     */
    static String listSignature(List<FireManager.Checkpoint> list) {
        StringBuilder sb = new StringBuilder();
        for (FireManager.Checkpoint c : list) {
            // Fuel is bucketed to whole minutes, so the seconds ticking down do not force a
            // rebuild every poll. A fire at 125 s and one at 119 s differ (2 vs 1). An empty list
            // gives "".
            sb.append(c.key().x()).append(',').append(c.key().y()).append(',')
                    .append(c.key().z()).append(':')
                    .append(c.lit() ? 1 : 0).append(':')
                    .append(c.name() == null ? 0 : c.name().hashCode()).append(':')
                    .append(Math.round(c.fuelSeconds()) / 60).append(';');
        }
        return sb.toString();
    }

    /**
     * The order of the list: lit fires nearest first (all of them — the
     * list pages instead of dropping entries), then the {@link #COLD_SHOWN}
     * nearest cold ones. Pure.
     */
    static List<FireManager.Checkpoint> orderRows(List<FireManager.Checkpoint> all,
                                                  Vector3f from) {
        // This uses the same X/Z metric as rowLabel, so the order matches the distances shown.
        Comparator<FireManager.Checkpoint> byDistance =
                Comparator.comparingDouble(c -> Math.hypot(
                        c.centerX() - from.x, c.centerZ() - from.z));
        // This is copied into an ArrayList because Stream.toList() is unmodifiable and the list is
        // sorted below.
        List<FireManager.Checkpoint> lit = new ArrayList<>(all.stream()
                .filter(FireManager.Checkpoint::lit).toList());
        List<FireManager.Checkpoint> cold = new ArrayList<>(all.stream()
                .filter(c -> !c.lit()).toList());
        lit.sort(byDistance);
        cold.sort(byDistance);
        List<FireManager.Checkpoint> out = new ArrayList<>(lit);
        // The min covers fewer than COLD_SHOWN cold fires, including none.
        out.addAll(cold.subList(0, Math.min(COLD_SHOWN, cold.size())));
        return out;
    }

    private List<FireManager.Checkpoint> litOnly() {
        return checkpoints.stream().filter(FireManager.Checkpoint::lit).toList();
    }

    @Override
    public void update(float tpf) {
        // Polling stops once a return is committed, so the waiting layout is not replaced.
        if (!isVisible() || stage == Stage.RETURNING) return;
        // Re-read the fire list periodically and rebuild only when it changed.
        pollTimer += tpf;
        // At 60 fps, about 30 frames pass between polls.
        if (pollTimer < POLL_INTERVAL) return;
        pollTimer = 0f;
        List<FireManager.Checkpoint> fresh = checkpointSource.get();
        String next = listSignature(fresh);
        // An unchanged list skips the rebuild entirely, including the scene-graph churn.
        if (next.equals(signature)) return;
        checkpoints = fresh;
        signature = next;
        // The choice is only real for the fire still standing.
        if (selected != null && litOnly().stream()
                .noneMatch(c -> c.key().equals(selected))) {
            selected = null;
            notice = "That fire went out.";
        }
        // Every fire went out while choosing: fall back to the eulogy.
        if (stage == Stage.CHOOSE && litOnly().isEmpty()) stage = Stage.EULOGY;
        relayout();
    }

    /**
     * Scroll the list while choosing. No-op outside the chooser.
     *
     * @param rows positive = down the list
     */
    public void scrollBy(int rows) {
        if (stage != Stage.CHOOSE) return;
        // The highest first row is rows minus visible. With 7 rows and 4 visible, scroll stays in
        // 0..4.
        int max = Math.max(0, orderRows(checkpoints, deathPos).size() - visibleRows());
        int next = Math.max(0, Math.min(max, scroll + rows));
        if (next != scroll) {
            scroll = next;
            relayout();
        }
    }

    private int visibleRows() {
        // With a 260 px card, (260 - 16) / 56 = 4.36, so 4 rows. At least one row shows even on
        // tiny screens.
        return Math.max(1, (int) ((cardHeight() - 16f) / ROW_PITCH));
    }

    private float cardHeight() {
        // The card is 34% of screen height, capped at 260. At 1080 px it hits the cap; at 600 px
        // it is 204 px.
        return Math.min(cam.getHeight() * 0.34f, 260f);
    }

    @Override
    public void relayout() {
        // Each layout rebuilds from nothing. Clearing buttons keeps handlers from the old layout
        // from staying clickable.
        root.detachAllChildren();
        buttons.clear();

        float w = cam.getWidth();
        float h = cam.getHeight();

        Geometry scrim = UiStyle.solidQuad(assetManager, DEATH_SCRIM, "DeathScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        BitmapText title = UiStyle.text(assetManager, "YOU DIED", new ColorRGBA(0.92f, 0.25f, 0.22f, 1f), h * 0.11f);
        title.setLocalTranslation((w - title.getLineWidth()) / 2f, h * 0.66f, 1f);
        root.attachChild(title);

        // The returning view shows only the title and the wait line, with no stats or buttons.
        if (stage == Stage.RETURNING) {
            layoutReturning(w, h);
            return;
        }

        if (stage == Stage.CHOOSE) {
            layoutChoose(w, h);
            return;
        }

        BitmapText sub = UiStyle.text(assetManager, displaySubtitle(subtitle), UiStyle.TEXT_DIM, h * 0.028f);
        sub.setLocalTranslation((w - sub.getLineWidth()) / 2f, h * 0.53f, 1f);
        root.attachChild(sub);

        BitmapText run = UiStyle.text(assetManager, runStatsText(currentDayNumber, bestRunDays),
                UiStyle.ACCENT, h * 0.025f);
        run.setLocalTranslation((w - run.getLineWidth()) / 2f, h * 0.48f, 1f);
        root.attachChild(run);

        layoutEulogy(w, h);

        BitmapText belongings = UiStyle.text(assetManager,
                "Belongings: X " + (int) Math.floor(deathPos.x)
                        + "  Y " + (int) Math.floor(deathPos.y)
                        + "  Z " + (int) Math.floor(deathPos.z)
                        + "  — press E to recover",
                UiStyle.TEXT_DIM, h * 0.022f);
        belongings.setLocalTranslation((w - belongings.getLineWidth()) / 2f, h * 0.16f, 1f);
        root.attachChild(belongings);
    }

    private void layoutEulogy(float w, float h) {
        // This is a snapshot for this layout. The button handlers below act on it, and
        // chooseAndReturn re-checks against the current list.
        List<FireManager.Checkpoint> lit = litOnly();

        if (lit.isEmpty()) {
            BitmapText gone = UiStyle.text(assetManager,
                    NOTHING_BURNING, UiStyle.DANGER_TEXT, h * 0.026f);
            gone.setLocalTranslation((w - gone.getLineWidth()) / 2f, h * 0.385f, 1f);
            root.attachChild(gone);
        }

        if (!notice.isEmpty()) {
            BitmapText n = UiStyle.text(assetManager, notice, UiStyle.DANGER_TEXT, h * 0.022f);
            n.setLocalTranslation((w - n.getLineWidth()) / 2f, h * 0.30f, 1f);
            root.attachChild(n);
        }

        float btnW = Math.min(300f, w * 0.5f);
        float btnH = 48f;
        float btnY = h * 0.34f;
        String label = primaryActionLabel(lit.size(),
                lit.isEmpty() ? null : lit.get(0).name());
        UiButton primary = new UiButton(assetManager, label, UiButton.Kind.PRIMARY,
                () -> {
                    if (lit.isEmpty()) {
                        onWakeSomewhere.run();
                    } else if (lit.size() == 1) {
                        // With a single lit fire, the chooser is skipped and the return begins
                        // directly.
                        chooseAndReturn(lit.get(0).key());
                    } else {
                        stage = Stage.CHOOSE;
                        notice = "";
                        relayout();
                    }
                });
        primary.setBounds((w - btnW) / 2f, btnY, btnW, btnH, 19f);
        primary.setLayer(2f);
        root.attachChild(primary);
        buttons.add(primary);

        // With fire to return to, waking elsewhere stays a separate option.
        if (!lit.isEmpty()) {
            UiButton elsewhere = new UiButton(assetManager, WAKE_ELSEWHERE, UiButton.Kind.NORMAL,
                    onWakeSomewhere);
            elsewhere.setBounds((w - btnW) / 2f, btnY - 58f, btnW, 40f, 15f);
            elsewhere.setLayer(2f);
            root.attachChild(elsewhere);
            buttons.add(elsewhere);
        }
    }

    private void layoutChoose(float w, float h) {
        BitmapText ask = UiStyle.text(assetManager, "WHERE WILL YOU WAKE?",
                UiStyle.ACCENT, h * 0.028f);
        ask.setLocalTranslation((w - ask.getLineWidth()) / 2f, h * 0.53f, 1f);
        root.attachChild(ask);

        float cardW = Math.min(560f, w * 0.75f);
        float cardH = cardHeight();
        float cardX = (w - cardW) / 2f;
        float cardY = h * 0.47f - cardH;

        UiPanel card = new UiPanel(assetManager);
        card.setBounds(cardX, cardY, cardW, cardH);
        card.setLayer(1f);
        root.attachChild(card);

        // Every lit fire stays listed, paged, never silently dropped.
        List<FireManager.Checkpoint> rows = orderRows(checkpoints, deathPos);
        int visible = visibleRows();
        // The list may have shrunk since the last scroll, so the offset is clamped again before
        // slicing.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        List<FireManager.Checkpoint> page = rows.subList(scroll,
                Math.min(rows.size(), scroll + visible));

        float rowW = cardW - 24f;
        // Rows fill top-down from the card's upper edge with 8 px padding, then step by ROW_PITCH.
        float y = cardY + cardH - 8f - ROW_HEIGHT;
        for (FireManager.Checkpoint c : page) {
            boolean lit = c.lit();
            UiButton row = new UiButton(assetManager, rowLabel(c, deathPos),
                    lit ? UiButton.Kind.SELECTABLE : UiButton.Kind.DISABLED,
                    lit ? () -> {
                        selected = c.key();
                        notice = "";
                        relayout();
                    } : null);
            row.setBounds(cardX + 12f, y, rowW, ROW_HEIGHT, 15f);
            row.setLayer(2f);
            if (lit) {
                row.setSelected(c.key().equals(selected));
            } else {
                row.setEnabled(false); // kept visible so distance is legible
            }
            root.attachChild(row);
            if (lit) buttons.add(row);
            y -= ROW_PITCH;
        }

        if (!notice.isEmpty()) {
            BitmapText n = UiStyle.text(assetManager, notice, UiStyle.DANGER_TEXT, h * 0.022f);
            n.setLocalTranslation((w - n.getLineWidth()) / 2f, cardY - 30f, 2f);
            root.attachChild(n);
        }

        float gap = 12f;
        float btnW = (cardW - 2f * gap) / 3f;
        // The action buttons sit 62 px below the card but never closer than 20 px to the screen
        // bottom.
        float btnY = Math.max(20f, cardY - 62f);

        UiButton back = new UiButton(assetManager, "BACK", UiButton.Kind.NORMAL, () -> {
            stage = Stage.EULOGY;
            relayout();
        });
        back.setBounds(cardX, btnY, btnW, 42f, 16f);
        back.setLayer(2f);
        root.attachChild(back);
        buttons.add(back);

        UiButton elsewhere = new UiButton(assetManager, "SOMEWHERE ELSE", UiButton.Kind.NORMAL,
                onWakeSomewhere);
        elsewhere.setBounds(cardX + btnW + gap, btnY, btnW, 42f, 14f);
        elsewhere.setLayer(2f);
        root.attachChild(elsewhere);
        buttons.add(elsewhere);

        UiButton go = new UiButton(assetManager, "RETURN", UiButton.Kind.PRIMARY,
                () -> chooseAndReturn(selected));
        go.setBounds(cardX + 2f * (btnW + gap), btnY, btnW, 42f, 16f);
        go.setLayer(2f);
        go.setEnabled(selected != null);
        root.attachChild(go);
        buttons.add(go);
    }

    /** The recovery is in progress — polling stops and the screen holds. */
    private void layoutReturning(float w, float h) {
        BitmapText line = UiStyle.text(assetManager, "RETURNING TO " + returningTo.toUpperCase(),
                UiStyle.ACCENT, h * 0.034f);
        line.setLocalTranslation((w - line.getLineWidth()) / 2f, h * 0.48f, 1f);
        root.attachChild(line);

        BitmapText wait = UiStyle.text(assetManager, "the ground is still coming back",
                UiStyle.TEXT_DIM, h * 0.024f);
        wait.setLocalTranslation((w - wait.getLineWidth()) / 2f, h * 0.40f, 1f);
        root.attachChild(wait);
    }

    /** The one commit step of the chooser — also guards a fire that died at-click. */
    private void chooseAndReturn(FireManager.HearthKey key) {
        // With nothing selected, the commit is a no-op.
        if (key == null) return;
        FireManager.Checkpoint still = litOnly().stream()
                .filter(c -> c.key().equals(key)).findFirst().orElse(null);
        // The fire went out between the last poll and the click. The selection is dropped instead
        // of returning to a dead fire.
        if (still == null) {
            selected = null;
            notice = "That fire went out.";
            relayout();
            return;
        }
        // The screen enters RETURNING before the handler runs, so polling is already stopped by
        // the time onReturnTo acts.
        beginReturning(still.name());
        onReturnTo.accept(key);
    }

    /** Enter the waiting state for the named fire. */
    public void beginReturning(String name) {
        // A blank or null name falls back to "your fire", which is upper-cased for display.
        returningTo = name == null || name.isBlank() ? "your fire" : name;
        stage = Stage.RETURNING;
        // While the screen is hidden, only the state changes and nothing is drawn.
        if (isVisible()) relayout();
    }

    private static String displaySubtitle(String text) {
        if (STALKER_SUBTITLE.equals(text)) {
            // Only the long stalker line is wrapped, breaking after its dash onto a second line.
            return text.replace(" — ", " —\n");
        }
        return text;
    }

    static String runStatsText(int currentDayNumber, int bestRunDays) {
        int day = Math.max(1, currentDayNumber);
        int best = Math.max(0, bestRunDays);
        // The day word agrees in number: 1 gives "1 DAY", while 0 or 2 give "DAYS".
        return "DIED ON DAY " + day + "    BEST RUN: " + best + (best == 1 ? " DAY" : " DAYS");
    }
}
