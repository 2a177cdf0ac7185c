/*
 * Keeps one state object per fire in a map keyed by its packed block cell. Entries are created
 * when a fire block is placed, when fuel is added to an untracked cell, when a named hearth is
 * lit, or when a save is applied, and onBlockRemoved deletes them. Each update burns hearth fuel
 * scaled by a world-rules multiplier and takes extra fuel from unsheltered fires in rain. It puts
 * out fires that run empty, with a cause passed to an optional listener, and shows or hides each
 * fire's point light, looping crackle and flame by player distance and a throttled global light
 * budget. Other calls drain, douse, cook with or raid hearth fuel, and safety, glow and checkpoint
 * queries read the same map. export and apply round-trip the map through FireRecord.
 */
package mygame.fire;

import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.light.PointLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.CampfireBlock;
import mygame.blocks.FirelayBlock;
import mygame.blocks.TorchBlock;
import mygame.settings.GameSettings;

/**
 * Tracks every placed fire (campfire, hearth, brazier, torch, lantern): fuel
 * burn and rain loss, hearth naming and lifecycle reports, and the point
 * light, crackle sound and flame shown for each fire.
 */
public class FireManager {

        /** Safe radius of a campfire. */
        public static final float CAMPFIRE_SAFE_RADIUS = 10f;
        /** Fires are presented within the attach distance and hidden beyond the
         *  larger detach distance, so a player on the edge does not toggle them. */
        private static final float LIGHT_ATTACH_DISTANCE = 80f;
        /**
         * update compares squared forms of the two distances: 80² = 6400 to start showing a fire
         * and 90² = 8100 to keep one shown. The budget pass also considers only lit fires within
         * 90.
         */
        private static final float LIGHT_DETACH_DISTANCE = 90f;
        /**
         * Burn-second amounts on the same scale as maxFuel: a full campfire's 1800 s equals 20
         * logs, 120 sticks or about 3.3 coal.
         */
        public static final float FUEL_LOG = 90f, FUEL_STICK = 15f, FUEL_COAL = 540f,
                                                       FUEL_BEAR_FAT = 270f, FUEL_WOOD_TOOL = 60f;

        /**
         * The five kinds split two ways: CAMPFIRE, HEARTH and BRAZIER are hearth kinds, and TORCH
         * and LANTERN are everburning small flames. Most queries exclude the latter by testing
         * isHearthKind.
         */
        public enum FireType { CAMPFIRE, HEARTH, BRAZIER, TORCH, LANTERN }

        /** Hearth kinds burn fuel, can be cooked on and carry a name; torches
         *  and lanterns are not hearths. */
        public static boolean isHearthKind(FireType t) {
                return t == FireType.CAMPFIRE || t == FireType.HEARTH || t == FireType.BRAZIER;
        }

        /** Torches and lanterns burn without needing fuel. */
        public static boolean isEverburning(FireType t) {
                return t == FireType.TORCH || t == FireType.LANTERN;
        }

        /** Small flames get a dimmer light, a quieter crackle and are affected by guttering. */
        public static boolean isSmallFlame(FireType t) {
                return t == FireType.TORCH || t == FireType.LANTERN;
        }

        /** Radius (metres) around a lit hearth inside which a position is
         *  protected; torches and lanterns protect nothing. */
        public static float safeRadius(FireType t) {
                // Every caller of this method in the class also requires isHearthKind, so the 0
                // returned for torches and lanterns never acts as a real protection radius.
                return switch (t) {
                        case CAMPFIRE -> CAMPFIRE_SAFE_RADIUS;
                        case HEARTH -> 14f;
                        case BRAZIER -> 18f;
                        case TORCH, LANTERN -> 0f;
                };
        }

        /** Point-light radius for each fire type. */
        public static float lightRadius(FireType t) {
                // Also sets the fade range in fireGlowAt, where a fire at half its radius gives
                // 0.5. Guttering can scale the torch and lantern values down on the live light
                // only.
                return switch (t) {
                        case CAMPFIRE -> 14f;
                        case HEARTH -> 18f;
                        case BRAZIER -> 22f;
                        case TORCH -> 8f;
                        case LANTERN -> 11f;
                };
        }

        /** Maximum stored fuel in seconds; infinite for everburning kinds. */
        public static float maxFuel(FireType t) {
                // At an upkeep multiplier of 1, 1800 s is half an hour of burn. The infinite value
                // for torches and lanterns is why fuelFractionOf treats a non-finite maximum as
                // full.
                return switch (t) {
                        case CAMPFIRE -> 1800f;
                        case HEARTH -> 2700f;
                        case BRAZIER -> 3600f;
                        case TORCH, LANTERN -> Float.POSITIVE_INFINITY;
                };
        }

        /** Fuel seconds spent per cooking use; infinite for everburning kinds. */
        public static float cookCost(FireType t) {
                // From full, a campfire affords 1800 / 5 = 360 cooking uses, a hearth 2700 / 2.5 =
                // 1080 and a brazier 3600 / 2 = 1800. consumeFuel refuses every non-hearth, so an
                // infinite amount never comes off a torch's fuel.
                return switch (t) {
                        case CAMPFIRE -> 5f;
                        case HEARTH -> 2.5f;
                        case BRAZIER -> 2f;
                        case TORCH, LANTERN -> Float.POSITIVE_INFINITY;
                };
        }

        /** Save record: one fire node's persistent state. */
        public static class FireRecord {
                /**
                 * export fills these fields and apply reads them. type holds the FireType constant
                 * name, and everburning fires are written with fuelSeconds 0 because apply
                 * restores their infinite fuel from the type.
                 */
                public int x, y, z;
                public String type;
                public float fuelSeconds;
                public boolean lit;
                public boolean doused;
                public String name;
                public float ashSeconds;
                public boolean placeOwned;
        }

        /**
         * Live state for one tracked cell. type, cell and center are fixed at creation, while
         * setPresentation creates the light, crackle and flame lazily.
         */
        private static class FireState {
                final FireType type;
                final HearthKey cell;
                /**
                 * Flame position from fireCentre, used for every distance test and for the light
                 * and sound positions. It is not recomputed if neighbouring blocks change later.
                 */
                final Vector3f center;
                float fuelSeconds;            // remaining fuel, in burn-seconds
                boolean lit;
                String name;
                float ashSeconds;

                /**
                 * Set by extinguish with coldAsh (burn-out, rain-out or raid) or restored from a
                 * save, and cleared by markLit. While it is set, addFuel keeps an unlit fire out
                 * unless the call is a player light.
                 */
                boolean doused;
                /**
                 * Set by lightNamed and by saves. Such fires are left out of went-out and douse
                 * reports, checkpoints, primaryLitHearth and playerOwnedOnly queries.
                 */
                boolean placeOwned;
                PointLight light;
                /**
                 * True while the crackle and flame are shown. It gives update its attach/detach
                 * distance hysteresis and stops setPresentation from attaching them twice.
                 */
                boolean presented;
                AudioNode crackle;
                FireFlame flame;
                /**
                 * Cached shelter test result, refreshed in update at most once a second while it
                 * rains. shelterAge starts infinite, so the first rainy frame tests at once.
                 */
                boolean sheltered;
                float shelterAge = Float.POSITIVE_INFINITY;
                /**
                 * Rain loss applied in the current update, reset at the start of each fire's loop
                 * step. It decides RAINED_OUT versus BURNED_OUT and feeds rainLostNearestSeconds.
                 */
                float rainLostThisFrame;

                FireState(FireType type, int x, int y, int z, Vector3f center) {
                        this.type = type;
                        this.cell = new HearthKey(x, y, z);
                        this.center = center;
                }
        }

