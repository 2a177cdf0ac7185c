/*
 * Runs the title screen, which shows a card listing world saves, action and app buttons, and
 * CREATE or CONFIRM_DELETE overlays drawn over the card. relayout throws away and rebuilds every
 * GUI child and button list from the camera size, the saves on disk and the current state, so all
 * layout runs through that one method. Clicks, hover, wheel and keys go through activeButtons and
 * the state, so only the topmost layer reacts. While shown, a 3D MenuScene is attached to the root
 * node and looping menu music plays. The host must call updateScene and update every frame,
 * because update is what fades the music out.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.font.BitmapText;
import com.jme3.font.Rectangle;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.ui.Picture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mygame.Main;
import mygame.WorldState;
import mygame.audio.AudioMix;
import mygame.settings.GameSettings;
import mygame.settings.WorldRules;
import mygame.util.SaveManager;

/** Title screen: worldsave selection card plus the small app menu. */
public class MainMenuUI extends UiScreen {
    /**
     * Selects both which overlay relayout draws and which button list receives clicks and hover.
     */
    private enum State { MAIN, CREATE, CONFIRM_DELETE }

    /**
     * Used only as ratios. The logo image's artwork is narrower than its square canvas, and its
     * top sits a fixed fraction up from the canvas bottom.
     */
    private static final float LOGO_CANVAS = 1024f;
    private static final float LOGO_CONTENT_WIDTH = 907f;
    private static final float LOGO_CONTENT_TOP_FROM_BOTTOM = 776f;

    private final Main app;
    private final AssetManager assetManager;
    private final SettingsUI settingsUI;

    /**
     * selectedWorld indexes worlds and is -1 when nothing is selected. firstWorld is the save
     * shown in the top row. visibleWorlds is the row count from the last relayout, which
     * scrollWorlds uses to clamp.
     */
    private State state = State.MAIN;
    private List<String> worlds = new ArrayList<>();
    private int selectedWorld = -1, firstWorld, visibleWorlds = 1;
    /**
     * The list area in screen coordinates, recorded by relayout so handleWheel can hit-test wheel
     * events.
     */
    private float listX, listY, listWidth, listHeight;
    /**
     * All four lists are cleared and refilled by each relayout. mainButtons also holds the world
     * rows and the scroll buttons.
     */
    private final List<UiButton> mainButtons = new ArrayList<>();
    private final List<UiButton> worldRows = new ArrayList<>();
    private final List<UiButton> createButtons = new ArrayList<>();
    private final List<UiButton> confirmButtons = new ArrayList<>();
    private UiTextField nameField;
    private BitmapText createHint;
    /**
     * Blank means no error line is drawn. showWorldLoadError sets it and show clears it.
     */
    private String worldLoadError = "";
    private WorldRules newWorldStyle = WorldRules.SURVIVAL;
    private static final ColorRGBA MENU_PANEL = new ColorRGBA(0.105f, 0.081f, 0.070f, 0.900f);
    private static final ColorRGBA MENU_SCRIM = new ColorRGBA(0.020f, 0.026f, 0.038f, 0.550f);

    private MenuScene scene;
    private AudioNode menuMusic;
    /**
     * While true, update lowers the music volume each frame until it reaches zero.
     */
    private boolean fadingOut;

    public MainMenuUI(Main app, SettingsUI settingsUI) {
        super(app.getGuiNode(), "MainMenu");
        this.app = app;
        this.assetManager = app.getAssetManager();
        this.settingsUI = settingsUI;
        // Routes UI click sounds to the app's effect player at 0.45 volume.
        UiSfx.setClickHandler(() -> app.playSfx("ui_click", null, 0.45f));
    }

    /**
     * Resets to MAIN and clears any error before showing. The scene is built once and reattached
     * only when detached, so repeated calls never attach it twice.
     */
    @Override public void show() { state = State.MAIN; worldLoadError = ""; super.show(); if (scene == null) scene = new MenuScene(assetManager); if (scene.getRoot().getParent() == null) app.getRootNode().attachChild(scene.getRoot()); startMusic(); }

    /**
     * Only the 3D scene is detached here; the menu music keeps playing until fadeOutMusic and
     * update end it.
     */
    @Override public void hide() {
        super.hide();
        if (scene != null) scene.getRoot().removeFromParent();
    }

