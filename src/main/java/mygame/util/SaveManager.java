/*
 * Saves and loads a game world as a folder of JSON files. The main file is world-state.json, one
 * snapshot that holds the metadata and every saved system's records. Five split files (metadata,
 * blocks, inventory, fires, chests) are written beside it as a mirror. Saving captures live state
 * on the calling thread into a copied WorldSnapshot and passes it to one shared writer, whose job
 * body is writeSnapshot; flushPendingSaves waits for that writer, and deleteWorld calls it before
 * removing files. Loading goes through inspectSnapshot, which tries the primary snapshot and then
 * its backup. It falls back to the split files only when no snapshot file exists and metadata.json
 * reports a format below MIN_SUPPORTED_FORMAT. Loaded snapshots are validated and normalised so
 * that stores receive non-null lists.
 */
package mygame.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jme3.math.Vector3f;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import mygame.BlockState;
import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.WearState;
import mygame.WorldMetadata;
import mygame.WorldState;
import mygame.brewing.BrewingRecord;
import mygame.cooking.RackRecord;
import mygame.cooking.RackStore;
import mygame.defence.SpikeRecord;
import mygame.defence.SpikeStore;
import mygame.farm.PlotRecord;
import mygame.farm.PlotStore;
import mygame.farm.TankRecord;
import mygame.farm.TankStore;
import mygame.fire.FireManager;
import mygame.foundry.CastingRecord;
import mygame.foundry.FoundryRecord;
import mygame.foundry.FoundryStore;
import mygame.generation.WorldGenerationVersion;
import mygame.husbandry.CompostRecord;
import mygame.husbandry.CompostStore;
import mygame.husbandry.PenRecord;
import mygame.husbandry.PenStore;
import mygame.husbandry.StookRecord;
import mygame.husbandry.StookStore;
import mygame.inventory.Inventory;
import mygame.inventory.InventorySlot;
import mygame.items.ArmorPiece;
import mygame.items.Item;
import mygame.settings.WorldRules;
import mygame.signs.SignRecord;
import mygame.signs.SignStore;
import mygame.storage.ChestStore;
import mygame.trials.TrialsProgress;

public class SaveManager {
    /**
     * One Gson instance serves every read and write, including jobs run by the background writer;
     * Gson instances are thread-safe, so sharing it is allowed.
     */
    private static final Gson GSON = new Gson();
    /**
     * Primary snapshot name; inspectSnapshot also looks for the companion path that
     * JsonFileStore.backupPath derives from it.
     */
    private static final String SNAPSHOT_FILE = "world-state.json";
    /**
     * Version of the WorldSnapshot layout, separate from FORMAT_VERSION; inspectSnapshot reports
     * higher values as UNSUPPORTED, and isUsableSnapshot accepts only an exact match.
     */
    private static final int SNAPSHOT_SCHEMA_VERSION = 1;
    /**
     * A single static writer for all worlds, keyed by world directory; saveWorld, saveWorldAsync,
     * flushPendingSaves and deleteWorld all go through this instance.
     */
    private static final OrderedSaveWriter<Path, WorldSnapshot> SAVE_WRITER =
            new OrderedSaveWriter<>(SaveManager::writeSnapshot);

    // Current save format. Saves with a newer format are refused rather than
    // silently interpreted with the wrong assumptions.
    public static final int FORMAT_VERSION = 8;
    // Lowest format that uses the single world snapshot. Worlds below it are
    // read from the legacy split files instead.
    public static final int MIN_SUPPORTED_FORMAT = 4;

    /**
     * Public outcome of loadWorldResult; NOT_FOUND is returned only when there is no snapshot file
     * and metadata.json reads as null.
     */
    public enum WorldLoadStatus { OK, NOT_FOUND, CORRUPT, UNSUPPORTED }

    /** Outcome of loading a world. */
    public record WorldLoadResult(
            WorldLoadStatus status, WorldMetadata metadata, String message,
            LoadedWorld loadedWorld) {
        /**
         * Shorthand for failure results, which carry no LoadedWorld.
         */
        public WorldLoadResult(WorldLoadStatus status, WorldMetadata metadata,
                String message) {
            this(status, metadata, message, null);
        }

        /**
         * Both conditions are needed: loadWorld returns metadata only when this is true.
         */
        public boolean canStart() {
            return status == WorldLoadStatus.OK && metadata != null;
        }
    }

    /**
     * Internal result of inspectSnapshot; ABSENT is kept apart from CORRUPT so callers can fall
     * back to the split files, or treat the world as having no snapshot, instead of failing.
     */
    private enum SnapshotStatus { OK, ABSENT, CORRUPT, UNSUPPORTED }

    private record SnapshotLoad(
            SnapshotStatus status, WorldSnapshot snapshot, String message) {}

    /**
     * Holds the validated, normalised snapshot from loadWorldResult, so restoring does not read
     * the disk again and every list it passes on is non-null.
     */
    public static final class LoadedWorld {
        private final WorldSnapshot snapshot;

        private LoadedWorld(WorldSnapshot snapshot) { this.snapshot = snapshot; }

        /**
         * applyInventory clears the slots before filling them; discoveries come from the
         * snapshot's metadata, which isUsableSnapshot has already required to be non-null on the
         * snapshot path.
         */
        public void restoreInventory(Inventory inventory) {
            applyInventory(snapshot.inventory, inventory);
            inventory.restoreDiscoveredMaterials(snapshot.metadata.discoveredMaterials);
        }