        /** Block cell identifying a fire. */
        public record HearthKey(int x, int y, int z) {}

        /** Why a hearth went out. */
        public enum OutCause { BURNED_OUT, RAINED_OUT, RAIDED, COOKED_DRY, BROKEN, DOUSED }

        /** Receives hearth lifecycle events. */
        public interface HearthListener {
                /**
                 * Reached only through notifyWentOut, so it reports only hearth kinds that are not
                 * place-owned. It fires from extinguish, from stealFuel emptying a fire, and from
                 * onBlockRemoved of a lit fire.
                 */
                void onHearthWentOut(HearthKey key, FireType type, String name, OutCause cause);
                /** A hearth received an automatic name when first lit. */
                default void onHearthNamed(HearthKey key, FireType type, String name) {}
                /** Number of non-place-owned hearths put out by one douse. */
                default void onHearthsDoused(int count) {}
        }

        /** Snapshot of a named or lit hearth. */
        public record Checkpoint(HearthKey key, FireType type, String name,
                        boolean lit, float centerX, float centerY, float centerZ,
                        float fuelSeconds, float maxFuelSeconds) {
                /**
                 * A new vector each call, so callers may change it without touching the snapshot.
                 */
                public Vector3f center() { return new Vector3f(centerX, centerY, centerZ); }
                public float fuelFraction() {
                        // Clamped to 0..1 with a zero-capacity guard: 900 of 1800 s gives 0.5, and
                        // negative fuel reads 0.
                        return maxFuelSeconds <= 0f ? 0f : Math.max(0f, Math.min(1f, fuelSeconds / maxFuelSeconds));
                }
        }

        /** Snapshot of a lit hearth's position, safe radius and fuel. */
        public record HearthTarget(HearthKey key, FireType type,
                        float centerX, float centerY, float centerZ,
                        float safeRadius, float fuelSeconds, float maxFuelSeconds) {
                public Vector3f center() { return new Vector3f(centerX, centerY, centerZ); }
                public float fuelFraction() {
                        // Same clamp as Checkpoint. The values are copied when the snapshot is
                        // taken, so the fraction does not follow later burning.
                        return maxFuelSeconds <= 0f ? 0f : Math.max(0f, Math.min(1f, fuelSeconds / maxFuelSeconds));
                }
        }

        /** Outcome of {@link #damageHearthFuel}. */
        public record FuelDamageResult(boolean applied, HearthTarget target,
                        float requestedDamage, float actualDamage,
                        float fuelBefore, float fuelAfter, boolean doused) {
                /**
                 * Pairs the pre-damage snapshot's capacity with fuelAfter. A rejected call has a
                 * null target and reads 0.
                 */
                public float fuelFractionAfter() {
                        return target == null || target.maxFuelSeconds() <= 0f ? 0f
                                : Math.max(0f, Math.min(1f, fuelAfter / target.maxFuelSeconds()));
                }
        }

        /** Centre and safe radius of the nearest lit hearth. */
        public record NearestHearth(float centerX, float centerY, float centerZ, float safeRadius) {
                /**
                 * Straight 3D distance to the centre. Subtract safeRadius to get the distance past
                 * the protected edge.
                 */
                public float distanceTo(Vector3f p) {
                        float dx = centerX - p.x, dy = centerY - p.y, dz = centerZ - p.z;
                        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                }
        }

        /**
         * Warm orange base colour. setPresentation multiplies it by 1.4 for small flames and by
         * 2.2 for hearths.
         */
        private static final ColorRGBA FIRE_COLOR = new ColorRGBA(1.0f, 0.62f, 0.28f, 1.0f);
        private final SimpleApplication app;
        /**
         * Every tracked fire, keyed by pack of its cell. All coordinate lookups, including those
         * by HearthKey, re-pack into this key.
         */
        private final Map<Long, FireState> fires = new HashMap<>();

        // Global budget limiting how many fires get a point light.
        private Set<Long> selectedLights = Set.of();
        /**
         * Seconds since the last budget pass. Infinity forces the next update to run one, and
         * refreshLight relies on that.
         */
        private float lightBudgetAge = Float.POSITIVE_INFINITY;
        /**
         * Limit used by the last pass. Together with lightBudgetAge starting at infinity, this
         * makes the first update run a pass.
         */
        private int previousLightLimit = -1;

        /**
         * Counts fires holding a point light by scanning the whole map, so each refreshLight or
         * setLightAttached call costs one pass over all fires.
         */
        public int activeLightCount() {
                int count = 0;
                for (FireState fire : fires.values()) if (fire.light != null) count++;
                return count;
        }

        /**
         * Chooses which fires may hold a point light. It collects lit fires within the detach
         * distance as candidates, each with its key, squared distance, light radius and whether it
         * already has a light. FireLightBudget.select returns the chosen keys, and every other
         * fire loses its light. update then illuminates only wanted fires whose key is in
         * selectedLights.
         */
        private void updateLightBudget(float tpf, Vector3f playerPos) {
                int budget = GameSettings.get().maxFireLights;
                lightBudgetAge += tpf;
                // Passes run at most every 0.2 s, which is about every 12 frames at 60 fps. A
                // changed maxFireLights setting skips the wait because the limit no longer
                // matches.
                if (lightBudgetAge < 0.20f && budget == previousLightLimit) return;
                lightBudgetAge = 0f;
                previousLightLimit = budget;
                var candidates = new ArrayList<FireLightBudget.Candidate>();
                for (var entry : fires.entrySet()) {
                        FireState fire = entry.getValue();
                        // Without a player position every distance counts as 0, so all lit fires
                        // become candidates.
                        float d2 = playerPos == null ? 0f : fire.center.distanceSquared(playerPos);
                        if (fire.lit && d2 <= LIGHT_DETACH_DISTANCE * LIGHT_DETACH_DISTANCE) {
                                candidates.add(new FireLightBudget.Candidate(
                                                entry.getKey(), d2, lightRadius(fire.type), fire.light != null));
                        }
                }
                selectedLights = FireLightBudget.select(candidates, budget);
                // Drop the lights of fires the budget did not select.
                for (var entry : fires.entrySet()) {
                        // Unselected fires lose only their light here. Flame and crackle stay
                        // until update decides presentation.
                        if (!selectedLights.contains(entry.getKey())) {
                                detachIllumination(entry.getValue());
                        }
                }
        }
        // Set once any fire has been lit.
        private boolean anyFireEverLit = false;
        /** Fuel seconds lost to rain at the lit hearth nearest the player,
         *  accumulated across updates. */
        private float rainLostNearestSeconds = 0f;
        /**
         * Optional; every callback site checks it for null.
         */
        private HearthListener hearthListener;
        // Temporary area in which small flames burn with a reduced light radius.
        private Vector3f gutterCentre;
        /**
         * gutterRadius, gutterFactor and gutterSeconds describe only the latest gutter call. A new
         * call replaces the previous area rather than adding to it.
         */
        private float gutterRadius;
        private float gutterFactor;
        private float gutterSeconds;
        // True while apply() restores saved fires: suppresses naming callbacks.
        private boolean restoring;

        /**
         * When the app is a Main, it also supplies chunk, weather and world-rule managers. Any
         * other app gets flat placement, no roof, no rain, CAMPFIRE for untracked cells and an
         * upkeep of 1.
         */
        public FireManager(SimpleApplication app) {
                this.app = app;
        }

        /**
         * One listener at a time; passing null stops all hearth events.
         */
        public void setHearthListener(HearthListener listener) {
                this.hearthListener = listener;
        }