    public void updateScene(float tpf) {
        // Skipped while hidden, so the scene does not animate behind other screens.
        if (scene != null && isVisible()) scene.update(tpf, app.getCamera());
    }

    /**
     * A null or blank message is replaced with a default text. When hidden, this calls super.show
     * rather than show, because show would clear the message; on that path the 3D scene is not
     * reattached.
     */
    public void showWorldLoadError(String message) {
        state = State.MAIN;
        worldLoadError = message == null || message.isBlank()
                ? "The world could not be opened safely." : message;
        if (isVisible()) {
            relayout();
        } else {
            super.show();
            startMusic();
        }
    }

    /**
     * Each call rebuilds everything, so references kept from an earlier build, such as nameField
     * and createHint, point at detached objects afterwards.
     */
    @Override public void relayout() {
        root.detachAllChildren();
        mainButtons.clear(); worldRows.clear(); createButtons.clear(); confirmButtons.clear();
        float w = app.getCamera().getWidth(), h = app.getCamera().getHeight();
        Geometry backdrop = UiStyle.solidQuad(assetManager, MENU_SCRIM, "MenuBackdrop");
        backdrop.setLocalScale(w, h, 1);
        backdrop.setLocalTranslation(0, 0, 0);
        root.attachChild(backdrop);

        // ---- Logo ------------------------------------------------------
        float visibleLogoW = Math.min(w * 0.28f, 250f);
        // The logo's visible artwork is 28% of screen width, capped at 250. The canvas is scaled
        // up so that its transparent padding falls outside that width.
        float logoCanvasSize = logoCanvasSizeFor(visibleLogoW);
        Picture logo = new Picture("MenuLogo");
        logo.setImage(assetManager, "Interface/Logo.png", true);
        logo.setWidth(logoCanvasSize);
        logo.setHeight(logoCanvasSize);
        // Places the artwork top 3% below the screen top. For example, with h=720 and a canvas of
        // about 282.2, the content-top offset is 282.2*776/1024≈213.9, giving
        // logoY≈720-21.6-213.9≈484.5.
        float logoY = h - h * 0.03f
                - logoCanvasSize * (LOGO_CONTENT_TOP_FROM_BOTTOM / LOGO_CANVAS);
        logo.setLocalTranslation((w - logoCanvasSize) / 2f, logoY, 1);
        root.attachChild(logo);

        // ---- World card ------------------------------------------------
        float cw = Math.min(500f, w * 0.76f), ch = Math.min(h * 0.52f, 400f);
        // The card bottom stays at least 64 px up, leaving room for the CHARACTER/SETTINGS/QUIT
        // row drawn below it.
        float cx = (w - cw) / 2f, cy = Math.max(h * 0.14f, 64f);
        UiPanel card = new UiPanel(assetManager); card.setBodyColor(MENU_PANEL);
        card.setBounds(cx, cy, cw, ch); card.setLayer(1); root.attachChild(card);
        BitmapText title = UiStyle.displayText(assetManager, "WORLDS", UiStyle.TEXT_DIM, 16);
        title.setLocalTranslation(cx + 24, cy + ch - 18, 2); root.attachChild(title);
        if (!worldLoadError.isBlank()) {
            BitmapText error = UiStyle.text(assetManager, worldLoadError, UiStyle.DANGER_TEXT, 13);
            float available = cw - 40f;
            // Shrinks the font so the message fits with 20 px margins on each side; a 600 px line
            // with 460 available gets size 13*460/600≈9.97. The >0 check avoids dividing by zero.
            if (error.getLineWidth() > available && error.getLineWidth() > 0) {
                error.setSize(13 * available / error.getLineWidth());
            }
            error.setLocalTranslation(cx + (cw - error.getLineWidth()) / 2f, cy + 70, 2);
            root.attachChild(error);
        }

        // Saves are re-read on every relayout. An out-of-range selection falls back to the first
        // save, or to -1 when there are none, and an empty selection picks the first save when one
        // exists.
        worlds = SaveManager.listSaves();
        if (selectedWorld >= worlds.size()) selectedWorld = worlds.isEmpty() ? -1 : 0;
        if (selectedWorld < 0 && !worlds.isEmpty()) selectedWorld = 0;
        float rowH = 38, rowGap = 8f;
        float listTop = cy + ch - 52f;
        float listBottom = cy + 76f;
        // n rows need n*38+(n-1)*8 of height, so the count is (span+8)/46. With h=720 the card is
        // 374.4 tall, the span is 246.4, and (246.4+8)/46≈5.5 gives 5 rows. The result is never
        // below 1.
        int maxRows = Math.max(1, (int)((listTop - listBottom + rowGap) / (rowH + rowGap)));
        visibleWorlds = maxRows;
        // Keeps the last page full; with fewer saves than rows, size-maxRows is negative and the
        // result is 0.
        firstWorld = Math.max(0, Math.min(firstWorld, worlds.size() - maxRows));
        listX = cx;
        listY = listBottom;
        listWidth = cw;
        listHeight = listTop - listBottom;
        // The range label and scroll buttons appear only when saves overflow. The label is
        // 1-based: firstWorld=5 with 5 rows and 12 saves shows "6-10 / 12".
        if (worlds.size() > maxRows) {
            BitmapText range = UiStyle.text(assetManager,
                    (firstWorld + 1) + "-" + Math.min(worlds.size(), firstWorld + maxRows) + " / " + worlds.size(), UiStyle.TEXT_DIM, 13);
            range.setLocalTranslation(cx + cw - 180, cy + ch - 20, 2);
            root.attachChild(range);
            UiButton up = new UiButton(assetManager, "UP", UiButton.Kind.NORMAL, () -> scrollWorlds(-1));
            UiButton down = new UiButton(assetManager, "DOWN", UiButton.Kind.NORMAL, () -> scrollWorlds(1));
            up.setBounds(cx + cw - 106, cy + ch - 40, 38, 28, 12); down.setBounds(cx + cw - 62, cy + ch - 40, 46, 28, 12);
            up.setEnabled(firstWorld > 0); down.setEnabled(firstWorld + maxRows < worlds.size());
            up.setLayer(2); down.setLayer(2); root.attachChild(up); root.attachChild(down);
            mainButtons.add(up); mainButtons.add(down);
        }
        if (worlds.isEmpty()) {
            BitmapText hint = UiStyle.text(assetManager, "No worlds yet - create one below.", UiStyle.TEXT_DIM, 17);
            hint.setLocalTranslation(cx + (cw - hint.getLineWidth()) / 2f, (listTop + listBottom) / 2f, 2);
            root.attachChild(hint);
        }
        // Rows are stacked downward from listTop. idx is a per-iteration copy so each lambda
        // selects its own save.
        for (int i = 0; i < maxRows && firstWorld + i < worlds.size(); i++) {
            int idx = firstWorld + i;
            UiButton row = new UiButton(assetManager, worlds.get(idx), UiButton.Kind.SELECTABLE, () -> selectWorld(idx));
            row.setBounds(cx + 20, listTop - rowH - i * (rowH + rowGap), cw - 40, rowH, 17);
            row.setLayer(2); row.setSelected(idx == selectedWorld);
            root.attachChild(row); worldRows.add(row); mainButtons.add(row);
        }

        // Action row: PLAY is widest; the two gaps between buttons are equal.
        float pad = 20, btnH = 44, innerW = cw - pad * 2;
        // The three buttons take 94% of the inner width and the rest splits into two equal gaps;
        // with innerW=460 that is 174.8, 165.6 and 92, with 13.8 gaps.
        float playW = innerW * 0.38f, newW = innerW * 0.36f, delW = innerW * 0.20f;
        float gap = (innerW - playW - newW - delW) / 2;
        UiButton play = new UiButton(assetManager, "PLAY", UiButton.Kind.PRIMARY, this::playSelected);
        play.setEnabled(selectedWorld >= 0); play.setBounds(cx + pad, cy + 18, playW, btnH, 19);
        play.setLayer(2); root.attachChild(play); mainButtons.add(play);
        UiButton create = new UiButton(assetManager, "NEW WORLD", UiButton.Kind.NORMAL, () -> setState(State.CREATE));
        create.setBounds(cx + pad + playW + gap, cy + 18, newW, btnH, 17);
        create.setLayer(2); root.attachChild(create); mainButtons.add(create);
        // The action re-checks the selection even though the button is disabled when none exists.
        UiButton delete = new UiButton(assetManager, "DELETE", UiButton.Kind.DANGER, () -> { if (selectedWorld >= 0) setState(State.CONFIRM_DELETE); });
        delete.setEnabled(selectedWorld >= 0); delete.setBounds(cx + pad + playW + gap + newW + gap, cy + 18, delW, btnH, 15);
        delete.setLayer(2); root.attachChild(delete); mainButtons.add(delete);

        // ---- Bottom row: CHARACTER / SETTINGS / QUIT -------------------
        float smallW = 150f, smallH = 38f, rowY = cy - smallH - 16;
        UiButton settings = new UiButton(assetManager, "SETTINGS", UiButton.Kind.NORMAL, this::openSettings);
        settings.setBounds(w / 2f - smallW / 2f, rowY, smallW, smallH, 16); settings.setLayer(2);
        root.attachChild(settings); mainButtons.add(settings);
        UiButton quit = new UiButton(assetManager, "QUIT", UiButton.Kind.NORMAL, app::stop);
        quit.setBounds(w / 2f + smallW / 2f + 12, rowY, smallW, smallH, 16); quit.setLayer(2);
        root.attachChild(quit); mainButtons.add(quit);
        UiButton character = new UiButton(assetManager, "CHARACTER", UiButton.Kind.NORMAL, () -> {
            // Passes show as the return callback, so coming back resets to MAIN and reattaches the
            // scene.
            hide(); app.getCharacterCreatorUI().open(this::show);
        });
        character.setBounds(w / 2f - smallW * 1.5f - 12, rowY, smallW, smallH, 16);
        character.setLayer(2); root.attachChild(character); mainButtons.add(character);

        // ---- Overlays --------------------------------------------------
        if (state == State.CREATE) buildCreateOverlay(w, h);
        else if (state == State.CONFIRM_DELETE) buildConfirmOverlay(w, h);
    }

