/*
 * Builds a modal settings card on the GUI node and rebuilds it from scratch through relayout,
 * which detaches every child and recreates all controls from the current GameSettings values.
 * settingsMode selects one of three bodies: a world play-style picker, a paged two-column key
 * remapper, or a two-column grid of steppers and toggle buttons. Most callbacks write a
 * GameSettings field, save, ask Main to apply it, then relayout so the labels show the new value;
 * the volume and FOV steppers update their stored readout text in place instead. Rebinding is
 * two-step: a key button sets capturingAction, then the caller passes the next key code to
 * captureKey, and Esc cancels and raises a flag that consumeEscapeCancel reports once.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.font.Rectangle;
import com.jme3.input.KeyInput;
import com.jme3.scene.Geometry;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import mygame.Main;
import mygame.settings.GameSettings;
import mygame.settings.GraphicsPreset;
import mygame.settings.ShadowQuality;
import mygame.settings.WorldRules;

/**
 * Settings card with three tabs: display / audio / graphics, the paged
 * keybind remapper and the per-world play style. Rebinding is driven by
 * {@link #captureKey(int)}; {@link #consumeEscapeCancel()} reports when Esc
 * cancelled a remap.
 */
public class SettingsUI extends UiScreen {

    /** Geometry of one keybind row; at most 8 rows per column on a page. */
    public static final float ROW_H = 32f;
    /**
     * ROW_PITCH is 40, so each keybind row is 32 high with an 8 gap below it.
     */
    public static final float ROW_GAP = 8f;
    public static final float ROW_PITCH = ROW_H + ROW_GAP;
    /**
     * Upper bound on rows per column; relayout may fit fewer when the card is short.
     */
    public static final int CONTROL_ROWS = 8;

    /** Maximum height of the central card. */
    public static final float CARD_HEIGHT = 600f;

    private final Main app;
    private final AssetManager am;

    /**
     * Starts as a no-op so goBack does not fail if it runs before open has supplied a callback.
     */
    private Runnable onBack = () -> {};

    /** Active tab; survives relayout. */
    private static final int MODE_DISPLAY = 0;
    /**
     * These values index the three tab bodies that relayout chooses between.
     */
    private static final int MODE_CONTROLS = 1;
    private static final int MODE_WORLD = 2;

    /** Clicking a key-button flips this to the action being rebound. null =
     *  not capturing. */
    private String capturingAction = null;
    /** Set by {@link #captureKey(int)} when Esc cancelled a capture; read-and-
     *  cleared by {@link #consumeEscapeCancel()}. */
    private boolean escapeCancelledCapture = false;

    /**
     * Starts at MODE_DISPLAY; open resets neither this nor controlsPage, so the last tab and page
     * are kept between openings.
     */
    private int settingsMode;
    /**
     * Only relayout bounds this from above, clamping it to the last page; the PREVIOUS button is
     * disabled at 0, which keeps it from going below zero.
     */
    private int controlsPage;
    /** Row pitch for the Display/Audio stack, computed in relayout from the
     *  card height. */
    private float settingPitch = 44f;

    /** action name → its rebind button, for label refresh after capture. */
    private final Map<String, UiButton> keyButtons = new LinkedHashMap<>();
    /** Live value readouts for the increment/decrement rows. */
    private BitmapText volumeValue;
    /**
     * Each of these fields is reassigned by buildStepperRow on every rebuild of the Display/Audio
     * body, so it points at the readout most recently built.
     */
    private BitmapText sfxValue;
    private BitmapText fovValue;
    private BitmapText renderDistanceValue;

    /**
     * Registers the screen under the GUI node with the name "SettingsUI"; the asset manager is
     * cached for building quads, text and buttons.
     */
    public SettingsUI(Main app) {
        super(app.getGuiNode(), "SettingsUI");
        this.app = app;
        this.am = app.getAssetManager();
    }

    /**
     * capturingAction is cleared before show, so relayout's cancelCapture finds nothing to
     * restore; that does no harm because every key button is rebuilt anyway.
     */
    public void open(Runnable onBack) {
        this.onBack = onBack;
        capturingAction = null;
        show();                   // triggers relayout()
    }

