/*
 * Draws one full-screen modal panel with three views that share the same root node, button list
 * and page counter: the notes journal, the Trials progress list and the Ember Log. The notes
 * journal lists every note, or in book mode only notes already read. The public open methods set
 * the mode and reset the page to zero. They then rebuild in place if the screen is visible, or
 * show it otherwise, and free the mouse cursor; hide captures it again. Each rebuild drops all
 * children and buttons, then lays out a scrim, a centred card, the rows of the current page, pager
 * controls and CLOSE. Pager buttons change the page field and call relayout again.
 */
package mygame.interfaces;

import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;

import java.util.List;

import mygame.Main;
import mygame.lore.EmberLog;
import mygame.lore.NoteRegistry;
import mygame.trials.TrialsProgress;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;

public class JournalUI extends UiScreen {

    /**
     * Upper bound on note rows per journal page; the real count can be lower on short screens (see
     * layoutJournal).
     */
    private static final int PER_PAGE = 5;
    private static final int TRIALS_PER_PAGE = 6;
    private static final int EMBERS_PER_PAGE = 4;
    /**
     * Wrap width, in characters, for Ember Log entry text, passed to NoteUI.wrap.
     */
    private static final int EMBERS_WRAP = 58;
    /**
     * Lines beyond this count of a wrapped ember entry are not drawn.
     */
    private static final int EMBERS_MAX_LINES = 5;
    private final Main app;
    /**
     * True when the journal shows only read notes (field book); kept across mode switches so
     * returning from the Ember Log reopens the same variant.
     */
    private boolean bookView;

    private enum Mode { JOURNAL, TRIALS, EMBERS }

    /**
     * Zero-based page index shared by all three modes; openMode resets it, and each layout clamps
     * it to that mode's page count.
     */
    private int page = 0;
    private Mode mode = Mode.JOURNAL;

    public JournalUI(Main app) {
        super(app.getGuiNode(), "JournalUI");
        this.app = app;
    }

    /** Open the journal with every note listed; frees the cursor. */
    public void open() {
        // Set before openMode so the first layout already uses the full-list variant.
        bookView = false;
        openMode(Mode.JOURNAL);
    }

    /** Open the field book: only notes already read. */
    public void openBook() {
        bookView = true;
        openMode(Mode.JOURNAL);
    }

    private void returnToPages() {
        // Goes back through the public openers, so the journal starts again at page 0 in the
        // remembered variant.
        if (bookView) openBook();
        else open();
    }

    /** Open the Trials view in the same panel. */
    public void openTrials() {
        openMode(Mode.TRIALS);
    }

    /** Open the Ember Log and mark its entries read. */
    public void openEmbers() {
        // Marked read before the view opens, so the unread counter on the journal's EMBERS button
        // reads zero after returning.
        if (app.getLoreManager() != null) app.getLoreManager().emberLog().markRead();
        openMode(Mode.EMBERS);
    }

    private void openMode(Mode m) {
        // The page is reset on every mode switch, since page counts differ between views.
        mode = m;
        page = 0;
        // An already visible screen is rebuilt in place to switch views inside the same panel; a
        // hidden one goes through show().
        if (isVisible()) relayout(); else show();
        app.setMouseCaptured(false);
    }

    @Override
    public void hide() {
        // Remembered before super.hide(), so the cursor is captured only when the screen was
        // really open; hiding an already hidden screen leaves the mouse alone.
        boolean was = isVisible();
        super.hide();
        if (was) app.setMouseCaptured(true);
    }

    @Override
    public void relayout() {
        // Everything is rebuilt from scratch, so nothing from the previous mode or page stays
        // attached or listed in buttons.
        root.detachAllChildren();
        buttons.clear();
        switch (mode) {
            case TRIALS -> layoutTrials();
            case EMBERS -> layoutEmbers();
            default -> layoutJournal();
        }
    }