    /**
     * createHint and nameField are kept in fields so createWorld can read the name and write
     * failure messages.
     */
    private void buildCreateOverlay(float w, float h) {
        Geometry scrim = UiStyle.solidQuad(assetManager, UiStyle.SCRIM, "CreateScrim");
        scrim.setLocalScale(w, h, 1); scrim.setLocalTranslation(0, 0, 10); root.attachChild(scrim);
        float cw = Math.min(560f, w * 0.88f), ch = 310f, cx = (w - cw) / 2f, cy = (h - ch) / 2f;
        UiPanel cardP = new UiPanel(assetManager); cardP.setBodyColor(MENU_PANEL);
        cardP.setBounds(cx, cy, cw, ch); cardP.setLayer(11); root.attachChild(cardP);
        BitmapText t = UiStyle.text(assetManager, "NEW WORLD", UiStyle.TEXT_DIM, 16);
        t.setLocalTranslation(cx + 20, cy + ch - 18, 12); root.attachChild(t);
        createHint = UiStyle.text(assetManager, "", UiStyle.DANGER_TEXT, 14);
        createHint.setLocalTranslation(cx + 20, cy + ch - 44, 12); root.attachChild(createHint);
        nameField = new UiTextField(assetManager, this::createWorld);
        nameField.setBounds(cx + 20, cy + ch - 104, cw - 40, 42, 18); nameField.setLayer(12);
        nameField.setFocused(true); root.attachChild(nameField);
        UiButton style = new UiButton(assetManager,
                "PLAY STYLE: " + newWorldStyle.displayName().toUpperCase(Locale.ROOT),
                UiButton.Kind.NORMAL, () -> {
                    // relayout recreates nameField empty, so the typed draft is saved first and
                    // restored afterwards. The modulo wraps from the last WorldRules value back to
                    // the first.
                    String draft = nameField.getValue();
                    WorldRules[] styles = WorldRules.values();
                    newWorldStyle = styles[(newWorldStyle.ordinal() + 1) % styles.length];
                    relayout();
                    nameField.setValue(draft);
                });
        style.setBounds(cx + 20, cy + 142, cw - 40, 34, 15); style.setLayer(12);
        root.attachChild(style); createButtons.add(style);
        BitmapText description = UiStyle.text(assetManager, newWorldStyle.description(), UiStyle.TEXT_DIM, 14);
        // The box wraps the style description to the card's inner width.
        description.setBox(new Rectangle(0, 0, cw - 40, 58));
        description.setLocalTranslation(cx + 20, cy + 126, 12); root.attachChild(description);
        UiButton confirm = new UiButton(assetManager, "CREATE", UiButton.Kind.PRIMARY, this::createWorld);
        // The two buttons split cw-52: a 20 px margin on each side and a 12 px gap between them.
        confirm.setBounds(cx + 20, cy + 16, (cw - 52) / 2f, 40, 17); confirm.setLayer(12);
        root.attachChild(confirm); createButtons.add(confirm);
        UiButton back = new UiButton(assetManager, "BACK", UiButton.Kind.NORMAL, () -> setState(State.MAIN));
        back.setBounds(cx + 32 + (cw - 52) / 2f, cy + 16, (cw - 52) / 2f, 40, 17); back.setLayer(12);
        root.attachChild(back); createButtons.add(back);
    }