    @Override
    public void relayout() {
        // This must come first so capturingAction is dropped; a capture left set would refer to a
        // button that the rebuild is about to replace.
        cancelCapture();          // never keep a half-finished rebind after resize/reset
        root.detachAllChildren();
        buttons.clear();
        keyButtons.clear();

        // GUI coordinates start at the bottom-left, so the layout below begins near the card top
        // and moves yCursor downward.
        float w = app.getCamera().getWidth();
        float h = app.getCamera().getHeight();

        // The scrim is a quad scaled to the whole screen at z 20, one layer under the card at 21,
        // and it darkens everything behind the modal.
        Geometry scrim = UiStyle.solidQuad(am, UiStyle.SCRIM, "SettingsScrim");
        scrim.setLocalScale(w, h, 1f);
        scrim.setLocalTranslation(0, 0, 20);
        root.attachChild(scrim);

        // On a 1280x720 window the card is 740 wide (min of 740 and 1177.6) and 600 high (min of
        // 662.4 and 600).
        float cw = Math.min(740f, w * 0.92f);
        float ch = Math.min(h * 0.92f, CARD_HEIGHT);
        // Scale the stacked settings row pitch to the actual card height,
        // clamped to [36, 44].
        settingPitch = Math.max(36f, Math.min(44f, (ch - 215f) / 7f));
        // Centres the card; with the 1280x720 example this gives cx 270 and cy 60.
        float cx = (w - cw) / 2f;
        float cy = (h - ch) / 2f;

        UiPanel card = new UiPanel(am);
        card.setBounds(cx, cy, cw, ch);
        card.setLayer(21);
        root.attachChild(card);

        float pad = 24f;
        // yCursor begins 20 below the card top, and each section subtracts its own height from it.
        float yCursor = cy + ch - 20f;

        // Footer — RESET left, BACK right.
        UiButton reset = new UiButton(am, "RESET DEFAULTS", UiButton.Kind.DANGER, this::resetDefaults);
        // The footer sits 16 above the card bottom, and RESET and BACK span y from cy+16 to cy+54.
        reset.setBounds(cx + pad, cy + 16f, 170f, 38f, 14f);
        reset.setLayer(23);
        root.attachChild(reset); buttons.add(reset);

        UiButton back = new UiButton(am, "BACK", UiButton.Kind.PRIMARY, this::goBack);
        back.setBounds(cx + cw - pad - 150f, cy + 16f, 150f, 38f, 17f);
        back.setLayer(23);
        root.attachChild(back); buttons.add(back);

        // Title row.
        BitmapText title = UiStyle.displayText(am, "SETTINGS", UiStyle.TEXT_DIM, 16f);
        title.setLocalTranslation(cx + pad, yCursor, 22);
        yCursor -= 34f;
        root.attachChild(title);

        // Body tabs. A transient missing-world state must not mutate the tab.
        UiButton displayTab = new UiButton(am, "DISPLAY / AUDIO",
                settingsMode == MODE_DISPLAY ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> {
                    cancelCapture();
                    settingsMode = MODE_DISPLAY;
                    relayout();
                });
        // Splits the inner width into three tabs with two 8-pixel gaps between them; a 740 card
        // gives (740-48-16)/3 ≈ 225.3 per tab.
        float tabWidth = (cw - 2f * pad - 16f) / 3f;
        // Only this tab drops to a 10-point font on narrow cards, because its label is the longest
        // of the three.
        displayTab.setBounds(cx + pad, yCursor - 30f, tabWidth, 32f, cw < 650f ? 10f : 13f);
        displayTab.setLayer(22);
        root.attachChild(displayTab); buttons.add(displayTab);

        UiButton controls = new UiButton(am, "CONTROLS",
                settingsMode == MODE_CONTROLS ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> {
                    // It has no explicit cancelCapture because relayout begins with one.
                    settingsMode = MODE_CONTROLS;
                    relayout();
                });
        controls.setBounds(cx + pad + tabWidth + 8f, yCursor - 30f, tabWidth, 32f, 13f);
        controls.setLayer(22);
        root.attachChild(controls); buttons.add(controls);

        UiButton world = new UiButton(am, "WORLD",
                settingsMode == MODE_WORLD ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> {
                    cancelCapture();
                    settingsMode = MODE_WORLD;
                    relayout();
                });
        world.setBounds(cx + pad + (tabWidth + 8f) * 2f, yCursor - 30f, tabWidth, 32f, 13f);
        world.setLayer(22);
        // The World tab is disabled without an active world, but settingsMode keeps whatever value
        // it has.
        world.setEnabled(app.hasActiveWorld());
        root.attachChild(world); buttons.add(world);
        yCursor -= 58f;

        GameSettings s = GameSettings.get();
        float fullW = cw - 2f * pad;
        float half = (fullW - 16f) / 2f;

        // MODE_WORLD with no active world falls through to the Display/Audio body and leaves
        // settingsMode unchanged, so the World tab comes back once a world exists.
        if (settingsMode == MODE_WORLD && app.hasActiveWorld()) {
            // With ch 600, (600-210)/4 = 97.5 is capped to 78 pixels per play-style row.
            float rowPitch = Math.min(78f, (ch - 210f) / 4f);
            for (WorldRules rules : WorldRules.values()) {
                // Each lambda captures its own rules value; relayout afterwards moves the PRIMARY
                // highlight onto the new choice.
                UiButton pick = new UiButton(am, rules.displayName().toUpperCase(Locale.ROOT),
                        rules == app.getWorldRules() ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL,
                        () -> { app.setWorldPlayStyle(rules.id()); relayout(); });
                pick.setBounds(cx + pad, yCursor - 34f, 145f, 34f, 14f);
                pick.setLayer(22);
                root.attachChild(pick); buttons.add(pick);
                BitmapText description = UiStyle.text(am, rules.description(), UiStyle.TEXT, 14f);
                // The wrap box leaves room for the 145-wide button plus a 20 gap and allows about
                // 54 pixels of wrapped text.
                description.setBox(new Rectangle(0, 0, cw - 2f * pad - 165f, 54f));
                description.setLocalTranslation(cx + pad + 165f, yCursor - 2f, 22);
                root.attachChild(description);
                yCursor -= rowPitch;
            }
            BitmapText note = UiStyle.text(am,
                    "Changes apply to this world. The season calendar stays the same.",
                    UiStyle.TEXT_DIM, 13f);
            note.setLocalTranslation(cx + pad, yCursor - 8f, 22);
            root.attachChild(note);
            // Returning here keeps the controls and Display/Audio bodies from being drawn over the
            // world picker.
            return;
        }

        if (settingsMode == MODE_CONTROLS) {
            BitmapText remapHeader = UiStyle.text(am, "REMAP A KEY", UiStyle.ACCENT, 14f);
            remapHeader.setLocalTranslation(cx + pad, yCursor, 22);
            root.attachChild(remapHeader);

            yCursor -= 12f;

            // Two-column keymap, paged so the rows stay above the footer.
            String[] actions = GameSettings.BINDABLE_ACTIONS;
            float colGap = 16f;
            float colWidth = (fullW - colGap) / 2f;
            float keyWidth = colWidth < 300f ? 84f : 108f;
            float footerReserve = 100f;
            // For 1280x720 yCursor is 536 at this point, so (536-60-100)/40 = 9.4 truncates to 9
            // and is capped to 8 rows, or 16 actions per page; the result is never below 1.
            int fitRows = Math.max(1, Math.min(CONTROL_ROWS,
                    (int) ((yCursor - cy - footerReserve) / ROW_PITCH)));
            int actionsPerPage = fitRows * 2;
            // Ceiling division, so 20 actions at 16 per page gives 2 pages; an empty action list
            // still yields one page.
            int pageCount = Math.max(1, (actions.length + actionsPerPage - 1) / actionsPerPage);
            // Pulls the page back after a resize that leaves fewer pages than before.
            controlsPage = Math.min(controlsPage, pageCount - 1);
            int first = controlsPage * actionsPerPage;
            for (int i = first; i < Math.min(actions.length, first + actionsPerPage); i++) {
                String action = actions[i];
                // actionsPerPage is even, so first is even and i % 2 matches the offset within the
                // page; actions alternate left and right columns, two per row.
                int col = i % 2;
                int row = (i - first) / 2;
                float rowX = cx + pad + col * (colWidth + colGap);
                // rowY is the bottom edge of the row, because rows are stacked downward from
                // yCursor.
                float rowY = yCursor - ROW_H - row * ROW_PITCH;
                BitmapText actLabel = UiStyle.text(am, GameSettings.displayName(action),
                        UiStyle.TEXT, 16f);
                float labelHeight = actLabel.getLineHeight();
                // Uses 0.85 of the line height to centre the label in the 32-pixel row, the same
                // way buildStepperRow centres its text.
                actLabel.setLocalTranslation(rowX, rowY + (ROW_H + labelHeight * 0.85f) / 2f, 22);
                root.attachChild(actLabel);

                UiButton keyBtn = new UiButton(am, GameSettings.keyName(s.key(action)),
                        UiButton.Kind.NORMAL, () -> beginCapture(action));
                keyBtn.setBounds(rowX + colWidth - keyWidth, rowY, keyWidth, ROW_H, 14f);
                keyBtn.setLayer(22);
                root.attachChild(keyBtn); buttons.add(keyBtn);
                // Only the actions on the current page are added, so cancelCapture and
                // refreshKeyLabels reach only the visible buttons.
                keyButtons.put(action, keyBtn);
            }
            if (pageCount > 1) {
                UiButton previous = new UiButton(am, "PREVIOUS", UiButton.Kind.NORMAL, () -> {
                    cancelCapture(); controlsPage--; relayout();
                });
                // At cy+66 the page buttons sit above the footer, whose top edge is at cy+54.
                previous.setBounds(cx + pad, cy + 66f, 108f, 28f, 12f);
                previous.setLayer(22);
                previous.setEnabled(controlsPage > 0);
                root.attachChild(previous); buttons.add(previous);
                UiButton next = new UiButton(am, "NEXT", UiButton.Kind.NORMAL, () -> {
                    cancelCapture(); controlsPage++; relayout();
                });
                next.setBounds(cx + cw - pad - 108f, cy + 66f, 108f, 28f, 12f);
                next.setLayer(22);
                next.setEnabled(controlsPage + 1 < pageCount);
                root.attachChild(next); buttons.add(next);
            }

            return;
        }

        // Display / Audio / Graphics — toggles and stepper rows on a
        // two-column grid.
        float ly = yCursor;
        float ry = yCursor;
        float lx = cx + pad;
        // The right column starts one half-width plus a 16 gap to the right of the left column.
        float rx = cx + pad + half + 16f;

        // Column headers.
        BitmapText genHdr = UiStyle.text(am, "GENERAL", UiStyle.ACCENT, 14f);
        genHdr.setLocalTranslation(lx, ly, 22);
        root.attachChild(genHdr);
        BitmapText gfxHdr = UiStyle.text(am, "GRAPHICS", UiStyle.ACCENT, 14f);
        gfxHdr.setLocalTranslation(rx, ry, 22);
        root.attachChild(gfxHdr);
        ly -= 12f;
        ry -= 12f;

        // General column.
        ly = buildStepperRow(lx, half, ly, "Music Volume", Math.round(s.musicVolume * 100) + "%",
                () -> changeVolume(-0.1f), () -> changeVolume(0.1f),
                v -> volumeValue = v);
        ly = buildStepperRow(lx, half, ly, "Effects Volume", Math.round(s.sfxVolume * 100) + "%",
                () -> changeSfxVolume(-0.1f), () -> changeSfxVolume(0.1f),
                v -> sfxValue = v);
        ly = buildStepperRow(lx, half, ly, "Field of View", String.valueOf(Math.round(s.fov)),
                () -> changeFov(-5f), () -> changeFov(5f),
                v -> fovValue = v);

        // Graphics column.
        UiButton presetBtn = new UiButton(am,
                "QUALITY: " + GraphicsPreset.labelFor(s.graphicsPreset).toUpperCase(Locale.ROOT),
                UiButton.Kind.PRIMARY, this::cycleGraphicsPreset);
        // Full-row buttons take the 30 pixels below ry-4, keeping the gap inside each settingPitch
        // step.
        presetBtn.setBounds(rx, ry - 34f, half, 30f, 14f);
        presetBtn.setLayer(22);
        root.attachChild(presetBtn); buttons.add(presetBtn);
        ry -= settingPitch;

        ry = buildStepperRow(rx, half, ry, "View Distance",
                String.valueOf(s.renderDistance),
                () -> changeRenderDistance(-1), () -> changeRenderDistance(1),
                v -> renderDistanceValue = v);

        UiButton vSyncBtn = new UiButton(am, "VSYNC: " + (s.vsync ? "ON" : "OFF"),
                UiButton.Kind.NORMAL, this::toggleVSync);
        vSyncBtn.setBounds(rx, ry - 34f, half, 30f, 14f);
        vSyncBtn.setLayer(22);
        root.attachChild(vSyncBtn); buttons.add(vSyncBtn);
        ry -= settingPitch;

        UiButton shadowsBtn = new UiButton(am,
                "SUN SHADOWS: " + (s.directionalShadows ? "ON" : "OFF"),
                UiButton.Kind.NORMAL, this::toggleDirectionalShadows);
        shadowsBtn.setBounds(rx, ry - 34f, half, 30f, 14f);
        shadowsBtn.setLayer(22);
        root.attachChild(shadowsBtn); buttons.add(shadowsBtn);
        ry -= settingPitch;

        // The label comes from the effective quality, which is the same source cycleShadowQuality
        // advances from.
        ShadowQuality shadowQuality = ShadowQuality.from(s.effectiveShadowQuality());
        UiButton shadowQualityBtn = new UiButton(am,
                "SHADOW QUALITY: " + shadowQuality.label.toUpperCase(Locale.ROOT)
                        + " (" + Math.round(shadowQuality.distance) + "m)",
                UiButton.Kind.NORMAL, this::cycleShadowQuality);
        // The shadow label is long, so the font shrinks to 11 when a column is under 300 wide.
        shadowQualityBtn.setBounds(rx, ry - 34f, half, 30f, half < 300f ? 11f : 13f);
        shadowQualityBtn.setLayer(22);
        root.attachChild(shadowQualityBtn); buttons.add(shadowQualityBtn);
        ry -= settingPitch;

        UiButton toastBtn = new UiButton(am, "TRIAL CARDS: " + (s.trialToasts ? "ON" : "OFF"),
                UiButton.Kind.NORMAL, this::toggleTrialToasts);
        // The left column continues under the three steppers, using ly rather than ry.
        toastBtn.setBounds(lx, ly - 34f, half, 30f, 14f);
        toastBtn.setLayer(22);
        root.attachChild(toastBtn); buttons.add(toastBtn);
        ly -= settingPitch;

        UiButton motionBtn = new UiButton(am,
                "REDUCED MOTION: " + (s.reducedMotion ? "ON" : "OFF"),
                UiButton.Kind.NORMAL, () -> {
                    // It only saves and rebuilds the card; Main is not asked to apply anything for
                    // this flag.
                    s.reducedMotion = !s.reducedMotion;
                    s.save();
                    relayout();
                });
        motionBtn.setBounds(lx, ly - 34f, half, 30f, 14f);
        motionBtn.setLayer(22);
        root.attachChild(motionBtn); buttons.add(motionBtn);
        ly -= settingPitch;

        UiButton fpsBtn = new UiButton(am,
                "FPS LIMIT: "
                        + (s.frameLimit == 0 ? "UNLIMITED" : s.effectiveFrameLimit()),
                UiButton.Kind.NORMAL, () -> {
                    // Unknown values restart the cycle at 60.
                    int[] cycle = {60, 90, 120, 144, 165, 240, 0};
                    // Examples: 144 is found at index 3 and becomes 165; 0 is at index 6 and wraps
                    // to 60; an unknown 100 gives idx -1 and therefore 60.
                    int idx = -1;
                    for (int i = 0; i < cycle.length; i++)
                        if (cycle[i] == s.frameLimit) { idx = i; break; }
                    s.frameLimit = cycle[(idx + 1) % cycle.length];
                    s.save();
                    app.applyFrameLimit();
                    relayout();
                });
        fpsBtn.setBounds(lx, ly - 34f, half, 30f, 14f);
        fpsBtn.setLayer(22);
        root.attachChild(fpsBtn); buttons.add(fpsBtn);

        UiButton bloomBtn = new UiButton(am, "GLOW: " + (s.bloom ? "ON" : "OFF"),
                UiButton.Kind.NORMAL, () -> {
                    s.bloom = !s.bloom;
                    // Sets graphicsPreset to CUSTOM; cycleGraphicsPreset sends that value to its
                    // default branch, so the next QUALITY press selects LOW.
                    s.graphicsPreset = "CUSTOM";
                    s.save();
                    app.applyAllSettings();
                    relayout();
                });
        bloomBtn.setBounds(rx, ry - 34f, half, 30f, 14f);
        bloomBtn.setLayer(22);
        root.attachChild(bloomBtn); buttons.add(bloomBtn);
        ry -= settingPitch;

        // The fullscreen label never changes, so this button calls Main directly and does not
        // rebuild the card.
        UiButton fullBtn = new UiButton(am, "FULLSCREEN", UiButton.Kind.NORMAL, app::toggleFullscreen);
        fullBtn.setBounds(rx, ry - 34f, half, 30f, 14f);
        fullBtn.setLayer(22);
        root.attachChild(fullBtn); buttons.add(fullBtn);
    }