        /** Empties the fire and reports it going out; coldAsh marks it doused. */
        private void extinguish(FireState f, OutCause cause, boolean coldAsh) {
                // Fuel and lit are cleared before the listener runs, so a callback that queries
                // this manager already sees the fire out.
                f.fuelSeconds = 0f;
                f.lit = false;
                if (coldAsh) f.doused = true;
                notifyWentOut(f, cause);
        }

        /** Douses every lit hearth in range and returns how many; the listener
         *  hears one event counting only the non-place-owned ones. */
        public int douseWithin(Vector3f centre, float radius) {
                // n counts every hearth doused, while mine counts only those that are not
                // place-owned. snuff keeps fuel and sends no went-out event, so the listener hears
                // only the single onHearthsDoused count.
                int n = 0, mine = 0;
                for (FireState f : litHearthsWithin(centre, radius)) {
                        snuff(f);
                        n++;
                        if (!f.placeOwned) mine++;
                }
                announceDoused(mine);
                return n;
        }

        /** Drains fuel from lit hearths in range, nearest first; returns the
         *  seconds taken. A hearth drained empty goes out as DOUSED. */
        public float stealFuel(Vector3f centre, float radius, float seconds) {
                return stealFuel(centre, radius, seconds, false);
        }

        /** As above; when playerOwnedOnly is set, place-owned fires are skipped. */
        public float stealFuel(Vector3f centre, float radius, float seconds, boolean playerOwnedOnly) {
                // A null centre, or a NaN, infinite, zero or negative amount, takes nothing.
                if (centre == null || !Float.isFinite(seconds) || seconds <= 0f) return 0f;
                float taken = 0f;
                // Fires come nearest first, so the closest hearths drain before farther ones.
                // Example: wanting 60 s from hearths holding 40 and 100 s, the first gives 40,
                // goes out and is reported DOUSED; the second gives 20 and stays lit at 80.
                for (FireState f : litHearthsWithin(centre, radius, playerOwnedOnly)) {
                        float want = seconds - taken;
                        if (want <= 0f) break;
                        // Clamps negative stored fuel to 0, so got never adds fuel.
                        float got = Math.min(want, Math.max(0f, f.fuelSeconds));
                        f.fuelSeconds -= got;
                        taken += got;
                        if (f.fuelSeconds <= 0f) {
                                f.fuelSeconds = 0f;
                                // snuff leaves the doused flag false, so unlike after extinguish,
                                // a later addFuel relights this hearth without a player light.
                                snuff(f);
                                notifyWentOut(f, OutCause.DOUSED);
                        }
                }
                return taken;
        }

        /** Douses the single nearest lit hearth in range. */
        public boolean douseNearest(Vector3f centre, float radius) {
                if (centre == null) return false;
                List<FireState> lit = litHearthsWithin(centre, radius);
                if (lit.isEmpty()) return false;
                // Index 0 is the nearest fire; ties go to the lower cell by compareKeys.
                FireState hit = lit.get(0);
                snuff(hit);
                // Only a hearth that is not place-owned produces an event, and no went-out event
                // is sent either way.
                announceDoused(hit.placeOwned ? 0 : 1);
                return true;
            }

        /** Puts the fire out without emptying its fuel. */
        private void snuff(FireState f) {
                // Unlike extinguish, this leaves fuel and doused untouched and reports nothing.
                // The flame's douse runs before refreshLight takes the light away.
                f.lit = false;
                if (f.flame != null) f.flame.douse();
                refreshLight(f);
        }

        private void announceDoused(int playerAuthoredCount) {
                // A count of zero sends nothing, so douses that hit only place-owned fires stay
                // silent.
                if (playerAuthoredCount > 0 && hearthListener != null)
                        hearthListener.onHearthsDoused(playerAuthoredCount);
        }

        /** True when a lit hearth lies within radius of centre. */
        public boolean hasLitHearthWithin(Vector3f centre, float radius, boolean playerOwnedOnly) {
                return centre != null && !litHearthsWithin(centre, radius, playerOwnedOnly).isEmpty();
        }

        public boolean hasLitHearthWithin(Vector3f centre, float radius) {
                // Same as the three-argument form with playerOwnedOnly false. A null centre yields
                // false through litHearthsWithin.
                return !litHearthsWithin(centre, radius).isEmpty();
        }

        private List<FireState> litHearthsWithin(Vector3f centre, float radius) {
                return litHearthsWithin(centre, radius, false);
        }

