/*
 * Runs the whole game as a jMonkeyEngine application, moving from the main menu through world
 * loading and play to death, respawn and back to the menu. simpleInitApp sets up rendering, the
 * menu screens and a raw input listener, then either starts a world named on the command line or
 * shows the menu. startGame loads the save, shows the loading screen and builds every system
 * through GameInitializer; simpleUpdate then drives loading until the spawn chunk is meshed, and
 * after that ticks every system once per frame in a fixed order. Three listeners share the input:
 * raw events feed the menus and panel hover, named mappings feed play actions, and the wheel is
 * read as an analog axis. The flags gameStarted and worldReady, the panel fields checked by
 * anyUiOpen, and the respawn fields tie these paths together, and quitToMenu saves, shuts down and
 * nulls them so the next world starts clean.
 */
package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.font.BitmapFont;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.TechniqueDef;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import mygame.audio.AudioMix;
import mygame.audio.OrchestralScore;
import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.BoxShapeBlock;
import mygame.blocks.LeafBlock;
import mygame.blocks.LogBlock;
import mygame.blocks.RackBlock;
import mygame.blocks.SignBlock;
import mygame.blocks.VineBlock;
import mygame.brewing.BrewingInteraction;
import mygame.combat.ArrowProjectile;
import mygame.cooking.RackManager;
import mygame.crafting.CraftingRecipes;
import mygame.crafting.RecipeUnlockTracker;
import mygame.creatures.Creature;
import mygame.creatures.CreatureManager;
import mygame.defence.SpikeManager;
import mygame.environment.DayNightCycleManager;
import mygame.environment.SeasonContext;
import mygame.environment.SeasonCurve;
import mygame.environment.WeatherManager;
import mygame.farm.FarmManager;
import mygame.fire.FireManager;
import mygame.fire.HearthSpawn;
import mygame.fishing.FishingManager;
import mygame.forestry.ForestryManager;
import mygame.foundry.FoundryManager;
import mygame.husbandry.PenManager;
import mygame.interfaces.ChestUI;
import mygame.interfaces.CoinseerUI;
import mygame.interfaces.DeathScreenUI;
import mygame.interfaces.FoundryUI;
import mygame.interfaces.HearthNameUI;
import mygame.interfaces.JournalUI;
import mygame.interfaces.NoteUI;
import mygame.interfaces.PauseMenu;
import mygame.interfaces.SignUI;
import mygame.interfaces.StationUI;
import mygame.interfaces.TradeUI;
import mygame.interfaces.WorkbenchUI;
import mygame.interfaces.WrightUI;
import mygame.inventory.DeathDrops;
import mygame.inventory.HotbarUI;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.inventory.InventoryUI;
import mygame.items.ArmorPiece;
import mygame.items.CoinItem;
import mygame.items.Item;
import mygame.items.Items;
import mygame.lore.EmberLineHud;
import mygame.lore.EmberScroll;
import mygame.lore.LoreManager;
import mygame.lore.NoteRegistry;
import mygame.raid.RaidManager;
import mygame.render.BlockHighlight;
import mygame.render.CastAssetPreloader;
import mygame.render.DirectionalShadowController;
import mygame.render.PlacementGhost;
import mygame.ring.RingManager;
import mygame.settings.GameSettings;
import mygame.settings.WorldRules;
import mygame.signs.SignManager;
import mygame.status_bar.StatusBarsUI;
import mygame.storage.ChestStore;
import mygame.story.MarenDigTableau;
import mygame.trials.TrialsProgress;
import mygame.ui.BossBarHud;
import mygame.ui.CharacterCreatorUI;
import mygame.ui.CoinBagHud;
import mygame.ui.CrosshairUI;
import mygame.ui.DamageFlashHud;
import mygame.ui.DebugOverlayHud;
import mygame.ui.FarmProbeUI;
import mygame.ui.FireFuelUI;
import mygame.ui.LoadingScreenUI;
import mygame.ui.MainMenuUI;
import mygame.ui.PickupPromptUI;
import mygame.ui.RecipeUnlockHud;
import mygame.ui.SettingsUI;
import mygame.ui.SleepFade;
import mygame.ui.TrialToastHud;
import mygame.ui.UiStyle;
import mygame.ui.WorldClockHud;
import mygame.util.CreativeFlight;
import mygame.util.SaveManager;
import mygame.util.StartupBootstrap;
import mygame.water.WatercraftManager;
import mygame.world.BlockDebris;
import mygame.world.BodyCollision;
import mygame.world.ChunkData;
import mygame.world.GroundItem;
import mygame.world.GroundItemManager;
import mygame.world.LeafFall;
import mygame.world.PlacementResolver;
import mygame.world.RandomRespawn;
import mygame.world.ScatterManager;
import mygame.world.TreeGrowth;
import mygame.world.VineFall;

/**
 * Many fields here, such as player, inventory, hotbarUI and chunkManager, are never assigned in
 * this class; they are package-private and are set outside it during world setup, are null before
 * a world starts, and are nulled again by quitToMenu.
 */
public class Main extends SimpleApplication {

    // --- Core game state ---
    HotbarUI hotbarUI;


    /**
     * Null before world setup and after quitToMenu; most per-frame code past the worldReady check
     * reads it without a null check.
     */
    Player player;
    /**
     * Owns block lookup, chunk streaming and meshing; loading progress, spawn search and respawn
     * all ask it whether a chunk is loaded.
     */
    ChunkManager chunkManager;

    PlayerCamera playerCamera;
    /**
     * Null when the save had no spawn height. The respawn code also stores columns here with y 0,
     * because only x and z are read back, and a y of 0 fails canRestoreSavedPosition, so a load
     * from such a value falls back to getSafeSpawn.
     */
    Vector3f savedSpawn = null;

    /** Hearth the pending respawn is aiming for; null for any other respawn. */
    private FireManager.HearthKey pendingHearth;
    /** Candidate respawn columns, tried in order while their chunks load. */
    private List<int[]> pendingColumns = List.of();
    /**
     * Index into pendingColumns of the column being waited on; beginRespawnWait resets it to 0 and
     * updateRespawnWait moves it forward when a loaded column has no ground.
     */
    private int pendingColumnIndex;
    /** Hearth-out line waiting for the ember HUD to speak it. */
    private String pendingHearthOutLine;
    /** Seconds spent waiting for the respawn chunk. Bounded so a missing chunk
     *  can never leave the death screen up forever. */
    private float respawnWaitTimer;
    /**
     * True from beginRespawnWait until finishRespawnAt; updateRespawnWait does nothing while it is
     * false, and quitToMenu clears it.
     */
    private boolean respawnPending;

    Inventory inventory;
    /**
     * Kept in step with inventoryUI's visibility by the ToggleInventory and Escape handlers and by
     * showDeathScreen.
     */
    boolean inventoryVisible = false;
    InventoryUI inventoryUI;
    DebugOverlayHud debugOverlayHud;
    /** Day/night clock HUD. */
    WorldClockHud worldClockHud;
    PauseMenu pauseMenu;

    /**
     * Only detached here, in quitToMenu.
     */
    Node collisionDebugNode;

    // --- UI bookkeeping ---
    int lastWidth  = 0;
    /**
     * Both start at 0, so the first frame of simpleUpdate always sees a size change and lays out
     * every visible screen once.
     */
    int lastHeight = 0;

    // --- Gameplay systems ---
    CreatureManager creatureManager;
    StatusBarsUI statusBarsUI;


    /**
     * Created on first use by getWatercraft and nulled in quitToMenu, so each world gets a fresh
     * manager.
     */
    private WatercraftManager watercraft;
    private ForestryManager forestry;
    /**
     * Non-null while a sleep fade is running; the action listener, handleClick and simpleUpdate
     * all stop early on it, and anyUiOpen treats it as an open screen.
     */
    private SleepFade sleepFade;

    /**
     * Polled every frame in simpleUpdate with the current unlockedAge; the strings it returns feed
     * recipeUnlockHud.
     */
    RecipeUnlockTracker recipeUnlocks;

    RecipeUnlockHud recipeUnlockHud;


    /**
     * Held movement state: the action listener sets each flag to the key's pressed state,
     * playerCamera.update and the watercraft read them every frame, and resetHeldInput clears
     * them.
     */
    boolean left     = false;
    boolean right    = false;
    boolean forward  = false;
    boolean backward = false;
    boolean jump     = false;
    WorkbenchUI workbenchUI;

    /**
     * Builds the manager on first call and returns the same one until quitToMenu nulls it.
     */
    public ForestryManager getForestry() {
        if (forestry == null) {
            // Lazy: it needs game state that does not exist at field-init time.
            forestry = new ForestryManager(this);
        }
        return forestry;
    }

    /**
     * Unlike getWatercraft this never creates the manager, so it reports false before the first
     * watercraft use.
     */
    public boolean isRidingWatercraft() {
        return watercraft != null && watercraft.riding();
    }

    public WatercraftManager getWatercraft() {
        if (watercraft == null) {
            // Lazy: it needs game state that does not exist at field-init time.
            watercraft = new WatercraftManager(this);
        }
        return watercraft;
    }

    /**
     * Set true by startGame before loading begins and false by quitToMenu; worldReady is the
     * narrower flag that says the player has actually been placed.
     */
    boolean gameStarted = false;
    /**
     * Read by the save paths; async save callbacks compare a captured copy of it to tell whether
     * the player has since left that world.
     */
    String currentWorldName = null;
    WorldMetadata loadedMetadata = null;
    DayNightCycleManager dayNightCycle;
    FireManager fireManager;
    GroundItemManager groundItems;
    /** Arrows loosed into the world. */
    private final List<ArrowProjectile> arrows = new ArrayList<>();
    BlockDebris blockDebris;
    ScatterManager scatterManager;
    PickupPromptUI pickupPrompt;

    /** Roof test shared by weather and fire. */
    private Predicate<Vector3f> shelterTest;

    LoadingScreenUI loadingScreen;
    /** True once a started world has finished loading and the player has spawned. */
    private boolean worldReady = false;
    /** Sound warm-up runs once, during world loading. */
    private boolean sfxPrewarmed = false;
    /**
     * Created on the first loading frame and kept across worlds, since quitToMenu does not clear
     * it.
     */
    private CastAssetPreloader castPreloader;

    LoreManager loreManager;
    EmberLineHud emberLineHud;
    TrialToastHud trialToastHud;
    /** Coin purse HUD. */
    CoinBagHud coinBagHud;
    /** Vignette shown when damage arrives. */
    DamageFlashHud damageFlashHud;
    BossBarHud bossBarHud;
    FireFuelUI fireFuelUI;
    FarmProbeUI farmProbeUI;
    FishingManager fishingManager;
    NoteRegistry noteRegistry;
    TrialsProgress trialsProgress;
    private MarenDigTableau marenDigTableau;
    NoteUI noteUI;
    ChestUI chestUI;
    CoinseerUI coinseerUI;
    WrightUI wrightUI;

    /** Rod tip for the fishing line. */
    public Vector3f fishingLineOrigin() {
        return playerCamera.fishingLineOrigin();
    }

    /**
     * Exposed through isWrightBenchGiven and setWrightBenchGiven and reset to false in quitToMenu.
     */
    boolean wrightBenchGiven = false;
    /** Contents of every chest in the world. */
    public ChestStore chestStore;
    JournalUI journalUI;
    TradeUI tradeUI;

    /** Generic menu for a crafting station the player has walked up to. */
    StationUI stationUI;

    /** The foundry panel. */
    FoundryUI foundryUI;
    public FoundryManager foundryManager;
    /** Night raids. */
    RaidManager raidManager;

    FarmManager farmManager;
    PenManager penManager;

    /** Spike traps. */
    public SpikeManager spikeManager;

    /** Cooking racks. */
    public RackManager rackManager;

    public RingManager ringManager;

    public SignManager signManager;
    public SignUI signUI;
    WeatherManager weatherManager;
    /**
     * Null outside a world; applyDirectionalShadows returns early then.
     */
    DirectionalShadowController directionalShadows;

    // --- Player interface ---
    BlockHighlight blockHighlight;
    PlacementGhost placementGhost;

    // World post-processing: holds the bloom filter and the block highlight.
    FilterPostProcessor worldFpp;

    DeathScreenUI deathScreenUI;
    public HearthNameUI hearthNameUI;
    MainMenuUI mainMenuUI;
    SettingsUI settingsUI;
    private CharacterCreatorUI characterCreatorUI;
    /**
     * Static because main fills it from the first command-line argument before the application
     * instance exists; simpleInitApp reads it once.
     */
    static String autoStartWorld = null;
    /**
     * Set by the "perf" argument; turns on the five-second frame report at the end of
     * simpleUpdate.
     */
    static boolean perfLog = false;
    /**
     * Each showcase flag is read once, when the player is first placed in updateWorldLoading, and
     * then set back to false.
     */
    static boolean toolForgeShowcase = false;
    static boolean buildKitShowcase = false;
    static boolean beastShowcase = false;
    static boolean menagerieShowcase = false;
    static boolean newThingsShowcase = false;


    @Override
    public void simpleInitApp() {
        // The block and item registries are set up first, before any screen or world code can look
        // a block or item up.
        Blocks.init();
        Items.init();

        // Assets are read through FileLocator from an "assets" folder relative to the working
        // directory; the GUI font is loaded after, since it goes through this asset manager.
        assetManager.registerLocator("assets", FileLocator.class);
        guiFont = UiStyle.font(assetManager);

        // Touch the click sound now so the first use does not pay the load cost.
        try {
            // Any failure is swallowed, so a missing click sound never stops startup.
            assetManager.loadAudio(new AudioKey("Sound/sfx/ui_click.wav"));
        } catch (Exception e) {}
        // Single-pass lighting renders up to four lights per pass instead of one pass per light.
        renderManager.setPreferredLightMode(TechniqueDef.LightMode.SinglePass);
        renderManager.setSinglePassLightBatchSize(4);

        // The built-in fly camera stays off; PlayerCamera moves the camera in play, and the cursor
        // stays visible for the menus.
        flyCam.setEnabled(false);
        inputManager.setCursorVisible(true);

        // Without this, Escape would close the application; initKeys maps Escape again to the
        // panel and pause handling.
        inputManager.deleteMapping(SimpleApplication.INPUT_MAPPING_EXIT);

        setDisplayStatView(false);
        setDisplayFps(false);

        // The settings screen is built before the main menu because the menu is given it.
        settingsUI = new SettingsUI(this);
        characterCreatorUI = new CharacterCreatorUI(this);
        mainMenuUI = new MainMenuUI(this, settingsUI);
        loadingScreen = new LoadingScreenUI(this);
        // Raw input drives the menus and panels directly, before any mapping.
        inputManager.addRawInputListener(uiInputListener);

        // With a world named on the command line: a missing world is created with a random seed,
        // any other load problem is shown on the menu, and startGame then loads it again from
        // disk.
        if (autoStartWorld != null) {
            SaveManager.WorldLoadResult result
                    = SaveManager.loadWorldResult(autoStartWorld);
            if (result.status() == SaveManager.WorldLoadStatus.NOT_FOUND) {
                // An unseeded Random, so each newly created world gets a different seed.
                long seed = new Random().nextLong();
                if (!SaveManager.createWorld(autoStartWorld, seed)) {
                    mainMenuUI.showWorldLoadError("Could not create the requested world.");
                    // Returning here leaves the game in the menu phase with only the error shown.
                    return;
                }
            } else if (!result.canStart()) {
                mainMenuUI.showWorldLoadError(result.message());
                return;
            }
            startGame(autoStartWorld);
        } else {
            mainMenuUI.show();
        }
    }

    /**
     * Full game startup.
     */
    public void initGame() {
        // Starts world setup without a loaded snapshot; startGame instead passes the snapshot it
        // already read.
        GameInitializer.init(this);
    }

    /** Rules for the world currently being played. */
    public WorldRules getWorldRules() {
        // With no world loaded, the rules are whatever fromId gives for a null id.
        return WorldRules.fromId(loadedMetadata == null ? null : loadedMetadata.playStyle);
    }

    /** Id of the active world rules. */
    public String getWorldPlayStyle() {
        return getWorldRules().id();
    }

    public RaidManager getRaidManager() {
        return raidManager;
    }

    /**
     * Apply changed world rules to the live world and save. If the save fails,
     * the player is told that the last good save is kept.
     */
    public void setWorldPlayStyle(String style) {
        // Does nothing outside a world, or when the new rules are the same object as the current
        // ones.
        if (!gameStarted || loadedMetadata == null) {
            return;
        }
        WorldRules next = WorldRules.fromId(style);
        if (next == getWorldRules()) {
            return;
        }
        // The metadata is written first so getWorldRules already returns the new rules when the
        // player and raid manager react below.
        loadedMetadata.playStyle = next.id();
        // Held keys are released so a change made from a menu cannot leave the player walking.
        resetHeldInput();
        if (player != null) {
            player.onWorldRulesChanged();
        }
        if (raidManager != null) {
            raidManager.applyWorldRules();
        }
        // A world still loading has no placed player, so it is not saved here.
        if (worldReady) {
            // The world name is captured so the failure notice is only spoken if the player is
            // still in the same world when the save finishes.
            String savingWorld = currentWorldName;
            SaveManager
                    .saveWorldAsync(savingWorld, this, player, inventory, getTimeOfDay())
                    .thenAccept(ok -> {
                        if (!ok) {
                            // enqueue moves the notice onto the application's update thread, since
                            // the save completion may arrive on another thread.
                            enqueue(() -> {
                                if (savingWorld.equals(currentWorldName) && loreManager != null) {
                                    loreManager.speakWorldNotice(
                                            "World style changed, but saving failed. Your last good save is kept.");
                                }
                            });
                        }
                    });
        }
    }