    /** One stepper row: {@code [-] value [+]} with a left-aligned label. */
    private float buildStepperRow(float lx, float width, float yCursor, String label,
                                  String value, Runnable dec, Runnable inc,
                                  Consumer<BitmapText> register) {
        // Laid out right to left: with width 338 and lx 294, plus is at 602, the value slot spans
        // 532–602, and minus is at 502.
        float rowH = 34f;
        float ry = yCursor - rowH;
        BitmapText lab = UiStyle.text(am, label, UiStyle.TEXT, width < 300f ? 14f : 16f);
        lab.setLocalTranslation(lx, ry + (rowH + lab.getLineHeight() * 0.85f) / 2f, 22);
        root.attachChild(lab);

        float bw = 30f, valW = 70f;
        float groupRight = lx + width;
        UiButton plus = new UiButton(am, "+", UiButton.Kind.NORMAL, inc);
        plus.setBounds(groupRight - bw, ry + 2f, bw, bw, 18f);
        plus.setLayer(22);
        root.attachChild(plus); buttons.add(plus);

        BitmapText v = UiStyle.text(am, value, UiStyle.TEXT, 16f);
        // Centres the value text horizontally in the 70-pixel slot between the two buttons.
        float vx = groupRight - bw - valW + (valW - v.getLineWidth()) / 2f;
        v.setLocalTranslation(vx, ry + (rowH + v.getLineHeight() * 0.85f) / 2f, 22);
        root.attachChild(v);
        register.accept(v);

        UiButton minus = new UiButton(am, "-", UiButton.Kind.NORMAL, dec);
        minus.setBounds(groupRight - bw * 2f - valW, ry + 2f, bw, bw, 18f);
        minus.setLayer(22);
        root.attachChild(minus); buttons.add(minus);

        // The 34-high row fits inside the step, because settingPitch never drops below 36.
        return yCursor - settingPitch;
    }