    private void buildConfirmOverlay(float w, float h) {
        Geometry scrim = UiStyle.solidQuad(assetManager, UiStyle.SCRIM, "ConfirmScrim");
        scrim.setLocalScale(w, h, 1); scrim.setLocalTranslation(0, 0, 10); root.attachChild(scrim);
        float cw = Math.min(440f, w * 0.84f), ch = 150f, cx = (w - cw) / 2f, cy = (h - ch) / 2f;
        UiPanel cardP = new UiPanel(assetManager); cardP.setBodyColor(MENU_PANEL);
        cardP.setBounds(cx, cy, cw, ch); cardP.setLayer(11); root.attachChild(cardP);
        // Falls back to "?" if the selection no longer indexes a save.
        String world = (selectedWorld >= 0 && selectedWorld < worlds.size()) ? worlds.get(selectedWorld) : "?";
        BitmapText t = UiStyle.text(assetManager, "Delete \"" + world + "\" forever?", UiStyle.TEXT, 18);
        t.setLocalTranslation(cx + (cw - t.getLineWidth()) / 2f, cy + ch - 34, 12); root.attachChild(t);
        UiButton yes = new UiButton(assetManager, "DELETE", UiButton.Kind.DANGER, this::deleteSelected);
        yes.setBounds(cx + 20, cy + 16, (cw - 52) / 2f, 40, 17); yes.setLayer(12);
        root.attachChild(yes); confirmButtons.add(yes);
        UiButton no = new UiButton(assetManager, "CANCEL", UiButton.Kind.NORMAL, () -> setState(State.MAIN));
        no.setBounds(cx + 32 + (cw - 52) / 2f, cy + 16, (cw - 52) / 2f, 40, 17); no.setLayer(12);
        root.attachChild(no); confirmButtons.add(no);
    }