        /**
         * Hands each saved list to its store. The stores reached through chunks are dereferenced
         * without null checks, so they must exist on the ChunkManager before this is called.
         */
        public void restoreWorld(ChunkManager chunks, FireManager fires,
                ChestStore chests, SpikeStore spikes) {
            // applySavedChanges takes an array, so the list is converted, as loadBlocks also does.
            chunks.applySavedChanges(snapshot.blocks.toArray(BlockState[]::new));
            chunks.getWearStore().applySaved(snapshot.wear);
            fires.apply(snapshot.fires);
            chests.apply(snapshot.chests);
            chunks.getPlotStore().apply(snapshot.plots);
            chunks.getTankStore().apply(snapshot.tanks);
            spikes.apply(snapshot.spikes);
            chunks.getRackStore().apply(snapshot.racks);
            chunks.getSignStore().apply(snapshot.signs);
            // The foundry store receives foundries before castings, in the same order
            // loadFoundries uses.
            chunks.getFoundryStore().applyFoundries(snapshot.foundries);
            chunks.getFoundryStore().applyCastings(snapshot.castings);
            chunks.getPenStore().apply(snapshot.pens);
            chunks.getStookStore().apply(snapshot.stooks);
            chunks.getCompostStore().apply(snapshot.heaps);
            chunks.getBrewingStore().apply(snapshot.brews);
        }
    }

    /**
     * The whole world in one file, so the saved systems cannot diverge
     * between separate files.
     */
    static class WorldSnapshot {
        /**
         * Stamped at construction, so every snapshot built by captureWorld or createWorld carries
         * the current schema that isUsableSnapshot checks for.
         */
        int schemaVersion = SNAPSHOT_SCHEMA_VERSION;
        /**
         * Must be non-null: isUsableSnapshot rejects a snapshot without metadata, and later code
         * such as loadInventory reads it without a check.
         */
        WorldMetadata metadata;
        /**
         * Only modified blocks; hasUsableBlockAndFireRecords requires each one to have a non-blank
         * id and a yOffset in the range (-1, 0].
         */
        List<BlockState> blocks = new ArrayList<>();
        List<InventoryState> inventory = new ArrayList<>();
        List<FireManager.FireRecord> fires = new ArrayList<>();
        List<ChestStore.ChestRecord> chests = new ArrayList<>();
        List<WearState> wear = new ArrayList<>();
        List<PlotRecord> plots = new ArrayList<>();
        List<TankRecord> tanks = new ArrayList<>();
        List<SpikeRecord> spikes = new ArrayList<>();
        List<RackRecord> racks = new ArrayList<>();
        List<SignRecord> signs = new ArrayList<>();
        List<PenRecord> pens = new ArrayList<>();
        List<StookRecord> stooks = new ArrayList<>();
        List<CompostRecord> heaps = new ArrayList<>();
        List<BrewingRecord> brews = new ArrayList<>();
        List<FoundryRecord> foundries = new ArrayList<>();
        List<CastingRecord> castings = new ArrayList<>();
    }

    /**
     * Shorthand that creates the world with the "survival" play style id.
     */
    public static boolean createWorld(String worldName, long seed) {
        return createWorld(worldName, seed, "survival");
    }

    /**
     * Returns false when the name is rejected (worldDirectory throws IllegalArgumentException),
     * when the folder already exists (createDirectory throws FileAlreadyExistsException, an
     * IOException), or when writing the files fails.
     */
    public static boolean createWorld(String worldName, long seed, String playStyle) {
        Path dir;
        try {
            dir = AppPaths.worldDirectory(worldName);
            // The saves folder is created first because createDirectory does not create missing
            // parents.
            Files.createDirectories(AppPaths.savesDirectory());
            // Exclusive creation allows one writer to own this world name.
            Files.createDirectory(dir);
        } catch (IOException | IllegalArgumentException e) { return false; }
        WorldMetadata meta = new WorldMetadata(worldName, seed);
        meta.formatVersion = FORMAT_VERSION;
        // The stored id is whatever WorldRules.fromId returns for the given string, so metadata
        // holds the value WorldRules resolves rather than the raw argument.
        meta.playStyle = WorldRules.fromId(playStyle).id();
        meta.generatorVersion = WorldGenerationVersion.CURRENT;
        Path metadata = dir.resolve("metadata.json");
        // A fresh world has only metadata and empty lists. It still passes isUsableSnapshot,
        // because FORMAT_VERSION 8 is within 4..8 and the generator version is CURRENT.
        WorldSnapshot snapshot = new WorldSnapshot();
        snapshot.metadata = meta;
        try {
            // The snapshot is written first; metadata.json then marks the
            // folder as a listed save.
            JsonFileStore.write(dir.resolve(SNAPSHOT_FILE), GSON, snapshot,
                    WorldSnapshot.class, SaveManager::isUsableSnapshot);
            JsonFileStore.write(metadata, GSON, meta);
            return true;
        } catch (IOException e) {
            // Cleanup runs only when the world folder was created by this call, because the
            // earlier failures return before reaching it.
            e.printStackTrace();
            // Remove the partly created world folder.
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse path order puts children before their parents, so for example
                // dir/world-state.json is deleted before dir itself, and the directory is empty
                // when its turn comes.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException cleanupError) { e.addSuppressed(cleanupError); }
            return false;
        }
    }