    private void cycleGraphicsPreset() {
        GameSettings s = GameSettings.get();
        // Cycles LOW, BALANCED, HIGH; any other string, including CUSTOM, goes to LOW.
        GraphicsPreset next = switch (s.graphicsPreset) {
            case "LOW" -> GraphicsPreset.BALANCED;
            case "BALANCED" -> GraphicsPreset.HIGH;
            default -> GraphicsPreset.LOW;
        };
        next.apply(s);
        s.save();
        app.applyAllSettings();
        relayout();
    }

    // ---- Controls rebinding -------------------------------------------------

    private void beginCapture(String action) {
        // Restores the previous button's label first, so only one button reads PRESS KEY at a
        // time.
        cancelCapture(); // only one capture at a time
        capturingAction = action;
        // The action came from a button built on the current page, so the map holds its entry.
        keyButtons.get(action).setText("PRESS KEY");
    }

    private void cancelCapture() {
        if (capturingAction != null) {
            UiButton btn = keyButtons.get(capturingAction);
            // btn can be null when the map no longer has that action, in which case only the
            // capture state is cleared.
            if (btn != null) btn.setText(GameSettings.keyName(GameSettings.get().key(capturingAction)));
            capturingAction = null;
        }
    }

    /** True while waiting for a rebind keypress. */
    public boolean isCapturing() { return capturingAction != null; }

