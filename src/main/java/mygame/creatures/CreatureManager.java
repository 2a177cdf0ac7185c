package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.debug.WireBox;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.WorldState;
import mygame.blocks.Block;
import mygame.blocks.CampfireBlock;
import mygame.blocks.CopperBrazierBlock;
import mygame.blocks.GildedRockBlock;
import mygame.blocks.LanternBlock;
import mygame.blocks.MudBlock;
import mygame.blocks.SandBlock;
import mygame.blocks.SoilBlock;
import mygame.blocks.TorchBlock;
import mygame.environment.SeasonCurve;
import mygame.fire.FireManager;
import mygame.interfaces.TradeUI;
import mygame.objectGenerators.ColdmouthChamberGenerator;
import mygame.objectGenerators.FortGenerator;
import mygame.objectGenerators.GildedShrineGenerator;
import mygame.objectGenerators.RuinGenerator;
import mygame.objectGenerators.WrightSteadGenerator;
import mygame.raid.RaidCombatTuning;
import mygame.raid.RaidFireProjectile;
import mygame.ring.Beast;
import mygame.ring.RingManager;
import mygame.util.LineOfSight;
import mygame.world.ChunkData;

public class CreatureManager {
    private final SimpleApplication app;
    private final ChunkManager chunkManager;
    private final Player player;

    private final Node creatureNode = new Node("Creatures");
    private final List<Creature> active = new ArrayList<>();
    private final List<RaidFireProjectile> raidProjectiles = new ArrayList<>();

    private final Node hitboxes = new Node("Hitboxes");
    private boolean showHitboxes = false;

    private float spawnTimer = 0f;

    /**
     * Seconds of frame time between spawn cycles; the upkeep in attemptSpawnCycle runs at this
     * rate too.
     */
    private static final float SPAWN_INTERVAL = 6f; 
    private static final float SPAWN_RADIUS = 48f;
    private static final float MIN_SPAWN_RADIUS = 20f;
    private static final int MAX_AMBIENT = 12; 
    private static final int MAX_CAVE_GOBLINS = 6;
    private static final int MAX_BIRDS = 5; 
    private static final int MAX_STOCK_RENDERED = 12;

    private static final float GOBLIN_SPAWN_CHANCE = 0.60f;
    private static final float SHEEP_SPAWN_CHANCE = 0.30f;
    private static final int   MAX_DAY_WOLVES      = 4;
    private static final int   MAX_BEARS            = 1;
    private static final int   MAX_LYNX             = 2;
    private static final float WOLF_PACK_SPAWN_CHANCE = 0.05f;
    private static final float BEAR_SPAWN_CHANCE      = 0.02f;
    private static final float LYNX_SPAWN_CHANCE      = 0.10f;

    private final Random rand = new Random();

    /** First day the Wright may appear again after its corpse is gone. */
    private int wrightReturnsOnDay = Integer.MIN_VALUE;
    /** First day the Coinseer may appear again after its corpse is gone. */
    private int coinseerReturnsOnDay = Integer.MIN_VALUE;
    /** First day the fixed bosses may wake again after a death; -1 when never slain. */
    private int warchiefReturnsOnDay = -1;
    private int coldmouthReturnsOnDay = -1;
    /** Where the summoned Colossus stands, or null when none is called. */
    private BossSeat colossusSeat = null;
    /** The Colossus last raised for the current seat, or null. */
    private Colossus seatedColossus = null;
    /** Countdown until the Fort Warchief calls its next wave of adds. */
    private float bossAddTimer = 0f;
    /** Boss adds waiting to join the active list on the next safe point. */
    private final List<Creature> pendingAdds = new ArrayList<>();
    /** The boss each add belongs to, so adds leave when their caller does. */
    private final Map<Creature, Beast> addOwner =
            new IdentityHashMap<>();
    /** Bosses whose hall braziers have already been lit while the player is near. */
    private final EnumSet<Beast> hallsLit = EnumSet.noneOf(Beast.class);
    /** Heads mounted at the ring; only ever raised. */
    private int headsReturned = 0;

    private static final int ROOF_MAX = 2;
    private static final int ROOM_MAX = 4;
    /** Lamp torch cells along the bench walk, cached by seed. */
    private List<int[]> benchWalkLamps;
    /** How far below the column top a lamp or beacon torch is searched for. */
    private static final int LAMP_PROBE_DROP = 32;

    /** The shrine's beacon torch cells, cached by seed. */
    private List<int[]> shrineBeacons;

    /**
     * Never lowers the count; negative input counts as 0.
     */
    public void restoreHeadsReturned(int heads) { headsReturned = Math.max(headsReturned, Math.max(0, heads)); }

    public CreatureManager(SimpleApplication app, ChunkManager cm, Player p) {
        this.app = app;
        this.chunkManager = cm;
        this.player = p;
        app.getRootNode().attachChild(creatureNode);
        app.getRootNode().attachChild(hitboxes);
        // Hidden from the start to match showHitboxes = false.
        hitboxes.setCullHint(Spatial.CullHint.Always);
    }

    public void update(float tpf) {
        // Checked every frame, so turning raids off removes raiders and their shots at once.
        if (!((Main) app).getWorldRules().raidsEnabled()) clearRaidCohort();

        spawnTimer += tpf;
        if (spawnTimer >= SPAWN_INTERVAL) {
            // The timer resets to zero rather than dropping by the interval, so any overshoot is
            // lost. A cycle at 6.3 s still waits a full 6 s for the next.
            spawnTimer = 0f;
            attemptSpawnCycle();
        }

        boolean dawn = !((Main) app).isNight();
        for (Creature c : active) {
            if (c.isAlive()) {
                // At dawn, creatures flagged to leave begin their retreat. From then on they run
                // the retreat logic in place of their normal update.
                if (dawn && c.isDespawnAtDawn()) c.startDawnRetreat();
                if (c.isRetreatingAtDawn()) c.updateDawnRetreat(tpf, player, chunkManager);
                else c.update(tpf, player);
            } else {
                c.updateCorpse(tpf);
            }
        }
        for (Creature c : active) {
            Vector3f p = c.getPosition();
            // floorDiv keeps negative coordinates in the right chunk. x = -0.5 floors to -1 and
            // lands in chunk -1, where plain division would give 0.
            int cx = Math.floorDiv((int) Math.floor(p.x), ChunkData.CHUNK_SIZE);
            int cz = Math.floorDiv((int) Math.floor(p.z), ChunkData.CHUNK_SIZE);
            // Creatures in unloaded chunks still run their update but get no physics step.
            if (chunkManager.isChunkLoaded(cx, cz)) c.physicsUpdate(tpf, chunkManager);
            // Each frame, living retreaters are told whether they are in view, with doubtful cases
            // counted as visible.
            if (c.isAlive() && c.isRetreatingAtDawn()) c.observeDawnRetreat(tpf, visibleDeparture(c), player);
        }

        // Projectiles fly only at night and only with a fire manager. By day they are disposed and
        // dropped.
        if (((Main) app).isNight()) {
            FireManager fires = ((Main) app).getFireManager();
            if (fires != null) {
                var shots = raidProjectiles.iterator();
                while (shots.hasNext()) {
                    // update returns true once a shot is done. It is removed through the iterator
                    // so the loop stays valid.
                    if (shots.next().update(tpf, chunkManager, fires)) shots.remove();
                }
            }
        } else {
            clearRaidProjectiles();
        }
        // Boss adds are queued during the update and joined here, outside any
        // iteration over the active list.
        summonBossAdds(tpf);
        // Adds join before cleanup, so cleanup sees them in the same frame.
        takePendingAdds();
        cleanup();
    }

    /** A caster releases an actual physical projectile. Damage waits for impact. */
    public boolean launchRaidFireProjectile(Vector3f start, FireManager.HearthTarget target) {
        Main main = (Main) app;
        if (!main.getWorldRules().raidsEnabled()) return false;
        FireManager fires = main.getFireManager();
        // Without a lit hearth at the target no shot is made. True is returned only once a shot is
        // queued.
        if (target == null || fires == null || fires.litHearth(target.key()) == null) return false;
        raidProjectiles.add(new RaidFireProjectile(main, start, target));
        main.playSfx("swing", start, 0.20f);
        return true;
    }

    private void clearRaidProjectiles() {
        for (RaidFireProjectile shot : raidProjectiles) shot.dispose();
        raidProjectiles.clear();
    }