    /** Whether a world is loaded (so live-edit settings apply onto it). */
    public boolean hasActiveWorld() {
        return gameStarted && loadedMetadata != null;
    }

    // =========================================================================
    // Input
    // =========================================================================

    void initKeys() {
        // Movement + tools bind through GameSettings so the settings screen can
        // rebind them; the fixed keys below are mapped by name.
        GameSettings s = GameSettings.get();

        // Each rebindable action gets one key trigger from GameSettings; the same loop runs again
        // in applyKeyBindings when the player rebinds.
        for (String action : GameSettings.BINDABLE_ACTIONS) {
            inputManager.addMapping(action, new KeyTrigger(s.key(action)));
            inputManager.addListener(actionListener, action);
        }

        // Fixed keys and mouse buttons are mapped by name and all go to the same action listener.
        inputManager.addMapping("Escape",               new KeyTrigger(KeyInput.KEY_ESCAPE));
        inputManager.addMapping("LeftClick",            new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
        inputManager.addMapping("RightClick",           new MouseButtonTrigger(MouseInput.BUTTON_RIGHT));
        inputManager.addMapping("ToggleDebug",          new KeyTrigger(KeyInput.KEY_F8));
        inputManager.addMapping("ToggleCreatureHitbox", new KeyTrigger(KeyInput.KEY_F10));
        inputManager.addMapping("ToggleDebugOverlay",   new KeyTrigger(KeyInput.KEY_F9));
        inputManager.addListener(actionListener, "Escape", "LeftClick", "RightClick",
                "ToggleDebug", "ToggleCreatureHitbox", "ToggleDebugOverlay");

        // Hotbar: 1..7 + mouse wheel.
        for (int i = 1; i <= HotbarUI.SLOT_COUNT; i++) {
            // Key codes KEY_1 onward are consecutive, so slot i maps to KEY_1 + (i - 1); slot 3,
            // for example, is bound to KEY_3.
            String name = "Hotbar" + i;
            inputManager.addMapping(name, new KeyTrigger(KeyInput.KEY_1 + (i - 1)));
            inputManager.addListener(actionListener, name);
        }
        // Wheel up and wheel down are the two directions of one axis and go to the analog wheel
        // listener, not the action listener.
        inputManager.addMapping(WHEEL_UP,   new MouseAxisTrigger(MouseInput.AXIS_WHEEL, false));
        inputManager.addMapping(WHEEL_DOWN, new MouseAxisTrigger(MouseInput.AXIS_WHEEL, true));
        inputManager.addListener(wheelListener, WHEEL_UP, WHEEL_DOWN);
    }

    /**
     * Re-read every movement/tool key binding from GameSettings and apply it
     * without restarting. Held movement is cleared first so no key stays stuck.
     */
    public void applyKeyBindings() {
        // Outside a world the game mappings have been deleted by quitToMenu, so there is nothing
        // to rebind.
        if (!gameStarted) {
            return;
        }
        resetHeldInput();
        GameSettings s = GameSettings.get();
        for (String action : GameSettings.BINDABLE_ACTIONS) {
            // jME's addMapping adds triggers to an existing mapping rather than replacing them, so
            // the old mapping is deleted first or the previous key would keep firing.
            if (inputManager.hasMapping(action)) {
                inputManager.deleteMapping(action);
            }
            inputManager.addMapping(action, new KeyTrigger(s.key(action)));
            // Deleting a mapping also drops its listeners, so the action listener is attached
            // again.
            inputManager.addListener(actionListener, action);
        }
        if (emberLineHud != null) {
            // The ember line HUD shows the key that dismisses it, so its label follows the new
            // binding.
            emberLineHud.setDismissKeyLabel(GameSettings.keyName(s.key("EmberLines")));
        }
    }

    /** Drop every held movement flag and held mouse action. */
    void resetHeldInput() {
        // A key released while a menu, panel or focus loss swallowed the release would otherwise
        // leave its flag set and the player moving.
        jump = false;
        backward = false;
        forward = false;
        right = false;
        left = false;
        if (player != null) {
            // Shift is held state on the player, not a flag here, so it is cleared there.
            player.setShiftHeld(false);
        }
        if (playerCamera != null) {
            playerCamera.releaseHeldMouse();
        }
    }

    /**
     * Key releases that happen while the window is unfocused never arrive, so held input is
     * dropped when focus returns.
     */
    @Override
    public void gainFocus() {
        super.gainFocus();
        resetHeldInput();
    }

    /** Apply the music volume to the menu music and the in-game music node. */
    public void applyMusicVolume() {
        // The menu music takes the raw slider value; the in-game node gets the value mapped
        // through AudioMix.musicGain.
        float v = GameSettings.get().musicVolume;
        if (mainMenuUI != null) {
            mainMenuUI.setMusicVolume(v);
        }
        // The in-game music is found by the node name "GameMusic"; when no such node is attached,
        // or it is not an AudioNode, nothing changes.
        Spatial music = rootNode.getChild("GameMusic");
        if (music instanceof AudioNode m) {
            m.setVolume(AudioMix.musicGain(v));
        }
    }

    /** Apply the player camera's field of view live. */
    public void applyFov() {
        if (playerCamera != null) {
            playerCamera.setFov(GameSettings.get().fov);
        }
    }

    public SettingsUI getSettingsUI() {
        return settingsUI;
    }

    public CharacterCreatorUI getCharacterCreatorUI() {
        return characterCreatorUI;
    }

    // Movement keys drive the continuous direction flags; everything else is
    // one-shot on keypress.


    private final ActionListener actionListener = (mapping, isPressed, tpf) -> {
        // Presses and releases alike are dropped while the sleep fade runs.
        if (sleepFade != null) {
            return;      // the dark holds until the morning lands
        }
        // While the workbench search field has focus, only mouse clicks get through.
        if (isPressed
                && workbenchUI != null && workbenchUI.isSearchFocused()
                && !"LeftClick".equals(mapping) && !"RightClick".equals(mapping)) {
            // Releases are not blocked here, so a key held while the search field took focus can
            // still clear its movement flag.
            return;
        }
        // While a started world is still loading, every action is ignored except Escape, which
        // abandons the load and goes back to the menu.
        if (gameStarted && !worldReady) {
            if ("Escape".equals(mapping) && isPressed) {
                quitToMenu();
            }
            return;
        }

        switch (mapping) {


            // Each flag takes the pressed state directly, so a press sets it and the matching
            // release clears it.
            case "Left":  left  = isPressed; break;
            case "Right": right = isPressed; break;
            case "Forward":  forward  = isPressed; break;
            case "Backward": backward = isPressed; break;
            case "Jump":  jump = isPressed; break;


            case "ToggleFullscreen":
                if (isPressed) {
                    toggleFullscreen();
                }
                break;
            case "Escape":
                if (isPressed) {
                    // The branches run from the innermost layer outward and only the first match
                    // acts, so one press closes one screen; the pause menu opens only when nothing
                    // else is showing.
                    if (settingsUI.consumeEscapeCancel()) {
                        // This Escape was already used by the settings screen.
                    } else if (settingsUI.isVisible()) {
                        // Inner layers close first.
                        settingsUI.goBack();
                    } else if (signUI != null && signUI.isVisible()) {
                        // Escape walks away without carving.
                        signUI.dismiss();
                    } else if (hearthNameUI != null && hearthNameUI.isVisible()) {
                        hearthNameUI.dismiss();
                    } else if (deathScreenUI != null && deathScreenUI.isVisible()) {
                        // Escape does nothing while the death screen is up.
                    } else if (chestUI != null && chestUI.isVisible()) {
                        chestUI.hide();
                    } else if (coinseerUI != null && coinseerUI.isVisible()) {
                        coinseerUI.hide();
                    } else if (wrightUI != null && wrightUI.isVisible()) {
                        wrightUI.hide();
                    } else if (noteUI != null && noteUI.isVisible()) {
                        noteUI.hide();
                    } else if (journalUI != null && journalUI.isVisible()) {
                        journalUI.hide();
                    } else if (tradeUI != null && tradeUI.isVisible()) {
                        tradeUI.hide();
                    } else if (stationUI != null && stationUI.isVisible()) {
                        stationUI.hide();
                    } else if (foundryUI != null && foundryUI.isVisible()) {
                        foundryUI.hide();
                    } else if (workbenchUI != null && workbenchUI.isVisible()) {
                        workbenchUI.hide();
                    } else if (inventoryUI != null && inventoryUI.isVisible()) {
                        // Escape out of the bag first, then again for the pause menu.
                        inventoryVisible = false;
                        // Closing the bag hands the mouse back to the camera; a second Escape then
                        // reaches the pause menu.
                        inventoryUI.setVisible(false);
                        playerCamera.setMouseCaptured(true);
                    } else {
                        togglePauseMenu();
                    }
                }
                break;
            case "Pickup":
                // Pickup does nothing with any screen open or the death screen up.
                if (isPressed && !anyUiOpen()
                        && (deathScreenUI == null || !deathScreenUI.isVisible())) {
                    tryPickUpGroundItem();
                }
                break;
            case "Drop":
                // With the bag open, the key drops from the slot under the cursor; with no screen
                // open, it drops from the selected hotbar slot.
                if (isPressed && (deathScreenUI == null || !deathScreenUI.isVisible())) {
                    if (inventoryUI != null && inventoryUI.isVisible() && !settingsUI.isVisible()
                            && (pauseMenu == null || !pauseMenu.isVisible())) {
                        Vector2f mouse = inputManager.getCursorPosition();
                        // dropSlotAt gives a negative index when no slot is under the cursor, so
                        // nothing is dropped then.
                        int slot = inventoryUI.dropSlotAt(mouse.x, mouse.y);
                        if (slot >= 0 && dropInventoryItem(slot)) {
                            inventoryUI.afterKeyboardDrop();
                        }
                    } else if (!anyUiOpen()) {
                        dropHeldItem();
                    }
                }
                break;
            case "Rotate":
                // turnPiece reports whether it turned anything, and the click plays only in that
                // case.
                if (isPressed && !anyUiOpen() && player != null && !player.isDead()
                        && playerCamera != null && playerCamera.turnPiece()) {
                    playSfx("ui_click", null, 0.4f);
                }
                break;
            case "Craft":
                // Craft closes the hand-crafting bench when it is open and opens it only when no
                // screen is open and the player is alive.
                if (isPressed && workbenchUI != null) {
                    if (workbenchUI.isVisible()) {
                        // Pressing Craft again closes it.
                        workbenchUI.hide();
                    } else if (!anyUiOpen() && player != null && !player.isDead()
                            && (deathScreenUI == null || !deathScreenUI.isVisible())) {
                        workbenchUI.openHands();
                    }
                }
                break;
            case "ToggleInventory":
                if (isPressed) {
                    boolean inventoryOpen = inventoryUI != null && inventoryUI.isVisible();
                    boolean deathScreenOpen = deathScreenUI != null && deathScreenUI.isVisible();
                    // The bag can always be closed; it only opens when no other screen and no
                    // death screen is up, and mouse capture is the reverse of its visibility.
                    if (inventoryOpen || (!anyUiOpen() && !deathScreenOpen)) {
                        inventoryVisible = !inventoryOpen;
                        inventoryUI.setVisible(inventoryVisible);
                        playerCamera.setMouseCaptured(!inventoryVisible);
                    }
                }
                break;
            case "ToggleView":
                if (isPressed) {
                    playerCamera.toggleViewMode();
                }
                break;
            case "EmberLines":
                if (isPressed) {
                    toggleEmberLines();
                }
                break;
            case "LeftClick":
                if (isPressed) {
                    // Presses go through handleClick, which routes to whichever panel or world
                    // action applies.
                    handleClick(false);
                } else {
                    // Release ends any inventory drag and the held primary action.
                    if (inventoryUI != null && inventoryUI.isVisible()) {
                        // A drag in the bag ends where the button is released.
                        Vector2f cursor = inputManager.getCursorPosition();
                        inventoryUI.handleMouseRelease(cursor.x, cursor.y);
                    }
                    if (playerCamera != null) {
                        playerCamera.releasePrimaryMouse();
                    }
                }
                break;
            case "RightClick":
                if (isPressed) {
                    handleClick(true);
                } else if (player != null) {
                    // Releasing the right button calls cancelEating, so eating stops as soon as
                    // the button comes up.
                    player.cancelEating();
                }
                break;

            // Shift is held-state rather than a toggle.
            case "Shift":
                // Shift mirrors the key's held state on the player rather than toggling.
                player.setShiftHeld(isPressed);
                break;

            // Sprint toggles on each press.
            case "Sprint":
                // Sprint flips on each press, but only with no screen open and the player alive.
                if (isPressed && !anyUiOpen() && !player.isDead()) {
                    player.toggleSprint();
                }
                break;

            case "ToggleDebug":
                if (isPressed) {
                    playerCamera.toggleDebugMode();
                }
                break;
            case "ToggleCreatureHitbox":
                if (isPressed) {
                    creatureManager.toggleHitboxes();
                }
                break;
            case "ToggleDebugOverlay":
                if (isPressed) {
                    // F9 flips the overlay flag, and applyDebugOverlay shows or hides the HUD to
                    // match.
                    this.debugOverlay = !this.debugOverlay;
                    applyDebugOverlay();
                }
                break;

            default:
                // Hotbar mappings carry their slot number after the six-character prefix, so
                // "Hotbar3" gives index 2; the wheel's "HotbarPrev" and "HotbarNext" are
                // registered only on the wheel listener and never reach this parse.
                if (isPressed && mapping.startsWith("Hotbar")) {
                    int idx = Integer.parseInt(mapping.substring(6)) - 1;
                    // With a screen open, number keys pick a workbench category when the workbench
                    // is showing and otherwise do nothing.
                    if (anyUiOpen()) {
                        if (workbenchUI != null && workbenchUI.isVisible()) {
                            workbenchUI.selectCategory(idx);
                        }
                        break;
                    }
                    // Switching to another slot releases any held mouse action.
                    if (idx != hotbarUI.getSelectedIndex()) {
                        // Changing slot releases any held mouse action, so a swing or break in
                        // progress does not carry over to the new item.
                        playerCamera.releaseHeldMouse();
                    }
                    hotbarUI.setSelectedIndex(idx);
                }
                break;
        }
    };

    /**
     * Mapping names shared by initKeys, wheelRows and quitToMenu.
     */
    private static final String WHEEL_UP = "HotbarPrev";
    static final String WHEEL_DOWN = "HotbarNext";

    static int wheelRows(String mapping) {
        // Returns +1 for a wheel-down step and -1 for any other mapping name, so up means one row
        // back.
        return WHEEL_DOWN.equals(mapping) ? 1 : -1;
    }

    /** Mouse wheel: scrolls the death screen and open panels, zooms the
     *  third-person camera, otherwise steps the hotbar selection one slot per
     *  event, wrapping around. */
    private final AnalogListener wheelListener = (name, value, tpf) -> {
        // The death screen scrolls before any other check, since the world checks below would stop
        // a dead player.
        if (deathScreenUI != null && deathScreenUI.isVisible()) {
            deathScreenUI.scrollBy(wheelRows(name));
            return;
        }
        if (!gameStarted || !worldReady || player == null || player.isDead()) {
            return;
        }
        // With a screen open, the wheel scrolls the first of workbench, station or foundry that is
        // showing, and is otherwise swallowed.
        if (anyUiOpen()) {
            if (workbenchUI != null && workbenchUI.isVisible()) {
                workbenchUI.scrollBy(wheelRows(name));
            } else if (stationUI != null && stationUI.isVisible()) {
                stationUI.scrollBy(wheelRows(name));
            } else if (foundryUI != null && foundryUI.isVisible()) {
                foundryUI.scrollBy(wheelRows(name));
            }
            return;
        }
        // In third person the wheel zooms the orbit camera instead of changing slot.
        if (playerCamera != null && playerCamera.isThirdPerson()) {
            playerCamera.zoomOrbit(wheelRows(name));
            return;
        }
        // Adding SLOT_COUNT keeps the sum non-negative before the modulo, so stepping back from
        // slot 0 with 7 slots gives (0 - 1 + 7) % 7 = 6.
        int next = (hotbarUI.getSelectedIndex() + wheelRows(name) + HotbarUI.SLOT_COUNT) % HotbarUI.SLOT_COUNT;
        playerCamera.releaseHeldMouse();
        hotbarUI.setSelectedIndex(next);
    };

    /**
     * Raw events arrive before any named mapping, which lets the menus, the creator and panel
     * hover work even when no game mappings exist.
     */
    private final RawInputListener uiInputListener = new RawInputListener() {
        @Override
        public void onMouseMotionEvent(MouseMotionEvent evt) {
            // The cursor position is read from the input manager rather than the event, so all
            // screens get the same coordinates.
            Vector2f m = inputManager.getCursorPosition();
            // Creator first: it is modal while visible.
            if (characterCreatorUI != null && characterCreatorUI.isVisible()) {
                characterCreatorUI.handleMouseMove(m.x, m.y);
            } else if (settingsUI != null && settingsUI.isVisible()) {
                settingsUI.handleMouseMove(m.x, m.y);
            } else if (mainMenuUI != null && mainMenuUI.isVisible()) {
                mainMenuUI.handleMouseMove(m.x, m.y);

                // jME reports wheel movement as a motion event with a wheel delta, so the main
                // menu reads its scrolling here.
                mainMenuUI.handleWheel(m.x, m.y, evt.getDeltaWheel());

            } else if (gameStarted) {
                // In play, only the first visible panel in this order receives the hover position.
                if      (pauseMenu != null && pauseMenu.isVisible())        pauseMenu.handleMouseMove(m.x,m.y);
                else if (chestUI != null && chestUI.isVisible())             chestUI.handleMouseMove(m.x,m.y);
                else if (coinseerUI != null && coinseerUI.isVisible())       coinseerUI.handleMouseMove(m.x,m.y);
                else if (wrightUI != null && wrightUI.isVisible())           wrightUI.handleMouseMove(m.x,m.y);
                else if (noteUI != null && noteUI.isVisible())               noteUI.handleMouseMove(m.x,m.y);
                else if (journalUI != null && journalUI.isVisible())         journalUI.handleMouseMove(m.x,m.y);
                else if (tradeUI != null && tradeUI.isVisible())             tradeUI.handleMouseMove(m.x,m.y);
                else if (stationUI != null && stationUI.isVisible())        stationUI.handleMouseMove(m.x,m.y);
                else if (foundryUI != null && foundryUI.isVisible())       foundryUI.handleMouseMove(m.x,m.y);
                else if (workbenchUI != null && workbenchUI.isVisible())    workbenchUI.handleMouseMove(m.x,m.y);
                else if (deathScreenUI != null && deathScreenUI.isVisible()) deathScreenUI.handleMouseMove(m.x,m.y);
                else if (signUI != null && signUI.isVisible())              signUI.handleMouseMove(m.x,m.y);
                else if (hearthNameUI != null && hearthNameUI.isVisible())   hearthNameUI.handleMouseMove(m.x,m.y);
            }
        }

        @Override
        public void onMouseButtonEvent(MouseButtonEvent evt) {
            // Before a world starts, only left-button presses are routed, to the creator, then
            // settings, then the main menu; in play, clicks come through the LeftClick and
            // RightClick mappings instead.
            if (!gameStarted) {
                if (evt.isPressed() && evt.getButtonIndex() == 0) {
                    Vector2f m = inputManager.getCursorPosition();
                    if (characterCreatorUI != null && characterCreatorUI.isVisible()) {
                        characterCreatorUI.handleClick(m.x, m.y);
                    } else if (settingsUI != null && settingsUI.isVisible()) {
                        settingsUI.handleClick(m.x, m.y);
                    } else if (mainMenuUI != null && mainMenuUI.isVisible()) {
                        mainMenuUI.handleClick(m.x, m.y);
                    }
                }
                return;
            }
            // In-game clicks go through the action listener, not here.
        }

        @Override
        public void onKeyEvent(KeyInputEvent evt) {
            // The character creator consumes every key event while visible so no key reaches
            // mappings or other screens; only a first, non-repeated Escape press cancels it.
            if (characterCreatorUI != null && characterCreatorUI.isVisible()) {
                if (evt.isPressed() && !evt.isRepeating()
                        && evt.getKeyCode() == KeyInput.KEY_ESCAPE) {
                    characterCreatorUI.cancel();
                }
                evt.setConsumed();
                return;
            }
            // The workbench sees presses and releases first, and anything it handles is consumed
            // before the mappings see it.
            if (gameStarted && workbenchUI != null && workbenchUI.isVisible()
                    && workbenchUI.handleKey(evt)) {
                evt.setConsumed();
                return;
            }
            if (!evt.isPressed()) return;
            // While settings is waiting for a new binding, the next key code pressed becomes the
            // binding; the event is not consumed.
            if (settingsUI != null && settingsUI.isVisible() && settingsUI.isCapturing()) {
                settingsUI.captureKey(evt.getKeyCode());
            } else if (gameStarted && signUI != null && signUI.isVisible()
                    && signUI.handleKey(evt)) {
                // The carving panel takes every press it handles, so typing never
                // reaches the key bindings.
                evt.setConsumed();
            } else if (!gameStarted || hearthNameUI == null || !hearthNameUI.isVisible()
                    || !hearthNameUI.handleKey(evt)) {
                // An open name field owns the keyboard; presses it does not
                // consume go to the main menu handler.
                if (mainMenuUI != null) mainMenuUI.handleKey(evt);
            }
        }

        // Joystick, touch and input-frame callbacks are required by the interface and ignored.
        @Override public void beginInput() {}
        @Override public void endInput() {}
        @Override public void onJoyAxisEvent(JoyAxisEvent evt) {}
        @Override public void onJoyButtonEvent(JoyButtonEvent evt) {}
        @Override public void onTouchEvent(TouchEvent evt) {}
    };

    /**
     * The death screen is not part of this check; callers that care test it separately. A running
     * sleep fade and a visible loading screen count as open.
     */
    private boolean anyUiOpen() {
        return sleepFade != null
                || (signUI != null && signUI.isVisible())
                || (hearthNameUI != null && hearthNameUI.isVisible())
                || (inventoryUI != null && inventoryUI.isVisible())
                || (pauseMenu != null && pauseMenu.isVisible())
                || (workbenchUI != null && workbenchUI.isVisible())
                || (settingsUI != null && settingsUI.isVisible())
                || (noteUI != null && noteUI.isVisible())
                || (chestUI != null && chestUI.isVisible())
                || (coinseerUI != null && coinseerUI.isVisible())
                || (wrightUI != null && wrightUI.isVisible())
                || (journalUI != null && journalUI.isVisible())
                || (tradeUI != null && tradeUI.isVisible())
                || (stationUI != null && stationUI.isVisible())
                || (foundryUI != null && foundryUI.isVisible())
                || (loadingScreen != null && loadingScreen.isVisible());
    }

    /**
     * Spawn position to use when no save exists: just above the highest block
     * of column (1, 1).
     */
    public Vector3f getDefaultSpawnPosition() {
        // Uses column (1, 1) and places the feet just over its top block, centred in the cell: a
        // top block at 70 gives (1.5, 71.5, 1.5).
        int spawnX = 1;
        int spawnZ = 1;
        int topY   = chunkManager.getHighestBlockY(spawnX, spawnZ);
        return new Vector3f(spawnX + 0.5f, topY + 1.5f, spawnZ + 0.5f);
    }

    // =========================================================================
    // Click handling
    // =========================================================================

    private void handleClick(boolean rightClick) {
        // Nothing is clicked while the sleep fade runs.
        if (sleepFade != null) {
            return;      // the dark holds until the morning lands
        }
        Vector2f m = inputManager.getCursorPosition();

        // The sign and hearth-name panels let their text fields see the click first.
        if (signUI               != null && signUI.isVisible())               { signUI.handleFieldClick(m); signUI.handleClick(m.x, m.y); }
        else if (hearthNameUI    != null && hearthNameUI.isVisible())          { hearthNameUI.handleFieldClick(m); hearthNameUI.handleClick(m.x, m.y); }
        else if (deathScreenUI.isVisible()) {
            // From here on the death, settings, pause, inventory and workbench panels are used
            // without null checks, so this path relies on world setup having created them.
            deathScreenUI.handleClick(m.x, m.y);
        } else if (settingsUI.isVisible())          settingsUI.handleClick(m.x, m.y);
        else if (pauseMenu.isVisible())             pauseMenu.handleClick(m.x, m.y);
        else if (chestUI != null && chestUI.isVisible())           chestUI.handleClick(m.x, m.y);
        else if (coinseerUI != null && coinseerUI.isVisible())     coinseerUI.handleClick(m.x, m.y);
        else if (wrightUI != null && wrightUI.isVisible())         wrightUI.handleClick(m.x, m.y);
        else if (noteUI != null && noteUI.isVisible())             noteUI.handleClick(m.x, m.y);
        else if (journalUI != null && journalUI.isVisible())       journalUI.handleClick(m.x, m.y);
        else if (tradeUI != null && tradeUI.isVisible())           tradeUI.handleClick(m.x, m.y);
        else if (stationUI != null && stationUI.isVisible())      stationUI.handleClick(m.x, m.y);
        else if (foundryUI != null && foundryUI.isVisible())     foundryUI.handleClick(m.x, m.y);
        else if (inventoryUI.isVisible())           inventoryUI.handleMouseClick(m.x, m.y, rightClick);
        else if (workbenchUI.isVisible())           workbenchUI.handleClick(m.x, m.y);
        else if (player.isStunned()) {
            // A stunned player can click panels above but takes no world action; the click only
            // releases held mouse state.
            playerCamera.releaseHeldMouse();
        } else if (player.isSeated()) {
            // While seated, a right click drinks when a drink is held and otherwise stands up;
            // left clicks do nothing in the world.
            if (rightClick) {
                Item held = player.getSelectedItem();
                if (held != null && held.isDrink()) {
                    player.tryEatFood();
                } else {
                    player.standFromBench(chunkManager);
                }
            }
            playerCamera.releaseHeldMouse();
        } else if (rightClick) {
            // Right click tries each use in turn and stops at the first that acts: pack up a
            // watercraft, work a targeted rack, use the held item in the air, then creature,
            // block, held item on block, place from the hotbar, wear armour, and finally eat.
            playerCamera.releaseHeldMouse();
            // getWatercraft creates the manager if needed before asking it to pack up.
            if (getWatercraft().pack()) {
                return;
            }
            // A targeted rack wins over the block it sits on.
            Vector3f rackTarget = rackManager == null ? null : rackManager.targetedRack();
            // A rack the player aims at takes the click before the block under it does.
            if (rackTarget != null) {
                Blocks.COOKING_RACK.onInteract(this, rackTarget);
                return;
            }
            Item heldUse = player.getSelectedItem();
            if (heldUse != null && heldUse.useInAir(this)) {
                return;
            }
            if (!playerCamera.tryInteractWithCreature() && !playerCamera.tryInteractWithBlock()
                    && !playerCamera.tryUseHeldItemOnBlock() && !playerCamera.tryPlaceBlockFromHotbar()
                    && !player.tryEquipArmor()) {
                player.tryEatFood();
            }
        } else {
            // A left press in the world starts the primary action, which lasts until the release
            // handled in the action listener.
            playerCamera.pressPrimaryMouse();
        }
    }

    public Player getPlayer() { return player; }

    // =========================================================================
    // Pause menu helpers
    // =========================================================================

    public void togglePauseMenu() {
        // Closing pause recaptures the mouse only when no other screen remains open.
        if (pauseMenu.isVisible()) {
            pauseMenu.hide();
            // Capture only has one owner. If any other exclusive UI is open,
            // hiding pause must leave it in control.
            playerCamera.setMouseCaptured(!anyUiOpen());
        } else {
            pauseMenu.show();
            // Opening pause always frees the mouse for the menu.
            playerCamera.setMouseCaptured(false);
        }
    }

    /**
     * Toggle mouse capture from outside the pause flow.
     */
    public void setMouseCaptured(boolean captured) {
        if (playerCamera != null) {
            playerCamera.setMouseCaptured(captured);
        }
    }

    // =========================================================================
    // Fullscreen / resolution
    // =========================================================================

    /** Windowed size to restore when leaving fullscreen; updated on reshape. */
    private int windowedWidth  = 1280;
    /**
     * The remembered windowed size starts at the same 1280 by 720 that main opens with.
     */
    private int windowedHeight = 720;

    public void toggleFullscreen() {
        // Builds a full copy of the current settings with fullscreen flipped, so every other
        // setting survives the restart.
        boolean goingFullscreen = !settings.isFullscreen();
        AppSettings ns = new AppSettings(true);
        ns.copyFrom(settings);
        ns.setFullscreen(goingFullscreen);
        if (goingFullscreen) {
            // Leaving windowed: remember its size, then take the desktop's
            // native mode. Leaving fullscreen restores the remembered window.
            windowedWidth  = Math.max(640, settings.getWidth());
            // The remembered size has a floor of 640 by 480, so a 500 by 400 window comes back as
            // 640 by 480.
            windowedHeight = Math.max(480, settings.getHeight());
            // Fullscreen uses the desktop's current mode; with no display mode available, the
            // copied resolution is kept.
            DisplayMode dm = desktopMode();
            if (dm != null) {
                ns.setResolution(dm.getWidth(), dm.getHeight());
                // A refresh rate of 0 means the display reported none, so the frequency is left as
                // it was.
                if (dm.getRefreshRate() != 0) ns.setFrequency(dm.getRefreshRate());
            }
        } else {
            ns.setResolution(windowedWidth, windowedHeight);
        }
        setSettings(ns);
        // The restart loses any key releases in flight, so held input is dropped first.
        resetHeldInput();
        restart(); // recreates the window/context with the new settings
    }

    /** Default graphics device's current mode; null where there is no display. */
    private static DisplayMode desktopMode() {
        try {
            // Any Throwable, including a headless environment, gives null so callers keep their
            // current settings.
            return GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDisplayMode();
        } catch (Throwable headlessOrNoDisplay) {
            return null;
        }
    }

    @Override
    public void reshape(int w, int h) {
        // After the base reshape, the cursor is flagged for resync on the next update and the
        // camera aspect is refreshed.
        super.reshape(w, h);
        // The cursor state is reapplied on the next update after the window changes.
        cursorNeedsResync = true;
        // Keep the windowed size current (not while fullscreen, where w/h are
        // the desktop's and would overwrite the remembered window size).
        if (settings != null && !settings.isFullscreen() && w > 0 && h > 0) {
            // Only positive windowed sizes are remembered, so a minimised window's zero size is
            // never stored.
            windowedWidth = w;
            windowedHeight = h;
        }
        if (playerCamera != null) {
            playerCamera.refreshAspect();
        }
    }

    /** Apply the VSync checkbox; the window is recreated to take effect. */
    public void applyVSync() {
        // The VSync change only takes effect when the window is recreated, so settings are copied,
        // changed and the context restarted, with held input cleared as in toggleFullscreen.
        AppSettings ns = new AppSettings(true);
        ns.copyFrom(settings);
        ns.setVSync(GameSettings.get().vsync);
        setSettings(ns);
        resetHeldInput();
        restart();
    }

    /**
     * Set by reshape and consumed once by resyncCursorAfterRestart on the next update.
     */
    private boolean cursorNeedsResync = false;

    /** Reapply the cursor after the window was recreated or resized, capturing
     *  the mouse again when play has it and nothing is open. */
    private void resyncCursorAfterRestart() {
        if (!cursorNeedsResync) {
            return;
        }
        // Cleared before acting, so the resync runs once per reshape.
        cursorNeedsResync = false;
        inputManager.setCursorVisible(true);
        // The mouse is recaptured only in a started world with no screen and no death screen up;
        // otherwise the cursor just stays visible.
        if (gameStarted && playerCamera != null && !anyUiOpen()
                && (deathScreenUI == null || !deathScreenUI.isVisible())) {
            playerCamera.setMouseCaptured(true);
        }
    }

    /** Apply the render-distance slider to the chunk streaming radius and
     *  the fog that matches it. */
    public void applyRenderDistance() {
        int rd = GameSettings.get().renderDistance;
        if (chunkManager != null) {
            // The same distance goes to chunk streaming and to the fog, so the fog edge matches
            // where chunks stop.
            chunkManager.setRenderDistance(rd);
        }
        if (dayNightCycle != null) {
            dayNightCycle.applyRenderDistanceFog(rd);
        }
    }

    /** Push shadow quality, live daylight and the on/off setting to the
     *  directional shadow controller. */
    public void applyDirectionalShadows() {
        if (directionalShadows == null) {
            return;
        }
        directionalShadows.setQuality(GameSettings.get().effectiveShadowQuality());
        // Daylight follows whether the sun light is attached, so shadows are not drawn from a sun
        // that is not in the scene.
        directionalShadows.setDaylightActive(dayNightCycle != null && dayNightCycle.isSunAttached());
        directionalShadows.setRequested(GameSettings.get().directionalShadows);
    }

    /** One call that fans every setting out to its consumer. */
    public void applyAllSettings() {
        // Each apply method guards its own missing parts, so this is safe to call from the menu;
        // applyKeyBindings, for one, returns early without a world.
        applyKeyBindings();
        applyMusicVolume();
        applySfxVolume();
        applyFov();
        applyRenderDistance();
        applyDirectionalShadows();
        applyPostProcessing();
        applyFrameLimit();
        applyTrialToasts();
    }

    /** Apply the bloom checkbox to the post-processing filters. */
    public void applyPostProcessing() {
        if (worldFpp == null) {
            return;
        }
        // getFilter gives null when no bloom filter was added, and the checkbox then has nothing
        // to switch.
        BloomFilter bloom = worldFpp.getFilter(BloomFilter.class);
        if (bloom != null) {
            bloom.setEnabled(GameSettings.get().bloom);
        }
    }

    /** Apply the frame-rate cap to both the settings used on the next window
     *  recreation and the live context's settings. */
    public void applyFrameLimit() {
        // The cap is written to the settings used on the next window recreation and to the running
        // context's settings, so it takes effect now and survives a restart.
        int limit = GameSettings.get().effectiveFrameLimit();
        if (settings != null) {
            settings.setFrameRate(limit);
        }
        if (context != null) {
            context.getSettings().setFrameRate(limit);
        }
    }

    void applyDebugOverlay() {
        if (debugOverlayHud != null) {
            // Shows or hides the overlay to match the debugOverlay flag.
            debugOverlayHud.setVisible(debugOverlay);
        }
    }

    /** Fill the debug overlay rows: position, heading, chunk, streaming counts,
     *  aimed and standing blocks, and the calendar. */
    private void updateDebugOverlay(boolean bloodMoon) {
        DebugOverlayHud hud = debugOverlayHud;
        Vector3f p = player.getPosition();
        // Floor rather than a cast, so negative coordinates land in the right block: x -0.3 is
        // block -1, not 0.
        int bx = (int) Math.floor(p.x);
        int by = (int) Math.floor(p.y);
        int bz = (int) Math.floor(p.z);
        hud.setRow(0, String.format(Locale.ROOT, "X %d  Y %d  Z %d   (%.1f, %.1f, %.1f)",
                bx, by, bz, p.x, p.y, p.z));
        Vector3f dir = getCamera().getDirection();
        hud.setRow(1, DebugOverlayHud.heading(dir.x, dir.y, dir.z));
        // floorDiv keeps chunk and local coordinates right below zero: with a chunk size of 16,
        // block -1 is chunk -1, local 15.
        int cx = Math.floorDiv(bx, ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(bz, ChunkData.CHUNK_SIZE);
        hud.setRow(2, "chunk " + cx + ", " + cz + "   local " + (bx - cx * ChunkData.CHUNK_SIZE) + ", " + (bz - cz * ChunkData.CHUNK_SIZE) + "   y " + by);
        hud.setRow(3, "chunks  data " + chunkManager.cachedChunkCount()
                + "   mesh " + chunkManager.renderedChunkCount() + "/" + chunkManager.expectedRenderedCount()
                + "   rd " + chunkManager.getRenderDistance());
        Vector3f aimed = playerCamera == null ? null : playerCamera.getTargetedBlock();
        // An em dash stands in when nothing is aimed at, and "gone" when the aimed cell now holds
        // no block.
        String look = "\u2014";
        if (aimed != null) {
            Block b = chunkManager.getBlockAt(aimed);
            look = (b == null ? "gone" : b.getName()) + " " + (int) aimed.x + " " + (int) aimed.y + " " + (int) aimed.z;
        }
        // The block under the feet is sampled 0.1 below the body position, so standing exactly on
        // a block surface reads that block.
        Block feet = chunkManager.getBlockAt(bx, (int) Math.floor(p.y - 0.1f), bz);
        hud.setRow(4, "look  " + look + "   feet  " + (feet == null ? "\u2014" : feet.getName()));
        // Day count and day of season are zero-based and shown plus one, with nine days per season
        // in the display.
        int dayOfSeason = SeasonCurve.dayOfSeason(dayNightCycle.getDayCount());
        hud.setRow(5, "Day " + (dayNightCycle.getDayCount() + 1) + "   " + dayNightCycle.getClockTime() + "   "
                + SeasonCurve.displayName(dayNightCycle.getSeason()) + " " + (dayOfSeason + 1) + "/9"
                + (bloodMoon ? "   BLOOD MOON" : ""));
        // Row 5 turns red during a blood moon and uses the normal text colour otherwise.
        hud.setRowColor(5, bloodMoon ? new ColorRGBA(1f, 0.35f, 0.3f, 1f) : UiStyle.TEXT);
    }

    private void applyTrialToasts() {
        if (trialToastHud != null) {
            // Follows the trial toast setting; simpleUpdate still drives the HUD each frame.
            trialToastHud.setEnabled(GameSettings.get().trialToasts);
        }
    }

    public WorkbenchUI getWorkbenchUI() {
        return workbenchUI;
    }

    /** (Re)attach the crosshair so it stays centered. */
    public void initCrosshair() {
        // Any existing crosshair is removed first so repeated calls never stack two.
        Spatial old = guiNode.getChild("Crosshair");
        if (old != null) {
            old.removeFromParent();
        }
        CrosshairUI cross = new CrosshairUI(assetManager);
        cross.setCenter(cam.getWidth(), cam.getHeight());
        guiNode.attachChild(cross);
    }

    // =========================================================================
    // Main update loop
    // =========================================================================

    @Override
    public void simpleUpdate(float tpf) {


        // The creator and menu scene update whenever they are visible, before any world check.
        if (characterCreatorUI != null && characterCreatorUI.isVisible()) characterCreatorUI.update(tpf);


        if (mainMenuUI != null && mainMenuUI.isVisible()) mainMenuUI.updateScene(tpf);


        // Relayout on window resize. Runs before the in-game early return so
        // every HUD (not just the menus) follows the new size the same frame.
        int w = cam.getWidth(), h = cam.getHeight();
        // Runs before the in-game return below, so every HUD follows a resize in the same frame;
        // in-game panels are only relaid out when visible.
        if (w != lastWidth || h != lastHeight) {
            lastWidth = w; lastHeight = h;
            if (mainMenuUI != null && mainMenuUI.isVisible()) mainMenuUI.relayout();

            if (settingsUI != null && settingsUI.isVisible()) settingsUI.relayout();

            if (characterCreatorUI != null && characterCreatorUI.isVisible()) characterCreatorUI.relayout();

            if (loadingScreen != null && loadingScreen.isVisible()) loadingScreen.relayout();
            if (gameStarted) {
                hotbarUI.relayout();
                inventoryUI.relayout();
                pauseMenu.relayout();
                if (workbenchUI.isVisible())   workbenchUI.relayout();
                if (deathScreenUI.isVisible()) deathScreenUI.relayout();
                if (noteUI != null && noteUI.isVisible())         noteUI.relayout();
                if (chestUI != null && chestUI.isVisible())       chestUI.relayout();
                if (coinseerUI != null && coinseerUI.isVisible()) coinseerUI.relayout();
                if (wrightUI != null && wrightUI.isVisible())     wrightUI.relayout();
                if (journalUI != null && journalUI.isVisible())   journalUI.relayout();
                if (tradeUI != null && tradeUI.isVisible())       tradeUI.relayout();
                if (stationUI != null && stationUI.isVisible())   stationUI.relayout();
                if (foundryUI != null && foundryUI.isVisible()) foundryUI.relayout();
                repositionCrosshair();
                if (pickupPrompt != null) pickupPrompt.relayout();
                statusBarsUI.relayout();
                if (fireFuelUI != null) fireFuelUI.relayout();
                if (farmProbeUI != null) farmProbeUI.relayout();
                if (emberLineHud != null) emberLineHud.relayout();
                if (trialToastHud != null) trialToastHud.relayout();
                if (damageFlashHud != null) damageFlashHud.relayout(cam.getWidth(), cam.getHeight());
                if (coinBagHud != null) coinBagHud.relayout();
            if (bossBarHud != null) bossBarHud.relayout();
            if (debugOverlayHud != null) debugOverlayHud.relayout();
            }
        }

        // The main menu's update runs every frame, visible or not.
        if (mainMenuUI != null) mainMenuUI.update(tpf);

        if (settingsUI != null && settingsUI.isVisible()) settingsUI.update(tpf);
        resyncCursorAfterRestart();

        // Skip world updates until a world is loaded
        if (!gameStarted) return;
        // During loading, only the view model, chunk streaming and the loading screen advance;
        // boostScans is called before updateChunks each loading frame.
        if (!worldReady) {
            if (playerCamera != null) {
                playerCamera.tickViewModelScene(tpf);
            }
            if (chunkManager != null) {
                chunkManager.boostScans();
                chunkManager.updateChunks();
                updateWorldLoading(tpf);
            }
            return;
        }

        if (sleepFade != null) {
            // update returns false once the fade is over; the fade is then dropped and the mouse
            // captured again.
            if (!sleepFade.update(tpf)) {
                sleepFade = null;
                setMouseCaptured(true);
            }
            playerCamera.tickViewModelScene(tpf);
            // While fading, the rest of the frame is skipped, so nothing in the world moves until
            // the fade's morning callback has run.
            return; // The world holds still behind the dark.
        }

        // The clock advances first, since shadows, weather, fire and the HUD read it later in the
        // same frame.
        dayNightCycle.update(tpf);

        if (directionalShadows != null) {
            directionalShadows.setDaylightActive(dayNightCycle.isSunAttached());
            // The sun light's direction points down when the sun is up, so its y is negated to
            // give a positive elevation.
            directionalShadows.setSunElevation(dayNightCycle.getSunLight().getDirection().y * -1f);
        }

        // The roof test is resolved once the chunk manager exists and then shared by weather, fire
        // and sleep.
        if (shelterTest == null && chunkManager != null) {
            // Resolved once the chunk manager exists.
            shelterTest = chunkManager::hasRoofAbove;
        }
        // Built on the first playing frame from the world seed, then updated every frame until
        // quit.
        if (marenDigTableau == null && chunkManager != null) {
            marenDigTableau = new MarenDigTableau(
                    this, chunkManager, WorldState.getCurrentSeed());
        }
        if (marenDigTableau != null) {
            marenDigTableau.update(tpf);
        }
        if (weatherManager != null) {
            weatherManager.update(tpf, dayNightCycle.getAbsoluteGameSeconds(),
                    getCamera().getLocation(), shelterTest);
        }
        if (fireManager != null) {
            // Fire gets the player position and the rain drain; without a weather manager the
            // drain is 0.
            fireManager.update(tpf, player != null ? player.getPosition() : null,
                    weatherManager != null ? weatherManager.rainDrain() : 0f, shelterTest);
        }

        // Forestry, arrows and ground items are grouped under the ground-item check; getForestry
        // creates its manager on first use.
        if (groundItems != null) {
            getForestry().update(tpf);
            updateArrows(tpf);
            groundItems.update(tpf, getCamera().getLocation(),
                    getCamera().getDirection(), chunkManager,
                    getAmbientBrightness());
        }
        deliverTrialCoins();
        updateTrialToasts(tpf);
        if (blockDebris != null) {
            // Debris gets a solid test built on the chunk manager, or null when there is none.
            blockDebris.update(tpf, chunkManager == null ? null
                    : (x, y, z) -> chunkManager.isSolidAt(new Vector3f(x, y, z)));
        }
        if (scatterManager != null && player != null) {
            scatterManager.update(player.getPosition());
        }
        if (farmManager != null) {
            farmManager.update();
        }
        if (chunkManager != null && player != null) {
            getTreeGrowth().update();
        }
        if (penManager != null) {
            penManager.update();
        }
        if (spikeManager != null) {
            spikeManager.update(tpf);
        }
        if (rackManager != null) {
            rackManager.update(tpf);
        }
        if (foundryManager != null) {
            foundryManager.update(tpf);
        }
        if (ringManager != null) {
            ringManager.update(tpf);
        }
        if (signManager != null) {
            signManager.update(tpf);
        }

        updatePickupPrompt();

        if (loreManager != null) {
            // Lore is told it is blocked whenever a screen is open, the death screen is up or the
            // player is dead.
            loreManager.update(tpf, anyUiOpen()
                    || deathScreenUI.isVisible()
                    || (player != null && player.isDead()));
        }

        // Screen state is taken once here for fishing, the cursor, movement and the avatar; later
        // anyUiOpen calls recheck it because panels may change within the frame.
        boolean uiOpen = anyUiOpen();
        if (fishingManager != null) {
            fishingManager.update(tpf, uiOpen);
        }
        if (deathScreenUI.isVisible()) {
            inputManager.setCursorVisible(true);
        } else {
            inputManager.setCursorVisible(uiOpen);
        }
        // While riding a watercraft, the movement keys steer it instead of the player.
        if (!uiOpen && !player.isDead()) {
            // The watercraft always gets the raw keys; while sailing, the player's own movement
            // and jump are masked off so the keys steer the boat only.
            boolean sailing = getWatercraft().riding();
            getWatercraft().update(tpf, forward, backward, left, right);
            playerCamera.update(tpf,
                    !sailing && forward, !sailing && backward,
                    !sailing && left, !sailing && right,
                    !sailing && jump);
        }

        // The sky is recentred on the camera after it has moved this frame.
        dayNightCycle.updateSkyPosition(getCamera().getLocation());

        if (inventoryUI.isVisible()) {
            Vector2f m = inputManager.getCursorPosition();
            // The bag gets the cursor every frame so drag and hover follow the mouse even without
            // motion events.
            inventoryUI.handleMouseMove(m.x, m.y);
        }

        player.updatePlayerGeometry();
        player.updateAvatar(tpf, !uiOpen && !player.isDead());
        chunkManager.updateWater(tpf);
        // Water updates before chunk streaming and meshing each frame.
        chunkManager.updateChunks();
        inventoryUI.update();
        if (recipeUnlocks != null && recipeUnlockHud != null) {
            // poll is still called in creative, but its result is swapped for an empty list, so no
            // unlock notices show there.
            List<String> fresh = recipeUnlocks.poll(unlockedAge);

            recipeUnlockHud.update(tpf,
                    getWorldRules().isCreative() ? List.of() : fresh,
                    anyUiOpen() || player.isDead());
        }
        if (stationUI != null) {
            stationUI.update(tpf);
        }
        if (foundryUI != null) {
            foundryUI.update(tpf);
        }

        // The hotbar is redrawn from the inventory slots every frame.
        hotbarUI.update(inventory.getSlots());
        boolean bloodMoon = dayNightCycle.isBloodMoon();
        if (worldClockHud != null) {
            worldClockHud.update(dayNightCycle);
        }
        // Edge-triggered: one beat as the moon rises.
        if (bloodMoon != bloodMoonAnnounced) {
            // The stored flag follows the current state, so the drums play once when a blood moon
            // starts and nothing plays when it ends.
            bloodMoonAnnounced = bloodMoon;
            if (bloodMoon) {
                playSfx("drums", null, 0.55f);
            }
        }
        // Only while the toggle is on -- building the strings below walks the
        // chunk manager's caches every frame, which is not free.
        if (debugOverlay && debugOverlayHud != null) {
            // Only filled while the overlay is on, since the rows walk the chunk caches.
            updateDebugOverlay(bloodMoon);
        }

        if (creatureManager != null) {
            creatureManager.update(tpf);
        }
        if (raidManager != null) {
            raidManager.update(tpf);
        }

        if (statusBarsUI != null) {
            // Bars take fractions: 15 health of 20 gives 0.75.
            statusBarsUI.setHealthPercent(player.getHealth() / player.getMaxHealth());
            statusBarsUI.setCreativeMode(getWorldRules().isCreative() && !uiOpen);
            statusBarsUI.setHungerPercent(player.getHunger() / player.getMaxHunger());
            statusBarsUI.setBreathPercent(player.getBreath() / player.getMaxBreath());
            FireManager.HearthTarget raidHearth
                    = raidManager != null ? raidManager.getPrimaryHearth() : null;
            statusBarsUI.setSprinting(player.isSprinting() && !player.isDead());
            // The hearth gauge gets -1 when no raid hearth exists.
            statusBarsUI.setHearthStatus(
                    raidManager != null && raidManager.isRaidActive(),
                    raidHearth != null ? raidHearth.fuelFraction() : -1f);
            // Show the chest piece when worn, otherwise the first worn piece.
            Item shownArmor = null;
            // The chest piece wins whatever the enum order; otherwise the first worn piece in enum
            // order is shown, so legs plus chest shows the chest.
            for (ArmorPiece piece : ArmorPiece.values()) {
                Item worn = player.getWornArmor(piece);
                if (worn != null && (shownArmor == null || piece == ArmorPiece.CHEST)) {
                    shownArmor = worn;
                }
            }
            // The label rounds the total reduction to a percent: 0.25 reads "Armour  -25%".
            statusBarsUI.setWornArmor(
                    shownArmor != null ? shownArmor.getDropPath() : null,
                    shownArmor != null
                            ? "Armour  -" + Math.round(player.totalArmorReduction() * 100f) + "%"
                            : null);
            statusBarsUI.update(tpf);
        }
        if (coinBagHud != null && player != null) {
            // The coin count is pushed every frame, and the HUD hides while any screen, the death
            // screen or death is up.
            coinBagHud.setCoins(player.getPurse().count());
            coinBagHud.update(tpf, anyUiOpen()
                    || deathScreenUI.isVisible()
                    || player.isDead());
        }
        if (bossBarHud != null) {
            bossBarHud.setBoss(creatureManager == null ? null
                    : BossBarHud.readout(creatureManager.engagedBoss()));
            bossBarHud.update(tpf, anyUiOpen()
                    || deathScreenUI.isVisible()
                    || player.isDead());
        }

        // The fuel gauge and probe line are computed before the block highlight; placementProbe
        // therefore reads the plan stored on the previous frame.
        updateFireFuelGauge();
        updateBlockHighlight();

        if (damageFlashHud != null) {
            damageFlashHud.update(tpf);
        }

        // Respawn waiting, the death screen and the queued hearth line advance in that order.
        updateRespawnWait(tpf);
        if (deathScreenUI != null) deathScreenUI.update(tpf);

        speakPendingHearthLine();

        if (workbenchUI != null && workbenchUI.isVisible()) {
            workbenchUI.update(tpf);
        }

        if (signUI != null) signUI.update(tpf);

        if (hearthNameUI != null) hearthNameUI.update(tpf);

        if (fireFuelUI != null) fireFuelUI.update(tpf);

        // Queued loot enters the inventory one item per second.
        if (!pendingLoot.isEmpty()) {
            // One queued item moves to the inventory per second; a full inventory leaves it at the
            // head to retry next second, and the timer resets either way.
            pendingLootTimer += tpf;
            if (pendingLootTimer >= 1.0f) {
                pendingLootTimer = 0f;
                if (inventory.addItem(pendingLoot.get(0), 1)) pendingLoot.remove(0);
            }
        }

        // Autosave runs every AUTOSAVE_INTERVAL seconds of frame time, counted only on playing
        // frames.
        autosaveTimer += tpf;
        if (autosaveTimer >= AUTOSAVE_INTERVAL
                && currentWorldName != null) {
            autosaveTimer = 0f;
            // The name is captured so a late failure is only reported if the same world is still
            // open.
            String savingWorld = currentWorldName;
            SaveManager
                    .saveWorldAsync(savingWorld, this,
                            player, inventory, getTimeOfDay())
                    .thenAccept(ok -> {
                        if (!ok) {
                            enqueue(() -> {
                                if (savingWorld.equals(currentWorldName)
                                        && loreManager != null) {
                                    loreManager.speakWorldNotice(
                                            "Autosave failed. Your last good save is kept. "
                                            + "Check storage before leaving.");
                                }
                            });
                        }
                    });
        }

        // The "perf" launch argument prints frame stats every ~5s (average fps,
        // worst frame, heap, chunk and creature counts) without a profiler.
        if (perfLog) {
            // Frames, seconds and worst frame are counted over about five seconds; 300 frames in
            // 5.0 seconds prints fps=60.0.
            perfFrames++;
            perfTimer += tpf;
            if (tpf > perfWorstFrame) perfWorstFrame = tpf;
            if (perfTimer >= 5f) {
                Runtime rt = Runtime.getRuntime();
                // Heap in use is total minus free memory, in whole megabytes.
                long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
                System.out.printf("[perf] fps=%.1f worst=%.1fms heap=%dMB chunks=%d meshed=%d creatures=%d%n",
                        perfFrames / perfTimer, perfWorstFrame * 1000f, usedMb,
                        chunkManager.cachedChunkCount(), chunkManager.renderedChunkCount(),
                        creatureManager != null ? creatureManager.getCreatures().size() : 0);
                // All three counters restart after each report.
                perfTimer = 0f; perfFrames = 0; perfWorstFrame = 0f;
            }
        }
    }

    /** Recenter the crosshair on the current screen size. */
    public void repositionCrosshair() {
        Spatial cross = guiNode.getChild("Crosshair");
        // Only a node that is a CrosshairUI is moved; a missing crosshair is left alone.
        if (cross instanceof CrosshairUI mark) {
            mark.setCenter(cam.getWidth(), cam.getHeight());
        }
    }

    private void updateFireFuelGauge() {
        if (fireFuelUI == null) {
            return;
        }

        // Nothing is aimed at while a screen is open or the player is dead, which clears the
        // gauge.
        Vector3f aimed = anyUiOpen() || player.isDead() ? null : playerCamera.getTargetedBlock();
        fireFuelUI.setTarget(aimed == null ? null
                : fireManager.fuelReadoutAt((int) aimed.x, (int) aimed.y, (int) aimed.z));
        if (farmProbeUI != null) {
            // A targeted rack is asked first, before the block under the cursor.
            Vector3f rackTarget = anyUiOpen() || player.isDead() || rackManager == null
                    ? null : rackManager.targetedRack();
            String line = rackTarget == null ? null : rackManager.probeText(rackTarget);
            // When the rack gives nothing, the aimed block is offered in turn to farm, rack block,
            // sign, foundry, pen, fire lay, brewing and timber bench; the first non-null line is
            // kept.
            if (line == null && aimed != null && farmManager != null && chunkManager != null) {
                Block b = chunkManager.getBlockAt(aimed);
                if (b != null) {
                    line = farmManager.probeText(b, aimed);
                    if (line == null && rackManager != null && b instanceof RackBlock) {
                        line = rackManager.probeText(aimed);
                    }
                    if (line == null && signManager != null && b instanceof SignBlock) {
                        line = signManager.probeText(aimed);
                    }
                    if (line == null && foundryManager != null) {
                        line = foundryManager.probeText(b, aimed);
                    }
                    if (line == null && penManager != null) {
                        line = penManager.probeText(b, aimed);
                    }
                    if (line == null && fireManager != null) {
                        line = fireManager.firelayProbe(b, aimed);
                    }
                    if (line == null) {
                        line = BrewingInteraction.probeText(this, b, aimed);
                    }
                    if (line == null && b instanceof BoxShapeBlock seat
                            && seat.isSeat()) {
                        line = "Timber bench  |  Right-click to sit";
                    }
                }
            }
            // With nothing found yet, the bucket and then the placement plan are asked.
            if (line == null && !anyUiOpen()) {
                line = playerCamera.getBucketProbeText();
            }
            if (line == null) {
                line = placementProbe();
            }
            // Seated and fishing lines override anything found above.
            if (player.isSeated() && !anyUiOpen()) {
                Item held = player.getSelectedItem();
                line = held != null && held.isDrink()
                        ? "Seated  |  Right-click to drink  |  Move or jump to stand"
                        : "Seated  |  Move, jump, or right-click to stand";
            }
            if (!anyUiOpen() && fishingManager != null
                    && fishingManager.probeText() != null) {
                line = fishingManager.probeText();
            }
            farmProbeUI.setLine(line);
        }
    }

    /** Flash the damage vignette when {@code fractionOfMaxHealth} of max HP is
     *  lost. Ignored before the HUD exists, so callers need no guard. */
    public void flashDamage(float fractionOfMaxHealth) {
        // The argument is the share of max health lost, passed through to the vignette.
        if (damageFlashHud != null) damageFlashHud.flash(fractionOfMaxHealth);
    }

    /** Forget any partially faded vignette. */
    public void clearDamageFlash() {
        if (damageFlashHud != null) damageFlashHud.clear();
    }

    /**
     * Drive the aimed-block highlight and the placement ghost. The highlighter is
     * created lazily since it needs both the chunk manager and the camera.
     */
    private void updateBlockHighlight() {
        // Created on the first call that has both a chunk manager and a camera; it is added as a
        // filter to worldFpp, which must exist by then.
        if (blockHighlight == null) {
            if (chunkManager == null || playerCamera == null) {
                return;
            }
            blockHighlight = new BlockHighlight(assetManager, chunkManager);
            worldFpp.addFilter(blockHighlight);
        }
        // Nothing is highlighted while a screen is open or the player is dead.
        boolean busy = anyUiOpen() || player == null || player.isDead();
        if (busy) {
            // While busy, any crack from a held break is cleared and the highlight gets no target.
            blockHighlight.setBreaking(null, null);   // drop any held-mouse crack
        }
        Vector3f aimed = busy ? null : playerCamera.getTargetedBlock();
        blockHighlight.update(aimed);

        if (placementGhost == null) {
            // The ghost is created once per world and shut down in quitToMenu.
            placementGhost = new PlacementGhost(assetManager, rootNode);
        }
        // The plan is kept in a field so the probe line can explain a refused placement.
        placementPlan = busy ? null : playerCamera.resolvePlacement();
        placementGhost.update(placementPlan);
    }

    /**
     * Null while busy, outside a world, or when the camera resolves no placement.
     */
    private PlacementResolver.Plan placementPlan;

    /** Probe line for the current placement plan: its label, plus the reason
     *  when the placement is refused. */
    private String placementProbe() {
        PlacementResolver.Plan plan = placementPlan;
        // No plan or no block means no placement text.
        if (plan == null || plan.block == null) {
            return null;
        }
        String label = plan.block.placementLabel();
        if (plan.allowed) {
            return label;
        }
        // A refused plan shows label and reason joined by a dash, "L — R", or the reason alone
        // when there is no label.
        return label == null ? plan.reason : label + " — " + plan.reason;
    }

    // =========================================================================
    // World save / quit
    // =========================================================================

    public void quitToMenu() {
        // Only a started world is torn down.
        if (!gameStarted) return;

        if (worldReady) {
            // A world that finished loading is saved synchronously before teardown; one still
            // loading is not saved.
            SaveManager.saveWorld(currentWorldName, this, player, inventory, getTimeOfDay());
        }
        // Both flags drop before the systems are shut down, so the update loop stops touching
        // them.
        worldReady = false;
        if (loadingScreen != null) {
            loadingScreen.hide();
        }
        gameStarted = false;
        if (marenDigTableau != null) {
            marenDigTableau.shutdown();
        }

        // Fire, chunks and creatures shut down first, then render helpers, then the player and
        // camera.
        if (fireManager != null) fireManager.shutdown();
        if (chunkManager != null) {
            chunkManager.shutdown();
            chunkManager.detachAllNodes();
        }
        if (creatureManager != null) creatureManager.removeAll();

        if (directionalShadows != null) directionalShadows.shutdown();
        if (placementGhost != null) { placementGhost.shutdown(); placementGhost = null; }
        placementPlan = null;
        if (blockHighlight != null) { blockHighlight.shutdown(); blockHighlight = null; }
        if (watercraft != null) { watercraft.shutdown(); watercraft = null; }
        if (forestry != null) { forestry.shutdown(); forestry = null; }
        if (dayNightCycle != null) dayNightCycle.shutdown();
        if (raidManager != null) raidManager.shutdown();

        if (playerCamera != null) playerCamera.shutdown();
        if (player != null) player.detachModel();
        if (collisionDebugNode != null) collisionDebugNode.removeFromParent();

        Spatial music = rootNode.getChild("GameMusic");
        // The music node may be an orchestral score or a plain audio node, and either kind is
        // stopped before it is detached.
        if (music instanceof OrchestralScore score) score.stop();
        if (music instanceof AudioNode m) m.stop();
        if (music != null) music.removeFromParent();

        if (worldFpp != null) {
            // The world filters leave the viewport; a new post-processor is expected for the next
            // world.
            viewPort.removeProcessor(worldFpp);
            worldFpp = null;
        }

        // Clearing the GUI node removes every HUD, including the crosshair.
        guiNode.detachAllChildren();

        // Release game-only bindings so they do not keep firing into dead listeners
        // while the main menu owns the mouse.
        for (String action : GameSettings.BINDABLE_ACTIONS) {
            // Rebindable, fixed, wheel and hotbar mappings are all deleted, and both listeners
            // removed, so no game input fires into the menu.
            if (inputManager.hasMapping(action)) inputManager.deleteMapping(action);
        }
        for (String name : new String[]{
                "Escape", "LeftClick", "RightClick", "ToggleDebug", "ToggleCreatureHitbox",
                "ToggleDebugOverlay", WHEEL_UP, WHEEL_DOWN,
        }) {

            if (inputManager.hasMapping(name)) inputManager.deleteMapping(name);
        }
        for (int i = 1; i <= HotbarUI.SLOT_COUNT; i++) {
            if (inputManager.hasMapping("Hotbar" + i)) inputManager.deleteMapping("Hotbar" + i);
        }
        inputManager.removeListener(actionListener);
        inputManager.removeListener(wheelListener);

        // Every per-world reference is nulled so the next startGame builds fresh systems.
        player = null; chunkManager = null; shelterTest = null;
        playerCamera = null; creatureManager = null; dayNightCycle = null;
        directionalShadows = null;
        fireManager = null; loreManager = null; emberLineHud = null; trialToastHud = null; coinBagHud = null;
        if (bossBarHud != null) { bossBarHud.hide(); bossBarHud = null; }
        fireFuelUI = null; farmProbeUI = null; noteRegistry = null; trialsProgress = null; marenDigTableau = null;
        raidManager = null;
        farmManager = null; penManager = null; spikeManager = null; rackManager = null;
        // The foundry's effects and the ring contents are cleared before their managers are
        // dropped.
        if (foundryManager != null) foundryManager.clearFx(); foundryManager = null;
        if (ringManager != null) ringManager.clear(); ringManager = null;
        signManager = null;        hotbarUI = null;
        if (inventoryUI != null) inventoryUI.dispose(); inventoryUI = null;
        if (recipeUnlockHud != null) recipeUnlockHud.dispose(); recipeUnlockHud = null;
        // Recipe tracking and the sleep fade are dropped, closing any fade still running.
        recipeUnlocks = null;
        if (sleepFade != null) sleepFade.close();
        sleepFade = null;
        inventoryVisible = false;    pauseMenu = null;
        workbenchUI = null; noteUI = null;
        // The bench flag and chest store belong to the world and are reset with it.
        chestUI = null; coinseerUI = null; wrightUI = null; wrightBenchGiven = false;
        chestStore = null;
        journalUI = null; tradeUI = null; stationUI = null; foundryUI = null;
        if (weatherManager != null) {
            weatherManager.shutdown();
            weatherManager = null;
        }
        statusBarsUI = null; deathScreenUI = null; hearthNameUI = null;
        respawnPending = false;
        // Any respawn in progress is abandoned.
        pendingHearth = null; pendingColumns = List.of(); pendingHearthOutLine = null;
        debugOverlayHud = null;
        if (fishingManager != null) fishingManager.clear();
        fishingManager = null;
        // The overlay flag and blood moon announcement start off again in the next world.
        worldClockHud = null; treeGrowth = null; debugOverlay = false;
        bloodMoonAnnounced = false;
        inventory = null;
        currentWorldName = null;
        loadedMetadata = null;
        savedSpawn = null;
        // Age is world state; reset it so it does not leak into the next world.
        unlockedAge = CraftingRecipes.Age.WOOD_AGE;
        // Queued loot and restored coins belong to the world being left.
        pendingLoot.clear();
        restoredCoinLoot = 0;
        // Clears the season context before the next world sets its own.
        SeasonContext.clear();
        if (scatterManager != null) { scatterManager.clear(); scatterManager = null; }
        // Ground items, arrows and debris are cleared together, and the debris node is detached by
        // name.
        if (groundItems != null) {
            groundItems.clear();
            arrows.clear();
            groundItems = null;
            rootNode.detachChildNamed("BlockDebris");
            blockDebris = null;
        }
        pickupPrompt = null;
        autosaveTimer = 0f;
        // Held movement is cleared so nothing carries into the menu or the next world.
        jump = backward = forward = right = left = false;

        inputManager.setCursorVisible(true);
        // The cursor stays visible and the main menu takes over.
        mainMenuUI.show();
    }

    // =========================================================================
    // World init
    // =========================================================================

    public boolean startGame(String mapName) {
        // A world that cannot start leaves every world field cleared, shows the load error on the
        // menu and returns false.
        SaveManager.WorldLoadResult loadResult
                = SaveManager.loadWorldResult(mapName);
        if (!loadResult.canStart()) {
            currentWorldName = null;
            loadedMetadata = null;
            savedSpawn = null;
            worldReady = false;
            gameStarted = false;
            mainMenuUI.showWorldLoadError(loadResult.message());
            return false;
        }

        // The menu screens close and the menu music fades before loading starts.
        mainMenuUI.hide();
        characterCreatorUI.hide();
        settingsUI.hide();
        mainMenuUI.fadeOutMusic();

        currentWorldName = mapName;
        loadedMetadata   = loadResult.metadata();
        // The seed and generator version are published before world setup so generation uses this
        // world's values.
        WorldState.setCurrentSeed(loadedMetadata.seed);
        WorldState.setCurrentGeneratorVersion(
                loadedMetadata.generatorVersion);

        // A saved spawn height of 0 means no position was saved, so savedSpawn stays null.
        if (loadedMetadata.spawnY != 0f) {
            savedSpawn = new Vector3f(loadedMetadata.spawnX, loadedMetadata.spawnY, loadedMetadata.spawnZ);
        }

        flyCam.setEnabled(false);

        // The loading flag and screen are set before gameStarted, so the next update enters the
        // loading branch.
        worldReady = false;
        loadingScreen.show();
        inputManager.setCursorVisible(true);
        gameStarted = true;

        // Build from the snapshot loaded above.
        GameInitializer.init(this, loadResult.loadedWorld());
        // Applies the bloom setting; it returns early if world setup left worldFpp null.
        applyPostProcessing();
        return true;
    }

    /**
     * Drive the loading screen. Once the cast assets are preloaded, the spawn
     * chunk is loaded and at least 90% of the expected chunks are meshed, place
     * the player and enter the world.
     */
    private void updateWorldLoading(float tpf) {
        // Sound warm-up runs on the first loading frame; the asset preloader takes one step per
        // frame.
        if (!sfxPrewarmed) {
            sfxPrewarmed = true;
            preloadSfx();
        }
        if (castPreloader == null) {
            castPreloader = new CastAssetPreloader(assetManager);
        }
        castPreloader.step();
        int total = chunkManager.expectedRenderedCount();
        int done = chunkManager.renderedChunkCount();
        // Progress combines meshed chunks and preloaded assets: 80 of 100 chunks plus 5 of 10
        // assets shows 85 of 110.
        loadingScreen.setProgress(done + castPreloader.completedCount(),
                total + castPreloader.totalCount());
        loadingScreen.update(tpf);

        // The target column is the saved spawn, or (0.5, 0.5) when none was saved.
        float tx = savedSpawn != null ? savedSpawn.x : 0.5f;
        float tz = savedSpawn != null ? savedSpawn.z : 0.5f;
        int scx = Math.floorDiv((int) Math.floor(tx), ChunkData.CHUNK_SIZE);
        int scz = Math.floorDiv((int) Math.floor(tz), ChunkData.CHUNK_SIZE);
        // Play starts once assets are done, the target chunk is loaded and at least 90% of
        // expected chunks are meshed, rounded up: 121 expected needs 109.
        if (castPreloader.isComplete()
                && chunkManager.isChunkLoaded(scx, scz)
                && done >= Math.ceil(total * 0.90f)) {
            // The saved position is reused only when canRestoreSavedPosition accepts it; otherwise
            // a safe spot is found in the same column.
            Vector3f spawnPos = savedSpawn != null && canRestoreSavedPosition(savedSpawn)
                    ? savedSpawn.clone()
                    : getSafeSpawn(tx, tz);
            player.setPosition(spawnPos);
            player.initializePlayerGeometry(this);
            // Each showcase populates the world once, after the player is placed, and its flag is
            // cleared so later loads skip it.
            if (buildKitShowcase) {
                BuildKitShowcase.populate(this);
                buildKitShowcase = false;
            }
            if (menagerieShowcase) {
                BeastShowcase.menagerie(this);
                menagerieShowcase = false;
            }
            if (newThingsShowcase) {
                NewThingsShowcase.populate(this);
                newThingsShowcase = false;
            }
            if (beastShowcase) {
                BeastShowcase.populate(this);
                beastShowcase = false;
            }
            if (toolForgeShowcase) {
                ToolForgeShowcase.populate(this);
                toolForgeShowcase = false;
            }
            playerCamera.applyBodyVisibility();
            // The camera starts 1.53 above the feet, and the sky is recentred on it before the
            // first playing frame.
            getCamera().setLocation(spawnPos.add(0, 1.53f, 0));
            dayNightCycle.updateSkyPosition(getCamera().getLocation());
            // Play begins: the loading screen hides and the mouse is captured.
            worldReady = true;
            loadingScreen.hide();
            inputManager.setCursorVisible(false);
            playerCamera.setMouseCaptured(true);
        }
    }

    /** Warm the audio cache with common sounds before entering the world. */
    private void preloadSfx() {
        String[] names = { "swing", "hit", "player_hurt", "fire_crackle", "rain_loop",
            "night_wind", "drums", "block_break", "block_place", "footstep_1", "footstep_2",
            "footstep_3", "eat", "drink", "water_pour", "ui_click", "goblin_vocal",
            "warchief_vocal", "stalker_vocal", "animal_vocal", "wolf_vocal", "bear_vocal",
            "foundry_load", "foundry_cast_place", "foundry_tap", "foundry_ready", "foundry_take",
            "foundry_cast_break" };
        // Each sound is loaded once into the asset cache; a missing file is skipped silently.
        for (String n : names) {
            try { assetManager.loadAudio(new AudioKey("Sound/sfx/" + n + ".wav")); }
            catch (Exception ignore) {}
        }
    }

    // =========================================================================
    // Hotbar
    // =========================================================================

    public int getSelectedHotbarIndex()            { return hotbarUI.getSelectedIndex(); }

    public HotbarUI getHotbarUI() { return hotbarUI; }

    // =========================================================================
    // Day / night
    // =========================================================================

    public void setTimeOfDay(float t)   { if (dayNightCycle != null) dayNightCycle.setTimeOfDay(t); }
    /**
     * These return 0 or false before the day cycle exists.
     */
    public float   getTimeOfDay()        { return dayNightCycle != null ? dayNightCycle.getTimeOfDay() : 0f; }
    public int     getDayCount()         { return dayNightCycle != null ? dayNightCycle.getDayCount() : 0; }
    public boolean isNight()             { return dayNightCycle != null && dayNightCycle.isNight(); }

    /**
     * Sleep until morning if {@code pos} is a whole bed within reach, it is night,
     * no raid is active and no hostile creature is close.
     */
    public boolean sleepInBed(Vector3f pos) {
        // Sleep is refused outright while already fading, with no living player, or outside a
        // world.
        if (sleepFade != null || player == null || player.isDead() || chunkManager == null) {
            return false;
        }
        // The block at pos must be a bed.
        if (!(chunkManager.getBlockAt(pos) instanceof BedBlock bed)) {
            return false;
        }
        // The bed's other half must sit at its partner offset, so a single half refuses sleep.
        if (chunkManager.getBlockAt(pos.add(bed.partnerX(), 0, bed.partnerZ()))
                != bed.partner()) {
            return false;                 // half a bed is not a bed
        }
        // The player must be within 5 blocks (25 squared) of the bed's centre point.
        if (player.getPosition().distanceSquared(pos.add(0.5f, 0.3f, 0.5f)) > 25f) {
            return false;
        }
        // These refusals are spoken to the player; the earlier ones return silently. Only living
        // hostiles count, within 10 blocks (100 squared).
        String refusal = null;
        if (!isNight()) {
            refusal = "You can sleep in a bed at night.";
        } else if (raidManager != null && raidManager.isRaidActive()) {
            refusal = "Defend your camp before sleeping.";
        } else if (creatureManager != null
                && creatureManager.getCreatures().stream().anyMatch(c -> c.isAlive()
                        && c.isHostile()
                        && c.getPosition().distanceSquared(player.getPosition()) < 100f)) {
            refusal = "Hostile creatures are too close to sleep.";
        }
        if (refusal != null) {
            if (loreManager != null) loreManager.speakWorldNotice(refusal);
            return false;
        }

        // The mouse is freed while the fade runs.
        setMouseCaptured(false);
        sleepFade = new SleepFade(this, () -> {
            // The callback skips the clock to morning and lets fires burn through the skipped
            // seconds with the current rain drain and roof test.
            float elapsed = dayNightCycle.sleepUntilMorning();
            // Fires burn through the skipped time too.
            if (fireManager != null) {
                fireManager.advanceSleepingTime(elapsed,
                        weatherManager == null ? 0f : weatherManager.rainDrain(), shelterTest);
            }
            if (loreManager != null) {
                loreManager.speakWorldNotice("You wake with the morning light.");
            }
        });
        return true;
    }

    public boolean isBloodMoon()         { return dayNightCycle != null && dayNightCycle.isBloodMoon(); }
    public boolean isBloodMoonNight()   { return dayNightCycle != null && dayNightCycle.isBloodMoonNight(); }

    public Vector3f getSavedSpawn() { return savedSpawn; }

    // =========================================================================
    // Death / respawn
    // =========================================================================

    public void showDeathScreen() {
        // Uses the generic death cause.
        showDeathScreen(Player.DeathCause.GENERIC);
    }

    /** Close every panel and show the death overlay for the given cause. */
    public void showDeathScreen(Player.DeathCause cause) {
        // Every panel is closed so the death screen is the only thing on top; the bag closes too.
        settingsUI.hide();
        pauseMenu.hide();
        workbenchUI.hide();
        if (noteUI != null) noteUI.hide();
        if (chestUI != null) chestUI.hide();
        if (coinseerUI != null) coinseerUI.hide();
        if (wrightUI != null) wrightUI.hide();
        if (journalUI != null) journalUI.hide();
        if (tradeUI != null) tradeUI.hide();
        if (stationUI != null) stationUI.hide();
        if (foundryUI != null) foundryUI.hide();
        inventoryVisible = false;
        inventoryUI.setVisible(false);

        // Carried items scatter only for a dead player in a world whose rules allow player damage.
        if (player != null && player.isDead() && getWorldRules().allowsPlayerDamage()) {
            DeathDrops.scatter(player, groundItems);
        }
        // Without trial progress, the day shown is the current day count plus one and the best run
        // is 0.
        int currentDayNumber = getDayCount() + 1;
        int bestRunDays = 0;
        if (trialsProgress != null) {
            TrialsProgress.RunStats run = trialsProgress.recordDeath(getDayCount());
            currentDayNumber = run.currentDayNumber();
            bestRunDays = run.bestRunDays();
        }
        // The async save runs after the scatter, so the saved inventory no longer holds the
        // dropped items.
        if (currentWorldName != null && player != null && player.isDead()) {
            SaveManager.saveWorldAsync(currentWorldName, this,
                    player, inventory, getTimeOfDay());
        }
        // The death screen gets the cause, run figures, the fire checkpoints and the death
        // position.
        deathScreenUI.showForCause(cause,
                currentDayNumber,
                bestRunDays,
                fireManager != null ? fireManager.checkpoints() : List.of(),
                player != null ? player.getPosition() : new Vector3f());
        // The death screen owns the mouse; restoreHudAfterRespawn gives it back.
        playerCamera.setMouseCaptured(false);
        inputManager.setCursorVisible(true);

        // Crosshair, avatar, hotbar, bars and fuel HUD hide until restoreHudAfterRespawn shows
        // them again.
        Spatial cross = guiNode.getChild("Crosshair");
        if (cross != null) cross.setCullHint(Spatial.CullHint.Always);
        player.setVisible(false);
        hotbarUI.setVisible(false);
        statusBarsUI.setVisible(false);
        if (fireFuelUI != null) fireFuelUI.setHudVisible(false);
    }

    // =========================================================================
    // Spawn helpers
    // =========================================================================

    /**
     * Compute the first standable Y at ({@code x}, {@code z}) and return a
     * player-feet-height spawn Vector3f. Walks upward until it finds air.
     */
    public Vector3f getSafeSpawn(float x, float z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        // Starts from the first solid block in the column.
        float baseY = chunkManager.getFirstSolidBlockY(ix, iz);

        // Fall back to the highest block, then to y 64.
        if (baseY <= 1.0f) {
            baseY = chunkManager.getHighestBlockY(ix, iz);
        }
        if (baseY < 1.0f) {
            baseY = 64f;
            float highestAtFallback = chunkManager.getHighestBlockY(ix, iz);
            if (highestAtFallback > 64f) {
                baseY = highestAtFallback;
            }
        }

        // The height climbs one block while the next cell up is solid.
        float spawnY = baseY;
        while (chunkManager.isSolidAt(new Vector3f(x, spawnY + 1.0f, z))) {
            spawnY += 1.0f;
        }
        // Feet go 1.51 above the last height: a first solid of 62 with 63 solid and 64 empty
        // climbs to 63 and returns 64.51.
        return new Vector3f(x, spawnY + 1.51f, z);
    }

    /**
     * True if the saved position is finite and in height range, the chunks under
     * the body are loaded, and the body does not overlap solid blocks.
     */
    private boolean canRestoreSavedPosition(Vector3f p) {
        // Rejects non-finite vectors and heights outside 1 to 352.
        if (!Vector3f.isValidVector(p) || p.y < 1f || p.y > 352f) {
            return false;
        }
        // Every chunk under the body's footprint must be loaded, or the collision test below would
        // read missing blocks.
        if (!CreativeFlight.bodyChunksLoaded(p.x, p.z, Player.PLAYER_RADIUS,
                ChunkData.CHUNK_SIZE, chunkManager::isChunkLoaded)) {
            return false;
        }
        // The body box is shrunk by 0.01 on each side so resting flush against a wall or floor
        // does not count as overlap.
        float r = Player.PLAYER_RADIUS - 0.01f;
        return !BodyCollision.boxColliding(chunkManager, p.x - r, p.y + 0.01f, p.z - r,
                p.x + r, p.y + Player.PLAYER_HEIGHT - 0.01f, p.z + r);
    }

    /**
     * Respawn beside the given hearth once its column has loaded; the final
     * spot is resolved in {@link #updateRespawnWait(float)}.
     */
    public void returnToHearth(FireManager.HearthKey key) {
        // The hearth's own column is the only candidate, and the spot beside the hearth is chosen
        // once it loads.
        if (key == null || player == null) return;
        pendingHearth = key;
        pendingColumns = List.of(new int[]{ key.x(), key.z() });
        beginRespawnWait();
    }

    /**
     * Respawn at one of several columns chosen from the world seed and the
     * player's current position.
     */
    public void wakeSomewhereElse() {
        if (player == null) return;
        pendingHearth = null;
        Vector3f at = player.getPosition();
        // Up to eight candidate columns come from the world seed and the floored current position,
        // tried in order.
        pendingColumns = RandomRespawn.candidates(WorldState.getCurrentSeed(),
                (int) Math.floor(at.x), (int) Math.floor(at.z), 8);
        if (deathScreenUI != null) deathScreenUI.beginReturning("somewhere else");
        beginRespawnWait();
    }

    private void beginRespawnWait() {
        // Waiting starts from the first column with a fresh timer and no held input;
        // pendingColumns must hold at least one entry.
        resetHeldInput();
        pendingColumnIndex = 0;
        respawnWaitTimer = 0f;
        respawnPending = true;

        int[] first = pendingColumns.get(0);
        // The first column is stored with y 0 before the save, so a reload during the wait targets
        // it.
        savedSpawn = new Vector3f(first[0] + 0.5f, 0f, first[1] + 0.5f);
        if (currentWorldName != null) {
            SaveManager.saveWorld(currentWorldName, this, player, inventory, getTimeOfDay());
        }
        // The body is parked 150 high over the column so its chunk streams in around it.
        player.setPosition(new Vector3f(first[0] + 0.5f, 150f, first[1] + 0.5f));
    }

    private void updateRespawnWait(float tpf) {
        if (!respawnPending || player == null || chunkManager == null) return;
        // The timer is not reset when moving to the next column, so all candidates share the one
        // 20-second limit.
        respawnWaitTimer += tpf;

        int[] col = pendingColumns.get(pendingColumnIndex);
        int cx = Math.floorDiv(col[0], ChunkData.CHUNK_SIZE);
        int cz = Math.floorDiv(col[1], ChunkData.CHUNK_SIZE);
        // Once the column's chunk is loaded, a usable spot ends the wait; a column with no ground
        // moves on to the next candidate.
        if (chunkManager.isChunkLoaded(cx, cz)) {
            Vector3f spot = resolveRespawnSpot(col);
            if (spot != null) {
                finishRespawnAt(spot);
                return;
            }
            if (pendingColumnIndex + 1 < pendingColumns.size()) {
                pendingColumnIndex++;
                int[] next = pendingColumns.get(pendingColumnIndex);
                savedSpawn = new Vector3f(next[0] + 0.5f, 0f, next[1] + 0.5f);
                player.setPosition(new Vector3f(next[0] + 0.5f, 150f, next[1] + 0.5f));
                return;
            }
        }

        // Never wait indefinitely. After the timeout, place the body high over
        // the requested column and let collision settle it.
        if (respawnWaitTimer >= RESPAWN_WAIT_TIMEOUT) {
            finishRespawnAt(new Vector3f(col[0] + 0.5f, 150f, col[1] + 0.5f));
        }
    }

    private Vector3f resolveRespawnSpot(int[] column) {
        // A hearth respawn looks for a cell beside the hearth whose feet and head cells are open
        // and whose cell below is solid.
        if (pendingHearth != null) {
            HearthSpawn.Standable standable = (x, y, z) ->
                    !chunkManager.isSolidAt(new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f))
                            && !chunkManager.isSolidAt(new Vector3f(x + 0.5f, y + 1.5f, z + 0.5f))
                            && chunkManager.isSolidAt(new Vector3f(x + 0.5f, y - 0.5f, z + 0.5f));
            int[] cell = HearthSpawn.beside(
                    pendingHearth.x(), pendingHearth.y(), pendingHearth.z(), standable);
            // No such cell falls back to a safe spot in the hearth's column; a found cell puts the
            // feet 0.51 above its floor.
            return cell == null ? getSafeSpawn(column[0] + 0.5f, column[1] + 0.5f)
                    : new Vector3f(cell[0] + 0.5f, cell[1] + 0.51f, cell[2] + 0.5f);
        }
        // A first-solid value of 1 or less means the column has no ground yet, so null asks the
        // caller to try the next one.
        if (chunkManager.getFirstSolidBlockY(column[0], column[1]) <= 1) {
            return null; // no ground in this column yet
        }
        return getSafeSpawn(column[0] + 0.5f, column[1] + 0.5f);
    }

    private void finishRespawnAt(Vector3f spawn) {
        respawnPending = false;
        pendingHearth = null;
        // The actual spot becomes the saved spawn, so a later load or respawn reuses it.
        savedSpawn = spawn.clone();
        deathScreenUI.hide();
        player.respawnAt(spawn);
        // The camera is put at eye height on the new spot before the HUD returns.
        getCamera().setLocation(spawn.add(0, 1.53f, 0));
        restoreHudAfterRespawn();
    }

    /** Re-show the HUD and hand the mouse back to the world. Shared by the
     *  deferred and the immediate respawn paths so they cannot drift apart. */
    private void restoreHudAfterRespawn() {
        // Undoes showDeathScreen: mouse captured, cursor hidden, crosshair, avatar, hotbar, bars
        // and fuel HUD shown.
        playerCamera.setMouseCaptured(true);
        inputManager.setCursorVisible(false);
        Spatial cross = guiNode.getChild("Crosshair");
        if (cross != null) cross.setCullHint(Spatial.CullHint.Never);
        player.setVisible(true);
        hotbarUI.setVisible(true);
        statusBarsUI.setVisible(true);
        if (fireFuelUI != null) fireFuelUI.setHudVisible(true);
    }

    /**
     * Seconds allowed for all respawn candidates together.
     */
    private static final float RESPAWN_WAIT_TIMEOUT = 20f;

    /**
     * Close the journal if open; otherwise dismiss the current ember line, or
     * open the journal's embers page when there is none.
     */
    private void toggleEmberLines() {
        // The key first closes an open journal; with other screens open, the death screen up, or
        // the player dead, it does nothing.
        if (journalUI != null && journalUI.isVisible()) {
            journalUI.hide();
            return;
        }
        if (anyUiOpen()
                || (deathScreenUI != null && deathScreenUI.isVisible())
                || (player != null && player.isDead())) {
            return;
        }
        // dismiss returns true when it cleared a line; only when there was nothing to dismiss does
        // the embers page open.
        if (emberLineHud != null && emberLineHud.dismiss()) {
            return;
        }
        if (journalUI != null) {
            journalUI.openEmbers();
        }
    }

    /**
     * Speak the queued hearth-out line once the player is alive, no panel is
     * open and the ember HUD can take a new line.
     */
    private void speakPendingHearthLine() {
        // The queued line waits for a living player, no open screen and a HUD ready for a new
        // line; a newer hearth event replaces an unspoken one.
        if (pendingHearthOutLine == null || emberLineHud == null || player == null) {
            return;
        }
        if (player.isDead() || anyUiOpen() || !emberLineHud.acceptsNewLine()) {
            return;
        }
        emberLineHud.speak(pendingHearthOutLine, EmberScroll.Kind.NOTICE, true);
        pendingHearthOutLine = null;
    }

    /**
     * Queue a line for doused hearths and record it in the ember log.
     */
    public void onHearthsDoused(int count) {
        // One doused hearth gets the singular line, any other count the plural one; the line is
        // logged right away even though it is spoken later.
        pendingHearthOutLine = count == 1
                ? "Something has put a fire out."
                : "Something has put the lights out.";
        if (loreManager != null) {
            loreManager.emberLog().record(
                    pendingHearthOutLine, getDayCount(), true);
        }
    }

    /**
     * Queue a line naming a fire that went out and record it in the ember log.
     * Raided and broken fires are not announced here.
     */
    public void onHearthWentOut(FireManager.HearthKey key,
            FireManager.FireType type, String name, FireManager.OutCause cause) {
        // Raided and broken fires queue nothing and log nothing here.
        if (cause == FireManager.OutCause.RAIDED
                || cause == FireManager.OutCause.BROKEN) {
            return;
        }
        // A missing or blank name reads "A fire".
        String who = name == null || name.isBlank() ? "A fire" : name;
        // With no fire manager, or no checkpoint still lit, the last-fire line replaces the cause
        // line.
        boolean lastOne = fireManager == null
                || fireManager.checkpoints().stream()
                        .noneMatch(FireManager.Checkpoint::lit);
        if (lastOne) {
            pendingHearthOutLine = "Nothing is burning. Nowhere to come back to.";
        } else if (cause == FireManager.OutCause.RAINED_OUT) {
            pendingHearthOutLine = "The rain has taken " + who + ".";
        } else if (cause == FireManager.OutCause.DOUSED) {
            pendingHearthOutLine = "Something has put " + who + " out.";
        } else {
            pendingHearthOutLine = who + " has gone out.";
        }
        if (loreManager != null) {
            loreManager.emberLog().record(
                    pendingHearthOutLine, getDayCount(), true);
        }
    }

    /**
     * Open the naming panel for a hearth, unless the world is not ready, the
     * player is dead, another screen is open or a raid is active.
     */
    public void onHearthNamed(FireManager.HearthKey key, FireManager.FireType type, String name) {
        // The panel opens only in a ready world, for a living player, with no screen or death
        // screen up and no raid running.
        if (hearthNameUI == null || !gameStarted || !worldReady || player == null || player.isDead()
                || anyUiOpen()
                || deathScreenUI.isVisible()
                || (raidManager != null && raidManager.isRaidActive())) {
            return;
        }
        hearthNameUI.open(key, name);
        playerCamera.setMouseCaptured(false);
        inputManager.setCursorVisible(true);
    }

    /**
     * Write carved text to the sign the carving panel was opened on.
     */
    public void onSignCarved(String text) {
        if (signManager == null || signUI == null) {
            return;
        }
        // The text goes to the block the carving panel was opened on.
        signManager.write(signUI.targetX(), signUI.targetY(), signUI.targetZ(), text);
    }

    /**
     * Recapture the mouse after the naming panel closes, unless something else
     * still needs the cursor.
     */
    public void onHearthNamePanelClosed() {
        // The mouse is recaptured only when nothing else still needs the cursor.
        if (anyUiOpen() || deathScreenUI.isVisible()
                || player == null || player.isDead()) {
            return;
        }
        playerCamera.setMouseCaptured(true);
        inputManager.setCursorVisible(false);
    }

    /**
     * Respawn at the saved spawn, or near the origin when there is none. If the
     * chunk is not loaded yet, the player is placed high above it.
     */
    public void respawnPlayer() {
        deathScreenUI.hide();
        resetHeldInput();

        if (currentWorldName != null) {
            // The world is saved synchronously before the player moves.
            SaveManager.saveWorld(currentWorldName, this, player, inventory, getTimeOfDay());
        }

        // Without a saved spawn the target column is (0.5, 0.5).
        Vector3f target = savedSpawn != null ? savedSpawn : new Vector3f(0.5f, 0f, 0.5f);
        int scx = Math.floorDiv((int) Math.floor(target.x), ChunkData.CHUNK_SIZE);
        int scz = Math.floorDiv((int) Math.floor(target.z), ChunkData.CHUNK_SIZE);
        // A loaded chunk gives a safe spot; otherwise the player starts 150 high over the column
        // and falls into place.
        Vector3f spawn = chunkManager.isChunkLoaded(scx, scz)
                ? getSafeSpawn(target.x, target.z)
                : new Vector3f(target.x, 150f, target.z);

        player.respawnAt(spawn);


        restoreHudAfterRespawn();
    }

    // =========================================================================
    // Cleanup
    // =========================================================================

    @Override
    public void destroy() {
        // Only a loaded world is saved on close, then background systems shut down before the
        // engine's own teardown.
        if (gameStarted && worldReady && currentWorldName != null) {
            SaveManager.saveWorld(currentWorldName, this, player, inventory, getTimeOfDay());
        }
        if (fireManager != null) fireManager.shutdown();
        if (marenDigTableau != null) marenDigTableau.shutdown();
        if (directionalShadows != null) directionalShadows.shutdown();
        if (chunkManager != null) chunkManager.shutdown();
        super.destroy();
    }

    public FireFuelUI getFireFuelUI() { return fireFuelUI; }

    public BlockDebris getBlockDebris()      { return blockDebris; }

    /**
     * Move coins owed by completed trials into the player's purse.
     */
    private void deliverTrialCoins() {
        // Coins owed by completed trials are added to the purse, then the owed count is cleared so
        // they are paid once.
        if (trialsProgress == null || player == null
                || trialsProgress.pendingCoins() <= 0) {
            return;
        }
        player.getPurse().add(trialsProgress.pendingCoins());
        trialsProgress.clearPendingCoins();
    }

    /** Show newly completed trials and advance the toast HUD. */
    private void updateTrialToasts(float tpf) {
        if (trialToastHud == null) return;
        if (trialsProgress != null) {
            // Newly completed trials are shown once, and the HUD hides while blocked.
            List<TrialsProgress.Trial> fresh
                    = trialsProgress.drainNewlyCompleted();
            if (!fresh.isEmpty()) trialToastHud.show(fresh);
        }
        trialToastHud.update(tpf, anyUiOpen()
                || deathScreenUI.isVisible()
                || (player != null && player.isDead()));
    }

    /** Ambient light level; 1 before the day cycle exists. */
    public float getAmbientBrightness() {
        return dayNightCycle != null ? dayNightCycle.getAmbientBrightness() : 1f;
    }

    private TreeGrowth treeGrowth;

    /** Created lazily once the chunk manager exists. */
    public TreeGrowth getTreeGrowth()        {
        // Returns null until a chunk manager exists; quitToMenu clears it.
        if (treeGrowth == null && chunkManager != null) treeGrowth = new TreeGrowth(this);
        return treeGrowth;
    }

    public ChunkManager getChunkManager()          { return chunkManager; }
    public CreatureManager getCreatureManager()  { return creatureManager; }
    public FireManager getFireManager() { return fireManager; }

    // =========================================================================
    // Arrows
    // =========================================================================

    public void spawnArrow(Vector3f from, Vector3f direction) {
        // Full power, 1.
        spawnArrow(from, direction, 1f);
    }

    /** Loose an arrow; {@code power} scales the shot. */
    public void spawnArrow(Vector3f from, Vector3f direction, float power) {
        arrows.add(new ArrowProjectile(this, from, direction, power));
    }

    /** Number of arrows currently in flight. */
    public int arrowsInFlight() {
        return arrows.size();
    }

    private void updateArrows(float tpf) {
        // With no creature manager the arrows get null targets.
        if (arrows.isEmpty()) {
            return;
        }
        List<Creature> targets =
                creatureManager != null ? creatureManager.getCreatures() : null;
        // An arrow is removed once its update reports it finished.
        arrows.removeIf(a -> a.update(tpf, chunkManager, targets));
    }
    public GroundItemManager getGroundItems()    { return groundItems; }
    public ScatterManager getScatterManager()    { return scatterManager; }

    // =========================================================================
    // Ground Item Pick-Up
    // =========================================================================

    /**
     * Pickup key: shear a creature, prune, use a watercraft, take from a rack,
     * or collect the targeted ground item -- the first that applies wins.
     */
    private boolean tryPickUpGroundItem() {
        // Each use is tried in turn and the first that acts ends the press: shear, prune,
        // watercraft, rack, then ground item.
        if (playerCamera != null && playerCamera.tryShearCreature()) {
            return true;
        }
        if (getForestry().prune()) {
            return true;
        }
        if (getWatercraft().interact()) {
            return true;
        }
        Vector3f rackTarget = rackManager == null ? null : rackManager.targetedRack();
        if (rackTarget != null) {
            // Taking from a rack always counts as used, even without a note to speak.
            String note = rackManager.take(rackTarget);
            if (note != null && loreManager != null) {
                loreManager.speakRackNotice(note);
            }
            return true;
        }
        if (groundItems != null && groundItems.getTarget() != null) {
            // A null result means the item did not fit; the press is still used up with a notice
            // and click rather than falling through.
            GroundItem taken = groundItems.collectTarget(inventory, player != null ? player.getPurse() : null);
            if (taken == null) {
                if (emberLineHud != null) {
                    emberLineHud.show("No room for that.", false);
                }
                playSfx("ui_click", null, 0.4f);
                return true; // consumed; not a fall-through to the next verb
            }
            if (scatterManager != null) {
                // The scatter manager is told where a collected item came from.
                scatterManager.onCollected(taken.getOrigin());
            }
            playSfx("ui_click", null, 0.55f);
            return true;
        }
        return false;
    }

    /** Drop one item from the selected hotbar slot. */
    private boolean dropHeldItem() {
        return dropInventoryItem(getSelectedHotbarIndex());
    }

    /**
     * Drop one item from the given inventory slot in front of the player. The
     * dropped item keeps its damage so worn tools do not heal through a drop.
     */
    public boolean dropInventoryItem(int slotIndex) {
        // Dropping needs a living player, an inventory and a ground-item manager.
        if (player == null || player.isDead() || inventory == null || groundItems == null) {
            return false;
        }
        if (slotIndex < 0 || slotIndex >= inventory.getSlots().size()) {
            return false;
        }
        InventorySlot slot = inventory.getSlots().get(slotIndex);
        if (slot == null || slot.isEmpty()) {
            return false;
        }
        // The ground-item limit can refuse the drop even when the slot has items.
        if (!groundItems.hasRoomFor(1)) {
            // The ground-item limit refuses the drop, not the inventory.
            if (emberLineHud != null) {
                emberLineHud.show("Too much lying about here already.", false);
            }
            playSfx("ui_click", null, 0.4f);
            return false;
        }

        Item item = slot.getItem();
        // The slot's damage goes to the dropped item.
        int damage = slot.getDamage();

        // A short horizontal push along the camera's ground-projected direction:
        // the dropped object lands ahead of the player even when looking up or down.
        Vector3f eye = getCamera().getLocation();
        Vector3f dir = getCamera().getDirection().clone();
        // The view direction is flattened to the ground plane; looking straight down leaves almost
        // nothing, so +Z is used. Looking (0.6, -0.8, 0) flattens to (1, 0, 0), dropping 0.9 ahead
        // along x.
        dir.y = 0f;
        if (dir.lengthSquared() < 1e-4f) {
            dir.set(0, 0, 1);
        }
        dir.normalizeLocal();
        // The drop starts 0.6 above the feet at the flattened point, with a random yaw.
        Vector3f where = new Vector3f(eye.x + dir.x * 0.9f, player.getPosition().y + 0.6f, eye.z + dir.z * 0.9f);
        float yaw = FastMath.nextRandomFloat() * FastMath.TWO_PI;
        // If the spawn fails, the slot keeps its item.
        if (groundItems.spawnWorn(item, where, yaw, damage) == null) {
            return false;
        }

        // One item leaves the slot only after the ground item exists.
        slot.removeQuantity(1);
        playSfx("ui_click", null, 0.5f);
        return true;
    }

    /** Refresh the pickup prompt for whatever the player is aiming at. */
    private void updatePickupPrompt() {
        // Prompts are tried in order: shearing, watercraft, forestry, rack, then ground item; the
        // first non-null one is shown.
        if (pickupPrompt != null && !anyUiOpen() && playerCamera != null) {
            String prompt = playerCamera.getShearingPrompt();
            if (prompt != null) {
                pickupPrompt.show(prompt);
                return;
            }
        }
        if (pickupPrompt != null && !anyUiOpen()
                && !player.isDead() && watercraft != null) {
            String prompt = watercraft.prompt();
            if (prompt != null) {
                pickupPrompt.show(prompt);
                return;
            }
        }
        if (pickupPrompt == null) {
            return;
        }
        if (!anyUiOpen() && !player.isDead() && forestry != null) {
            String prompt = forestry.prompt();
            if (prompt != null) {
                pickupPrompt.show(prompt);
                return;
            }
        }
        if (!anyUiOpen() && !player.isDead() && rackManager != null) {
            String rackPrompt = rackManager.pickupPrompt(rackManager.targetedRack());
            if (rackPrompt != null) {
                // Rack prompts use the two-argument show with true.
                pickupPrompt.show(rackPrompt, true);
                return;
            }
        }
        GroundItem target = groundItems != null ? groundItems.getTarget() : null;
        // The ground-item prompt hides while blocked or when nothing is targeted.
        boolean blocked = anyUiOpen()
                || (deathScreenUI != null && deathScreenUI.isVisible())
                || (player != null && player.isDead());
        // The key name comes from the live binding, so the prompt follows rebinding; quantities
        // over 1 are shown as " xN".
        String key = GameSettings.keyName(GameSettings.get().key("Pickup"));
        pickupPrompt.show(target != null && !blocked
                ? "[" + key + "]  Pick up " + target.getItem().getDisplayName()
                        + (target.getQuantity() > 1 ? " x" + target.getQuantity() : "")
                : null);
    }

    // =========================================================================
    // Log In World -- Tree Fall
    // =========================================================================

    /**
     * After a log is chopped, fell the trunk above it when it runs up into
     * leaves, then drop the leaves and vines that are left unsupported.
     */
    public void onLogChopped(Vector3f logPos) {
        if (chunkManager == null) {
            return;
        }
        // The chopped position is floored to block coordinates.
        int lx = (int) Math.floor(logPos.x), ly = (int) Math.floor(logPos.y),
                lz = (int) Math.floor(logPos.z);

        // The felled trunk plus the chopped cell form the removed set, so the chopped log counts
        // as gone even if it is still present.
        List<LeafFall.Cell> felled = new ArrayList<>(fellTrunkAbove(lx, ly, lz));
        felled.add(new LeafFall.Cell(lx, ly, lz));

        // Canopy and bark queries read the live chunk data, where the felled trunk has already
        // been removed.
        List<LeafFall.Cell> falling = LeafFall.unsupportedAfterRemoving(felled, new LeafFall.Canopy() {
            @Override
            public boolean isLog(int x, int y, int z) {
                return chunkManager.getBlockAt(x, y, z) instanceof LogBlock;
            }

            @Override
            public boolean isLeaf(int x, int y, int z) {
                return chunkManager.getBlockAt(x, y, z) instanceof LeafBlock;
            }
        });

        List<LeafFall.Cell> loosed = VineFall.loosedBy(felled, new VineFall.Bark() {
            @Override
            public boolean isLog(int x, int y, int z) {
                return chunkManager.getBlockAt(x, y, z) instanceof LogBlock;
            }

            @Override
            public boolean isVine(int x, int y, int z) {
                return chunkManager.getBlockAt(x, y, z) instanceof VineBlock;
            }
        });

        // Nothing unsupported means no drops and no sound.
        if (falling.isEmpty() && loosed.isEmpty()) {
            return;
        }
        for (LeafFall.Cell c : falling) {
            for (Item drop :
                    leafAt(c).createDrops()) {
                if (groundItems != null) {
                    groundItems.spawnAtBlock(drop, c.x(), c.y(), c.z());
                }
            }
            chunkManager.removeBlockAt(new Vector3f(c.x(), c.y(), c.z()));
        }
        for (LeafFall.Cell c : loosed) {
            // Loosed vines always drop the standard vine drops.
            for (Item drop : Blocks.VINE.createDrops()) {
                if (groundItems != null) {
                    groundItems.spawnAtBlock(drop, c.x(), c.y(), c.z());
                }
            }
            chunkManager.removeBlockAt(new Vector3f(c.x(), c.y(), c.z()));
        }

        // One break sound at the chopped log covers the whole fall.
        playSfx("block_break", logPos, 0.4f);
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public LoreManager getLoreManager() { return loreManager; }

    public NoteRegistry getNoteRegistry() { return noteRegistry; }

    public TrialsProgress getTrialsProgress() { return trialsProgress; }

    public NoteUI getNoteUI() { return noteUI; }

    public ChestUI getChestUI() { return chestUI; }

    public CoinseerUI getCoinseerUI() { return coinseerUI; }

    public WrightUI getWrightUI() { return wrightUI; }

    public boolean isWrightBenchGiven() { return wrightBenchGiven; }

    public void setWrightBenchGiven(boolean given) { wrightBenchGiven = given; }

    public ChestStore getChestStore() { return chestStore; }

    public JournalUI getJournalUI() { return journalUI; }

    public TradeUI getTradeUI() { return tradeUI; }

    public StationUI getStationUI() { return stationUI; }

    public FoundryUI getFoundryUI() { return foundryUI; }

    public FoundryManager getFoundryManager() { return foundryManager; }

    public WeatherManager getWeatherManager() { return weatherManager; }

    public PenManager getPenManager() { return penManager; }

    public SignManager getSignManager() { return signManager; }

    public RackManager getRackManager() { return rackManager; }

    public RingManager getRingManager() { return ringManager; }

    public SpikeManager getSpikeManager() { return spikeManager; }

    public FishingManager getFishingManager() { return fishingManager; }

    public FarmManager getFarmManager() { return farmManager; }

    /** One cached {@link AudioNode} per sound file, created on first use. */
    private final HashMap<String, AudioNode> sfxCache = new HashMap<>();
    /** Live-update hook for the sound-effects volume slider. */
    public void applySfxVolume() {
        // Only the fire and raid managers are pushed the new volume; playSfx reads the slider on
        // each play.
        float v = GameSettings.get().sfxVolume;
        if (fireManager != null)  fireManager.applySfxVolume(v);
        if (raidManager != null) raidManager.applySfxVolume(v);
    }

    /**
     * Sounds that failed to load, so they are not tried again.
     */
    private final Set<String> missingSfx = new HashSet<>();

    /** Positional when given a point, plain otherwise. A missing sound is
     *  reported once and then skipped silently. */
    public void playSfx(String name, Vector3f pos, float volume) {
        // A name that failed once is skipped with no further load attempt.
        if (missingSfx.contains(name)) {
            return;
        }
        AudioNode node;
        boolean hasPos;
        try {
            // computeIfAbsent stores nothing when the node constructor throws, so a failing name
            // is recorded in missingSfx instead and reported once.
            node = sfxCache.computeIfAbsent(name,
                    n -> new AudioNode(getAssetManager(),
                            "Sound/sfx/" + n + ".wav",
                            AudioData.DataType.Buffer));
            hasPos = pos != null;
        } catch (RuntimeException missing) {
            missingSfx.add(name);
            System.err.println("No sound named '" + name + "'; continuing silently.");
            return;
        }
        // One cached node per name is reused; playInstance lets plays of the same node overlap.
        node.setPositional(hasPos);
        // Distance settings are only applied for positional plays.
        if (pos != null) {
            node.setLocalTranslation(pos);
            node.setRefDistance(6f);
            node.setMaxDistance(60f);
        }

        // Volume is scaled by the slider: 0.5 at a slider of 0.8 plays at 0.4.
        node.setVolume(volume * GameSettings.get().sfxVolume);
        node.playInstance();
    }

    /**
     * Show hearth damage on the status bars and play a hit at the hearth.
     */
    public void onHearthAttacked(FireManager.FuelDamageResult result) {
        // Ignored when no result, nothing applied, or no target.
        if (result == null || !result.applied() || result.target() == null) {
            return;
        }
        if (statusBarsUI != null) {
            statusBarsUI.showHearthDamage(result.actualDamage(), result.doused());
        }
        // A hit that douses the hearth plays at full volume, otherwise at 0.75.
        playSfx("hit", result.target().center(), result.doused() ? 1f : 0.75f);
    }

    /**
     * Unlock ages for worked ingots, and speak a note on the first cast and the
     * first tool head.
     */
    public void onMetalWorked(String itemName) {
        if (itemName == null) {
            return;
        }
        // Copper and bronze ingots open an age and award a trial; iron and steel only open an age;
        // other names skip the switch.
        switch (itemName) {
            case "copperIngot" -> {
                unlockAge(CraftingRecipes.Age.COPPER_AGE);
                if (trialsProgress != null) {
                    trialsProgress.award(TrialsProgress.Trial.COPPER_AGE_OPENED);
                }
            }
            case "bronzeIngot" -> {
                unlockAge(CraftingRecipes.Age.BRONZE_AGE);
                if (trialsProgress != null) {
                    trialsProgress.award(TrialsProgress.Trial.BRONZE_AGE_OPENED);
                }
            }
            case "ironIngot" -> unlockAge(CraftingRecipes.Age.IRON_AGE);
            case "steelIngot" -> unlockAge(CraftingRecipes.Age.STEEL_AGE);
            default -> {
            }
        }
        // claimOnce keeps later casts quiet.
        if (loreManager != null && itemName.endsWith("Cast")
                && loreManager.claimOnce("event:first-tool-cast")) {
            // The number of pours is the cast's durability.
            Item castItem = Item.getByName(itemName);
            int pours = castItem == null ? 0 : castItem.getMaxDurability();
            loreManager.speakWorldNotice(
                    "Plaster holds the shape. " + pours + " pours. - M.");
        }
        // Same once-only rule for the first tool head.
        if (loreManager != null && itemName.endsWith("Head")
                && loreManager.claimOnce("event:first-tool-head")) {
            loreManager.speakWorldNotice("A head. Not a tool yet. - M.");
        }
    }

    public void queueLoot(Item item) {
        if (item == null) {
            return;
        }
        // Coins go straight into the purse instead of the loot queue.
        if (CoinItem.is(item) && player != null) {
            player.getPurse().add(1);
            return;
        }
        pendingLoot.add(item);
    }

    /** Names of the queued loot, for saving. */
    public List<String> exportPendingLootIds() {
        // Saved as item names, in queue order.
        return pendingLoot.stream().map(Item::getName).toList();
    }

    /** Restore the loot queue. Coins are counted rather than queued again. */
    public void restorePendingLootIds(List<String> itemIds) {
        // Coins are counted rather than queued; names that are not known items are dropped.
        pendingLoot.clear();
        restoredCoinLoot = 0;
        if (itemIds == null) {
            return;
        }
        for (String itemId : itemIds) {
            if ("coin".equals(itemId)) {
                restoredCoinLoot++;
                continue;
            }
            Item item = Item.getByName(itemId);
            if (item != null) {
                pendingLoot.add(item);
            }
        }
    }

    public int drainRestoredCoinLoot() {
        // Returns the owed count once and zeros it, so a second call gives 0.
        int owed = restoredCoinLoot;
        restoredCoinLoot = 0;
        return owed;
    }

    /**
     * Starts each world at the wood age and only moves forward.
     */
    CraftingRecipes.Age unlockedAge = CraftingRecipes.Age.WOOD_AGE;

    public CraftingRecipes.Age getUnlockedAge() { return unlockedAge; }

    public void restoreUnlockedAge(CraftingRecipes.Age age) {
        // Restoring only raises the age and fires no lore event.
        if (age != null && age.ordinal() > unlockedAge.ordinal()) unlockedAge = age;
    }

    /**
     * Remove and drop the logs straight above (x, y, z) when they run up into
     * leaves. Returns nothing if the column does not end in leaves or any log in
     * it has another log beside it.
     */
    private List<LeafFall.Cell> fellTrunkAbove(int x, int y, int z) {
        // Scans up from the cell above the chopped log, stopping at leaves, at a non-log, at the
        // world height, or after 40 logs.
        List<int[]> run = new ArrayList<>();
        boolean canopyTerminated = false;
        for (int cy = y + 1; cy < ChunkData.HEIGHT && run.size() < 40; cy++) {
            Block b = chunkManager.getBlockAt(x, cy, z);
            if (b instanceof LeafBlock) {
                canopyTerminated = true;
                break;
            }
            if (!(b instanceof LogBlock)) {
                break;
            }
            // A log with another log beside it is a wall or a pile, not a trunk.
            if (hasLogBeside(x, cy, z)) {
                // A log with another log beside it makes the whole fell return nothing.
                return List.of();
            }
            run.add(new int[]{x, cy, z});
        }
        // Without a leaf at the top, or with no logs above, nothing is felled.
        if (!canopyTerminated || run.isEmpty()) {
            return List.of();
        }
        List<LeafFall.Cell> taken = new ArrayList<>(run.size());
        // Remove from the top down.
        for (int i = run.size() - 1; i >= 0; i--) {
            int[] c = run.get(i);
            // Each block is read before removal so its drop can be made afterwards; drops spawn
            // only when a ground-item manager exists.
            Block b = chunkManager.getBlockAt(c[0], c[1], c[2]);
            chunkManager.removeBlockAt(new Vector3f(c[0], c[1], c[2]));
            taken.add(new LeafFall.Cell(c[0], c[1], c[2]));
            if (groundItems != null && b != null) {
                Item drop = b.createDrop();
                if (drop != null) {
                    groundItems.spawnAtBlock(drop, c[0], c[1], c[2]);
                }
            }
        }
        return taken;
    }

    /** True if any horizontal neighbour is a log. */
    private boolean hasLogBeside(int x, int y, int z) {
        // Only the four side neighbours are checked, not diagonals.
        return chunkManager.getBlockAt(x + 1, y, z) instanceof LogBlock
                || chunkManager.getBlockAt(x - 1, y, z) instanceof LogBlock
                || chunkManager.getBlockAt(x, y, z + 1) instanceof LogBlock
                || chunkManager.getBlockAt(x, y, z - 1) instanceof LogBlock;
    }

    /** The leaf block at a cell, or the default leaf when it is not a leaf. */
    private Block leafAt(LeafFall.Cell cell) {
        Block b = chunkManager == null ? null : chunkManager.getBlockAt(cell.x(), cell.y(), cell.z());
        // A cell that no longer holds a leaf block gives the default leaf, so its drops still come
        // from a leaf.
        return b instanceof LeafBlock ? b : Blocks.LEAF;
    }

    public void unlockAge(CraftingRecipes.Age age) {
        // Only a higher age is accepted, and the lore manager hears each new age.
        if (age.ordinal() > unlockedAge.ordinal()) {
            unlockedAge = age;
            if (loreManager != null) loreManager.onAgeUnlocked(age);
        }
    }

    /**
     * Both return 0 before the day cycle exists.
     */
    public float  getDayFraction()           { return dayNightCycle != null ? dayNightCycle.getDayFraction() : 0f; }
    public double getAbsoluteGameSeconds()   { return dayNightCycle != null ? dayNightCycle.getAbsoluteGameSeconds() : 0.0; }

    /** Current season; summer before the day cycle exists. */
    public SeasonCurve.Season getSeason() {
        return dayNightCycle != null ? dayNightCycle.getSeason()
                : SeasonCurve.Season.SUMMER;
    }

    public BitmapFont getGuiFont() {
        return guiFont;
    }

    /**
     * The live settings object, not a copy.
     */
    public AppSettings getAppSettings() { return settings; }

    /**
     * Entry point.
     *
     * <p>The first argument, if any, names a world to start directly (created
     * if it does not exist). Later arguments are flags: {@code perf},
     * {@code toolforge}, {@code buildkit}, {@code beasts}, {@code menagerie},
     * {@code newthings}.</p>
     *
     * <p>Debug keys: F8 toggles the player debug mode, F10 the creature
     * hitboxes, F9 the corner debug overlay.</p>
     */
    public static void main(String[] args) {
        // The first argument is the world name and is skipped, so only a later "toolforge" flag
        // counts.
        boolean requestedToolForgeShowcase = Arrays.stream(args).skip(1)
                .anyMatch(arg -> "toolforge".equalsIgnoreCase(arg));
        // A data directory already set on the command line is kept; otherwise the showcase uses
        // its own folder under the working directory.
        if (requestedToolForgeShowcase && System.getProperty("kindling.dataDir") == null) {
            // The tool-forge showcase plays in its own data directory.
            System.setProperty("kindling.dataDir", Path.of("build",
                    "toolforge-playtest-data").toAbsolutePath().normalize().toString());
        }
        // Legacy data migration runs after the data directory is decided.
        StartupBootstrap.migrateLegacyData(Main.class);

        if (args.length > 0) {
            autoStartWorld = args[0];           // first arg is the world name
        }
        // Later args are flags.
        for (int i = 1; i < args.length; i++) {
            if ("perf".equalsIgnoreCase(args[i])) {
                perfLog = true;
            } else if ("toolforge".equalsIgnoreCase(args[i])) {
                toolForgeShowcase = requestedToolForgeShowcase;
            } else if ("buildkit".equalsIgnoreCase(args[i])) {
                buildKitShowcase = true;
            } else if ("beasts".equalsIgnoreCase(args[i])) {
                beastShowcase = true;
            } else if ("menagerie".equalsIgnoreCase(args[i])) {
                menagerieShowcase = true;
            } else if ("newthings".equalsIgnoreCase(args[i])) {
                newThingsShowcase = true;
            }
        }

        Main app = new Main();

        // A resizable 1280 by 720 window, matching the default windowed size kept for fullscreen
        // toggling.
        AppSettings settings = new AppSettings(true);
        settings.setTitle("Kindling");
        settings.setResizable(true);

        settings.setResolution(1280, 720);

        BufferedImage[] icons = StartupBootstrap.loadWindowIcons(Main.class);
        if (icons.length > 0) {
            settings.setIcons(icons);
        }
        // Apply the persisted video settings at startup so they take effect the
        // first time the window is created.
        settings.setVSync(GameSettings.get().vsync);
        settings.setFrameRate(GameSettings.get().effectiveFrameLimit());
        app.setSettings(settings);
        // Skips the engine's settings dialog.
        app.setShowSettings(false);

        app.start();
    }


    /** Frame sampling for the perf log. */
    private float perfTimer = 0f;
    /**
     * Reset after each five-second report.
     */
    private int perfFrames = 0;
    private float perfWorstFrame = 0f;

    /** Whether the corner overlay is on; toggled by F9. */
    boolean debugOverlay = false;

    /**
     * Tracks whether the drums have marked the current blood moon; quitToMenu resets it.
     */
    private boolean bloodMoonAnnounced = false;
    private float autosaveTimer = 0f;
    /**
     * Seconds of playing time between autosaves.
     */
    private static final float AUTOSAVE_INTERVAL = 120f;
    /** Loot waiting to enter the inventory. */
    private final List<Item> pendingLoot = new ArrayList<>();
    /**
     * Seconds since the last loot item entered the inventory.
     */
    private float pendingLootTimer = 0f;
    /**
     * Coins found in a restored loot queue, handed out once through drainRestoredCoinLoot.
     */
    private int restoredCoinLoot = 0;
}
