/*
 * Builds every game subsystem onto the given Main in a fixed order, then replays saved world
 * metadata onto the finished systems. The one-argument init loads and validates the named world's
 * save and passes the result on; the two-argument init insists on that result whenever a world
 * name is set. Order carries meaning: the inventory is filled before the Player wraps it, the
 * chunk manager exists before the managers that share its stores, the fog filter exists before the
 * day/night cycle receives it, and every system exists before metadata is applied. Coins are
 * gathered into the purse only after all restore sources have run, and trials progress is rebuilt
 * after that.
 */
package mygame;

import com.jme3.audio.plugins.OGGLoader;
import com.jme3.scene.Node;

import java.util.List;

import mygame.cooking.RackManager;
import mygame.creatures.CreatureManager;
import mygame.defence.SpikeManager;
import mygame.defence.SpikeStore;
import mygame.environment.DayNightCycleManager;
import mygame.fire.FireManager;
import mygame.foundry.FoundryFx;
import mygame.foundry.FoundryManager;
import mygame.interfaces.DeathScreenUI;
import mygame.interfaces.HearthNameUI;
import mygame.interfaces.PauseMenu;
import mygame.interfaces.WorkbenchUI;
import mygame.inventory.HotbarUI;
import mygame.inventory.Inventory;
import mygame.inventory.InventoryUI;
import mygame.items.ArmorPiece;
import mygame.lore.NoteRegistry;
import mygame.raid.RaidManager;
import mygame.ring.RingManager;
import mygame.signs.SignManager;
import mygame.status_bar.StatusBarsUI;
import mygame.storage.ChestStore;
import mygame.ui.FireFuelUI;
import mygame.ui.PickupPromptUI;
import mygame.ui.WorldClockHud;
import mygame.util.SaveManager;
import mygame.world.BlockDebris;
import mygame.world.GroundItemManager;
import mygame.world.ScatterManager;

/**
 * Stands up every manager and HUD element that {@link Main} holds.
 * Member assignments stay on {@code app}; only the construction
 * sequencing lives here. Kept stateless.
 */
public class GameInitializer {
    /**
     * With no world name set, loaded stays null and a fresh world is built; otherwise a save that
     * cannot start aborts startup, with the load result's message as the exception text.
     */
    public static void init(Main app) {
        SaveManager.LoadedWorld loaded = null;
        if (app.currentWorldName != null) {
            SaveManager.WorldLoadResult result = SaveManager.loadWorldResult(app.currentWorldName);
            if (!result.canStart()) throw new IllegalStateException(result.message());
            loaded = result.loadedWorld();
        }
        init(app, loaded);
    }