    /** Esc cancels the capture; any other key becomes the new binding for the
     *  pending action. */
    public void captureKey(int keyCode) {
        // Keys pressed while not capturing are ignored, and the escape flag stays unchanged.
        if (capturingAction == null) return;
        if (keyCode == KeyInput.KEY_ESCAPE) {
            cancelCapture();
            // The flag is set after the capture is cancelled, so the caller can tell that this Esc
            // ended a remap.
            escapeCancelledCapture = true;
            return;
        }
        GameSettings s = GameSettings.get();
        s.bind(capturingAction, keyCode);
        s.save();
        // It is cleared before refreshKeyLabels, so the PRESS KEY text is replaced along with the
        // rest.
        capturingAction = null;
        app.applyKeyBindings();
        // Every visible key button is refreshed, not just the captured one, so any label whose
        // stored key has changed is redrawn.
        refreshKeyLabels();
    }

    /** Returns whether Esc just cancelled a capture, and clears the flag. */
    public boolean consumeEscapeCancel() {
        // Read-and-clear means each Esc cancel is reported to exactly one call.
        boolean was = escapeCancelledCapture;
        escapeCancelledCapture = false;
        return was;
    }

    private void refreshKeyLabels() {
        GameSettings s = GameSettings.get();
        for (Map.Entry<String, UiButton> e : keyButtons.entrySet()) {
            e.getValue().setText(GameSettings.keyName(s.key(e.getKey())));
        }
    }