    private void setState(State s) { state = s; relayout(); }
    /**
     * Updates row highlights in place without relayout; row i shows save firstWorld+i.
     */
    private void selectWorld(int idx) {
        selectedWorld = idx;
        for (int i = 0; i < worldRows.size(); i++) worldRows.get(i).setSelected(firstWorld + i == idx);
    }
    private void playSelected() { if (selectedWorld >= 0 && selectedWorld < worlds.size()) app.startGame(worlds.get(selectedWorld)); }
    /**
     * The callback reruns show, which resets the state and clears any load error.
     */
    private void openSettings() { hide(); settingsUI.open(() -> show()); }
    /**
     * Reached both from the text field's submit and from CREATE. An empty name does nothing. A
     * duplicate or a failed create writes to createHint and stays in the overlay. On success the
     * random seed is stored in WorldState before the game starts.
     */
    private void createWorld() {
        String name = nameField != null ? nameField.getValue() : "";
        if (name.isEmpty()) return;
        if (SaveManager.worldExists(name)) { createHint.setText("A world with that name already exists."); return; }
        long seed = new Random().nextLong();
        if (!SaveManager.createWorld(name, seed, newWorldStyle.id())) { createHint.setText("Could not create the world."); return; }
        WorldState.setCurrentSeed(seed);
        app.startGame(name);
    }
    private void deleteSelected() {
        // Clearing the selection lets the following relayout re-read the saves and pick the first
        // remaining one.
        if (selectedWorld >= 0 && selectedWorld < worlds.size()) { SaveManager.deleteWorld(worlds.get(selectedWorld)); selectedWorld = -1; }
        setState(State.MAIN);
    }

    private void scrollWorlds(int rows) {
        // Clamps to [0, size-visibleWorlds]. When every save already fits, this stays 0, so
        // nothing changes and no relayout runs.
        int next = Math.max(0, Math.min(firstWorld + rows, worlds.size() - visibleWorlds));
        if (next != firstWorld) {
            firstWorld = next;
            relayout();
        }
    }