    public static void init(Main app, SaveManager.LoadedWorld loaded) {
        // A fresh world passes null here, but a named world without its loaded state would
        // silently start empty, so that combination is rejected.
        if (app.currentWorldName != null && loaded == null) {
            throw new IllegalArgumentException("A named world needs its validated save state");
        }
        // OGG codec plus the bundled score.
        app.getAssetManager().registerLoader(OGGLoader.class, "ogg");
        // The OGG loader is registered before the score is created, so any .ogg assets the score
        // requests can be decoded.
        app.getRootNode().attachChild(new mygame.audio.OrchestralScore(app.getAssetManager()));

        app.collisionDebugNode = new Node("collisionDebug");
        app.getRootNode().attachChild(app.collisionDebugNode);

        // The custom PlayerCamera replaces the default fly-cam
        app.getFlyByCamera().setEnabled(false);

        // The inventory is restored before Player is constructed, so the player is handed the
        // already-filled inventory.
        app.inventory = new Inventory(28); // 28 slots
        if (loaded != null) loaded.restoreInventory(app.inventory);
        if (app.loadedMetadata != null) app.restorePendingLootIds(app.loadedMetadata.pendingLoot);
        app.player = new Player(app, app.inventory);

        app.fireManager = new FireManager(app);
        // Notes are placed from the world seed; read ids and moved placements from metadata are
        // then layered on top.
        app.noteRegistry = new NoteRegistry(WorldState.getCurrentSeed());
        if (app.loadedMetadata != null) {
            app.noteRegistry.restoreReadIds(app.loadedMetadata.readNotes);
            app.noteRegistry.restorePlacementOverrides(app.loadedMetadata.movedNotes);
        }
        app.chunkManager = new ChunkManager(app, app.player);
        // Forest changes are restored before the first updateChunks call, so the first chunks
        // built around the player already include them.
        if (app.loadedMetadata != null)
            app.chunkManager.getForestryStore().restore(app.loadedMetadata.forestChanges);
        app.creatureManager = new CreatureManager(app, app.chunkManager, app.player);
        // The spike manager gets a fresh, empty store; restoreWorld fills it further down through
        // getStore.
        app.spikeManager = new SpikeManager(app, app.chunkManager, new SpikeStore());
        // Rack, foundry and sign managers share the chunk manager's stores.
        app.rackManager = new RackManager(app, app.chunkManager, app.chunkManager.getRackStore());
        app.foundryManager = new FoundryManager(app, app.chunkManager, app.chunkManager.getFoundryStore());
        app.ringManager = new RingManager(app, app.chunkManager);
        app.signManager = new SignManager(app, app.chunkManager, app.chunkManager.getSignStore());
        app.chestStore = new ChestStore();
        app.groundItems = new GroundItemManager(app.getAssetManager(), app.getRootNode());
        app.blockDebris = new BlockDebris(app.getAssetManager());
        app.blockDebris.attach(app.getRootNode());
        app.scatterManager = new ScatterManager(WorldState.getCurrentSeed(), app.chunkManager, app.groundItems);
        // restoreWorld needs the chunk manager, fire manager, chest store and spike store, so it
        // can only run after all four are built.
        if (loaded != null)
            loaded.restoreWorld(app.chunkManager, app.fireManager, app.chestStore, app.spikeManager.getStore());

        app.foundryManager.setFx(new FoundryFx(app.getAssetManager(), app.getRootNode(), app.chunkManager));

        // The player is moved before the first chunk update, so chunks load around the saved
        // position rather than the default one.
        if (app.savedSpawn != null) {
            // Move the player to the saved location
            app.player.setPosition(app.savedSpawn);
        }

        // Load the chunks around spawn
        app.chunkManager.updateChunks();

        app.initKeys();

        // Camera is created after the first chunk update
        app.playerCamera = new PlayerCamera(app, app.player, app.chunkManager);
        app.playerCamera.initialize();
        app.playerCamera.setMouseCaptured(false); // mouse starts released

        app.debugOverlayHud = new mygame.ui.DebugOverlayHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        // The overlay setting is applied only now, because the HUD it toggles was created on the
        // previous line.
        app.applyDebugOverlay();
        app.worldClockHud = new WorldClockHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());

        // Day/night cycle; the fog filter is wired below once the filter exists.
        app.dayNightCycle = new DayNightCycleManager(app);
        // Weather, seeded from the world seed and handed to the day/night manager.
        app.weatherManager = new mygame.environment.WeatherManager(WorldState.getCurrentSeed(),
                app.getAssetManager(), app.getRootNode());
        // The weather manager is seeded from the world seed, so a given seed always produces the
        // same weather; the day/night manager keeps a reference to it.
        app.dayNightCycle.setWeatherManager(app.weatherManager);
        // The seasonal clock reads the live day counter.
        mygame.environment.SeasonContext.setDaySupplier(app::getDayCount);

        // Sun shadows, with quality and toggle taken from the settings.
        app.directionalShadows = new mygame.render.DirectionalShadowController(
                app.getAssetManager(), app.getViewPort(), app.dayNightCycle.getSunLight());
        // Shadows take their quality and on/off request from the settings, and start active only
        // if the sun light is attached.
        app.directionalShadows.setQuality(mygame.settings.GameSettings.get().effectiveShadowQuality());
        app.directionalShadows.setDaylightActive(app.dayNightCycle.isSunAttached());
        app.directionalShadows.setRequested(mygame.settings.GameSettings.get().directionalShadows);