    // ---- Control callbacks --------------------------------------------------

    private void changeVolume(float delta) {
        GameSettings s = GameSettings.get();
        // Clamped to [0, 1] in 0.1 steps; 0.95 + 0.1 stops at 1.0, and the readout rounds any
        // float drift, so 0.7 + 0.1 shows 80%.
        s.musicVolume = Math.max(0f, Math.min(1f, s.musicVolume + delta));
        s.save();
        app.applyMusicVolume();
        // The null check guards a call made before any Display/Audio body has registered a
        // readout.
        if (volumeValue != null) volumeValue.setText(Math.round(s.musicVolume * 100) + "%");
    }

    private void changeSfxVolume(float delta) {
        GameSettings s = GameSettings.get();
        s.sfxVolume = Math.max(0f, Math.min(1f, s.sfxVolume + delta));
        s.save();
        app.applySfxVolume();
        if (sfxValue != null) sfxValue.setText(Math.round(s.sfxVolume * 100) + "%");
    }

    private void changeFov(float delta) {
        GameSettings s = GameSettings.get();
        // Field of view stays within 60–110 degrees and moves in 5-degree steps.
        s.fov = Math.max(60f, Math.min(110f, s.fov + delta));
        s.save();
        app.applyFov();
        if (fovValue != null) fovValue.setText(String.valueOf(Math.round(s.fov)));
    }