        /** Lit hearths in range, nearest first, ties broken by cell order. */
        private List<FireState> litHearthsWithin(Vector3f centre, float radius, boolean playerOwnedOnly) {
                List<FireState> out = new ArrayList<>();
                // A negative radius or null centre gives an empty list. Radius 0 still matches a
                // fire sitting exactly at centre.
                if (centre == null || radius < 0f) return out;
                float r2 = radius * radius;
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        if (playerOwnedOnly && f.placeOwned) continue;
                        if (f.center.distanceSquared(centre) <= r2) out.add(f);
                }
                // The comparator recomputes distances. The cell tie-break makes the order
                // independent of HashMap iteration order.
                out.sort((a, b) -> {
                        int d = Float.compare(a.center.distanceSquared(centre), b.center.distanceSquared(centre));
                        return d != 0 ? d : compareKeys(keyOf(a), keyOf(b));
                });
                return out;
            }

        /** Light-radius factor for small flames at pos; 1 outside the gutter. */
        public float gutterFactorAt(Vector3f pos) {
                return isGuttering(pos) ? gutterFactor : 1f;
        }

        /**
         * The centre is cloned, so later changes to the caller's vector do not move the area.
         * update counts gutterSeconds down, and the effect ends once it reaches 0 or below.
         */
        public void gutter(Vector3f centre, float radius, float factor, float seconds) {
                this.gutterCentre = centre.clone();
                this.gutterRadius = radius;
                this.gutterFactor = factor;
                this.gutterSeconds = seconds;
        }

        /** True while a gutter is active and pos lies inside its radius. */
        public boolean isGuttering(Vector3f pos) {
                // gutterCentre stays set after expiry, so the timer alone decides when guttering
                // stops.
                return gutterSeconds > 0f && gutterCentre != null
                        && gutterCentre.distanceSquared(pos) <= gutterRadius * gutterRadius;
        }

        private void applyGutter(FireState f) {
                // Only fires that currently hold a light are adjusted.
                if (f.light == null) return;
                float r = lightRadius(f.type);
                // The base radius is recomputed every time, so the next update restores it once
                // the gutter expires. Example: a torch's 8 with factor 0.5 becomes 4.
                if (isSmallFlame(f.type) && isGuttering(f.center)) r *= gutterFactor;
                // The setter runs only when the radius actually changes.
                if (f.light.getRadius() != r) f.light.setRadius(r);
        }

        // ===== NAMED HEARTHS ====================================================

        /** Reports a hearth going out; place-owned fires are not reported. */
        private void notifyWentOut(FireState f, OutCause why) {
                if (hearthListener != null && isHearthKind(f.type) && !f.placeOwned)
                        hearthListener.onHearthWentOut(keyOf(f), f.type, f.name, why);
        }

        /** Marks the fire lit; a hearth without a name gets an automatic one. */
        private void markLit(FireState f) {
                // Also runs for fires that are already lit, in which case it only repeats the
                // flags. Clearing doused here means a relit or restored hearth no longer counts as
                // doused, even if its save record said so.
                f.lit = true;
                f.doused = false;
                anyFireEverLit = true;
                if (isHearthKind(f.type) && f.name == null) {
                        // The new name avoids every name held by any tracked fire, including unlit
                        // named hearths.
                        f.name = HearthNames.autoName(usedNames());
                        // During apply the name is still assigned, but the listener is not told,
                        // so loading a save announces no names.
                        if (hearthListener != null && !restoring)
                                hearthListener.onHearthNamed(keyOf(f), f.type, f.name);
                }
        }

        /** Names currently held by any fire. */
        private Set<String> usedNames() {
                Set<String> out = new HashSet<>();
                for (FireState f : fires.values()) if (f.name != null) out.add(f.name);
                return out;
        }

        /** Packs a cell into a map key: 26 bits of x, 26 bits of z, 12 bits of y. */
        private static long pack(int x, int y, int z) {
                // x fills bits 38 to 63, z bits 12 to 37 and y bits 0 to 11; for example, (1, 2,
                // 3) packs to 2^38 + 3·4096 + 2. Masking keeps negatives in range, so y = -1
                // becomes 4095. Keys are distinct only within a 2^26 span of x and z and a 4096
                // span of y.
                return (long) (x & 0x3ffffff) << 38 | (long) (z & 0x3ffffff) << 12 | y & 0xfff;
        }

        public void onBlockPlaced(int x, int y, int z, FireType type) {
                // put replaces any state already at this cell with a fresh one.
                long key = pack(x, y, z);
                FireState f = new FireState(type, x, y, z,
                                fireCentre(type, x, y, z));
                // Torches and lanterns start lit with infinite fuel. Hearth kinds start unlit with
                // zero fuel until addFuel or lightNamed.
                if (isEverburning(type)) {
                        f.fuelSeconds = Float.POSITIVE_INFINITY;
                        f.lit = true;
                }
                fires.put(key, f);
                // For a torch or lantern this can show the flame and light at once, with the light
                // subject to the current light count.
                refreshLight(f);
        }

        public void onBlockRemoved(int x, int y, int z) {
                long key = pack(x, y, z);
                FireState f = fires.remove(key);
                // Breaking a lit fire reports it going out as BROKEN.
                if (f != null && f.lit) notifyWentOut(f, OutCause.BROKEN);
                // Scene objects are released after the report. Each release is guarded because a
                // fire may never have been presented or illuminated.
                if (f != null && f.flame != null) { f.flame.detach(); f.flame = null; }
                if (f != null && f.light != null) {
                        app.getRootNode().removeLight(f.light);
                        f.light = null;
                }
                if (f != null && f.crackle != null) {
                        f.crackle.stop();
                        f.crackle.removeFromParent();
                        f.crackle = null;
                }
        }

        /** Adds fuel to the fire at the cell without forcing ignition. */
        public void addFuel(int x, int y, int z, float seconds) {
                addFuel(x, y, z, seconds, false);
        }

        /** Where the flame sits: the block centre, a lantern's flame height, or
         *  the tip of a torch leaning off its wall. */
        private Vector3f fireCentre(FireType type, int x, int y, int z) {
                // placementOffset raises the base for blocks seated off their cell. The neighbour
                // tests below still use the raw cell coordinates.
                float baseY = y;
                if (app instanceof Main main && main.getChunkManager() != null)
                        baseY += main.getChunkManager().placementOffset(x, y, z);

                // A lantern's flame sits 0.34 above the base instead of at the block middle.
                if (type == FireType.LANTERN)
                        return new Vector3f(x + .5f, baseY + .34f,
                                z + .5f);
                if (type != FireType.TORCH)
                        return new Vector3f(x + .5f, baseY + .5f, z + .5f);
                // The solidity of the four horizontal neighbours selects the wall. TorchBlock then
                // supplies the lean and tip-height offsets for that wall.
                int wall = TorchBlock.pickWall(
                        solidAt(x - 1, y, z), solidAt(x + 1, y, z),
                        solidAt(x, y, z - 1), solidAt(x, y, z + 1));
                return new Vector3f(x + .5f + TorchBlock.leanX(wall),
                        baseY + TorchBlock.tipHeight(wall), z + .5f + TorchBlock.leanZ(wall));
        }

        /** An occluding block that is not offset from its cell. */
        private boolean solidAt(int x, int y, int z) {
                // Without a chunk manager nothing counts as solid, and offset blocks are never
                // counted as walls even when they occlude.
                if (!(app instanceof Main main) || main.getChunkManager() == null) return false;
                Block b = main.getChunkManager().getBlockAt(x, y, z);
                return b != null && b.isOccluding()
                        && main.getChunkManager().placementOffset(x, y, z) == 0f;
        }

        /** Fire type of the campfire-like block at the cell, CAMPFIRE otherwise. */
        private FireType fireTypeOfBlockAt(int x, int y, int z) {
                // Used when a fire is first tracked lazily. Any block that is not a CampfireBlock,
                // including an empty cell, is treated as a campfire.
                if (app instanceof Main main && main.getChunkManager() != null
                                && main.getChunkManager().getBlockAt(x, y, z)
                                instanceof CampfireBlock cf)
                        return cf.getFireType();
                return FireType.CAMPFIRE;
        }

        /** Lights a place-owned hearth, creating it if needed, and gives it the
         *  name unless it already has one. */
        public void lightNamed(int x, int y, int z, String name, float seconds) {
                long key = pack(x, y, z);
                FireState f = fires.get(key);
                if (f == null) {
                        FireType type = fireTypeOfBlockAt(x, y, z);
                        f = new FireState(type, x, y, z,
                                        fireCentre(type, x, y, z));
                        fires.put(key, f);
                }
                // An existing name wins over the one passed in.
                if (f.name == null) f.name = name;
                f.placeOwned = true;
                // Fuel is raised to at least seconds, not added to. With 300 s stored and seconds
                // 600 the result is 600, with 900 stored it stays 900, and either is capped at
                // maxFuel.
                f.fuelSeconds = Math.min(maxFuel(f.type), Math.max(f.fuelSeconds, seconds));
                // With zero fuel the hearth is still created and marked place-owned, but it stays
                // unlit.
                if (f.fuelSeconds > 0f) markLit(f);
                refreshLight(f);
        }

        /**
         * Adds fuel capped at maxFuel; playerLight lets the call ignite a doused fire. Example: a
         * lit campfire at 1790 s given a 90 s log ends at 1800, and the other 80 s are lost.
         */
        public void addFuel(int x, int y, int z, float seconds, boolean playerLight) {
                long key = pack(x, y, z);
                FireState f = fires.get(key);
                if (f == null) {
                        // Untracked fire: start tracking it and let it catch.
                        FireType lazyType = fireTypeOfBlockAt(x, y, z);
                        f = new FireState(lazyType, x, y, z,
                                        fireCentre(lazyType, x, y, z));
                        fires.put(key, f);
                        playerLight = true;
                }
                f.fuelSeconds = Math.min(maxFuel(f.type), f.fuelSeconds + seconds);
                // The first branch covers a doused, unlit fire fed without a player light, and a
                // fire left without positive fuel (the negated test also catches NaN). In both
                // cases the fire ends unlit with no went-out report. Otherwise markLit lights it,
                // clears doused and may name it.
                if ((!f.lit && !playerLight && f.doused) || !(f.fuelSeconds > 0f)) {
                        // A doused fire stays out unless lit; an empty one goes out.
                        if (f.lit || playerLight || !f.doused) f.lit = false;
                } else markLit(f);
                refreshLight(f);
        }

        // Accumulated strike time per firelay cell.
        private final HashMap<Long, Float> strikeProgress = new HashMap<>();

        /** Adds strike time at the cell and returns the total so far. */
        public float addStrike(int x, int y, int z, float seconds) {
                // Strike time accumulates per cell until clearStrike removes it, and firelayProbe
                // reads the same total to show progress.
                long key = pack(x, y, z);
                float total = strikeProgress.getOrDefault(key, 0f) + seconds;
                strikeProgress.put(key, total);
                return total;
        }

        public void clearStrike(int x, int y, int z) {
                strikeProgress.remove(pack(x, y, z));
        }

        /** Status line for a firelay at pos, or null when the block is not a firelay. */
        public String firelayProbe(Block block, Vector3f pos) {
                // Lit firelays and a null position also return null.
                if (!(block instanceof FirelayBlock lay) || lay.isLit() || pos == null) return null;
                // Coordinates are floored rather than truncated, so -0.5 lands in cell -1.
                int x = (int) Math.floor(pos.x), y = (int) Math.floor(pos.y), z = (int) Math.floor(pos.z);
                StringBuilder s = new StringBuilder("FIRELAY - ")
                                .append(lay.kindling()).append('/').append(FirelayBlock.KINDLING_NEEDED)
                                .append(" tinder, ").append(lay.sticks()).append('/')
                                .append(FirelayBlock.STICKS_NEEDED).append(" sticks");
                // An unready lay reports what is missing first: kindling if below KINDLING_NEEDED,
                // otherwise sticks.
                if (!lay.isReadyToLight()) {
                        s.append(lay.kindling() < FirelayBlock.KINDLING_NEEDED
                                        ? "  |  lay kindling" : "  |  stand sticks over it");
                        return s.toString();
                }
                boolean roofed = app instanceof Main roofMain
                                && roofMain.getChunkManager() != null
                                && roofMain.getChunkManager().hasRoofAbove(pos);
                float rain = app instanceof Main weatherMain
                                && weatherMain.getWeatherManager() != null
                                ? weatherMain.getWeatherManager().getRainStrength() : 0f;
                // An infinite result means the lay cannot catch under the current roof and rain
                // conditions.
                float needed = StrikeMath.secondsToCatch(roofed, rain);
                if (Float.isInfinite(needed))
                        return s.append("  |  too wet - get it under a roof").toString();
                float done = strikeProgress.getOrDefault(pack(x, y, z), 0f);
                // The percentage is capped at 99, so it never shows 100; 3 s done of 4 s needed
                // shows 75%.
                if (done > 0f)
                        s.append("  |  striking ")
                                        .append(Math.min(99, (int) (100f * done / needed)))
                                        .append('%');
                else s.append("  |  ready - strike it with flint");
                return s.toString();
        }

        /**
         * Non-hearths and untracked cells read 0, and the clamp turns negative fuel into 0.
         */
        public float getFuelFraction(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                if (f == null || !isHearthKind(f.type)) return 0f;
                return Math.max(0f, Math.min(1f, f.fuelSeconds / maxFuel(f.type)));
        }

        /** Fuel state of a hearth for display. */
        public record FuelReadout(FireType type, boolean lit, float secondsLeft,
                        float maxSeconds) {
                public float fraction() {
                        return maxSeconds <= 0f ? 0f
                                : Math.max(0f, Math.min(1f, secondsLeft / maxSeconds));
                }
        }
        /**
         * Null for torches, lanterns and untracked cells; secondsLeft is clamped to 0 or more.
         */
        public FuelReadout fuelReadoutAt(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                if (f == null || !isHearthKind(f.type)) return null;
                return new FuelReadout(f.type, f.lit,
                                Math.max(0f, f.fuelSeconds), maxFuel(f.type));
        }
        /**
         * Untracked cells are priced as a campfire, at 5 s.
         */
        public float cookCostAt(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                return cookCost(f == null ? FireType.CAMPFIRE : f.type);
        }

        /** True if a lit hearth is at the cell. */
        public boolean isHearthLit(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                return f != null && f.lit && isHearthKind(f.type);
        }

        /** True if any lit fire is at the cell. */
        public boolean isLit(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                // Counts torches and lanterns too, unlike isHearthLit.
                return f != null && f.lit;
        }

        /** Spends fuel from a lit hearth; false if it is out or lacks enough fuel. */
        public boolean consumeFuel(int x, int y, int z, float seconds) {
                long key = pack(x, y, z);
                FireState f = fires.get(key);
                // Requires the full amount; a partial cost is refused and nothing is spent.
                if (f == null || !f.lit || !isHearthKind(f.type) || f.fuelSeconds < seconds) return false;
                f.fuelSeconds -= seconds;
                // Spending exactly the remainder empties the fire: 5 s left and a 5 s cost goes
                // out as COOKED_DRY without cold ash, so addFuel without a player light can
                // relight it.
                if (f.fuelSeconds <= 0f) {
                        extinguish(f, OutCause.COOKED_DRY, false);
                        refreshLight(f);
                }
                return true;
        }

        /** Removes fuel from one lit hearth; emptying it counts as a raid. */
        public FuelDamageResult damageHearthFuel(HearthKey key, float seconds) {
                // Rejected calls echo the requested amount with applied false and a null target.
                if (key == null || !Float.isFinite(seconds) || seconds <= 0f)
                        return new FuelDamageResult(false, null, seconds, 0f, 0f, 0f, false);
                FireState f = fires.get(pack(key.x(), key.y(), key.z()));
                if (f == null || !f.lit || !isHearthKind(f.type))
                        return new FuelDamageResult(false, null, seconds, 0f, 0f, 0f, false);
                // The snapshot is taken before damage, so target.fuelSeconds equals fuelBefore.
                HearthTarget target = snapshot(key, f);
                float before = f.fuelSeconds;
                // Example: with 50 s stored and 80 s requested, actual is 50 and fuelAfter 0, and
                // the hearth is extinguished as RAIDED with cold ash.
                float actual = Math.min(seconds, before);
                f.fuelSeconds = Math.max(0f, before - actual);
                boolean doused = f.fuelSeconds <= 0f;
                if (doused) {
                        extinguish(f, OutCause.RAIDED, true);
                        refreshLight(f);
                }
                return new FuelDamageResult(true, target, seconds, actual,
                                before, f.fuelSeconds, doused);
        }

        /** Burns hearth fuel over a skipped span of time; unsheltered fires also
         *  lose fuel to rain in proportion to what they burn. */
        public void advanceSleepingTime(float seconds, float rainDrain,
                        Predicate<Vector3f> shelterTest) {
                if (!Float.isFinite(seconds) || seconds <= 0f) return;
                // The world-rule upkeep scales burning; without Main it is 1.
                float upkeep = app instanceof Main main
                                ? main.getWorldRules().fuelBurnMultiplier() : 1f;
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        // Shelter is tested once per fire for the whole span.
                        boolean sheltered = shelterTest != null && shelterTest.test(f.center);
                        float exposure = sheltered ? 0f : Math.max(0f, rainDrain);
                        // burned is capped so that burned times (1 + exposure) never exceeds the
                        // fuel. Example: 100 s of fuel, rainDrain 1 and 200 s skipped give burned
                        // = min(200, 50) = 50. Ash grows by 50, fuel drops by 100 to 0, and the
                        // hearth is RAINED_OUT.
                        float burned = Math.min(seconds * upkeep,
                                        f.fuelSeconds / (1f + exposure));
                        f.ashSeconds += burned;
                        f.fuelSeconds = Math.max(0f, f.fuelSeconds - burned * (1f + exposure));
                        if (f.fuelSeconds <= 0f) {
                                // The cause depends on exposure, not on measured loss, so a
                                // sheltered fire or a dry span burns out as BURNED_OUT.
                                extinguish(f, exposure > 0f ? OutCause.RAINED_OUT : OutCause.BURNED_OUT, true);
                                refreshLight(f);
                        }
                }
                // Forces isPlayerProtected to recompute, since fires may have gone out.
                playerProtectedValid = false;
        }

        /** Per-frame fuel burn, rain loss, and flame/light presentation. */
        public void update(float tpf, Vector3f playerPos, float rainDrain, Predicate<Vector3f> shelterTest) {
                // The budget pass runs first, so selectedLights is current for this frame's
                // presentation.
                updateLightBudget(tpf, playerPos);
                float attach2 = LIGHT_ATTACH_DISTANCE * LIGHT_ATTACH_DISTANCE;
                float detach2 = LIGHT_DETACH_DISTANCE * LIGHT_DETACH_DISTANCE;
                // Counts down past zero; isGuttering treats any non-positive value as ended.
                if (gutterSeconds > 0f) gutterSeconds -= tpf;
                FireState nearestLit = null;
                float nearestD2 = Float.POSITIVE_INFINITY;
                for (var e : fires.entrySet()) {
                        FireState f = e.getValue();
                        // Reset for every fire, so anything that is not a lit hearth reports no
                        // rain loss this frame.
                        f.rainLostThisFrame = 0f;
                        if (isHearthKind(f.type) && f.lit) {
                                if (playerPos != null) {
                                        // The nearest lit hearth is chosen before this frame's
                                        // burning, so a hearth that goes out this frame can still
                                        // be the one whose rain loss is added below.
                                        float d2 = f.center.distanceSquared(playerPos);
                                        if (d2 < nearestD2) { nearestD2 = d2; nearestLit = f; }
                                }
                                float upkeep = app instanceof Main main
                                                ? main.getWorldRules().fuelBurnMultiplier() : 1f;
                                // Example: tpf 0.016 with upkeep 1 burns 0.016 s of fuel and adds
                                // the same to ash.
                                float burned = tpf * upkeep;
                                f.fuelSeconds -= burned;
                                f.ashSeconds += burned;
                                if (rainDrain > 0f) {
                                        // Shelter is re-tested at most once a second.
                                        f.shelterAge += tpf;
                                        // While it is dry shelterAge does not advance, so the
                                        // first rainy frame after a dry spell reuses the old
                                        // result unless the age was already over 1.
                                        if (f.shelterAge > 1.0f) {
                                                f.sheltered = shelterTest != null && shelterTest.test(f.center);
                                                f.shelterAge = 0f;
                                        }
                                        if (!f.sheltered) {
                                                // Rain loss is proportional to burn: with rainDrain
                                                // 0.5 the frame above loses another 0.008 s, 1.5
                                                // times the dry rate.
                                                float lost = rainDrain * burned;
                                                f.fuelSeconds -= lost;
                                                f.rainLostThisFrame = lost;
                                        }
                                }
                                // Fuel may be negative by now; extinguish resets it to 0 and marks
                                // cold ash.
                                if (f.fuelSeconds <= 0f) {
                                        // Any rain lost this frame makes it a rain-out.
                                        extinguish(f, f.rainLostThisFrame > 0f
                                                        ? OutCause.RAINED_OUT : OutCause.BURNED_OUT, true);
                                        // extinguish does not touch the flame, so it is doused
                                        // here. The presentation step below then drops light and
                                        // sound because lit is now false.
                                        if (f.flame != null) f.flame.douse();
                                }
                        }
                        // Every fire with a flame object is stepped, lit or not.
                        if (f.flame != null) {
                                f.flame.update(tpf);
                                if (f.lit && f.flame.isAttached())
                                        f.flame.setFuelFraction(fuelFractionOf(f));
                        }
                        // Without a player position every lit fire is wanted. With one, a shown
                        // fire stays until 90 m and a hidden one needs 80 m, so at 85 m a shown
                        // fire stays and a hidden one stays hidden.
                        boolean wantLight = f.lit;
                        if (wantLight && playerPos != null) {
                                float d2 = f.center.distanceSquared(playerPos);
                                wantLight = f.presented ? d2 <= detach2 : d2 <= attach2;
                        }
                        // A light is requested only for wanted fires the budget selected, so
                        // presentation and illumination are decided separately.
                        setPresentation(f, wantLight,
                                wantLight && selectedLights.contains(e.getKey()));
                        applyGutter(f);
                }
                // Only the running total is kept, with no reset in this class.
                if (nearestLit != null) rainLostNearestSeconds += nearestLit.rainLostThisFrame;
                // Stored for isPlayerProtected, whose cache is invalidated here so it reflects
                // this frame's fire states.
                this.playerPosRef = playerPos;
                this.playerProtectedValid = false;
        }

        /** Whether the player position from the last update is protected; cached
         *  until the next update or sleep advance. */
        public boolean isPlayerProtected() {
                if (!playerProtectedValid) {
                        playerProtectedValid = true;
                        playerProtected = playerPosRef != null && withinSafeRadius(playerPosRef, 0f);
                }
                return playerProtected;
        }

        private boolean playerProtected = false;
        private boolean playerProtectedValid = false;
        private Vector3f playerPosRef;   // player position from the last update()
        /** Burned seconds that make one unit of ash. */
        public static final float ASH_PER_UNIT_SECONDS = 200f;

        /**
         * Same test as withinSafeRadius with no margin.
         */
        public boolean isProtected(Vector3f pos) {
                return withinSafeRadius(pos, 0f);
        }

        /**
         * Returns on the first lit hearth found. margin widens every radius, so a brazier with
         * margin 2 covers 20 m, and a negative margin shrinks them.
         */
        public boolean withinSafeRadius(Vector3f pos, float margin) {
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        float r = safeRadius(f.type) + margin;
                        if (f.center.distanceSquared(pos) <= r * r) return true;
                }
                return false;
        }

        /** Strongest glow at pos: 1 at a lit fire's centre, fading to 0 at its
         *  light radius. */
        public float fireGlowAt(Vector3f pos) {
                float best = 0f;
                for (FireState f : fires.values()) {
                        // Torches and lanterns count here, unlike the safety queries. The base
                        // radius is used, not a guttered one.
                        if (!f.lit) continue;
                        float radius = lightRadius(f.type);
                        float d2 = f.center.distanceSquared(pos);
                        if (d2 < radius * radius) {
                                float d = (float) Math.sqrt(d2);
                                // Linear falloff: 7 m from a campfire of radius 14 gives 0.5. The
                                // strongest fire wins; glows are not summed.
                                best = Math.max(best, 1f - d / radius);
                        }
                }
                return best;
        }

        /** The lit hearth whose safe-radius edge is nearest pos, or null. */
        public NearestHearth nearestLitHearth(Vector3f pos) {
                FireState best = null;
                float bestOver = Float.MAX_VALUE;
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        // Distance beyond this fire's own safe radius.
                        float over = f.center.distance(pos) - safeRadius(f.type);
                        if (over < bestOver) { bestOver = over; best = f; }
                }
                return best == null ? null
                        : new NearestHearth(best.center.x, best.center.y,
                                best.center.z, safeRadius(best.type));
        }

        /** Fuel fraction of the nearest lit hearth within maxDist, or 1 when none. */
        public float nearestHearthFuelFraction(Vector3f pos, float maxDist) {
                if (pos == null) return 1f;
                // bestD2 starts at maxDist squared and shrinks to each closer fire, so only the
                // nearest hearth inside maxDist sets the result.
                float best = 1f, bestD2 = maxDist * maxDist;
                for (FireState f : fires.values()) {
                        if (isHearthKind(f.type) && f.lit) {
                                float d2 = f.center.distanceSquared(pos);
                                if (d2 <= bestD2) { bestD2 = d2; best = fuelFractionOf(f); }
                        }
                }
                return best;
        }

        /**
         * Null for a null key, an untracked cell, an unlit fire, or a torch or lantern.
         */
        public HearthTarget litHearth(HearthKey key) {
                if (key == null) return null;
                FireState f = fires.get(pack(key.x(), key.y(), key.z()));
                return f != null && f.lit && isHearthKind(f.type)
                        ? snapshot(key, f) : null;
        }

        /** Nearest lit non-place-owned hearth by safe-radius edge; ties go to
         *  the lower cell. */
        public HearthTarget primaryLitHearth(Vector3f reference) {
                HearthKey bestKey = null;
                FireState best = null;
                float bestScore = Float.POSITIVE_INFINITY;
                for (FireState f : fires.values()) {
                        if (!f.lit || !isHearthKind(f.type) || f.placeOwned) continue;
                        HearthKey key = keyOf(f);
                        // A null reference scores every hearth 0, so the lowest cell by
                        // compareKeys wins.
                        float score = reference == null
                                ? 0f : f.center.distance(reference) - safeRadius(f.type);
                        // The key tie-break on equal scores keeps the choice independent of map
                        // iteration order.
                        if (best == null || score < bestScore
                                        || (Float.compare(score, bestScore) == 0
                                        && compareKeys(key, bestKey) < 0)) {
                                best = f;
                                bestKey = key;
                                bestScore = score;
                        }
                }
                return best == null ? null : snapshot(bestKey, best);
        }

        /** Lit or named non-place-owned hearths, sorted by cell. */
        public List<Checkpoint> checkpoints() {
                List<Checkpoint> out = new ArrayList<>();
                for (FireState f : fires.values()) {
                        // Unlit hearths stay listed while they keep a name, so a named hearth that
                        // went out is still a checkpoint.
                        if (!isHearthKind(f.type) || (!f.lit && f.name == null) || f.placeOwned) continue;
                        out.add(new Checkpoint(keyOf(f), f.type, f.name, f.lit,
                                f.center.x, f.center.y, f.center.z,
                                f.fuelSeconds, maxFuel(f.type)));
                }
                out.sort((a, b) -> compareKeys(a.key(), b.key()));
                return out;
        }

        public String hearthName(HearthKey key) {
                if (key == null) return null;
                FireState f = fires.get(pack(key.x(), key.y(), key.z()));
                return f == null ? null : f.name;
        }

        public enum RenameResult { OK, UNCHANGED, INVALID, DUPLICATE, TOO_LONG, NOT_A_HEARTH }

        public RenameResult renameHearth(HearthKey key, String raw) {
                if (key == null) return RenameResult.NOT_A_HEARTH;
                FireState f = fires.get(pack(key.x(), key.y(), key.z()));
                if (f == null || !isHearthKind(f.type)) return RenameResult.NOT_A_HEARTH;
                // The normalised name is used for the unchanged check and for storing, while
                // validation runs on the raw text against every other fire's name. Re-entering the
                // current name therefore gives UNCHANGED rather than DUPLICATE.
                String wanted = HearthNames.normalize(raw);
                if (wanted != null && wanted.equals(f.name)) return RenameResult.UNCHANGED;
                Set<String> others = new HashSet<>();
                for (FireState s : fires.values()) if (s != f && s.name != null) others.add(s.name);
                HearthNames.Validity v = HearthNames.validate(raw, others);
                // Validity values other than OK, DUPLICATE and TOO_LONG all map to INVALID.
                switch (v) {
                        case OK -> { f.name = wanted; return RenameResult.OK; }
                        case DUPLICATE -> { return RenameResult.DUPLICATE; }
                        case TOO_LONG -> { return RenameResult.TOO_LONG; }
                        default -> { return RenameResult.INVALID; }
                }
        }

        /**
         * Returns the stored cell; being a record, it compares by value.
         */
        private static HearthKey keyOf(FireState f) {
                return f.cell;
        }

        private static HearthTarget snapshot(HearthKey key, FireState f) {
                // Copies position, radius and fuel at call time and uses the given key as-is.
                return new HearthTarget(key, f.type,
                        f.center.x, f.center.y, f.center.z, safeRadius(f.type),
                        f.fuelSeconds, maxFuel(f.type));
        }

        private static int compareKeys(HearthKey a, HearthKey b) {
                // Orders by x, then y, then z. It serves every tie-break and the checkpoint order.
                int x = Integer.compare(a.x(), b.x());
                if (x != 0) return x;
                int y = Integer.compare(a.y(), b.y());
                return y != 0 ? y : Integer.compare(a.z(), b.z());
        }

        /** Horizontal unit vector away from the nearest lit hearth whose safe
         *  radius plus margin contains pos, or null if none does. */
        public Vector3f awayFromNearestFire(Vector3f pos, float margin) {
                Vector3f nearest = null;
                float bestDist2 = Float.MAX_VALUE;
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        float r = safeRadius(f.type) + margin;
                        float d2 = f.center.distanceSquared(pos);
                        // Only fires whose widened radius contains pos compete, and the closest
                        // centre wins.
                        if (d2 <= r * r && d2 < bestDist2) { bestDist2 = d2; nearest = f.center; }
                }
                if (nearest == null) return null;
                // y is dropped so the push runs along the ground. Directly above or on the centre
                // the length is near zero, so +X is used instead. Example: pos (3, 5, 4) from a
                // centre at the origin gives (0.6, 0, 0.8).
                Vector3f away = new Vector3f(pos.x - nearest.x, 0, pos.z - nearest.z);
                if (away.lengthSquared() < 0.000001f) away.set(1, 0, 0);
                return away.normalizeLocal();
        }

        /** Lowest fuel fraction among lit hearths, 1 when none is lit. */
        public float lowestLitFuelFraction() {
                float lowest = 1f;
                for (FireState f : fires.values()) {
                        if (!isHearthKind(f.type) || !f.lit) continue;
                        // Negative fuel reads 0, and with no lit hearths the result stays 1.
                        lowest = Math.min(lowest, Math.max(0f, f.fuelSeconds / maxFuel(f.type)));
                }
                return lowest;
        }

        public boolean anyHearthLit() {
                for (FireState f : fires.values()) if (isHearthKind(f.type) && f.lit) return true;
                return false;
        }

        public float rainLostNearestSeconds() {
                return rainLostNearestSeconds;
        }

        /** True if a lit torch is within radius of pos. */
        public boolean nearLitTorch(Vector3f pos, float radius) {
                float r2 = radius * radius;
                for (FireState f : fires.values()) {
                        // Only torches count; lanterns do not.
                        if (f.type != FireType.TORCH || !f.lit) continue;
                        if (f.center.distanceSquared(pos) <= r2) return true;
                }
                return false;
        }

        /** Whether any fire has ever been lit. */
        public boolean anyFireEverLit() {
                return anyFireEverLit;
        }

        /** Restores the flag from a save; never clears it. */
        public void restoreAnyFireEverLit(boolean everLit) {
                // Because the values are OR-ed, a save holding false cannot reset a flag set
                // earlier.
                this.anyFireEverLit |= everLit;
        }

        /** Whole ash units stored in the hearth at the cell. */
        public int ashAvailable(int x, int y, int z) {
                FireState f = fires.get(pack(x, y, z));
                // Whole units only: 450 ash seconds gives 2, and the remaining 50 stay until more
                // burns.
                return f != null && isHearthKind(f.type) ? (int) (f.ashSeconds / ASH_PER_UNIT_SECONDS) : 0;
        }

        /** Removes ash units from the fire at the cell. */
        public void consumeAsh(int x, int y, int z, int units) {
                FireState f = fires.get(pack(x, y, z));
                // There is no hearth check here. Removal clamps at 0, and zero or negative units
                // do nothing; taking 1 unit from 450 leaves 250.
                if (f != null && units > 0) f.ashSeconds = Math.max(0f, f.ashSeconds - units * ASH_PER_UNIT_SECONDS);
        }


        /** True if any campfire is tracked. */
        public boolean anyCampfirePlaced() {
                for (FireState f : fires.values()) if (f.type == FireType.CAMPFIRE) return true;
                return false;
        }

        /** Save records for every tracked fire. */
        public List<FireRecord> export() {
                List<FireRecord> out = new ArrayList<>();
                for (FireState f : fires.values()) {
                        FireRecord r = new FireRecord();
                        r.x = f.cell.x(); r.y = f.cell.y(); r.z = f.cell.z();
                        r.type = f.type.name();
                        // Everburning fires store 0 instead of infinite fuel.
                        r.fuelSeconds = isEverburning(f.type) ? 0f : f.fuelSeconds;
                        r.lit = f.lit;
                        r.doused = f.doused;
                        r.name = f.name;
                        r.ashSeconds = f.ashSeconds;
                        r.placeOwned = f.placeOwned;
                        out.add(r);
                }
                return out;
        }

        /** Restores saved fires; records with an unknown type are skipped. */
        public void apply(List<FireRecord> saved) {
                if (saved == null) return;
                // restoring stays true for the whole loop and is reset in finally, so an exception
                // from one record cannot leave naming events switched off.
                this.restoring = true;
                try {
                        for (FireRecord r : saved) {
                                FireType type;
                                // An unknown or null type name throws, and that record is skipped.
                                try { type = FireType.valueOf(r.type); }
                                catch (Exception ex) { continue; }
                                long key = pack(r.x, r.y, r.z);
                                FireState f = new FireState(type, r.x, r.y, r.z,
                                                fireCentre(type, r.x, r.y, r.z));
                                f.fuelSeconds = isEverburning(type)
                                                ? Float.POSITIVE_INFINITY : r.fuelSeconds;
                                // A hearth loads lit only if it was saved lit with positive fuel;
                                // everburning kinds always load lit.
                                f.lit = isEverburning(type) || (r.lit && r.fuelSeconds > 0f);
                                f.doused = r.doused;
                                // Names pass through normalize. A lit hearth whose name comes back
                                // null gets a fresh automatic name from markLit below.
                                f.name = HearthNames.normalize(r.name);
                                f.ashSeconds = Math.max(0f, r.ashSeconds);
                                f.placeOwned = r.placeOwned;
                                fires.put(key, f);
                                if (isHearthKind(f.type) && f.lit) {
                                        // markLit sets anyFireEverLit and clears doused, so a
                                        // restored lit hearth never keeps a doused flag.
                                        markLit(f);
                                }
                                refreshLight(f);
                        }
                } finally { this.restoring = false; }
        }
        /** Fuel fraction, or 1 for fires without a finite fuel capacity. */
        private static float fuelFractionOf(FireState f) {
                float max = maxFuel(f.type);
                // Everburning fires have infinite capacity and read as full.
                if (!Float.isFinite(max) || max <= 0f) return 1f;
                return Math.max(0f, Math.min(1f, f.fuelSeconds / max));
        }

        /** Re-applies presentation after a state change and forces a light
         *  budget pass on the next update. */
        private void refreshLight(FireState f) {
                // Forces a budget pass on the next update, since this fire's claim on a light may
                // have changed.
                lightBudgetAge = Float.POSITIVE_INFINITY;
                // Before that pass, a newly lit fire may take a light only while fewer fires hold
                // one than maxFireLights. A fire that already has a light keeps it.
                setPresentation(f, f.lit,
                        f.lit && (f.light != null
                                || activeLightCount() < GameSettings.get().maxFireLights));
        }

        /**
         * Same light rule as refreshLight, but the caller chooses attach and no budget pass is
         * forced.
         */
        private void setLightAttached(FireState f, boolean attach) {
                setPresentation(f, attach,
                        attach && (f.light != null
                                || activeLightCount() < GameSettings.get().maxFireLights));
        }

        /** Removes the fire's point light, leaving flame and sound alone. */
        private void detachIllumination(FireState f) {
                // Guarded for a null app, matching setPresentation.
                if (f.light != null && app != null) {
                        app.getRootNode().removeLight(f.light);
                        f.light = null;
                }
        }

        /**
         * Illumination and presentation are independent: the light follows illuminate, while
         * crackle and flame follow attach and change only when presented flips.
         */
        private void setPresentation(FireState f, boolean attach, boolean illuminate) {
                if (app == null) return;
                if (illuminate && f.light == null) {
                        PointLight light = new PointLight();
                        // Small flames get 1.4 times the base colour and hearths 2.2 times. The
                        // radius set here is the base one, which applyGutter adjusts later.
                        light.setColor(FIRE_COLOR.mult(isSmallFlame(f.type) ? 1.4f : 2.2f));
                        light.setRadius(lightRadius(f.type));
                        light.setPosition(f.center);
                        app.getRootNode().addLight(light);
                        f.light = light;
                } else if (!illuminate) detachIllumination(f);

                if (attach && !f.presented) {
                        f.presented = true;
                        // The crackle node is built once per fire and reused on later attaches.
                        // Without an audio renderer none is made and the fire stays silent.
                        if (f.crackle == null && app.getAudioRenderer() != null) {
                                AudioNode crackle = new AudioNode(app.getAssetManager(),
                                                "Sound/sfx/fire_crackle.wav", AudioData.DataType.Buffer);
                                crackle.setLooping(true);
                                crackle.setPositional(true);
                                crackle.setRefDistance(4f);
                                crackle.setMaxDistance(50f);
                                crackle.setLocalTranslation(f.center);
                                f.crackle = crackle;
                        }
                        if (f.crackle != null) {
                                // Volume is reapplied on each attach, 0.25 or 0.55 times
                                // sfxVolume, so a changed sound setting takes effect.
                                f.crackle.setVolume((isSmallFlame(f.type) ? 0.25f : 0.55f)
                                                * GameSettings.get().sfxVolume);
                                app.getRootNode().attachChild(f.crackle);
                                f.crackle.play();
                        }
                        // The flame is created once and then only attached and detached. Its fuel
                        // fraction is set here and kept current by update while the fire is lit.
                        if (f.flame == null) f.flame = new FireFlame(app.getAssetManager(), f.center, f.type);
                        f.flame.attach(app.getRootNode());
                        f.flame.setFuelFraction(fuelFractionOf(f));
                } else if (!attach && f.presented) {
                        f.presented = false;
                        // The crackle is stopped and detached but kept for reuse; onBlockRemoved
                        // and shutdown are what drop it.
                        if (f.crackle != null) {
                                f.crackle.stop();
                                f.crackle.removeFromParent();
                        }
                        if (f.flame != null) f.flame.detach();
                }
        }

        /** Re-applies crackle volumes for a new sfx volume. */
        public void applySfxVolume(float sfxVolume) {
                // Only existing crackle nodes are updated. Nodes built later read the setting from
                // GameSettings in setPresentation.
                for (FireState f : fires.values())
                        if (f.crackle != null)
                                f.crackle.setVolume((isSmallFlame(f.type) ? 0.25f : 0.55f) * sfxVolume);
        }

        /**
         * Releases scene objects but keeps every fire's state. Flame objects stay referenced, and
         * because presented is cleared, the next update re-attaches lit fires in range.
         */
        public void shutdown() {
                for (FireState f : fires.values()) {
                        if (f.flame != null) f.flame.detach();
                        // Scene objects go away; the fire's lit state is kept.
                        f.presented = false;
                        if (f.light != null) { app.getRootNode().removeLight(f.light); f.light = null; }
                        if (f.crackle != null) {
                                f.crackle.stop();
                                f.crackle.removeFromParent();
                                f.crackle = null;
                        }
                }
        }
}