        // World look: distance fog plus scene bloom.
        var fpp = new com.jme3.post.FilterPostProcessor(app.getAssetManager());
        var fog = new mygame.render.SkyFogFilter();
        // A fog start of 44 and a distance of 32 are only starting values; applyRenderDistanceFog
        // below is given the render-distance setting once the filter is handed to the day/night
        // cycle.
        fog.setFogStart(44);
        fog.setFogDistance(32);
        fpp.addFilter(fog);
        var bloom = new com.jme3.post.filters.BloomFilter(
                com.jme3.post.filters.BloomFilter.GlowMode.Scene);
        // Bloom is always added to the processor but starts enabled or disabled according to the
        // bloom setting.
        bloom.setEnabled(mygame.settings.GameSettings.get().bloom);
        bloom.setDownSamplingFactor(2f);
        bloom.setBloomIntensity(0.7f);
        bloom.setExposurePower(8f);
        bloom.setExposureCutOff(0.65f);
        bloom.setBlurScale(1.5f);
        fpp.addFilter(bloom);
        app.getViewPort().addProcessor(fpp);
        // The processor is kept on app so it can be reached after startup.
        app.worldFpp = fpp;
        app.dayNightCycle.setFogFilter(fog);
        app.dayNightCycle.applyRenderDistanceFog(mygame.settings.GameSettings.get().renderDistance);