    private void layoutJournal() {
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        // The scrim is a quad stretched to the full camera size behind the card.
        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "JournalScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        // The card is 520 px wide, or 85% of the width on narrow screens, and at most 460 px tall,
        // centred on screen.
        float cw = Math.min(520f, w * 0.85f);
        float ch = Math.min(h * 0.85f, 460f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        // Layer values order drawing: scrim lowest, card at 1, row backgrounds and labels at 2,
        // row text and corner buttons at 3.
        card.setLayer(1f);
        root.attachChild(card);

        BitmapText title = UiStyle.displayText(app.getAssetManager(),
                bookView ? "FIELD JOURNAL" : "JOURNAL", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + 24, cy + ch - 18, 2f);
        root.attachChild(title);

        // Embers counter + its door. The corner button is highlighted while
        // there are unread entries.
        int embers = app.getLoreManager() == null
                ? 0 : app.getLoreManager().emberLog().unreadCount();
        UiButton emberDoor = new UiButton(app.getAssetManager(),
                embers > 0 ? "EMBERS (" + embers + ")" : "EMBERS",
                embers > 0 ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL,
                this::openEmbers);
        // Pinned to the card's top-right corner, 24 px inside the edge.
        emberDoor.setBounds(cx + cw - 24 - 132, cy + ch - 48, 132, 30, 13f);
        emberDoor.setLayer(3f);
        root.attachChild(emberDoor);
        buttons.add(emberDoor);

        // Notes list: found pages get a READ button; missing ones a hint.
        List<NoteRegistry.Note> pages = NoteRegistry.allNotes();
        // In book mode only notes the registry reports as read are kept, so every row shown there
        // is a found page.
        if (bookView) {
            pages = pages.stream()
                    .filter(n -> app.getNoteRegistry().isRead(n.id))
                    .toList();
        }
        // The empty-book hint is drawn only in book mode; the full list always has entries to
        // show.
        if (bookView && pages.isEmpty()) {
            BitmapText empty = UiStyle.text(app.getAssetManager(),
                    "Your book is ready. Find and read notes, or carry loose\n"
                            + "pages and open this book to file them. Ember history\n"
                            + "is collected automatically.", UiStyle.TEXT, 14f);
            empty.setLocalTranslation(cx + 26, cy + ch - 86, 3f);
            root.attachChild(empty);
        }
        float cardTop = cy + ch - 64;
        float rowH = 64f;
        // Rows that fit between header and pager, capped at PER_PAGE and never below 1; e.g. ch =
        // 460 gives (460 - 130) / 64 = 5 rows, ch = 340 gives 3.
        int perPage = Math.max(1, Math.min(PER_PAGE, (int) ((ch - 130) / rowH)));
        // Ceiling division with at least one page: 12 notes at 5 per page give (12 + 4) / 5 = 3
        // pages; an empty list still gives 1.
        int pageCount = Math.max(1, (pages.size() + perPage - 1) / perPage);
        // Pulls page back if the list shrank or the screen got shorter since the last layout.
        page = Math.min(page, pageCount - 1);
        NoteRegistry registry = app.getNoteRegistry();
        float y = cardTop;
        // Loop bounds cover only the current page's slice; the last page may be partial.
        for (int i = page * perPage; i < Math.min(pages.size(), (page + 1) * perPage); i++) {
            NoteRegistry.Note note = pages.get(i);
            // A null registry makes every note show as missing.
            boolean found = registry != null && registry.isRead(note.id);
            Geometry rowBg = UiStyle.solidQuad(
                    app.getAssetManager(), UiStyle.PANEL_SOFT, "JournalRow");
            rowBg.setLocalScale(cw - 48, rowH - 8, 1f);
            // Each row's background sits 8 px shorter than the 64 px step, leaving a gap between
            // rows.
            rowBg.setLocalTranslation(cx + 24, y - (rowH - 8), 2f);
            root.attachChild(rowBg);

            if (found) {
                BitmapText nameText = UiStyle.text(
                        app.getAssetManager(), note.title, UiStyle.TEXT, 16f);
                nameText.setLocalTranslation(cx + 38, y - 8, 3f);
                root.attachChild(nameText);
                // Copied into an effectively final local so the lambda can capture this row's
                // note.
                NoteRegistry.Note toOpen = note;
                UiButton read = new UiButton(app.getAssetManager(), "READ",
                        UiButton.Kind.PRIMARY, () -> {
                    // hide() runs first and recaptures the cursor; NoteUI.open then frees it
                    // again, so the order leaves the mouse released.
                    hide();
                    app.getNoteUI().open(toOpen);
                });
                read.setBounds(cx + cw - 24 - 92, y - 46, 80, 30, 13f);
                read.setLayer(3f);
                root.attachChild(read);
                buttons.add(read);
            } else {
                BitmapText name = UiStyle.text(
                        app.getAssetManager(), "missing page", UiStyle.TEXT_DIM, 16f);
                name.setLocalTranslation(cx + 38, y - 8, 3f);
                root.attachChild(name);
                BitmapText hint = UiStyle.text(app.getAssetManager(),
                        "found near " + note.locationHint, UiStyle.TEXT_DIM, 13f);
                hint.setLocalTranslation(cx + 38, y - 32, 3f);
                root.attachChild(hint);
            }
            // Rows stack downward from the card top in fixed steps.
            y -= rowH;
        }

        // Pager: page count always, PREV/NEXT only where those pages exist.
        BitmapText pageText = UiStyle.text(app.getAssetManager(),
                (page + 1) + " / " + pageCount, UiStyle.TEXT_DIM, 14f);
        pageText.setLocalTranslation(cx + cw / 2f - pageText.getLineWidth() / 2f,
                cy + 40, 2f);
        root.attachChild(pageText);
        // PREV is created only when page > 0 and NEXT only before the last page, so neither can
        // move page out of range.
        if (page > 0) {
            UiButton prev = new UiButton(app.getAssetManager(), "PREV",
                    UiButton.Kind.NORMAL, () -> { page--; relayout(); });
            prev.setBounds(cx + 24, cy + 14, 90, 36, 14f);
            prev.setLayer(2f);
            root.attachChild(prev);
            buttons.add(prev);
        }
        if (page < pageCount - 1) {
            UiButton next = new UiButton(app.getAssetManager(), "NEXT",
                    UiButton.Kind.NORMAL, () -> { page++; relayout(); });
            next.setBounds(cx + 124, cy + 14, 90, 36, 14f);
            next.setLayer(2f);
            root.attachChild(next);
            buttons.add(next);
        }

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE",
                UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24 - 120, cy + 14, 120, 36, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }

    /** The Trials section: trials grouped under their arc headers, with
     *  status and any unclaimed reward. Read-only. */
    private void layoutTrials() {
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "TrialsScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        float cw = Math.min(600f, w * 0.90f);
        float ch = Math.min(h * 0.88f, 460f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);
        BitmapText title = UiStyle.displayText(app.getAssetManager(), "TRIALS", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + 24, cy + ch - 18, 2f);
        root.attachChild(title);

        TrialsProgress progress = app.getTrialsProgress();
        int readCount = app.getNoteRegistry() != null
                ? app.getNoteRegistry().authoredReadCount() : 0;
        // Without a progress object the list is empty and the view shows just the header, a zero
        // count and CLOSE.
        List<TrialsProgress.TrialSnapshot> rows = progress != null
                ? progress.snapshots(readCount) : List.of();
        long earned = rows.stream().filter(TrialsProgress.TrialSnapshot::complete).count();
        BitmapText summary = UiStyle.text(app.getAssetManager(),
                earned + " / " + TrialsProgress.unlockableCount() + " COMPLETE",
                UiStyle.ACCENT, 13f);
        summary.setLocalTranslation(cx + cw - 24 - summary.getLineWidth(), cy + ch - 18, 2f);
        root.attachChild(summary);

        // Trials use a fixed six rows per page; 13 trials give (13 + 5) / 6 = 3 pages.
        int pages = Math.max(1, (rows.size() + TRIALS_PER_PAGE - 1) / TRIALS_PER_PAGE);
        // Clamped on both sides here because page is shared with the other views.
        page = Math.min(Math.max(0, page), pages - 1);
        List<TrialsProgress.TrialSnapshot> shown = rows.subList(
                page * TRIALS_PER_PAGE,
                Math.min(rows.size(), (page + 1) * TRIALS_PER_PAGE));

        // Row step fills the space left after header and pager, kept between 38 and 64 px; ch =
        // 460 gives 340 / 6 ≈ 56.7, ch = 352 gives ≈ 38.7.
        float rowStep = Math.min(64f, Math.max(38f,
                (ch - 120f) / TRIALS_PER_PAGE));
        // Background height is the step minus a 4 px gap, capped at 56 px; a 56.7 step gives about
        // 52.7.
        float rowH = Math.min(56f, rowStep - 4f);
        // The detail line is drawn only when rows are at least 52 px apart: the 56.7 case above
        // shows it, the 38.7 case does not, and the name moves down to 13 px to sit centred.
        boolean twoLines = rowStep >= 52f;
        float topY = cy + ch - 62f;
        TrialsProgress.Arc lastArc = null;
        float y = topY;
        for (TrialsProgress.TrialSnapshot row : shown) {
            TrialsProgress.Arc arc = row.trial().arc();
            // An arc header is drawn before the first row of each new arc on this page and pushes
            // the rows below it down by 18 px. Rows are assumed to arrive grouped by arc, so each
            // header appears once per run.
            if (arc != lastArc) {
                lastArc = arc;
                BitmapText arcHeader = UiStyle.text(app.getAssetManager(),
                        arc.title(), UiStyle.ACCENT, 12f);
                arcHeader.setLocalTranslation(cx + 30, y - 2, 3f);
                root.attachChild(arcHeader);
                y -= 18f;
            }
            Geometry rowBg = UiStyle.solidQuad(
                    app.getAssetManager(), UiStyle.PANEL_SOFT, "TrialRow");
            rowBg.setLocalScale(cw - 48, rowH, 1f);
            rowBg.setLocalTranslation(cx + 24, y - rowH, 2f);
            root.attachChild(rowBg);

            // Colour priority: locked greys the name out before complete is checked, then complete
            // uses the accent colour.
            com.jme3.math.ColorRGBA nameColor = row.locked() ? UiStyle.TEXT_DISABLED
                    : row.complete() ? UiStyle.ACCENT : UiStyle.TEXT;
            BitmapText name = UiStyle.text(app.getAssetManager(), row.title(), nameColor, 15f);
            name.setLocalTranslation(cx + 38, y - (twoLines ? 8 : 13), 3f);
            root.attachChild(name);
            if (twoLines) {
                BitmapText detail = UiStyle.text(app.getAssetManager(), row.detail(),
                        row.locked() ? UiStyle.TEXT_DISABLED : UiStyle.TEXT_DIM, 12f);
                detail.setLocalTranslation(cx + 38, y - 32, 3f);
                root.attachChild(detail);
            }
            com.jme3.math.ColorRGBA statusColor = row.locked() ? UiStyle.TEXT_DISABLED
                    : row.complete() ? UiStyle.ACCENT : UiStyle.TEXT_DIM;
            BitmapText status = UiStyle.text(app.getAssetManager(), row.status(), statusColor, 13f);
            // Right-aligned by subtracting the rendered width from the card's inner right edge.
            status.setLocalTranslation(cx + cw - 38 - status.getLineWidth(),
                    y - (twoLines ? 9 : 14), 3f);
            root.attachChild(status);
            TrialsProgress.Reward reward = row.trial().reward();
            // A reward is shown only for open trials: not complete, not locked, and with a
            // non-empty reward.
            if (!row.complete() && !row.locked() && !reward.isEmpty()) {
                // Coins win over items, items over titles: 50 coins reads "+50c", an item with
                // amount 3 reads "+3", anything else reads "TITLE".
                String rewardText = reward.coins() > 0 ? "+" + reward.coins() + "c"
                        : reward.itemId() != null ? "+" + reward.itemAmount() : "TITLE";
                BitmapText rewardLabel = UiStyle.text(app.getAssetManager(),
                        rewardText, UiStyle.TEXT_DIM, 12f);
                rewardLabel.setLocalTranslation(cx + cw - 38 - rewardLabel.getLineWidth(),
                        y - (twoLines ? 30 : 30), 3f);
                root.attachChild(rewardLabel);
            }
            y -= rowStep;
        }

        if (pages > 1) {
            // Both pager buttons always appear when there is more than one page; at either end the
            // button gets a null action instead of a page change.
            UiButton prevTrial = new UiButton(app.getAssetManager(), "< PREV",
                    UiButton.Kind.NORMAL, page > 0 ? () -> { page--; relayout(); } : null);
            prevTrial.setBounds(cx + 24, cy + 16, 96, 38, 14f);
            prevTrial.setLayer(2f);
            root.attachChild(prevTrial);
            buttons.add(prevTrial);
            BitmapText pageText = UiStyle.text(app.getAssetManager(),
                    (page + 1) + " / " + pages, UiStyle.TEXT_DIM, 14f);
            // The page label sits between the two buttons: 96 px for PREV plus a 14 px gap.
            pageText.setLocalTranslation(cx + 24 + 96 + 14, cy + 16 + 26, 2f);
            root.attachChild(pageText);
            UiButton nextTrial = new UiButton(app.getAssetManager(), "NEXT >",
                    UiButton.Kind.NORMAL, page < pages - 1 ? () -> { page++; relayout(); } : null);
            nextTrial.setBounds(cx + 24 + 96 + 62, cy + 16, 96, 38, 14f);
            nextTrial.setLayer(2f);
            root.attachChild(nextTrial);
            buttons.add(nextTrial);
        }

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE",
                UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24 - 120, cy + 14, 120, 36, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }

    /** The Ember Log: newest first, wrapped like notes. Critical entries
     *  are drawn in the danger colour. */
    private void layoutEmbers() {
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        Geometry scrim = UiStyle.solidQuad(app.getAssetManager(), UiStyle.SCRIM, "EmbersScrim");
        scrim.setLocalScale(w, h, 1f);
        root.attachChild(scrim);

        float cw = Math.min(640f, w * 0.90f);
        float ch = Math.min(h * 0.88f, 560f);
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;
        UiPanel card = new UiPanel(app.getAssetManager());
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(1f);
        root.attachChild(card);

        // A missing lore manager gives an empty list, which shows the "not spoken yet" line.
        EmberLog log = app.getLoreManager() == null ? null : app.getLoreManager().emberLog();
        List<EmberLog.Entry> rows = log == null ? List.of() : log.newestFirst();

        BitmapText title = UiStyle.displayText(app.getAssetManager(),
                "EMBER LINES", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + 24, cy + ch - 18, 2f);
        root.attachChild(title);

        // Sits in the same corner as the journal's EMBERS button, so the two act as a toggle
        // between views.
        UiButton back = new UiButton(app.getAssetManager(), "JOURNAL",
                UiButton.Kind.NORMAL, this::returnToPages);
        back.setBounds(cx + cw - 24 - 132, cy + ch - 48, 132, 30, 13f);
        back.setLayer(3f);
        root.attachChild(back);
        buttons.add(back);

        if (rows.isEmpty()) {
            BitmapText empty = UiStyle.text(app.getAssetManager(),
                    "The fire has not spoken yet.", UiStyle.TEXT_DIM, 14f);
            empty.setLocalTranslation(cx + 38, cy + ch / 2f, 3f);
            root.attachChild(empty);
        } else {
            BitmapText summary = UiStyle.text(app.getAssetManager(),
                    rows.size() + " REMEMBERED", UiStyle.ACCENT, 13f);
            // Placed 140 px left of the card's right inset so it clears the JOURNAL button to its
            // right.
            summary.setLocalTranslation(
                    cx + cw - 24 - 140 - summary.getLineWidth(), cy + ch - 22, 2f);
            root.attachChild(summary);
        }

        int pages = Math.max(1, (rows.size() + EMBERS_PER_PAGE - 1) / EMBERS_PER_PAGE);
        page = Math.min(Math.max(0, page), pages - 1);
        List<EmberLog.Entry> shown = rows.subList(
                page * EMBERS_PER_PAGE,
                Math.min(rows.size(), (page + 1) * EMBERS_PER_PAGE));

        // Equal rows fill the card between header and pager: ch = 560 gives (560 - 120) / 4 = 110
        // px per step and 102 px per background. Five 17 px lines starting 12 px down end about 80
        // px below the row top.
        float rowStep = (ch - 120f) / EMBERS_PER_PAGE;
        float rowH = rowStep - 8f;
        float y = cy + ch - 62f;
        for (EmberLog.Entry entry : shown) {
            Geometry rowBg = UiStyle.solidQuad(
                    app.getAssetManager(), UiStyle.PANEL_SOFT, "EmberRow");
            rowBg.setLocalScale(cw - 48, rowH, 1f);
            rowBg.setLocalTranslation(cx + 24, y - rowH, 2f);
            root.attachChild(rowBg);

            com.jme3.math.ColorRGBA ink = entry.critical
                    ? UiStyle.DANGER_TEXT : UiStyle.TEXT;
            List<String> lines = NoteUI.wrap(entry.text, EMBERS_WRAP);
            float lineY = y - 12f;
            // Stops at whichever comes first, the wrapped line count or EMBERS_MAX_LINES.
            for (int i = 0; i < lines.size() && i < EMBERS_MAX_LINES; i++) {
                BitmapText line = UiStyle.text(app.getAssetManager(),
                        lines.get(i), ink, 13f);
                line.setLocalTranslation(cx + 38, lineY, 3f);
                root.attachChild(line);
                lineY -= 17f;
            }
            // A negative day means no day is shown; otherwise it is shown counted from one, so day
            // 0 reads "DAY 1".
            if (entry.day >= 0) {
                BitmapText when = UiStyle.text(app.getAssetManager(),
                        "DAY " + (entry.day + 1), UiStyle.TEXT_DIM, 12f);
                when.setLocalTranslation(cx + cw - 38 - when.getLineWidth(), y - 12f, 3f);
                root.attachChild(when);
            }
            y -= rowStep;
        }

        if (pages > 1) {
            // Same pager layout and null-at-the-ends rule as the Trials view.
            UiButton prevE = new UiButton(app.getAssetManager(), "< PREV",
                    UiButton.Kind.NORMAL, page > 0 ? () -> { page--; relayout(); } : null);
            prevE.setBounds(cx + 24, cy + 16, 96, 38, 14f);
            prevE.setLayer(2f);
            root.attachChild(prevE);
            buttons.add(prevE);
            BitmapText pageText = UiStyle.text(app.getAssetManager(),
                    (page + 1) + " / " + pages, UiStyle.TEXT_DIM, 14f);
            pageText.setLocalTranslation(cx + 24 + 96 + 14, cy + 16 + 26, 2f);
            root.attachChild(pageText);
            UiButton nextE = new UiButton(app.getAssetManager(), "NEXT >",
                    UiButton.Kind.NORMAL, page < pages - 1 ? () -> { page++; relayout(); } : null);
            nextE.setBounds(cx + 24 + 96 + 62, cy + 16, 96, 38, 14f);
            nextE.setLayer(2f);
            root.attachChild(nextE);
            buttons.add(nextE);
        }

        UiButton close = new UiButton(app.getAssetManager(), "CLOSE",
                UiButton.Kind.NORMAL, this::hide);
        close.setBounds(cx + cw - 24 - 120, cy + 14, 120, 36, 15f);
        close.setLayer(2f);
        root.attachChild(close);
        buttons.add(close);
    }
}