    /**
     * Checks only that the folder exists. A folder without metadata.json counts here, although
     * listSaves would not show it.
     */
    public static boolean worldExists(String worldName) {
        try { return Files.exists(AppPaths.worldDirectory(worldName)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Lists only directories that contain metadata.json. A world whose creation failed before
     * metadata.json was written therefore does not appear. A missing saves folder or a failed
     * listing gives an empty list.
     */
    public static List<String> listSaves() {
        List<String> saves = new ArrayList<>();
        Path folder = AppPaths.savesDirectory();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                for (Path entry : entries) {
                    if (Files.isDirectory(entry)
                            && Files.isRegularFile(entry.resolve("metadata.json"))) {
                        saves.add(entry.getFileName().toString());
                    }
                }
            } catch (IOException e) { System.err.println("Could not list saves: " + e); }
        }
        // Case-insensitive order, so "alpha", "Beta" and "gamma" sort in that order rather than
        // putting "Beta" first.
        saves.sort(String.CASE_INSENSITIVE_ORDER);
        return saves;
    }

    /**
     * Returns false for a rejected name or a failed deletion, and true when the folder is absent
     * or fully removed.
     */
    public static boolean deleteWorld(String worldName) {
        Path world;
        try { world = AppPaths.worldDirectory(worldName); }
        catch (IllegalArgumentException e) { return false; }
        flushPendingSaves(); // a queued save must not recreate the deleted directory
        if (!Files.exists(world)) return true;
        try (Stream<Path> paths = Files.walk(world)) {
            // Children are deleted before parents. Files.delete throws on the first failure, which
            // can leave the world partly deleted and returns false.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
            return true;
        } catch (IOException e) {
            System.err.println("Could not delete world " + worldName + ": " + e);
            return false;
        }
    }

    /**
     * Blocks until this world's write job has finished and returns whether it succeeded; on
     * failure it also waits for the writer's pending work before returning.
     */
    public static boolean saveWorld(String worldName, Main main,
            Player player, Inventory inventory, float timeOfDay) {
        // The future completes with true or false and not exceptionally, so join does not throw
        // here; Boolean.TRUE.equals also treats a null result as a failure.
        boolean saved = Boolean.TRUE.equals(
                submitWorld(worldName, main, player, inventory, timeOfDay, false).join());
        if (!saved) flushPendingSaves();
        return saved;
    }

    /** Capture the world on the calling thread, then write it in the background. */
    public static CompletableFuture<Boolean> saveWorldAsync(String worldName,
            Main main, Player player, Inventory inventory, float timeOfDay) {
        // Same as saveWorld but submitted with coalescible set to true and not awaited; the
        // returned future completes with false on a capture or write failure.
        return submitWorld(worldName, main, player, inventory, timeOfDay, true);
    }

    private static CompletableFuture<Boolean> submitWorld(String worldName,
            Main main, Player player, Inventory inventory, float timeOfDay,
            boolean coalescible) {
        // Capture runs on the caller's thread inside this try, so a failure while reading live
        // state, or a rejected world name, becomes a completed false future instead of an
        // exception.
        try {
            Path directory = AppPaths.worldDirectory(worldName);
            WorldSnapshot snapshot = captureWorld(worldName, main, player,
                    inventory, timeOfDay);
            return SAVE_WRITER.submit(directory, snapshot, coalescible)
                    .handle((ignored, failure) -> {
                        if (failure != null) {
                            System.err.println("Could not save world " + worldName
                                    + ": " + failure);
                        }
                        return failure == null;
                    });
        } catch (RuntimeException failure) {
            System.err.println("Could not capture world " + worldName + ": " + failure);
            return CompletableFuture.completedFuture(false);
        }
    }

    /** Ensure both foreground and asynchronous saves have reached disk. */
    public static void flushPendingSaves() {
        // Blocks the caller; if the flush future completes exceptionally, join throws a
        // CompletionException.
        SAVE_WRITER.flush().join();
    }

    /**
     * Reads live game state, so it must run where that state can be read. Systems whose manager is
     * null keep the snapshot's default empty lists. Note that buildMetadata changes the trials
     * progress as a side effect.
     */
    static WorldSnapshot captureWorld(String worldName, Main main,
            Player player, Inventory inventory, float timeOfDay) {
        WorldSnapshot snapshot = new WorldSnapshot();
        snapshot.metadata = buildMetadata(worldName, main, player, timeOfDay);
        // Block changes are read from the chunk manager here, before the null check on it below.
        snapshot.blocks = main.getChunkManager().exportModifications();
        snapshot.inventory = exportInventory(inventory);
        if (main.getFireManager() != null) {
            snapshot.fires = main.getFireManager().export();
        }
        if (main.getChestStore() != null) {
            snapshot.chests = main.getChestStore().export();
        }
        if (main.getChunkManager() != null) {
            snapshot.wear = main.getChunkManager().getWearStore().export();
            snapshot.plots = main.getChunkManager().getPlotStore().export();
            snapshot.tanks = main.getChunkManager().getTankStore().export();
            if (main.getSpikeManager() != null) {
                snapshot.spikes = main.getSpikeManager().getStore().export();
            }
            if (main.getRackManager() != null) {
                snapshot.racks = main.getRackManager().getStore().export();
            }
            if (main.getSignManager() != null) {
                snapshot.signs = main.getSignManager().getStore().export();
            }
            snapshot.pens = main.getChunkManager().getPenStore().export();
            snapshot.stooks = main.getChunkManager().getStookStore().export();
            snapshot.heaps = main.getChunkManager().getCompostStore().export();
            snapshot.brews = main.getChunkManager().getBrewingStore().export();
            snapshot.foundries = main.getChunkManager().getFoundryStore().exportFoundries();
            snapshot.castings = main.getChunkManager().getFoundryStore().exportCastings();
        }
        // Save jobs may survive past this loaded world. Copy every collection
        // now so shared nested state cannot be mutated before serialisation.
        return SaveDataCopy.copy(snapshot);
    }

    /**
     * Runs as the writer's job. The usability check comes before any file is touched, so a
     * rejected snapshot leaves every existing file as it was and the job fails with an
     * IOException.
     */
    static void writeSnapshot(Path directory, WorldSnapshot snapshot) throws IOException {
        if (!isUsableSnapshot(snapshot)) {
            throw new IOException("Refusing an incomplete or unsupported world snapshot");
        }
        // The store validates again before replacing the current save.
        JsonFileStore.write(directory.resolve(SNAPSHOT_FILE), GSON, snapshot,
                WorldSnapshot.class, SaveManager::isUsableSnapshot);
        try {
            // metadata.json is rewritten on every save, which keeps the world visible to listSaves
            // and readable by the split-file path of loadWorldResult.
            JsonFileStore.write(directory.resolve("metadata.json"), GSON, snapshot.metadata);
            JsonFileStore.write(directory.resolve("blocks.json"), GSON, snapshot.blocks);
            JsonFileStore.write(directory.resolve("inventory.json"), GSON, snapshot.inventory);
            JsonFileStore.write(directory.resolve("fires.json"), GSON, snapshot.fires);
            JsonFileStore.write(directory.resolve("chests.json"), GSON, snapshot.chests);
        } catch (IOException mirrorError) {
            // The snapshot is already committed; a failed mirror does not undo it.
            System.err.println("World snapshot saved, but a legacy mirror failed: " + mirrorError);
        }
    }

    /**
     * Builds the metadata from the player and from main. Fields backed by an optional manager are
     * set only when that manager exists; otherwise they keep whatever WorldMetadata holds by
     * default. A dead player's values are overridden at the end.
     */
    private static WorldMetadata buildMetadata(String worldName, Main main,
            Player player, float timeOfDay) {
        WorldMetadata meta = new WorldMetadata();
        Vector3f pos = player.getSavePosition();
        meta.worldName = worldName;
        meta.seed = WorldState.getCurrentSeed();
        meta.formatVersion = FORMAT_VERSION;
        meta.playStyle = main.getWorldPlayStyle();
        meta.generatorVersion = WorldState.getCurrentGeneratorVersion();
        // -1 is stored when there is no raid manager.
        meta.raidSuppressedDay = main.getRaidManager() == null ? -1
                : main.getRaidManager().getSuppressedDay();
        meta.spawnX = pos.x;
        meta.spawnY = pos.y;
        meta.spawnZ = pos.z;
        meta.playerHealth = player.getHealth();
        meta.playerHunger = player.getHunger();
        meta.timeOfDay = timeOfDay;
        meta.daysSurvived = main.getDayCount();

        if (main.getLoreManager() != null) {
            meta.firedLore = main.getLoreManager().getFiredIds();
            meta.emberLog = main.getLoreManager().exportEmberLog();
            meta.emberLogRead = main.getLoreManager().emberLogReadCount();
        }
        if (main.getFireManager() != null) {
            meta.anyFireEverLit = main.getFireManager().anyFireEverLit();
        }

        meta.unlockedAge = main.getUnlockedAge().name();
        // Discoveries come from the player's own inventory, not from the Inventory passed to
        // captureWorld, which is the one used for slot contents.
        meta.discoveredMaterials = player.getInventory().exportDiscoveredMaterials();
        meta.wrightBenchGiven = main.isWrightBenchGiven();
        if (main.getNoteRegistry() != null) {
            meta.readNotes = main.getNoteRegistry().getReadIds();
            meta.movedNotes = main.getNoteRegistry().exportPlacementOverrides();
        }

        meta.equippedArmor = player.getEquippedPiece(ArmorPiece.CHEST);
        meta.equippedHelmet = player.getEquippedPiece(ArmorPiece.HELMET);
        meta.equippedLeggings = player.getEquippedPiece(ArmorPiece.LEGGINGS);
        meta.equippedBoots = player.getEquippedPiece(ArmorPiece.BOOTS);
        meta.walletCoins = player.getPurse().count();

        meta.pendingLoot = main.exportPendingLootIds();

        if (main.getChunkManager() != null) {
            meta.forestChanges = main.getChunkManager().getForestryStore().export();
        }
        if (main.getGroundItems() != null) {
            meta.groundItems = main.getGroundItems().export();
            meta.watercraft = main.getWatercraft().export();
        }
        if (main.getScatterManager() != null) {
            meta.scatterTaken = main.getScatterManager().export();
        }

        // Sync the read-note count into the trials before exporting them,
        // so they are judged against the current count, not a stale one.
        if (main.getTrialsProgress() != null) {
            TrialsProgress trials = main.getTrialsProgress();
            // When there is no note registry, the trials are synced against a read count of 0.
            int authoredRead = main.getNoteRegistry() != null
                    ? main.getNoteRegistry().authoredReadCount() : 0;
            trials.syncReadProgress(authoredRead);
            meta.completedTrials = trials.exportCompletedIds();
            meta.trialPendingCoins = trials.pendingCoins();
            meta.trialCookedMeats = trials.exportCookedMeats();
            meta.trialFurnishings = trials.exportFurnishings();
            meta.trialCookedDishes = trials.exportCookedDishes();
            meta.trialRunStartDay = trials.getRunStartDay();
            meta.bestRunDays = trials.getBestRunDays();
            meta.trialSeventhNightDay = trials.getActiveSeventhNightDay();
            meta.trialSeventhNightFailed = trials.isActiveSeventhNightFailed();
        }

        if (main.getCreatureManager() != null) {
            meta.warchiefReturnsOnDay = main.getCreatureManager().getWarchiefReturnsOnDay();
            meta.coldmouthReturnsOnDay = main.getCreatureManager().getColdmouthReturnsOnDay();
            meta.colossusSeat = main.getCreatureManager().getColossusSeat();
            meta.headsReturned = main.getCreatureManager().getHeadsReturned();
        }

        // If the player is dead, prevent metadata from saving them as dead
        if (player.isDead()) {
            // Health and hunger are set to their maximums and the position to the saved spawn.
            // This runs after every other field is set, so it replaces the live values captured
            // earlier.
            meta.playerHealth = player.getMaxHealth();
            meta.playerHunger = player.getMaxHunger();
            Vector3f respawn = main.getSavedSpawn();
            if (respawn != null) {
                meta.spawnX = respawn.x;
                meta.spawnY = respawn.y;
                meta.spawnZ = respawn.z;
            } else {
                // Fixed fallback coordinates, used only when main reports no saved spawn.
                meta.spawnX = 1.5f;
                meta.spawnY = 0f;
                meta.spawnZ = 1.5f;
            }
        }
        return meta;
    }

    /**
     * Records only non-empty slots, each with its index, so positions survive. For example, items
     * in slots 0 and 5 give two entries, and applyInventory puts them back in slots 0 and 5.
     */
    private static List<InventoryState> exportInventory(Inventory inventory) {
        List<InventoryState> states = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            InventorySlot slot = inventory.getSlots().get(i);
            if (!slot.isEmpty()) {
                states.add(new InventoryState(
                        i, slot.getItem().getName(), slot.getQuantity(), slot.getDamage()));
            }
        }
        return states;
    }