    /** Light the stead lantern and seat the Wright when the player is near
     *  and it may return: only one Wright at a time. */
    private void wakeWrightIfNear() {
        int[] stand = WrightSteadGenerator.wrightStandsAt(WorldState.getCurrentSeed());
        Vector3f p = player.getPosition();
        // Distances are taken from the cell centre (+0.5) and compared squared: 48 blocks is 2304.
        float dx = stand[0] + 0.5f - p.x, dz = stand[1] + 0.5f - p.z;
        if ((dx * dx + dz * dz) > 48f * 48f) return;        // within summoning distance
        int floorY = steadFloorY(stand[0], stand[1]);
        if (floorY < 1) return;
        lightSteadLantern(floorY);                           // the lantern is lit even while the Wright is away
        // wrightReturnsOnDay starts at Integer.MIN_VALUE, so this passes until the first Wright
        // corpse is gone.
        if (((Main) app).getDayCount() < wrightReturnsOnDay) return;
        // A Wright corpse still in the list also blocks a new Wright.
        for (Creature c : active) if (c instanceof Wright) return;
        Wright w = new Wright(app, new Vector3f(stand[0] + 0.5f, floorY + 1.5f, stand[1] + 0.5f));
        active.add(w); creatureNode.attachChild(w.getModel());
        if (showHitboxes) drawHitboxes();
    }

    /** The stead's floor height: below the column top, skip up to two solid
     *  cells, then drop through up to four air cells to the next solid one.
     *  Falls back to the column top when no such floor is found. */
    private int steadFloorY(int wx, int wz) {
        int top = chunkManager.getHighestBlockY(wx, wz);
        // -1 tells the caller there is no column here; wakeWrightIfNear gives up on anything below
        // 1.
        if (top < 1) return -1;
        // Example: top 70 with 70 and 69 solid and 68 down to 65 air reaches 64, and a solid 64 is
        // the floor. A roof thicker than two cells, or more than four air cells, falls back to
        // top.
        int y = top;
        int n = 0; while (n < 2 && y >= 1 && chunkManager.getBlockAt(wx, y, wz) != null) { y--; n++; }  // step through the roof
        if (y >= 1 && chunkManager.getBlockAt(wx, y, wz) == null) {        // air below: drop to the floor
            n = 0; while (n < 4 && y >= 1 && chunkManager.getBlockAt(wx, y, wz) == null) { y--; n++; }
            if (y >= 1 && chunkManager.getBlockAt(wx, y, wz) != null) return y;
        }
        return top;
    }

    /** Light the stead's lantern when the player comes near. */
    private void lightSteadLantern(int floorY) {
        int[] lp = WrightSteadGenerator.lanternStandsAt(WorldState.getCurrentSeed());
        int lx = lp[0], lz = lp[1];
        // The lantern hangs two cells above the stead floor.
        int ly = floorY + 2;
        FireManager fire = ((Main) app).getFireManager();
        // An already lit lantern is left alone, so it is not registered again each cycle.
        if (fire == null || fire.isLit(lx, ly, lz)) return;
        // Only a lantern that is actually in the world gets registered.
        if (chunkManager.getBlockAt(lx, ly, lz) instanceof LanternBlock)
            fire.onBlockPlaced(lx, ly, lz, FireManager.FireType.LANTERN);
    }

    /** Light the bench walk's torches near the player. Each lamp column is
     *  searched downward from its top for the torch; an unlit one is lit. */
    private void lightBenchWalkLamps() {
        FireManager fire = ((Main) app).getFireManager();
        if (fire == null) return;
        if (benchWalkLamps == null)
            benchWalkLamps = RuinGenerator.benchWalkLamps(WorldState.getCurrentSeed());
        Vector3f p = player.getPosition();
        for (int[] lp : benchWalkLamps) {
            float dx = lp[0] + 0.5f - p.x, dz = lp[1] + 0.5f - p.z;
            if (dx * dx + dz * dz > 48f * 48f) continue;         // only lamps near the player
            // The scan runs from top down to just above max(1, top - 32). Top 80 checks 80 to 49;
            // top 10 checks 10 to 2.
            int top = chunkManager.getHighestBlockY(lp[0] + 0.5f, lp[1] + 0.5f);
            if (top < 1) continue;
            // The torch may sit below the column top, so scan down for it.
            for (int y = top; y > Math.max(1, top - LAMP_PROBE_DROP); y--) {
                if (!(chunkManager.getBlockAt(lp[0], y, lp[1]) instanceof TorchBlock)) continue;
                if (!fire.isLit(lp[0], y, lp[1]))
                    fire.onBlockPlaced(lp[0], y, lp[1], FireManager.FireType.TORCH);
                break;                                          // the first torch found is the lamp
            }
        }
    }

    /** Light the Gilded Shrine's beacon torches when the player is near,
     *  the same way as the bench walk lamps. */
    private void lightShrineBeacons() {
        FireManager fire = ((Main) app).getFireManager();
        if (fire == null) return;
        if (shrineBeacons == null)
            shrineBeacons = GildedShrineGenerator.beaconCells(WorldState.getCurrentSeed());
        Vector3f p = player.getPosition();
        for (int[] cell : shrineBeacons) {
            float dx = cell[0] + 0.5f - p.x, dz = cell[1] + 0.5f - p.z;
            if (dx * dx + dz * dz > 48f * 48f) continue;
            int top = chunkManager.getHighestBlockY(cell[0] + 0.5f, cell[1] + 0.5f);
            if (top < 1) continue;
            // Same scan as the bench walk lamps: the first torch found ends the search, lit or
            // not.
            for (int y = top; y > Math.max(1, top - LAMP_PROBE_DROP); y--) {
                if (!(chunkManager.getBlockAt(cell[0], y, cell[1]) instanceof TorchBlock)) continue;
                if (!fire.isLit(cell[0], y, cell[1]))
                    fire.onBlockPlaced(cell[0], y, cell[1], FireManager.FireType.TORCH);
                break;
            }
        }
    }

    /** The height of a gilded rock standing on gilded rock with two cells of
     *  headroom over it, searched down from the top, or -1. */
    private int plinthIn(int x, int z, int top) {
        // The lower bound keeps y at 3 or more, so y - 1 never goes below 2.
        for (int y = top; y > Math.max(2, top - LAMP_PROBE_DROP); y--) {
            if (chunkManager.getBlockAt(x, y, z) instanceof GildedRockBlock
                    && chunkManager.getBlockAt(x, y - 1, z) instanceof GildedRockBlock
                    && headroomOver(x, y, z)) return y;
        }
        return -1;
    }

    /** The height of any gilded rock with two cells of headroom over it,
     *  searched down from the top, or -1. */
    private int footingIn(int x, int z, int top) {
        // Unlike plinthIn, the rock may stand on anything.
        for (int y = top; y > Math.max(2, top - LAMP_PROBE_DROP); y--) {
            if (chunkManager.getBlockAt(x, y, z) instanceof GildedRockBlock
                    && headroomOver(x, y, z)) return y;
        }
        return -1;
    }

    /**
     * Samples the centres of the two cells above y; both must be non-solid.
     */
    private boolean headroomOver(int x, int y, int z) {
        return !chunkManager.isSolidAt(new Vector3f(x + 0.5f, y + 1.5f, z + 0.5f))
                && !chunkManager.isSolidAt(new Vector3f(x + 0.5f, y + 2.5f, z + 0.5f));
    }