    private void changeRenderDistance(int delta) {
        GameSettings s = GameSettings.get();
        // View distance stays within 3–8; unlike the steppers above, this one rebuilds the card so
        // the QUALITY label changes to CUSTOM as well.
        s.renderDistance = Math.max(3, Math.min(8, s.renderDistance + delta));
        s.graphicsPreset = "CUSTOM";
        s.save();
        app.applyRenderDistance();
        relayout(); // rebuild so the displayed distance and preset update
    }

    private void toggleVSync() {
        GameSettings s = GameSettings.get();
        s.vsync = !s.vsync;
        s.save();
        app.applyVSync();
        relayout();
    }

    private void toggleDirectionalShadows() {
        GameSettings s = GameSettings.get();
        // The effective value is copied into shadowQuality before the flag flips, so the stored
        // field holds what the quality button was showing.
        s.shadowQuality = s.effectiveShadowQuality();
        s.directionalShadows = !s.directionalShadows;
        s.graphicsPreset = "CUSTOM";
        s.save();
        app.applyAllSettings();
        relayout();
    }

    private void cycleShadowQuality() {
        GameSettings s = GameSettings.get();
        // Advances from the effective quality, matching the label, and then applies only the
        // directional shadows.
        s.shadowQuality = ShadowQuality.from(s.effectiveShadowQuality()).next().name();
        s.graphicsPreset = "CUSTOM";
        s.save();
        app.applyDirectionalShadows();
        relayout();
    }

    private void toggleTrialToasts() {
        GameSettings s = GameSettings.get();
        s.trialToasts = !s.trialToasts;
        s.save();
        app.applyAllSettings();
        relayout();
    }

    private void resetDefaults() {
        GameSettings s = GameSettings.get();
        // Any open capture is dropped by the relayout at the end.
        s.resetToDefaults();
        s.save();
        app.applyAllSettings();
        relayout();
    }

    public void goBack() {
        // The capture is cancelled before hiding so no rebind remains pending after the card
        // closes.
        cancelCapture();
        hide();
        onBack.run();
    }

    @Override
    public boolean handleClick(float x, float y) {
        // The result of super is ignored so that clicks outside any button also stay inside this
        // screen.
        super.handleClick(x, y);
        return true;             // the modal card swallows every click
    }
}