    /**
     * Tries the snapshot first and turns its status into a result; only an ABSENT snapshot leads
     * on to metadata.json. For example, a format 3 world with no snapshot loads from the split
     * files, while a format 5 world with no snapshot is CORRUPT. IO errors and rejected names are
     * reported as CORRUPT.
     */
    public static WorldLoadResult loadWorldResult(String worldName) {
        try {
            SnapshotLoad snapshot = inspectSnapshot(worldName);
            if (snapshot.status() == SnapshotStatus.OK) {
                return new WorldLoadResult(WorldLoadStatus.OK, snapshot.snapshot().metadata,
                        "", new LoadedWorld(snapshot.snapshot()));
            }
            // A readable future snapshot must never be reinterpreted by the
            // legacy shim, or the older program could rewrite it in old format.
            if (snapshot.status() == SnapshotStatus.UNSUPPORTED) {
                return new WorldLoadResult(WorldLoadStatus.UNSUPPORTED,
                        null, snapshot.message());
            }
            if (snapshot.status() == SnapshotStatus.CORRUPT) {
                return new WorldLoadResult(WorldLoadStatus.CORRUPT,
                        null, snapshot.message());
            }
            // Reached only when neither the snapshot nor its backup exists as a regular file.
            Path metadataPath = AppPaths.worldFile(worldName, "metadata.json");
            WorldMetadata meta = JsonFileStore.read(metadataPath, GSON, WorldMetadata.class);
            // A null read is reported as NOT_FOUND rather than CORRUPT.
            if (meta == null) return new WorldLoadResult(
                    WorldLoadStatus.NOT_FOUND, null, "World data was not found.");
            // A save from a NEWER build is refused outright rather than half-read:
            // trusting a field whose meaning changed is how worlds get corrupted.
            if (meta.formatVersion > FORMAT_VERSION) {
                return new WorldLoadResult(WorldLoadStatus.UNSUPPORTED, null,
                        "This world was saved by a newer version of Kindling.");
            }
            if (!WorldGenerationVersion.isSupported(meta.generatorVersion)) {
                return new WorldLoadResult(WorldLoadStatus.UNSUPPORTED, null,
                        "This world's terrain generator is not supported by this version of Kindling.");
            }
            // Snapshot-era worlds must have their snapshot; only older formats
            // fall back to the split files.
            if (meta.formatVersion >= MIN_SUPPORTED_FORMAT) {
                return new WorldLoadResult(WorldLoadStatus.CORRUPT, null,
                        "This world's main save snapshot is missing.");
            }

            // Builds a snapshot from the split files. Any of the four lists can be null when its
            // file is absent, and normalizeSnapshot replaces those with empty lists.
            WorldSnapshot legacy = new WorldSnapshot();
            legacy.metadata = meta;
            legacy.blocks = JsonFileStore.read(AppPaths.worldFile(worldName,
                    "blocks.json"), GSON, new TypeToken<List<BlockState>>() {}.getType());
            legacy.inventory = JsonFileStore.read(AppPaths.worldFile(worldName,
                    "inventory.json"), GSON, new TypeToken<List<InventoryState>>() {}.getType());
            legacy.fires = JsonFileStore.read(AppPaths.worldFile(worldName,
                    "fires.json"), GSON, new TypeToken<List<FireManager.FireRecord>>() {}.getType());
            legacy.chests = JsonFileStore.read(AppPaths.worldFile(worldName,
                    "chests.json"), GSON, new TypeToken<List<ChestStore.ChestRecord>>() {}.getType());
            // Split files get the same block and fire checks as a snapshot, but no schema check,
            // because they carry no schema field.
            if (!hasUsableBlockAndFireRecords(legacy)) {
                return new WorldLoadResult(WorldLoadStatus.CORRUPT, null,
                        "The world save contains incomplete block or fire records. Its files were left unchanged.");
            }
            normalizeSnapshot(legacy);
            return new WorldLoadResult(
                    WorldLoadStatus.OK, meta, "", new LoadedWorld(legacy));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Could not load world " + worldName + ": " + e);
            return new WorldLoadResult(WorldLoadStatus.CORRUPT, null,
                    "The world save could not be read safely.");
        }
    }

