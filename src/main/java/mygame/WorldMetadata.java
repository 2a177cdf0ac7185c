package mygame;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.forestry.TreeRecord;
import mygame.lore.EmberLog;

/** World metadata for persistence. */
public class WorldMetadata {
    public String worldName;
    /**
     * No constructor allocates the lists, so every list field is null until it is assigned.
     */
    public List<String> discoveredMaterials;
    public long seed;
    public String playStyle = "survival";
    /** Terrain algorithm used when this world was created. */
    public int generatorVersion = 1;
    /** The game day on which the most recent raid scheduled itself; -1 means it has never scheduled. */
    public int raidSuppressedDay = -1;
    /**
     * The spawn point is stored as three plain floats. A null spawn leaves all three at 0.
     */
    public float spawnX, spawnY, spawnZ;
    /** 0 (or unknown) = legacy save. */
    public int formatVersion;
    public int daysSurvived;
    public List<String> firedLore;
    public List<EmberLog.Entry> emberLog;
    /** Read-up-to-here mark on the ember log; negative means never read. */
    public int emberLogRead = -1;
    /** Whether any fire has ever been lit in this world. */
    public boolean anyFireEverLit;
    public String unlockedAge;
    /** Whether the wright's bench has been given. */
    public boolean wrightBenchGiven;
    /** Ids of notes that have been read. */
    public List<String> readNotes;
    /** Ids of notes that have been moved. */
    public List<String> movedNotes;
    public String equippedArmor;
    public String equippedHelmet;
    public String equippedLeggings;
    public String equippedBoots;
    /** Loot earned but not yet delivered. */
    public List<String> pendingLoot;
    /** Items lying in the world at save time. */
    public List<String> groundItems;
    /** Live watercraft at save time. */
    public List<String> watercraft;
    /** Forestry changes that differ from what raw world generation would re-create. */
    public List<TreeRecord> forestChanges;
    /** Ground-clutter positions already taken. */
    public List<String> scatterTaken;
    /** Carried coin (the purse). */
    public int walletCoins;
    /** Trial codes completed at least once. */
    public List<String> completedTrials;
    /** Trial coin not yet cashed. */
    public int trialPendingCoins;
    /** Bundled trial records. */
    public List<String> trialCookedMeats;
    public List<String> trialFurnishings;
    public List<String> trialCookedDishes;
    public int trialRunStartDay = -1;
    public int bestRunDays;
    /** -1 = the seventh-night siege has not yet fired. */
    public int trialSeventhNightDay = -1;
    /** Whether the seventh-night siege failed. */
    public boolean trialSeventhNightFailed;
    /** Cycle day the Warchief return was armed for; -1 = not yet armed. */
    public int warchiefReturnsOnDay = -1;
    /** Cycle day the Coldmouth return was armed for; -1 = not yet armed. */
    public int coldmouthReturnsOnDay = -1;
    /** The Colossus seat to restore on reload; null until sat. */
    public int[] colossusSeat = null;
    /** Warchief heads returned, -1 = never started. */
    public int headsReturned = -1;
    /** Player state to restore on load; negative means unset. */
    public float playerHealth = -1f;
    /**
     * As with health, a negative value means unset.
     */
    public float playerHunger = -1f;
    /** Time of day to restore; negative means unset. */
    public float timeOfDay = -1f;

    /**
     * The no-argument form leaves every field at its declared default: survival play style,
     * generator version 1 and the -1 sentinels.
     */
    public WorldMetadata() {}
    public WorldMetadata(String worldName, long seed, Vector3f spawn) {
        this.worldName = worldName;
        this.seed = seed;
        // With a null spawn, the spawn fields stay at 0, 0, 0.
        if (spawn != null) { spawnX = spawn.x; spawnY = spawn.y; spawnZ = spawn.z; }
    }
    /**
     * Delegates with a null spawn, so the spawn stays at the origin.
     */
    public WorldMetadata(String worldName, long seed) { this(worldName, seed, null); }
}