    /** Seat the Coinseer when the player is near and it may return. */
    private void wakeCoinseerIfNear() {
        int[] stand = GildedShrineGenerator.seerStandsAt(WorldState.getCurrentSeed());
        Vector3f p = player.getPosition();
        float dx = stand[0] + 0.5f - p.x, dz = stand[1] + 0.5f - p.z;
        if ((dx * dx + dz * dz) > 48f * 48f) return;
        // This column top also bounds the search in the four neighbouring cells.
        int top = chunkManager.getHighestBlockY(stand[0] + 0.5f, stand[1] + 0.5f);
        if (top < 1) return;
        // Prefer the plinth at the generated seat; otherwise stand on any
        // gilded footing in the four neighbouring cells.
        int plinthY = plinthIn(stand[0], stand[1], top);
        int seatX = stand[0], seatZ = stand[1];
        if (plinthY < 1) {
            // Neighbours are tried in the order +x, -x, +z, -z; the first with footing wins.
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int fy = footingIn(stand[0] + d[0], stand[1] + d[1], top);
                if (fy > 0) { seatX = stand[0] + d[0]; seatZ = stand[1] + d[1]; plinthY = fy; break; }
            }
        }
        if (plinthY < 1) return;
        if (((Main) app).getDayCount() < coinseerReturnsOnDay) return;
        // A lingering Coinseer corpse also blocks a new one.
        for (Creature c : active) if (c instanceof Coinseer) return;
        Coinseer seer = new Coinseer(app,
                new Vector3f(seatX + 0.5f, plinthY + 1.05f, seatZ + 0.5f));
        active.add(seer); creatureNode.attachChild(seer.getModel());
        if (showHitboxes) drawHitboxes();
    }

    /** Call the Colossus beyond `at`, away from the player. Returns false when
     *  one already stands or no room for it is found. */
    public boolean summonColossus(Vector3f at) {
        // Only a living Colossus blocks a new call; a corpse does not.
        if (colossusStanding()) return false;
        // Search along the direction from the player through the call point.
        Vector3f p = player.getPosition();
        Vector3f away = at.subtract(p); away.y = 0;
        // Standing on the call point gives no direction, so +x is used instead of normalising a
        // near-zero vector.
        if (away.lengthSquared() < 1e-4f) away.set(1, 0, 0); else away.normalizeLocal();
        // Try 8, 12 and 16 blocks out; the first spot with room wins.
        Vector3f spot = null;
        for (float reach = 8f; reach <= 16f && spot == null; reach += 4f)
            spot = roomForAGiant(at.add(away.mult(reach)));
        if (spot == null) return false;
        // The seat's y is the block under the Colossus's feet: spot.y 65.0 gives y 64.
        colossusSeat = new BossSeat(Beast.COLOSSUS, (int) Math.floor(spot.x),
                (int) Math.floor(spot.y) - 1, (int) Math.floor(spot.z),
                false, List.of());
        Colossus boss = new Colossus(app, spot);
        seatedColossus = boss;
        boss.scaleStats(BossFight.escalation(headsOnTheStones()));
        active.add(boss); creatureNode.attachChild(boss.getModel());
        ((Main) app).playSfx("bear_vocal", spot, 1f);
        // A one-time world notice the first time the Colossus is called.
        if (((Main) app).getLoreManager() != null
                && ((Main) app).getLoreManager().claimOnce("event:colossus-called"))
            ((Main) app).getLoreManager().speakWorldNotice("It heard. - M.");
        if (showHitboxes) drawHitboxes();
        return true;
    }

    public boolean colossusStanding() {
        for (Creature c : active) if (c instanceof Colossus && c.isAlive()) return true;
        return false;
    }

    /** Near `at`, a 7x7x8 clear pocket over solid ground, or null. */
    private Vector3f roomForAGiant(Vector3f at) {
        // r is 3 and h is 8, so the tested box spans -3..+3 (7 cells) across x and z and 8 cells
        // up.
        int r = (int) Math.ceil(ColossusRules.RADIUS), h = (int) Math.ceil(ColossusRules.HEIGHT);
        // The 16 probes turn by about 2.4 radians each, on rings of 2, 3 and 4 blocks. i = 0 is 2
        // blocks out at angle 0, i = 1 is 3 blocks at 2.4 rad, and i = 3 is back to 2 blocks at
        // 7.2 rad.
        for (int i = 0; i < 16; i++) {
            float angle = i * 2.3999631f;
            float ring = 2f + (i % 3);
            float x = at.x + FastMath.cos(angle) * ring;
            float z = at.z + FastMath.sin(angle) * ring;
            // Heights from one above down to three below `at` are tried, highest first.
            for (int dy = 1; dy >= -3; dy--) {
                Vector3f c = new Vector3f(x, at.y + dy, z);
                if (chunkManager.isSolidAt(c.add(0, -1, 0)) && clearBox(c, r, h)) return c;
            }
        }
        return null;
    }

    private boolean clearBox(Vector3f c, int r, int h) {
        // Offsets are added to c as is, so the box follows c's fractional position rather than the
        // block grid.
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = 0; dy < h; dy++)
                    if (chunkManager.isSolidAt(c.add(dx, dy, dz))) return false;
        return true;
    }

    private int countAmbient() {
        // the shared predicate in SpawnBudget
        int n = 0;
        for (Creature c : active)
            if (SpawnBudget.countsAsAmbient(c.isAlive(), c.isHostile(), c.isPersistent(),
                    c.isStock(), c instanceof Bird, c instanceof Bear)) n++;
        return n;
    }

    private int countDayWolves() {
        int n = 0;
        for (Creature c : active) {
            // Night-pack wolves leave at dawn, so leaving out dawn despawners counts only daytime
            // wolves.
            if (c.isAlive() && c instanceof Wolf && !c.isDespawnAtDawn()) n++;
        }
        return n;
    }

    private int countBears() {
        int n = 0;
        for (Creature c : active) {
            if (c.isAlive() && c instanceof Bear) n++;
        }
        return n;
    }

    private int countLynx() {
        int n = 0;
        for (Creature c : active) {
            if (c.isAlive() && c instanceof Lynx) n++;
        }
        return n;
    }

    private int countWoodrot() {
        int n = 0;
        for (Creature c : active) {
            if (c.isAlive() && c instanceof Woodrot) n++;
        }
        return n;
    }

    private int countBirds() {
        int n = 0;
        for (Creature c : active) {
            if (c.isAlive() && c instanceof Bird) n++;
        }
        return n;
    }

    private int countLiving() {
        // the shared predicate in SpawnBudget
        int n = 0;
        for (Creature c : active)
            if (SpawnBudget.countsAsLiving(c.isAlive(), c.isStock(), c.isBossAdd())) n++;
        return n;
    }

    private int countStock() {
        int n = 0;
        for (Creature c : active) if (SpawnBudget.countsAsStock(c.isAlive(), c.isStock())) n++;
        return n;
    }

    private int countNightHostiles() {
        // hostiles that leave at dawn, not counting raiders
        int n = 0;
        for (Creature c : active) {
            if (c.isAlive() && c.isHostile() && c.isDespawnAtDawn() && !c.isRaidSpawned()) n++;
        }
        return n;
    }

    private int countCaveGoblins() {
        // the shared predicate in SpawnBudget
        int n = 0;
        for (Creature c : active) {
            if (SpawnBudget.countsAsCaveGoblin(c.isAlive(), c instanceof Goblin,
                    c.isDespawnAtDawn(), c.isRaidSpawned(), c.isBossAdd())) n++;
        }
        return n;
    }

    private void attemptSpawnCycle() {
        Main main = (Main) app;
        boolean night = main.isNight();
        int day = main.getDayCount();
        boolean bloodMoon = main.isBloodMoon();
        SeasonCurve.Season season = SeasonCurve.seasonOf(day);
        boolean winter = season == SeasonCurve.Season.WINTER;
        float ambientScale = SeasonCurve.ambientSpawnScale(season);

        // Upkeep runs before the population check, so bosses, lamps and the Wright still wake or
        // sleep when the world is full. Reading the stones first gives the escalation below the
        // current head count.
        readTheStones();
        wakeWrightIfNear();
        lightShrineBeacons();
        wakeCoinseerIfNear();
        lightBenchWalkLamps();
        wakeFixedBosses(day);
        sleepFarBosses();

        if (countLiving() >= NightThreatCurve.populationCap(bloodMoon, winter)) return;

        if (countCaveGoblins() < MAX_CAVE_GOBLINS && rand.nextFloat() < GOBLIN_SPAWN_CHANCE) {
            Vector3f goblinSpawn = tryFindGoblinSpawn();
            if (goblinSpawn != null) spawnGoblin(goblinSpawn);
        }

        // The room is measured once per cycle and not recounted after each ambient spawn below.
        boolean ambientRoom = countAmbient() < MAX_AMBIENT;
        if (ambientRoom && !night && rand.nextFloat() < SHEEP_SPAWN_CHANCE * ambientScale) {
            Vector3f sheepSpawn = tryFindSheepSpawn();
            if (sheepSpawn != null) spawnSheep(sheepSpawn);
        }

        if (ambientRoom && !night && rand.nextFloat() < 0.15f * ambientScale) {
            // Boar, chicken, rabbit, sparrow and crow all use the sheep finder, so they too need
            // soil or mud underfoot.
            Vector3f boarSpawn = tryFindSheepSpawn();
            if (boarSpawn != null) {
                Boar b = new Boar(app, boarSpawn);
                active.add(b); creatureNode.attachChild(b.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        if (ambientRoom && !night && rand.nextFloat() < 0.12f * ambientScale) {
            Vector3f spawn = tryFindSheepSpawn();
            if (spawn != null) {
                Chicken c = new Chicken(app, spawn);
                active.add(c); creatureNode.attachChild(c.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        if (ambientRoom && !night && rand.nextFloat() < 0.12f * ambientScale) {
            Vector3f spawn = tryFindSheepSpawn();
            if (spawn != null) {
                Rabbit r = new Rabbit(app, spawn);
                active.add(r); creatureNode.attachChild(r.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        // Birds are recounted before each roll, so the two bird rolls together stay within
        // MAX_BIRDS.
        if (countBirds() < MAX_BIRDS && !night && rand.nextFloat() < 0.30f * ambientScale) {
            Vector3f spawn = tryFindSheepSpawn();
            if (spawn != null) {
                Sparrow b = new Sparrow(app, spawn);
                active.add(b); creatureNode.attachChild(b.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        if (countBirds() < MAX_BIRDS && !night && rand.nextFloat() < 0.14f * ambientScale) {
            Vector3f spawn = tryFindSheepSpawn();
            if (spawn != null) {
                Crow b = new Crow(app, spawn);
                active.add(b); creatureNode.attachChild(b.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        if (ambientRoom && !night && rand.nextFloat() < 0.10f * ambientScale) {
            Vector3f oryxSpawn = tryFindDesertSpawn();
            if (oryxSpawn != null) {
                Oryx o = new Oryx(app, oryxSpawn);
                active.add(o); creatureNode.attachChild(o.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        // A daytime wolf pack of two or three, capped by MAX_DAY_WOLVES.
        if (!night && countDayWolves() < MAX_DAY_WOLVES
                && rand.nextFloat() < WOLF_PACK_SPAWN_CHANCE) {
            Vector3f lead = tryFindForestPredatorSpawn();
            if (lead != null) {
                // A pack is two or three wolves, trimmed to the room left: with three day wolves
                // already out, only one spawns.
                int pack = Math.min(2 + rand.nextInt(2), MAX_DAY_WOLVES - countDayWolves());
                boolean howled = false;
                for (int i = 0; i < pack; i++) {
                    float angle = i * 2.3999631f;
                    // A follower with no valid spot is skipped, so a pack may come up short.
                    Vector3f pos = (i == 0) ? lead : packSpotNear(lead, angle);
                    if (pos != null) { Wolf w = new Wolf(app, pos); active.add(w); creatureNode.attachChild(w.getModel()); howled = true; }
                }
                if (howled) {
                    if (main.getLoreManager() != null) main.getLoreManager().onWolvesNear();
                    if (showHitboxes) drawHitboxes();
                }
            }
        }

        if (!night && countBears() < MAX_BEARS && rand.nextFloat() < BEAR_SPAWN_CHANCE) {
            Vector3f pos = tryFindForestPredatorSpawn();
            if (pos != null) { Bear b = new Bear(app, pos); active.add(b); creatureNode.attachChild(b.getModel()); if (showHitboxes) drawHitboxes(); }
        }

        // Lynx hunt at night from day one on.
        if (night && day >= 1 && countLynx() < MAX_LYNX && rand.nextFloat() < LYNX_SPAWN_CHANCE) {
            Vector3f pos = tryFindNightSurfaceSpawn();
            if (pos != null) {
                Lynx lx = new Lynx(app, pos);
                // Lynx scale with the same night curve as the other hunters.
                lx.scaleStats(NightThreatCurve.statScale(day, bloodMoon, winter));
                lx.setDespawnAtDawn(true);
                active.add(lx); creatureNode.attachChild(lx.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        // Traveling Trader: low-chance, day-only from day 2, requires a lit campfire and no living Trader.
        if (!night && day >= 2 && !traderPresent() && rand.nextFloat() < 0.05f) {
            FireManager fires = ((Main) app).getFireManager();
            if (fires != null && fires.anyHearthLit()) {
                // The night finder is reused, so the Trader also keeps off fire-protected ground.
                Vector3f pos = tryFindNightSurfaceSpawn();
                if (pos != null) {
                    Trader t = new Trader(app, pos);
                    active.add(t); creatureNode.attachChild(t.getModel());
                    if (showHitboxes) drawHitboxes();
                }
            }
        }

        if (SpawnBudget.woodrotMayRoll(night, day, countWoodrot())
                && rand.nextFloat() < 0.06f) {
            // A half-width of 1.6 means a 3.2-block-wide, 6.4-block-tall column must be clear of
            // terrain.
            Vector3f pos = tryFindForestPredatorSpawn(WoodrotRules.RADIUS, WoodrotRules.HEIGHT);
            if (pos != null) {
                Woodrot wr = new Woodrot(app, pos);
                // Woodrot scales with the heads returned, like the bosses.
                wr.scaleStats(BossFight.escalation(headsOnTheStones()));
                // Woodrot stays through dawn, unlike the night hunters.
                wr.setDespawnAtDawn(false);
                active.add(wr); creatureNode.attachChild(wr.getModel());
                if (showHitboxes) drawHitboxes();
            }
        }

        if (night) spawnNightPack(day, bloodMoon, winter);
    }

    /** Roll one night pack of stalkers, wolves and goblins, bounded by the
     *  night hostile cap and the shared population cap. */
    private void spawnNightPack(int day, boolean bloodMoon, boolean winter) {
        int cap = NightThreatCurve.hostileCap(day, bloodMoon, winter);
        int standing = countNightHostiles();
        if (standing >= cap) return;
        if (rand.nextFloat() >= NightThreatCurve.spawnChance(day, bloodMoon, winter)) return;

        float statScale = NightThreatCurve.statScale(day, bloodMoon, winter);
        float stalkerShare = NightThreatCurve.stalkerShare(day, winter);
        float wolfShare = NightThreatCurve.wolfShare(day);
        // Example: cap 8 with 6 standing and a pack size of 4 allows 2. With only 1 slot left
        // under the population cap, 1 spawns, and no room spawns nothing.
        int wanted = Math.min(NightThreatCurve.packSize(day, bloodMoon, winter), cap - standing);
        // The pack also respects the shared population cap.
        int populationRoom = NightThreatCurve.populationCap(bloodMoon, winter) - countLiving();
        wanted = Math.min(wanted, populationRoom);
        boolean spawned = false;
        for (int i = 0; i < wanted; i++) {
            // On the first night the pack spawns closer to the player.
            Vector3f pos = tryFindNightSurfaceSpawn(day == 0 ? 26f : SPAWN_RADIUS);
            // One failed search ends the pack rather than retrying.
            if (pos == null) break;
            float species = rand.nextFloat();
            // Shares stack: stalker 0.3 and wolf 0.4 give a stalker below 0.3, a wolf below 0.7
            // and a goblin otherwise.
            Creature c = species < stalkerShare
                    ? new Stalker(app, pos)
                    : species < stalkerShare + wolfShare
                    ? new Wolf(app, pos) : new Goblin(app, pos);
            c.scaleStats(statScale);
            c.setDespawnAtDawn(true);
            active.add(c);
            creatureNode.attachChild(c.getModel());
            spawned = true;
        }
        if (spawned && showHitboxes) drawHitboxes();
    }

    private Vector3f tryFindNightSurfaceSpawn() { return tryFindNightSurfaceSpawn(SPAWN_RADIUS); }

    private Vector3f tryFindNightSurfaceSpawn(float radius) {
        for (int i = 0; i < 10; i++) {
            Vector3f pos = getRandomXZAroundPlayer(radius);
            float y = chunkManager.getHighestBlockY(pos.x, pos.z) + 1;
            Vector3f check = new Vector3f(pos.x, y, pos.z);
            if (chunkManager.isSolidAt(check)
                    || chunkManager.isSolidAt(check.add(0, 1, 0))) continue;
            if (!chunkManager.isSolidAt(check.add(0, -1, 0))) continue;
            if (isFireProtected(check)) continue;
            return check;
        }
        return null;
    }

    /** Place a raider on open ground around the hearth it marches on (or the
     *  player when there is none), bearing away from the fort, in a loaded chunk. */
    private Vector3f tryFindRaidSurfaceSpawn(FireManager.HearthTarget target) {
        // SpawnBudget picks each bearing from the origin and the fort center.
        Vector3f origin = target != null ? target.center() : player.getPosition();
        // Raiders start at least 4 blocks outside the hearth's safe radius, or 14 from the player
        // with no target, and up to 10 blocks further out.
        float minimum = target != null ? target.safeRadius() + 4f : 14f;
        int[] fort = FortGenerator.fortCenter(WorldState.getCurrentSeed());
        for (int i = 0; i < 20; i++) {
            float angle = SpawnBudget.raidBearing(origin.x, origin.z, fort[0], fort[1],
                    rand.nextFloat(), SpawnBudget.raidSpread(i));
            float distance = minimum + rand.nextFloat() * 10f;
            float x = origin.x + FastMath.cos(angle) * distance;
            float z = origin.z + FastMath.sin(angle) * distance;
            int cx = Math.floorDiv((int) Math.floor(x), ChunkData.CHUNK_SIZE);
            int cz = Math.floorDiv((int) Math.floor(z), ChunkData.CHUNK_SIZE);
            if (!chunkManager.isChunkLoaded(cx, cz)) continue;
            float y = chunkManager.getHighestBlockY(x, z) + 1;
            Vector3f check = new Vector3f(x, y, z);
            if (chunkManager.isSolidAt(check) || chunkManager.isSolidAt(check.add(0, 1, 0))) continue;
            if (!chunkManager.isSolidAt(check.add(0, -1, 0))) continue;
            return check;
        }
        return null;
    }

    /** When no spot is found, place the raider on a spiral around the target,
     *  at least five blocks above the target's height. */
    private Vector3f raidSpawnFallback(FireManager.HearthTarget target, int index) {
        Vector3f origin = target != null ? target.center() : player.getPosition();
        // The radius grows by 2 for every six raiders (integer division). Safe radius 12 gives 18
        // for indices 0 to 5 and 20 for 6 to 11.
        float radius = (target != null ? target.safeRadius() : 10f) + 6f + (index / 6) * 2f;
        float angle = index * 2.3999631f;
        float x = origin.x + FastMath.cos(angle) * radius;
        float z = origin.z + FastMath.sin(angle) * radius;
        float ground = chunkManager.getHighestBlockY(x, z) + 1f;
        // Never spawn below the ground, nor below five blocks over the target.
        return new Vector3f(x, Math.max(ground, origin.y + 5f), z);
    }

    private Vector3f tryFindGoblinSpawn() {
        for (int i = 0; i < 10; i++) {
            Vector3f pos = getRandomXZAroundPlayer();
            // The scan goes up from y 0 to 48, so the lowest open cave cell in the column wins.
            for (int y = 0; y <= 48; y++) {
                Vector3f check = new Vector3f(pos.x, y, pos.z);
                if (isValidCaveSpawn(check)) return check;
            }
        }
        return null;
    }

    private Vector3f tryFindSheepSpawn() {
        for (int i = 0; i < 10; i++) {
            Vector3f pos = getRandomXZAroundPlayer();
            float y = chunkManager.getHighestBlockY(pos.x, pos.z) + 1;
            Vector3f check = new Vector3f(pos.x, y, pos.z);
            if (isValidSurfaceSpawn(check)) return check;
        }
        return null;
    }

    /** A surface spot on soil or mud outside fire protection. With a non-zero
     *  height, the spot must also have room for a box of the given half-width
     *  and height. */
    private Vector3f tryFindForestPredatorSpawn() {
        return tryFindForestPredatorSpawn(0f, 0f);
    }

    private Vector3f tryFindForestPredatorSpawn(float radius, float height) {
        for (int i = 0; i < 10; i++) {
            Vector3f pos = getRandomXZAroundPlayer();
            float y = chunkManager.getHighestBlockY(pos.x, pos.z) + 1;
            Vector3f check = new Vector3f(pos.x, y, pos.z);
            if (!isValidSurfaceSpawn(check) || isFireProtected(check)) continue;
            // Large creatures need their whole body clear of terrain.
            if (height != 0f && chunkManager.isBoxColliding(
                    pos.x - radius, y + 0.01f, pos.z - radius,
                    pos.x + radius, y + height, pos.z + radius)) continue;
            return check;
        }
        return null;
    }

    /** A spot two to four blocks from the pack leader along `angle`, or null
     *  when it is not valid surface ground outside fire protection. */
    private Vector3f packSpotNear(Vector3f lead, float angle) {
        float dist = 2f + rand.nextFloat() * 2f;
        float x = lead.x + FastMath.cos(angle) * dist, z = lead.z + FastMath.sin(angle) * dist;
        float y = chunkManager.getHighestBlockY(x, z) + 1;
        Vector3f check = new Vector3f(x, y, z);
        return (isValidSurfaceSpawn(check) && !isFireProtected(check)) ? check : null;
    }

    private Vector3f getRandomXZAroundPlayer() { return getRandomXZAroundPlayer(SPAWN_RADIUS); }

    private Vector3f getRandomXZAroundPlayer(float radius) {
        Vector3f playerPos = player.getPosition();
        float angle = rand.nextFloat() * FastMath.TWO_PI;
        float dist = SpawnBudget.spawnDistance(rand.nextFloat(), MIN_SPAWN_RADIUS, radius);
        float x = playerPos.x + FastMath.cos(angle) * dist;
        float z = playerPos.z + FastMath.sin(angle) * dist;
        // y is left at 0 for the caller to set; x and z are both shifted by half a block.
        return new Vector3f(x + 0.5f, 0, z + 0.5f);
    }

    private boolean isValidCaveSpawn(Vector3f pos) {
        return  !chunkManager.isSolidAt(pos) &&
                !chunkManager.isSolidAt(pos.add(0, 1, 0)) &&
                chunkManager.isSolidAt(pos.add(0, -1, 0)) &&
                !isFireProtected(pos);
    }

    /**
     * Only soil or mud counts as surface ground; fire protection is left to callers.
     */
    private boolean isValidSurfaceSpawn(Vector3f pos) {
        Block ground = chunkManager.getBlockAt(pos.add(0, -1, 0));
        return  (ground instanceof SoilBlock || ground instanceof MudBlock) &&
                !chunkManager.isSolidAt(pos) &&
                !chunkManager.isSolidAt(pos.add(0, 1, 0));
    }

    private boolean traderPresent() {
        for (Creature c : active) if (c instanceof Trader && c.isAlive()) return true;
        return false;
    }

    /** Spawn a raid: a Goblin Warchief scaled by week and up to ten goblins,
     *  all marching on the given hearth. */
    public void spawnRaid(int week, FireManager.HearthTarget target) {
        if (!((Main) app).getWorldRules().raidsEnabled()) return;
        // With no target the key is null, and any fallback spots circle the player.
        FireManager.HearthKey targetKey = target != null ? target.key() : null;
        float bossScale = RaidCombatTuning.warchiefStatScale(week);
        Vector3f bossPos = tryFindRaidSurfaceSpawn(target);
        if (bossPos == null) bossPos = raidSpawnFallback(target, 0);
        GoblinWarchief boss = new GoblinWarchief(app, bossPos);
        boss.markRaidSpawned(targetKey);
        boss.scaleStats(bossScale);
        active.add(boss); creatureNode.attachChild(boss.getModel());

        // Two plus one per week, capped at 10: week 3 gives 5, and week 8 and later give 10.
        int minions = Math.min(10, 2 + week);
        for (int i = 0; i < minions; i++) {
            Vector3f pos = tryFindRaidSurfaceSpawn(target);
            // Fallback indices start at 1 because the Warchief took 0, so no two raiders share a
            // spiral slot.
            if (pos == null) pos = raidSpawnFallback(target, i + 1);
            Goblin g = new Goblin(app, pos);
            g.markRaidSpawned(targetKey);
            // 1.0 plus 0.1 per week, capped at 2.5: week 5 gives 1.5, and week 15 and later give
            // 2.5.
            g.scaleStats(Math.min(2.5f, 1.0f + week * 0.10f));
            g.setDespawnAtDawn(true);
            active.add(g); creatureNode.attachChild(g.getModel());
        }
        if (showHitboxes) drawHitboxes();
    }

    /** Point every raider at a new hearth. */
    public void setRaidHearthTarget(FireManager.HearthKey targetKey) {
        for (Creature creature : active)
            if (creature.isRaidSpawned()) creature.setRaidHearthTarget(targetKey);
    }

    /** Whether any raider is still alive. */
    public boolean hasActiveRaiders() {
        for (Creature creature : active)
            if (creature.isAlive() && creature.isRaidSpawned()) return true;
        return false;
    }

    /** Remove every raider and raid projectile. */
    public void clearRaidCohort() {
        clearRaidProjectiles();
        boolean removed = false;
        Iterator<Creature> it = active.iterator();
        // Raider corpses are removed too, and their ownership entries dropped.
        while (it.hasNext()) {
            Creature creature = it.next();
            if (creature.isRaidSpawned()) {
                sweep(creature);
                addOwner.remove(creature);
                it.remove();
                removed = true;
            }
        }
        if (removed && showHitboxes) drawHitboxes();
    }

    private Vector3f tryFindDesertSpawn() {
        for (int i = 0; i < 10; i++) {
            Vector3f pos = getRandomXZAroundPlayer();
            float y = chunkManager.getHighestBlockY(pos.x, pos.z) + 1;
            Vector3f check = new Vector3f(pos.x, y, pos.z);
            Block ground = chunkManager.getBlockAt(check.add(0, -1, 0));
            if (ground instanceof SandBlock && !chunkManager.isSolidAt(check) && !chunkManager.isSolidAt(check.add(0, 1, 0))) return check;
        }
        return null;
    }

    private boolean isFireProtected(Vector3f pos) {
        FireManager fires = ((Main) app).getFireManager();
        return fires != null && fires.isProtected(pos);
    }

    public void spawnSheep(Vector3f loc) {
        Sheep s = new Sheep(app, loc);
        active.add(s); creatureNode.attachChild(s.getModel());
        if (showHitboxes) drawHitboxes();
    }

    /** Give a stock animal a rendered body, if the stock render cap allows. */
    public boolean materialiseStock(Creature c) {
        // Refused when there is no model, or when 12 stock animals are already rendered.
        if (c == null || c.getModel() == null || countStock() >= MAX_STOCK_RENDERED) return false;
        active.add(c); creatureNode.attachChild(c.getModel());
        if (showHitboxes) drawHitboxes();
        return true;
    }

    /** Take a stock animal's rendered body out of the world. */
    public void dematerialiseStock(Creature c) {
        if (c == null || !c.isStock()) return;
        detach(c); active.remove(c);
        if (showHitboxes) drawHitboxes();
    }

    /** How many more stock animals may be rendered. */
    public int stockRenderRoom() {
        return Math.max(0, MAX_STOCK_RENDERED - countStock());
    }

    /** Add an already built creature to the world. */
    public void spawnLoose(Creature c) {
        active.add(c); creatureNode.attachChild(c.getModel());
        if (showHitboxes) drawHitboxes();
    }

    public void spawnGoblin(Vector3f loc) {
        Goblin g = new Goblin(app, loc);
        active.add(g); creatureNode.attachChild(g.getModel());
        if (showHitboxes) drawHitboxes();
    }

    /** Remove a creature's model from whatever node holds it. */
    private void detach(Creature c) {
        // Does nothing when the creature has no model.
        if (c.model != null) c.model.removeFromParent();
    }

    /** Wake the fixed-seat bosses (Fort Warchief, Coldmouth) and a called
     *  Colossus by proximity. */
    private void wakeFixedBosses(int day) {
        long seed = WorldState.getCurrentSeed();
        wakeBoss(FortGenerator.seat(seed), FortWarchief.class, warchiefReturnsOnDay, day,
                p -> new FortWarchief(app, p));
        wakeBoss(ColdmouthChamberGenerator.seat(seed), Coldmouth.class, coldmouthReturnsOnDay, day,
                p -> new Coldmouth(app, p));
        // The Colossus passes -1, the same value a never-slain fixed boss carries. It is kept away
        // by clearing colossusSeat instead.
        if (colossusSeat != null) wakeBoss(colossusSeat, Colossus.class, -1, day, p -> seatedColossus = new Colossus(app, p));
    }

    /** Light a seat's braziers and wake its boss when the player is close
     *  enough and below the seat's depth gates, unless the boss is still
     *  latched dead or already standing. */
    private void wakeBoss(BossSeat seat, Class<? extends Creature> type, int returnsOnDay, int day,
                          Function<Vector3f, Creature> make) {
        int top = chunkManager.getHighestBlockY(seat.x(), seat.z());
        if (top < 1) return;
        // When the floor is resolved at wake, the current column top is the floor and brazier
        // heights are offsets from it. Otherwise the stored seat y is used as is.
        int floorY = seat.floorIsResolvedAtWake() ? top : seat.y();
        Vector3f p = player.getPosition();
        float dx = seat.x() + 0.5f - p.x, dy = floorY + 1.5f - p.y, dz = seat.z() + 0.5f - p.z;
        if (SpawnBudget.beyondSleepRadius(dx, dy, dz)) { hallsLit.remove(seat.beast()); return; }   // far away: the hall may be relit later
        // Braziers are lit once per approach, and only with the player below lightBelowY and
        // inside the wake radius. A failed attempt (a chunk not loaded) is not recorded, so the
        // next spawn cycle tries again.
        if (!hallsLit.contains(seat.beast()) && p.y < seat.lightBelowY()
                && SpawnBudget.withinWakeRadius(dx, dy, dz, seat.underground()) && lightBraziers(seat, floorY))
            hallsLit.add(seat.beast());
        if (!SpawnBudget.withinWakeRadius(dx, dy, dz, seat.underground())) return;
        if ((p.y >= seat.wakeBelowY())) return;                                  // the boss wakes only with the player below its wake height
        if (!SpawnBudget.bossMayWake(day, returnsOnDay)) return;
        // Any instance of the type blocks a new one, a lingering corpse included, since isAlive is
        // not checked.
        for (Creature c : active) if (type.isInstance(c)) return;                // one standing in the world
        Creature boss = make.apply(new Vector3f(seat.x() + 0.5f, floorY + 1.5f, seat.z() + 0.5f));
        // Stats scale with the heads mounted at the ring, read fresh for each wake.
        boss.scaleStats(BossFight.escalation(headsOnTheStones()));
        active.add(boss); creatureNode.attachChild(boss.getModel());
        // The Fort Warchief brings its archers onto the wall.
        if (boss instanceof FortWarchief lord) manTheWall(lord);
        if (showHitboxes) drawHitboxes();
    }

    /** Read the mounted heads from the ring; raises only. */
    private void readTheStones() {
        RingManager ring = ((Main) app).getRingManager();
        if (ring != null) headsReturned = Math.max(headsReturned, ring.mountedHeads());
    }

    private int headsOnTheStones() { readTheStones(); return headsReturned; }

    public int getHeadsReturned() { return headsReturned; }

    /** Put a fort archer on every archer post, owned by the Warchief. */
    private void manTheWall(FortWarchief lord) {
        for (int[] post : FortGenerator.archerPosts(WorldState.getCurrentSeed())) {
            // Posts give full x, y, z cells; archers are centred in x and z only. They are owned
            // by the Warchief so they leave with it.
            FortArcher archer = new FortArcher(app, new Vector3f(post[0] + 0.5f, post[1], post[2] + 0.5f));
            active.add(archer); addOwner.put(archer, lord.beast());
            creatureNode.attachChild(archer.getModel());
        }
    }

    /** Light every copper brazier of a seat with full fuel. Returns false
     *  without lighting anything while a brazier's chunk is not loaded. */
    private boolean lightBraziers(BossSeat seat, int floorY) {
        FireManager fire = ((Main) app).getFireManager();
        if (fire == null) return false;
        for (int[] b : seat.braziers())
            if (!chunkManager.isChunkLoaded(
                    Math.floorDiv(b[0], ChunkData.CHUNK_SIZE),
                    Math.floorDiv(b[2], ChunkData.CHUNK_SIZE)))
                return false;
        int n = 0;
        for (int[] b : seat.braziers()) {
            int by = seat.floorIsResolvedAtWake() ? floorY + b[1] : b[1];
            // Numbers count only cells that really hold a brazier. With four listed and the second
            // missing, the names run 1, 2, 3.
            if (chunkManager.getBlockAt(b[0], by, b[2]) instanceof CopperBrazierBlock) {
                n++;
                fire.lightNamed(b[0], by, b[2], brazierName(seat, n),
                        FireManager.maxFuel(FireManager.FireType.BRAZIER));
            }
        }
        return true;
    }

    /** The numbered display name of a seat's brazier. */
    private static String brazierName(BossSeat seat, int n) {
        return (seat.underground() ? "Chamber brazier " : "Fort brazier ") + n;
    }

    /** Remove living bosses that are beyond the sleep radius, then sweep the
     *  adds they leave without an owner. */
    private void sleepFarBosses() {
        Vector3f p = player.getPosition();
        boolean slept = false;
        Iterator<Creature> it = active.iterator();
        while (it.hasNext()) {
            Creature c = it.next();
            // Only living bosses sleep. A slept boss is not latched dead, so it may wake again on
            // the next approach.
            if (!(c instanceof Boss) || !c.isAlive()) continue;
            Boss boss = (Boss) c;
            Vector3f q = c.getPosition();
            if (SpawnBudget.beyondSleepRadius(q.x - p.x, q.y - p.y, q.z - p.z)) {
                sweep(c); it.remove();                       // the hall may be relit on return
                hallsLit.remove(boss.beast());
                slept = true;
            }
        }
        if (slept) sweepOrphanAdds();
    }

    /** While the player is within 40 blocks of a living Fort Warchief, call a
     *  wave of fort goblins inside the yard on a cooldown. */
    private void summonBossAdds(float tpf) {
        FortWarchief lord = null;
        for (Creature c : active) if (c instanceof FortWarchief && c.isAlive()) { lord = (FortWarchief) c; break; }
        if (lord == null) { bossAddTimer = 0f; return; }             // no living Warchief: reset the cooldown
        if (player.getPosition().distance(lord.getPosition()) > FortWarchief.CALL_RANGE) return;
        // With the timer reset to 0, the first wave comes on the first frame the player is within
        // 40 blocks.
        bossAddTimer -= tpf;
        if (bossAddTimer > 0f) return;
        boolean enraged = lord.isEnraged();
        bossAddTimer = BossFight.cooldown(WarchiefRules.WAVE_SECONDS, enraged);
        // The wave cap is 8 while enraged and 6 otherwise.
        int wave = BossFight.waveSize(countCrowdAdds(), enraged ? WarchiefRules.CAP_ENRAGED : WarchiefRules.CAP, WarchiefRules.WAVE_SIZE);
        Vector3f at = lord.getPosition();
        int[] fort = FortGenerator.fortCenter(WorldState.getCurrentSeed());
        int placed = 0;
        // Up to 24 probes go on rings of 3 to 6 blocks (3 + i % 4) around the Warchief. If too few
        // probes pass, the wave comes up short.
        for (int i = 0; i < 24 && placed < wave; i++) {
            float angle = i * 2.3999631f; float r = 3f + (i % 4);
            float x = at.x + FastMath.cos(angle) * r, z = at.z + FastMath.sin(angle) * r;
            // Cells are tested relative to the fort centre, so only yard cells SpawnBudget accepts
            // are used.
            if (!SpawnBudget.spawnableYardCell((int) Math.floor(x) - fort[0],
                    (int) Math.floor(z) - fort[1], FortGenerator.HALF)) continue;
            Vector3f check = new Vector3f(x, chunkManager.getHighestBlockY(x, z) + 1, z);
            if (chunkManager.isSolidAt(check) || chunkManager.isSolidAt(check.add(0, 1, 0))) continue;
            if (!chunkManager.isSolidAt(check.add(0, -1, 0))) continue;
            if (chunkManager.getBlockAt(check.add(0, -1, 0)) instanceof CampfireBlock) continue;  // never on a campfire
            FortGoblin g = new FortGoblin(app, check);
            // These go straight into active, which is allowed here because update() calls this
            // after its loops over active.
            active.add(g); addOwner.put(g, lord.beast());
            creatureNode.attachChild(g.getModel()); placed++;
        }
        if (placed > 0 && showHitboxes) drawHitboxes();
    }

    /** Queue one boss add at a standable spot near `near`, unless the crowd
     *  cap is reached. The add joins the world on the next update. */
    public boolean summonBossAdd(Vector3f near, int cap,
            Function<Vector3f, Creature> maker) {
        // Queued adds count against the cap too, so several calls before the next takePendingAdds
        // cannot overshoot it.
        if (countCrowdAdds() + pendingAdds.size() >= cap) return false;
        Vector3f spot = standableNear(near);
        if (spot == null) return false;
        Creature add = maker.apply(spot);
        add.markBossAdd();
        // The owner is the living boss nearest to `near`, or null when none lives. Ownership
        // decides when the add is swept as an orphan.
        addOwner.put(add, beastCalling(near));
        // The add is queued rather than put in active, since update() may still be iterating
        // active when this runs. Changing an ArrayList under its for-each loop throws
        // ConcurrentModificationException.
        pendingAdds.add(add);
        return true;
    }

    /** The living boss nearest to `near`, or null. */
    private Beast beastCalling(Vector3f near) {
        Beast owner = null;
        float best = Float.MAX_VALUE;
        for (Creature c : active)
            if (c instanceof Boss b && c.isAlive()) {
                float d2 = c.getPosition().distanceSquared(near);
                if (d2 < best) { best = d2; owner = b.beast(); }
            }
        return owner;
    }

    /** A nearby cell with two cells of headroom over solid ground, or null. */
    private Vector3f standableNear(Vector3f at) {
        for (int i = 0; i < 16; i++) {
            float angle = i * 2.3999631f;
            float r = 2f + (i % 3);
            float x = at.x + FastMath.cos(angle) * r;
            float z = at.z + FastMath.sin(angle) * r;
            for (int dy = 1; dy >= -3; dy--) {
                Vector3f c = new Vector3f(x, at.y + dy, z);
                if (!chunkManager.isSolidAt(c) && !chunkManager.isSolidAt(c.add(0, 1, 0))
                        && chunkManager.isSolidAt(c.add(0, -1, 0))) return c;
            }
        }
        return null;
    }

    /** Move queued adds into the world. Called while active is not being
     *  iterated, so adding to it is safe. */
    private void takePendingAdds() {
        if (pendingAdds.isEmpty()) return;
        for (Creature c : pendingAdds) {
            active.add(c); creatureNode.attachChild(c.getModel());
        }
        pendingAdds.clear();
        if (showHitboxes) drawHitboxes();
    }

    /** The nearest living boss within 32 blocks of the player, or null. */
    public Creature engagedBoss() {
        Vector3f p = player.getPosition();
        Creature best = null;
        float bestD2 = SpawnBudget.BOSS_ENGAGE_RADIUS * SpawnBudget.BOSS_ENGAGE_RADIUS;   // 32 blocks squared
        for (Creature c : active) {
            if (!(c instanceof Boss) || !c.isAlive()) continue;
            float d2 = c.getPosition().distanceSquared(p);
            // <= admits a boss at exactly 32 blocks, and lets a later boss at equal distance win.
            if (d2 <= bestD2) { bestD2 = d2; best = c; }
        }
        return best;
    }

    /** Boss adds counted against the shared crowd cap. */
    private int countCrowdAdds() {
        int n = 0;
        for (Creature c : active)
            if (SpawnBudget.countsAsCrowdAdd(c.isAlive(), c.isBossAdd(), c instanceof FortArcher)) n++;
        return n;
    }

    /** Record a boss death: the fixed bosses wait for their return day, and
     *  the Colossus seat is released. */
    private void latchBossDeath(Boss boss) {
        // This runs on every cleanup pass while the boss corpse lingers, so the return day is
        // recomputed from the current day. Math.max keeps it from ever moving earlier.
        int returns = SpawnBudget.returnDayAfterDeath(((Main) app).getDayCount());
        switch (boss.beast()) {
            case WARCHIEF -> warchiefReturnsOnDay = Math.max(warchiefReturnsOnDay, returns);
            case COLDMOUTH -> coldmouthReturnsOnDay = Math.max(coldmouthReturnsOnDay, returns);
            // Clearing the seat stops wakeFixedBosses from raising a new Colossus. Only
            // summonColossus or restoreColossusSeat sets it again.
            case COLOSSUS -> {
                // The Colossus stays away until it is called again.
                if (boss == seatedColossus) colossusSeat = null;
            }
            default -> {}
        }
    }

    /** Take a creature out of the world, letting it clean up first. */
    private void sweep(Creature c) {
        c.onSwept();
        detach(c);
    }

    /** Remove pending and active adds whose owning boss no longer stands. */
    private void sweepOrphanAdds() {
        EnumSet<Beast> standing = EnumSet.noneOf(Beast.class);
        for (Creature c : active) if (c instanceof Boss) standing.add(((Boss) c).beast());
        // `any` tells SpawnBudget whether any boss, living or corpse, is still in the list.
        boolean any = !standing.isEmpty();
        // Queued adds are checked too, so none joins the world after its boss is gone.
        Iterator<Creature> pendingIt = pendingAdds.iterator();
        while (pendingIt.hasNext()) {
            Creature c = pendingIt.next();
            if (orphaned(c, standing, any)) { sweep(c); addOwner.remove(c); pendingIt.remove(); }
        }
        Iterator<Creature> activeIt = active.iterator();
        while (activeIt.hasNext()) {
            Creature c = activeIt.next();
            if (orphaned(c, standing, any)) { sweep(c); addOwner.remove(c); activeIt.remove(); }
        }
    }

    private boolean orphaned(Creature c, EnumSet<Beast> standing, boolean any) {
        Beast owner = addOwner.get(c);
        return SpawnBudget.orphanedAdd(c.isBossAdd(), owner != null,
                owner != null && standing.contains(owner), any);
    }

    /** The boss return days and the Colossus seat, for saving. */
    public int getWarchiefReturnsOnDay() { return warchiefReturnsOnDay; }
    public int getColdmouthReturnsOnDay() { return coldmouthReturnsOnDay; }

    /**
     * Returns a fresh array on each call; y is the block under the Colossus's feet.
     */
    public int[] getColossusSeat() {
        return colossusSeat == null ? null
                : new int[] { colossusSeat.x(), colossusSeat.y(), colossusSeat.z() };
    }

    /** Restore a saved Colossus seat. */
    public void restoreColossusSeat(int[] seat) {
        // A null array, or one shorter than three, leaves the seat as it is.
        if (seat == null || seat.length < 3) return;
        // Like one made by summonColossus, the restored seat is not underground and has no
        // braziers.
        colossusSeat = new BossSeat(Beast.COLOSSUS, seat[0], seat[1], seat[2],
                false, List.of());
    }

    /** Restore the saved boss return days. */
    public void restoreBossLatches(int warchief, int coldmouth) {
        // Unlike restoreHeadsReturned, the saved values replace the current ones as they are.
        warchiefReturnsOnDay = warchief;
        coldmouthReturnsOnDay = coldmouth;
    }

    private void cleanup() {
        boolean day = !((Main) app).isNight();
        boolean bossLeft = false;
        List<Beast> hallsOver = new ArrayList<>();   // applied after the loop
        Iterator<Creature> it = active.iterator();
        while (it.hasNext()) {
            Creature c = it.next();
            if (!c.isAlive()) {
                // A boss death is recorded as soon as it dies, before the corpse is gone.
                if (c instanceof Boss) latchBossDeath((Boss) c);
                if (!c.isCorpseFinished()) continue;          // corpse still lingering
                // A slain Wright returns from the next day on.
                if (c instanceof Wright) {
                    Main main = (Main) app;
                    wrightReturnsOnDay = main.getDayCount() + 1;
                    if (main.getLoreManager() != null) main.getLoreManager().onWrightSlain();
                }
                // Halls of a boss whose corpse is gone are collected here and cleared after the
                // loop, so their braziers may be lit again for the next boss.
                if (c instanceof Boss) { bossLeft = true; hallsOver.add(((Boss) c).beast()); }
                if (c instanceof Coinseer) {
                    coinseerReturnsOnDay = ((Main) app).getDayCount() + 1;
                }
                // Finished corpses are only detached, not swept, so onSwept is not called for
                // them.
                detach(c); it.remove();
                continue;
            }
            // A retreat, once begun, runs to its end even if night returns. startDawnRetreat is
            // called on every pass until the creature is removed.
            if (c.isRetreatingAtDawn() || (day && c.isDespawnAtDawn())) {
                c.startDawnRetreat();
                if (c.isDawnRetreatFinished()) {
                    bossLeft |= (c instanceof Boss);
                    sweep(c);
                    it.remove();
                }
                continue;
            }
            // Whether a creature is too far from the player is left to SpawnBudget, given whether
            // it persists and whether it is a boss add.
            if (SpawnBudget.sweptByDistance(c.isPersistent(), c.isBossAdd(),
                    c.getPosition().distance(player.getPosition()))) {
                bossLeft |= (c instanceof Boss);
                sweep(c);
                it.remove();
            } else if (!day && c instanceof Trader) {
                // The Trader leaves at night and closes any open trade window.
                TradeUI tradeUI = ((Main) app).getTradeUI();
                if (tradeUI != null && tradeUI.isVisible()) tradeUI.hide();
                sweep(c);
                it.remove();
            }
        }
        // Sweep adds left without a boss after the removal pass.
        if (bossLeft) sweepOrphanAdds();
        // Drop ownership entries for creatures that are gone.
        addOwner.keySet().removeIf(c -> !active.contains(c) && !pendingAdds.contains(c));
        for (Beast b : hallsOver) hallsLit.remove(b);
        // While shown, hitboxes are redrawn every frame so they follow moving creatures.
        if (showHitboxes) drawHitboxes();
    }

    public void toggleHitboxes() {
        showHitboxes = !showHitboxes;
        hitboxes.setCullHint(showHitboxes ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        if (showHitboxes) drawHitboxes();
    }

    /**
     * Whether a creature retreating at dawn can be seen. It must be inside the padded frustum,
     * with at least one corner or the centre unobstructed or far away.
     */
    private boolean visibleDeparture(Creature creature) {
        Camera camera = app.getCamera();
        // Whenever visibility cannot be worked out, the creature is treated as visible.
        if (camera == null || creature.getModel() == null) return true;
        BoundingVolume volume = creature.getModel().getWorldBound();
        if (!(volume instanceof BoundingBox)) return true;   // conservative fallback
        BoundingBox body = (BoundingBox) volume;
        // Pad the body by half a block before the frustum test.
        body = new BoundingBox(body.getCenter(), body.getXExtent() + 0.5f,
                body.getYExtent() + 0.5f, body.getZExtent() + 0.5f);
        int planeState = camera.getPlaneState();
        boolean visible;
        try {
            // Plane state 0 makes the frustum test check every plane instead of skipping planes
            // marked by an earlier cull pass. The saved state is restored in finally so the
            // renderer's own culling state is left as it was.
            camera.setPlaneState(0);
            visible = camera.contains(body) != Camera.FrustumIntersect.Outside;
        } finally {
            camera.setPlaneState(planeState);
        }
        if (!visible) return false;
        // Without terrain to check, count the creature as seen.
        if (chunkManager == null) return true;
        Vector3f eye = camera.getLocation();
        Vector3f center = body.getCenter();
        // Test the eight box corners and the centre: any point farther than
        // 64 blocks or with a clear line of sight counts as visible.
        for (int point = 0; point < 9; point++) {
            // Bits 0, 1 and 2 of the index pick the minus or plus extent on x, y and z. Index 5
            // (binary 101) is the corner at +x, -y, +z, and index 8 is the centre.
            Vector3f target = point == 8 ? center : center.add(
                    (point & 1) == 0 ? -body.getXExtent() : body.getXExtent(),
                    (point & 2) == 0 ? -body.getYExtent() : body.getYExtent(),
                    (point & 4) == 0 ? -body.getZExtent() : body.getZExtent());
            // A point more than 64 blocks away counts as seen without a line-of-sight test, so one
            // such point makes the whole creature visible.
            if (eye.distance(target) > 64f
                    || LineOfSight.clear(eye, target, chunkManager::occludesSight)) return true;
        }
        return false;
    }

    private void drawHitboxes() {
        // Boxes are rebuilt from scratch on each call, one wire box per living creature.
        hitboxes.detachAllChildren();
        for (Creature c : active) {
            if (!c.isAlive()) continue;
            BoundingBox bb = c.getBoundingBox(c.position);
            WireBox wb = new WireBox(bb.getXExtent(), bb.getYExtent(), bb.getZExtent());
            Geometry g = new Geometry("hb", wb);
            Material m = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            m.getAdditionalRenderState().setWireframe(true);
            m.setColor("Color", ColorRGBA.Red);
            g.setMaterial(m);
            g.setLocalTranslation(bb.getCenter());
            hitboxes.attachChild(g);
        }
    }

    public List<Creature> getCreatures() { return active; }

    public void removeAll() {
        clearRaidProjectiles();
        // Active creatures only get onSwept here; their models go with
        // creatureNode.detachAllChildren below.
        for (Creature c : active) c.onSwept();
        // Queued adds are swept too before the lists are cleared.
        for (Creature c : pendingAdds) sweep(c);
        pendingAdds.clear();
        addOwner.clear();
        active.clear();
        creatureNode.detachAllChildren();
        // Both nodes leave the root node, and only the constructor attaches them.
        creatureNode.removeFromParent();
        hitboxes.detachAllChildren();
        hitboxes.removeFromParent();
    }
}