    /**
     * Keeps only the metadata of a startable result and discards the LoadedWorld; any failure
     * gives null.
     */
    public static WorldMetadata loadWorld(String worldName) {
        WorldLoadResult result = loadWorldResult(worldName);
        return result.canStart() ? result.metadata : null;
    }

    /**
     * Returns null for ABSENT, so callers can fall back to split files or skip the system. CORRUPT
     * and UNSUPPORTED become IOExceptions, which the per-system loaders catch and log. A rejected
     * name is wrapped the same way.
     */
    private static WorldSnapshot loadSnapshot(String worldName) throws IOException {
        SnapshotLoad result;
        try { result = inspectSnapshot(worldName); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid world name", e); }
        return switch (result.status()) {
            case OK -> result.snapshot();
            case ABSENT -> null;
            case CORRUPT, UNSUPPORTED -> throw new IOException(result.message());
        };
    }

    /**
     * Checks the primary file and then the backup. A candidate that cannot be parsed, or is parsed
     * but unusable, is skipped in favour of the next one. For example, a truncated primary with a
     * valid backup loads the backup. If neither candidate is usable the result is CORRUPT, and no
     * file is modified.
     */
    private static SnapshotLoad inspectSnapshot(String worldName) {
        Path primary = AppPaths.worldFile(worldName, SNAPSHOT_FILE);
        Path backup = JsonFileStore.backupPath(primary);
        // ABSENT requires both files to be missing; if only one exists, the loop decides the
        // outcome.
        if (!Files.isRegularFile(primary) && !Files.isRegularFile(backup)) {
            return new SnapshotLoad(SnapshotStatus.ABSENT, null, "");
        }
        for (Path candidate : List.of(primary, backup)) {
            if (!Files.isRegularFile(candidate)) continue;
            WorldSnapshot snapshot;
            try {
                snapshot = JsonFileStore.readExact(candidate, GSON,
                        WorldSnapshot.class);
            } catch (IOException | RuntimeException e) {
                continue; // Read-only fallback; never replace a possibly recoverable copy here.
            }
            // This test comes before the usability check, so a file from a newer build is reported
            // as UNSUPPORTED instead of corrupt. It returns immediately, so the backup is not
            // tried in that case.
            if (snapshot.schemaVersion > SNAPSHOT_SCHEMA_VERSION
                    || (snapshot.metadata != null
                    && snapshot.metadata.formatVersion > FORMAT_VERSION)) {
                return new SnapshotLoad(SnapshotStatus.UNSUPPORTED, null,
                        "This world was saved by a newer version of Kindling.");
            }
            if (snapshot.metadata != null
                    && !WorldGenerationVersion.isSupported(
                    snapshot.metadata.generatorVersion)) {
                return new SnapshotLoad(SnapshotStatus.UNSUPPORTED, null,
                        "This world's terrain generator is not supported by this version of Kindling.");
            }
            // Normalising here means every OK snapshot reaches LoadedWorld and loadSnapshot with
            // non-null lists.
            if (isUsableSnapshot(snapshot)) {
                normalizeSnapshot(snapshot);
                return new SnapshotLoad(SnapshotStatus.OK, snapshot, "");
            }
        }
        return new SnapshotLoad(SnapshotStatus.CORRUPT, null,
                "The world save is incomplete or damaged. Its files were left unchanged.");
    }

    /**
     * Accepts only the current schema, non-null metadata, a supported generator, a format from 4
     * to 8 inclusive, and valid block and fire records. A snapshot whose metadata says format 3
     * fails this check and is treated as unusable.
     */
    private static boolean isUsableSnapshot(WorldSnapshot snapshot) {
        return snapshot != null
                && snapshot.schemaVersion == SNAPSHOT_SCHEMA_VERSION
                && snapshot.metadata != null
                && WorldGenerationVersion.isSupported(snapshot.metadata.generatorVersion)
                && snapshot.metadata.formatVersion >= MIN_SUPPORTED_FORMAT
                && snapshot.metadata.formatVersion <= FORMAT_VERSION
                && hasUsableBlockAndFireRecords(snapshot);
    }

    /**
     * Null lists pass and are filled in later by normalizeSnapshot. A block's yOffset must be
     * finite and in (-1, 0]: -0.5 and 0 pass, while -1, 0.1 and NaN fail. Fires need a non-blank
     * type and finite fuel and ash times.
     */
    private static boolean hasUsableBlockAndFireRecords(WorldSnapshot snapshot) {
        if (snapshot.blocks != null) {
            for (BlockState block : snapshot.blocks) {
                // Reject bad records here instead of applying them to the world.
                if (block == null || block.blockId == null || block.blockId.isBlank()
                        || !Float.isFinite(block.yOffset)
                        || block.yOffset > 0f || block.yOffset <= -1f) return false;
            }
        }
        if (snapshot.fires != null) {
            for (FireManager.FireRecord fire : snapshot.fires) {
                if (fire == null || fire.type == null || fire.type.isBlank()
                        || !Float.isFinite(fire.fuelSeconds)
                        || !Float.isFinite(fire.ashSeconds)) return false;
            }
        }
        return true;
    }

    /** Trusted snapshots store empty collections; never leave callers null-checking. */
    static void normalizeSnapshot(WorldSnapshot snapshot) {
        // Applied after validation on both the snapshot and split-file paths.
        if (snapshot.blocks == null) snapshot.blocks = new ArrayList<>();
        if (snapshot.inventory == null) snapshot.inventory = new ArrayList<>();
        if (snapshot.fires == null) snapshot.fires = new ArrayList<>();
        if (snapshot.chests == null) snapshot.chests = new ArrayList<>();
        if (snapshot.wear == null) snapshot.wear = new ArrayList<>();
        if (snapshot.plots == null) snapshot.plots = new ArrayList<>();
        if (snapshot.tanks == null) snapshot.tanks = new ArrayList<>();
        if (snapshot.spikes == null) snapshot.spikes = new ArrayList<>();
        if (snapshot.racks == null) snapshot.racks = new ArrayList<>();
        if (snapshot.signs == null) snapshot.signs = new ArrayList<>();
        if (snapshot.pens == null) snapshot.pens = new ArrayList<>();
        if (snapshot.stooks == null) snapshot.stooks = new ArrayList<>();
        if (snapshot.heaps == null) snapshot.heaps = new ArrayList<>();
        if (snapshot.brews == null) snapshot.brews = new ArrayList<>();
        if (snapshot.foundries == null) snapshot.foundries = new ArrayList<>();
        if (snapshot.castings == null) snapshot.castings = new ArrayList<>();
    }

    /**
     * Writes blocks.json alone and directly, outside the shared writer and the snapshot; errors
     * are logged, not thrown.
     */
    public static void saveBlocks(String worldName, ChunkManager chunkManager) {
        List<BlockState> allChanges = chunkManager.exportModifications();
        try {
            JsonFileStore.write(AppPaths.worldFile(worldName, "blocks.json"),
                    GSON, allChanges);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Could not save blocks.json: " + e);
        }
    }

    // Apply saved modifications on top of the procedural terrain
    public static void loadBlocks(String worldName, ChunkManager chunkManager) {
        // With a snapshot, its blocks and wear are both applied; without one, only blocks.json is
        // read as an array. Any exception is logged, and the unmodified terrain stays in place.
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            BlockState[] states;
            if (snapshot != null) {
                states = snapshot.blocks.toArray(BlockState[]::new);
                chunkManager.getWearStore().applySaved(snapshot.wear);
            } else {
                states = JsonFileStore.read(AppPaths.worldFile(worldName,
                        "blocks.json"), GSON, BlockState[].class);
            }
            // The fallback read can be null, for example when blocks.json is absent; in that case
            // nothing is applied.
            if (states != null) chunkManager.applySavedChanges(states);
        } catch (Exception e) {
            System.err.println("Could not load blocks.json; natural terrain remains: " + e);
        }
    }