    /**
     * Works only in MAIN and only over the list area; a positive delta scrolls up one row.
     */
    public void handleWheel(float x, float y, int delta) {
        if (!isVisible() || state != State.MAIN || delta == 0) return;
        if (x < listX || x > listX + listWidth || y < listY || y > listY + listHeight) return;
        scrollWorlds(delta > 0 ? -1 : 1);
    }

    private List<UiButton> activeButtons() {
        switch (state) {
            case CREATE: return createButtons;
            case CONFIRM_DELETE: return confirmButtons;
            default: return mainButtons;
        }
    }

    @Override public boolean handleClick(float x, float y) {
        if (state == State.CREATE && nameField != null) {
            // The field keeps focus when clicked or when the click misses every overlay button;
            // clicking a button unfocuses it.
            nameField.setFocused(nameField.contains(x, y) || createButtons.stream().noneMatch(b -> b.contains(x, y)));
        }
        // Returning right after click matters, because the action may relayout and clear the list
        // being iterated. Clicks off any button still return true, so the menu consumes every
        // click.
        for (UiButton b : activeButtons()) if (b.contains(x, y)) { b.click(); return true; }
        return true;
    }

    @Override public void handleMouseMove(float x, float y) {
        List<UiButton> active = activeButtons();
        // Buttons outside the active list are un-hovered, so main buttons under an overlay never
        // show hover.
        for (UiButton b : mainButtons) b.setHovered(active == mainButtons && b.contains(x, y));
        for (UiButton b : createButtons) b.setHovered(active == createButtons && b.contains(x, y));
        for (UiButton b : confirmButtons) b.setHovered(active == confirmButtons && b.contains(x, y));
    }

    public boolean handleKey(KeyInputEvent evt) {
        // Keys are consumed only by the create overlay's field; otherwise false lets the host
        // handle them.
        if (isVisible() && state == State.CREATE && nameField != null) return nameField.handleKey(evt);
        return false;
    }
    @Override public void update(float tpf) {
        // nameField keeps its last instance after the overlay closes and is still updated while
        // visible.
        if (nameField != null && isVisible()) nameField.update(tpf);
        if (fadingOut && menuMusic != null) {
            // Volume drops 0.4 per second, so a level of 1.0 fades in 2.5 s. At zero the node is
            // stopped, detached and nulled, so the next startMusic creates a fresh one.
            float v = menuMusic.getVolume() - tpf * 0.4f;
            if (v <= 0f) { menuMusic.stop(); if (menuMusic.getParent() != null) menuMusic.getParent().detachChild(menuMusic); menuMusic = null; fadingOut = false; }
            else menuMusic.setVolume(v);
        }
    }

    private void startMusic() {
        // An existing node keeps playing; only the fade is cancelled and the volume restored from
        // settings.
        if (menuMusic != null) { fadingOut = false; menuMusic.setVolume(AudioMix.musicGain(GameSettings.get().musicVolume)); return; }
        try {
            menuMusic = new AudioNode(assetManager, "Sound/mainMenu.ogg", AudioData.DataType.Stream);
            menuMusic.setLooping(true); menuMusic.setPositional(false);
            menuMusic.setVolume(AudioMix.musicGain(GameSettings.get().musicVolume)); menuMusic.setName("MenuMusic");
            app.getRootNode().attachChild(menuMusic); menuMusic.play(); fadingOut = false;
        } catch (Exception e) { System.err.println("Menu music unavailable: " + e); menuMusic = null; }
    }

    public void fadeOutMusic() { if (menuMusic != null) fadingOut = true; }
    /**
     * Ignored during a fade, so a settings change cannot raise the volume mid-fade.
     */
    public void setMusicVolume(float volume) { if (menuMusic != null && !fadingOut) menuMusic.setVolume(AudioMix.musicGain(volume)); }

    /**
     * Picture sizes include transparent padding around the artwork. Compute the canvas size that gives a centered
     * crop exactly the requested content width, then pin the known content top at a stable height.
     */
    static float logoCanvasSizeFor(float visibleArtworkWidth) {
        // For a 250-wide artwork this gives 250*1024/907≈282.2 for both canvas sides.
        return visibleArtworkWidth * LOGO_CANVAS / LOGO_CONTENT_WIDTH;
    }
}