        app.hotbarUI = new HotbarUI(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.inventoryUI = new InventoryUI(app.getGuiNode(), app.getAssetManager(), app.inventory, app.getCamera(),
                app.hotbarUI, app.player);
        // The inventory panel starts hidden, and the hotbar is drawn right away from the current
        // slots, so restored items show from the first frame.
        app.inventoryUI.setVisible(false);
        // Character portrait in the inventory.
        app.inventoryUI.enableCharacterPortrait(app);
        app.hotbarUI.update(app.inventory.getSlots());

        app.workbenchUI = new WorkbenchUI(app.getGuiNode(), app.getAssetManager(), app.getCamera(), app, app.inventory);

        // Panes for notes, chests and the other interactions
        app.noteUI = new mygame.interfaces.NoteUI(app);
        app.chestUI = new mygame.interfaces.ChestUI(app);
        app.coinseerUI = new mygame.interfaces.CoinseerUI(app);
        app.wrightUI = new mygame.interfaces.WrightUI(app);
        app.journalUI = new mygame.interfaces.JournalUI(app);
        app.tradeUI = new mygame.interfaces.TradeUI(app, app.inventory);
        app.stationUI = new mygame.interfaces.StationUI(app, app.inventory);
        app.foundryUI = new mygame.interfaces.FoundryUI(app, app.foundryManager);

        // Nightly raid.
        app.raidManager = new RaidManager(app, app.creatureManager);
        // The raid manager is built first and only then given the saved suppressed day.
        if (app.loadedMetadata != null)
            app.raidManager.restoreSuppressedDay(app.loadedMetadata.raidSuppressedDay);

        app.fishingManager = new mygame.fishing.FishingManager(app);

        // Fields and pens, both seeded from the world.
        app.farmManager = new mygame.farm.FarmManager(app, app.chunkManager,
                WorldState.getCurrentSeed());
        app.penManager = new mygame.husbandry.PenManager(app, app.chunkManager,
                WorldState.getCurrentSeed());

        app.pauseMenu = new PauseMenu(app);

        app.pickupPrompt = new PickupPromptUI(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.initCrosshair();

        // Apply loaded world metadata AFTER all systems exist
        if (app.loadedMetadata != null) {
            WorldMetadata meta = app.loadedMetadata;
            boolean trustZero = meta.formatVersion >= 1;
            // For formatVersion 1 and later a saved zero is a real value; older saves treat zero
            // as unset. Example: version 0 with playerHealth 0 keeps the starting health, while
            // version 1 with 0 sets health to 0. Negative values are never applied in either case.
            if (meta.playerHealth > 0 || (trustZero && meta.playerHealth == 0f)) {
                app.player.setHealth(meta.playerHealth);
            }
            if (meta.playerHunger > 0 || (trustZero && meta.playerHunger == 0f)) {
                app.player.setHunger(meta.playerHunger);
            }
            // The same rule as health and hunger applies to time of day.
            if (meta.timeOfDay >  0 || (trustZero && meta.timeOfDay == 0f)) {
                app.setTimeOfDay(meta.timeOfDay);
            }
            app.dayNightCycle.setDayCount(meta.daysSurvived);
            app.player.setEquippedPiece(ArmorPiece.CHEST,    meta.equippedArmor);
            app.player.setEquippedPiece(ArmorPiece.HELMET,   meta.equippedHelmet);
            app.player.setEquippedPiece(ArmorPiece.LEGGINGS, meta.equippedLeggings);
            app.player.setEquippedPiece(ArmorPiece.BOOTS,    meta.equippedBoots);
            // Saved wallet coins go back into the purse.
            app.player.getPurse().add(meta.walletCoins);
            app.groundItems.restore(meta.groundItems);
            app.getWatercraft().restore(meta.watercraft);
            // Scatter already taken stays taken.
            app.scatterManager.restore(meta.scatterTaken);
            app.setWrightBenchGiven(meta.wrightBenchGiven);
            // Boss return days, the colossus seat and returned heads.
            if (app.creatureManager != null) {
                app.creatureManager.restoreBossLatches(
                        meta.warchiefReturnsOnDay, meta.coldmouthReturnsOnDay);
                app.creatureManager.restoreColossusSeat(meta.colossusSeat);
                app.creatureManager.restoreHeadsReturned(meta.headsReturned);
            }
        }

        // Coins still sitting in inventory slots move into the purse. This
        // runs after every restore source.
        app.player.getPurse().absorb(app.inventory);

        // Restored coin loot goes into the purse.
        app.player.getPurse().add(app.drainRestoredCoinLoot());

        // Trials progress. Trials for the age already reached are granted
        // retroactively.
        WorldMetadata tMeta = app.loadedMetadata;
        // With no metadata, trials start from null lists, -1 for the run-start and seventh-night
        // days, 0 best run days and no seventh-night failure.
        app.trialsProgress = mygame.trials.TrialsProgress.restore(
                app.getDayCount(),
                tMeta != null ? tMeta.completedTrials : null,
                tMeta != null ? tMeta.trialCookedMeats : null,
                tMeta != null ? tMeta.trialRunStartDay : -1,
                tMeta != null ? tMeta.bestRunDays : 0,
                tMeta != null ? tMeta.trialSeventhNightDay : -1,
                tMeta != null && tMeta.trialSeventhNightFailed);
        app.trialsProgress.restoreHomestead(
                tMeta != null ? tMeta.trialFurnishings : null,
                tMeta != null ? tMeta.trialCookedDishes : null);
        app.trialsProgress.restorePendingCoins(
                tMeta != null ? tMeta.trialPendingCoins : 0);
        // The note registry already has its read ids restored by this point, so the count passed
        // here reflects the save.
        app.trialsProgress.syncReadProgress(app.noteRegistry.authoredReadCount());
        // Trials are granted for the age returned by getUnlockedAge at this point, together with
        // the player's inventory when a player exists; clearPending is called right after.
        app.trialsProgress.retroactivelyGrant(app.getUnlockedAge(),
                app.player == null ? null : app.player.getInventory());
        app.trialsProgress.clearPending();

        // Shadows are applied here, after every system and the restored metadata are in place.
        app.applyDirectionalShadows();

        // Status bars.
        app.statusBarsUI = new StatusBarsUI(app.getGuiNode(), app.getAssetManager(), app.getCamera());

        // Death screen.
        app.deathScreenUI = new DeathScreenUI(
                app.getGuiNode(), app.getAssetManager(), app.getGuiFont(), app.getCamera(), app);
        // Now that FireManager exists, hand the death screen a checkpoint source.
        app.deathScreenUI.setCheckpointSource(() -> app.fireManager != null
                ? app.fireManager.checkpoints() : List.of());
        // And the two respawn paths: back to a hearth, or somewhere else.
        app.deathScreenUI.setRespawnHandlers(app::returnToHearth, app::wakeSomewhereElse);

        // Hearth naming dialog.
        app.hearthNameUI = new HearthNameUI(app.getGuiNode(), app.getAssetManager(), app.getCamera(), app.fireManager);
        // Both the hearth naming panel and the sign panel close through onHearthNamePanelClosed;
        // only the sign panel also reports its carved text through onSignCarved.
        app.hearthNameUI.setOnClosed(app::onHearthNamePanelClosed);
        // Sign carving shares the hearth prompt's close handler.
        app.signUI = new mygame.interfaces.SignUI(
                app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.signUI.setOnClosed(app::onHearthNamePanelClosed);
        app.signUI.setOnCommit(app::onSignCarved);
        // Hearth events from the fire manager are forwarded to the app.
        if (app.fireManager != null) {
            // The anonymous listener only forwards each hearth event, unchanged, to the matching
            // method on app.
            app.fireManager.setHearthListener(new mygame.fire.FireManager.HearthListener() {
                @Override
                public void onHearthWentOut(mygame.fire.FireManager.HearthKey key,
                        mygame.fire.FireManager.FireType type, String name,
                        mygame.fire.FireManager.OutCause cause) {
                    app.onHearthWentOut(key, type, name, cause);
                }
                @Override
                public void onHearthNamed(mygame.fire.FireManager.HearthKey key,
                        mygame.fire.FireManager.FireType type, String name) {
                    app.onHearthNamed(key, type, name);
                }
                @Override
                public void onHearthsDoused(int count) {
                    app.onHearthsDoused(count);
                }
            });
        }

        app.fireFuelUI = new FireFuelUI(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.farmProbeUI = new mygame.ui.FarmProbeUI(app.getGuiNode(), app.getAssetManager(), app.getCamera());

        // Ember lines, toasts, the other HUD elements and the lore manager.
        app.emberLineHud = new mygame.lore.EmberLineHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.trialToastHud = new mygame.ui.TrialToastHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        // The sting is a callback, so the toast HUD plays the trial_complete sound through
        // app.playSfx without holding a sound system of its own.
        app.trialToastHud.setSting(() -> app.playSfx("trial_complete", null, 0.5f));
        app.trialToastHud.setEnabled(mygame.settings.GameSettings.get().trialToasts);
        app.coinBagHud = new mygame.ui.CoinBagHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        app.bossBarHud = new mygame.ui.BossBarHud(app.getGuiNode(), app.getAssetManager(), app.getCamera());
        // The flash is sized to the camera's width and height at startup and then attached
        // straight to the GUI node.
        app.damageFlashHud = new mygame.ui.DamageFlashHud(app.getAssetManager(),
                app.getCamera().getWidth(), app.getCamera().getHeight());
        app.getGuiNode().attachChild(app.damageFlashHud);
        app.loreManager = new mygame.lore.LoreManager(app, app.emberLineHud);
        // Every ember line the HUD shows is passed to the lore manager to record, and the dismiss
        // label shows the key bound to EmberLines.
        app.emberLineHud.setArchivist(app.loreManager::recordEmberLine);
        app.emberLineHud.setDismissKeyLabel(mygame.settings.GameSettings.keyName(
                mygame.settings.GameSettings.get().key("EmberLines")));
        if (app.loadedMetadata != null) {
            // Lore is restored after the ember-line HUD and lore manager both exist, so restored
            // entries have somewhere to go.
            app.loreManager.restoreFiredIds(app.loadedMetadata.firedLore);
            app.loreManager.restoreEmberLog(app.loadedMetadata.emberLog,
                    app.loadedMetadata.emberLogRead);
        }
        if (app.fireManager != null && app.loadedMetadata != null)
            app.fireManager.restoreAnyFireEverLit(app.loadedMetadata.anyFireEverLit);
        // Restore the unlocked age; an unknown name keeps the starting age.
        if (app.loadedMetadata != null && app.loadedMetadata.unlockedAge != null) {
            try {
                // valueOf throws IllegalArgumentException for any name that is not an Age
                // constant; it is caught so the world still starts at the starting age.
                app.restoreUnlockedAge(
                        mygame.crafting.CraftingRecipes.Age.valueOf(app.loadedMetadata.unlockedAge));
            } catch (IllegalArgumentException ignored) {
                // A name this build never heard of: start where it starts.
            }
        }
        // The death screen starts hidden.
        app.deathScreenUI.hide();

        // Recipe unlock tracking, started from the current age.
        app.recipeUnlocks = new mygame.crafting.RecipeUnlockTracker(
                app.inventory, app.getUnlockedAge());
        app.recipeUnlockHud = new mygame.ui.RecipeUnlockHud(app);
    }
}