    /**
     * Each loader like this one re-reads and re-validates the snapshot from disk. It applies its
     * list only when a snapshot exists and has no split-file fallback, so on older-format worlds
     * the store is left untouched.
     */
    public static void loadPlots(String worldName, PlotStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.plots);
        } catch (Exception e) {
            System.err.println("Could not load farm plots; fields start fallow: " + e);
        }
    }

    /**
     * Same pattern as loadPlots, applied to the sign store.
     */
    public static void loadSigns(String worldName, SignStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.signs);
        } catch (Exception e) {
            System.err.println("Could not load signs; they start blank: " + e);
        }
    }

    /**
     * Same pattern as loadPlots, applied to the rack store.
     */
    public static void loadRacks(String worldName, RackStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.racks);
        } catch (Exception e) {
            System.err.println("Could not load cooking racks; they start empty: " + e);
        }
    }

    /**
     * Same pattern as loadPlots, applied to the spike store.
     */
    public static void loadSpikes(String worldName, SpikeStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.spikes);
        } catch (Exception e) {
            System.err.println("Could not load stake integrity; stakes start whole: " + e);
        }
    }

    /**
     * Same pattern as loadPlots, applied to the tank store.
     */
    public static void loadTanks(String worldName, TankStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.tanks);
        } catch (Exception e) {
            System.err.println("Could not load water vessels; tanks start empty: " + e);
        }
    }

    /**
     * Both foundry lists come from the same snapshot read and are applied in the same order as in
     * restoreWorld.
     */
    public static void loadFoundries(String worldName, FoundryStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) {
                store.applyFoundries(snapshot.foundries);
                store.applyCastings(snapshot.castings);
            }
        } catch (Exception e) {
            System.err.println("Could not load foundries; machines start empty: " + e);
        }
    }

    /**
     * Same pattern as loadPlots, applied to the pen store.
     */
    public static void loadPens(String worldName, PenStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.pens);
        } catch (Exception e) { System.err.println("Could not load pens; the fold starts empty: " + e); }
    }

    /**
     * Same pattern as loadPlots, applied to the stook store.
     */
    public static void loadStooks(String worldName, StookStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.stooks);
        } catch (Exception e) { System.err.println("Could not load stooks; hay starts uncut: " + e); }
    }

    /**
     * Same pattern as loadPlots, applied to the compost store.
     */
    public static void loadHeaps(String worldName, CompostStore store) {
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            if (snapshot != null) store.apply(snapshot.heaps);
        } catch (Exception e) { System.err.println("Could not load compost; bins start empty: " + e); }
    }

    // Lit fires and their fuel, so a camp keeps burning across sessions
    public static void saveFires(String worldName, FireManager fireManager) {
        // Writes fires.json alone and directly, outside the shared writer.
        try {
            JsonFileStore.write(AppPaths.worldFile(worldName, "fires.json"),
                    GSON, fireManager.export());
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Could not save fires.json: " + e);
        }
    }

    /**
     * Prefers the snapshot's fires. With no snapshot, the list comes from fires.json, and that
     * read may give null, which is passed to apply as it is.
     */
    public static void loadFires(String worldName, FireManager fireManager) {
        Type listType = new TypeToken<List<FireManager.FireRecord>>() {}.getType();
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            List<FireManager.FireRecord> records = snapshot != null ? snapshot.fires
                    : JsonFileStore.read(AppPaths.worldFile(worldName,
                    "fires.json"), GSON, listType);
            fireManager.apply(records);
        } catch (Exception e) {
            System.err.println("Could not load fire state; fires start cold: " + e);
        }
    }

    /**
     * Writes chests.json alone and directly, outside the shared writer.
     */
    public static void saveChests(String worldName, ChestStore store) {
        try {
            JsonFileStore.write(AppPaths.worldFile(worldName, "chests.json"),
                    GSON, store.export());
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Could not save chests.json: " + e);
        }
    }

    /**
     * Same fallback order as loadFires: snapshot first, then chests.json.
     */
    public static void loadChests(String worldName, ChestStore store) {
        Type listType = new TypeToken<List<ChestStore.ChestRecord>>() {}.getType();
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            List<ChestStore.ChestRecord> records = snapshot != null ? snapshot.chests
                    : JsonFileStore.read(AppPaths.worldFile(worldName,
                    "chests.json"), GSON, listType);
            store.apply(records);
        } catch (Exception e) {
            System.err.println("Could not load chest state; chests start empty: " + e);
        }
    }

    /**
     * Unlike the other split-file savers, this one throws IOException to its caller instead of
     * logging it.
     */
    public static void saveInventory(String worldName, Inventory inv) throws IOException {
        JsonFileStore.write(AppPaths.worldFile(worldName, "inventory.json"),
                GSON, exportInventory(inv));
    }

    /**
     * Read failures are logged here and not thrown; states then becomes null, so applyInventory
     * leaves the inventory as it was. Discoveries are set only on the snapshot path and stay null
     * for split-file worlds.
     */
    public static void loadInventory(String worldName, Inventory inv) throws IOException {
        Type listType = new TypeToken<List<InventoryState>>() {}.getType();
        List<InventoryState> states;
        List<String> discoveries = null;
        try {
            WorldSnapshot snapshot = loadSnapshot(worldName);
            // metadata is non-null here because a snapshot returned by loadSnapshot has passed
            // isUsableSnapshot.
            if (snapshot != null) discoveries = snapshot.metadata.discoveredMaterials;
            states = snapshot != null ? snapshot.inventory
                    : JsonFileStore.read(AppPaths.worldFile(worldName,
                    "inventory.json"), GSON, listType);
        }
        catch (Exception e) {
            System.err.println("Could not load inventory; starting empty: " + e);
            states = null;
        }
        applyInventory(states, inv);
        inv.restoreDiscoveredMaterials(discoveries);
    }

    /**
     * A null list leaves the inventory untouched. Otherwise every slot is emptied, and then valid
     * entries are placed. An entry is skipped if it is null, has no id, has a quantity of 0 or
     * less, names an unknown item, or has an out-of-range slot; with a size of 36, for example,
     * slot 40 is dropped.
     */
    private static void applyInventory(List<InventoryState> states, Inventory inv) {
        if (states == null) return;
        // Start from a clean inventory so it never doubles the starting items
        inv.getSlots().forEach(emptySlot -> { emptySlot.setItem(null); emptySlot.setQuantity(0); });
        for (InventoryState s : states) {
            if (s == null || s.itemId == null || s.quantity <= 0) continue;
            Item item = Item.getByName(s.itemId);
            if (item != null && s.slot >= 0 && s.slot < inv.getSize()) {
                InventorySlot slot = inv.getSlots().get(s.slot);
                // If two entries name the same slot, the later one overwrites the earlier.
                slot.setItem(item);
                slot.setQuantity(s.quantity);
                slot.setDamage(s.damage);
            }
        }
    }
}
