package mygame.trials;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mygame.cooking.CookSpec;
import mygame.crafting.CraftingRecipes;
import mygame.farm.CropSpec;
import mygame.fire.FireManager;
import mygame.inventory.Inventory;

/**
 * Rule-based progression: small goals with small rewards. Trials are completed through callbacks
 * from gameplay events. A trial only completes once; completing every regular trial of an arc also
 * completes that arc's bonus trial. Rewards are collected as pending coins and queued banners for
 * the caller to drain. Older saves can catch up via {@link #retroactivelyGrant}.
 *
 * Save state is exported as flat string lists (trial names, cooked items, furnishings) plus run
 * statistics.
 */
public final class TrialsProgress {

    /** The arcs trials are grouped into, each with its display title. */
    public enum Arc {
        EMBERS("THE EMBERS"),
        LADDER("THE LADDER"),
        ROOF("THE ROOF"),
        DRUMS("THE DRUMS"),
        PATH("HER PATH"),
        HOMESTEAD("THE HOMESTEAD"),
        /**
         * Its only trial is locked, so restore, award and export all skip it.
         */
        SEALED("SEALED");   // tease only, never completable

        private final String title;
        Arc(String title) { this.title = title; }

        public String title() { return title; }
    }

    /** A trial's reward: coins, an optional item stack, an optional story line id and an optional title. */
    public record Reward(int coins, String itemId, int itemAmount, String storyLineId, String title) {
        public static Reward coins(int n) { return new Reward(n, null, 0, null, null); }
        public static Reward none() { return new Reward(0, null, 0, null, null); }
        /**
         * itemAmount and storyLineId are not checked, so a reward holding only a story line id
         * counts as empty.
         */
        public boolean isEmpty() { return coins == 0 && itemId == null && title == null; }
    }

    /** All trials, in roster order. Saves store them by name. */
    public enum Trial {
        // ---- ARC 1: THE EMBERS ----
        FIRST_EDGE("AN EDGE", "Knap a flint axe. Timber will not come down without one.", Arc.EMBERS, Reward.coins(3)),
        LIGHT_HEARTH("LIGHT A HEARTH", "Bring a campfire, stone hearth, or brazier to life.", Arc.EMBERS, Reward.coins(3)),
        FIRST_DARK("KEEP IT THROUGH THE DARK", "Cross a dawn with a fire still burning.", Arc.EMBERS, Reward.coins(3)),
        FIRST_MEAL("THE FIRST HOT MEAL", "Cook something over a living fire.", Arc.EMBERS, Reward.coins(3)),
        FIRST_PAGE("HER HANDWRITING", "Find a page of Maren's writing and read it.", Arc.EMBERS, Reward.coins(3)),
        EMBERS_BONUS("THE FIRE BEFORE YOU", "Finish everything in The Embers.", Arc.EMBERS, Reward.coins(5), /*bonus*/ true),

        // ---- ARC 2: THE LADDER ----
        STONE_AGE_OPENED("THE STONE AGE", "Shape the first thing that only stone could shape.", Arc.LADDER, Reward.coins(6)),
        FIRST_COAL("THE BLACK STONE", "Bring up coal. It drinks flame and holds it.", Arc.LADDER, Reward.coins(6)),
        FIRST_KILN("A HOTTER FIRE", "Raise a kiln.", Arc.LADDER, Reward.coins(6)),
        COPPER_AGE_OPENED("THE COPPER AGE", "Draw metal out of green-veined stone.", Arc.LADDER, Reward.coins(6)),
        BRONZE_AGE_OPENED("THE BRONZE AGE", "Alloy tin and copper into something harder than either.", Arc.LADDER, Reward.coins(6)),
        LADDER_BONUS("EVERYTHING SHE KNEW", "Finish everything in The Ladder.", Arc.LADDER, Reward.coins(10), true),

        // ---- ARC 3: THE ROOF ----
        SOMEWHERE_TO_PUT_THINGS("SOMEWHERE TO PUT THINGS", "Place a chest.", Arc.ROOF, Reward.coins(10)),
        UNDER_COVER("A ROOF OVER THE PIT", "Keep a fire lit and sheltered through rain.", Arc.ROOF, Reward.coins(10)),
        ARMOURED("SOMETHING BETWEEN YOU AND IT", "Wear armour.", Arc.ROOF, Reward.coins(10)),
        ROOF_BONUS("A PLACE TO COME BACK TO", "Finish everything in The Roof.", Arc.ROOF, Reward.coins(15), true),

        // ---- ARC 4: THE DRUMS ----
        FIRST_BLOOD("THEY BLEED", "Put down something that came for you.", Arc.DRUMS, Reward.coins(15)),
        RED_NIGHT("UNDER A RED MOON", "See a blood moon out to dawn.", Arc.DRUMS, Reward.coins(15)),
        SEVENTH_NIGHT("SURVIVE A SEVENTH NIGHT", "Reach dawn without dying during a seventh-night raid.", Arc.DRUMS, Reward.coins(15)),
        NO_ORDINARY_METAL("NO ORDINARY METAL", "Take the Warchief's iron.", Arc.DRUMS, Reward.coins(15)),
        DRUMS_BONUS("THEY CAME FOR THE FIRE", "Finish everything in The Drums.", Arc.DRUMS, Reward.coins(20), true),

        // ---- ARC 5: HER PATH ----
        COOK_ALL_MEATS("COOK ALL THREE MEATS", "Cook mutton, boar, and chicken over a living fire.", Arc.PATH, Reward.none()),
        READ_ALL_PAGES("READ EVERY PAGE", "Find and read every page of Maren's writing.", Arc.PATH, Reward.none()),
        /**
         * The kindling stack is not paid by award; only coins are.
         */
        UNBROKEN("SEVEN DAWNS", "Cross seven dawns without dying.", Arc.PATH, new Reward(0, "kindling", 4, null, null)),
        THE_TRADER_KNEW_HER("HE KNEW HER", "Trade with the one who remembers.", Arc.PATH, Reward.none()),
        PATH_BONUS("KEEPER OF THE FIRE BEFORE YOU", "Finish everything in Her Path.", Arc.PATH, new Reward(0, null, 0, null, "KEEPER OF THE FIRE BEFORE YOU"), true),

        // ---- ARC 6: THE HOMESTEAD ----
        FURNISHED_HOME("MAKE ROOM FOR LIVING", "Place a timber table, bench, and shelf. Turn each to suit your home.", Arc.HOMESTEAD, Reward.none()),
        FIRST_HARVEST("THE GROUND GIVES BACK", "Harvest one ripe crop from a cultivated bed.", Arc.HOMESTEAD, Reward.none()),
        VARIED_TABLE("SOMETHING DIFFERENT FOR SUPPER", "Collect three different foods you cooked at a fire or cooking rack.", Arc.HOMESTEAD, Reward.none()),
        HOMESTEAD_BONUS("A HOME OF YOUR MAKING", "Furnish a home, harvest a crop, and vary what you cook.", Arc.HOMESTEAD, new Reward(0, null, 0, null, "HOMESTEAD KEEPER"), true),

        // ---- SEALED: tease only, never completable ----
        BREAK_DEEPSTONE("THE DESCENT", "A journey below deepstone is not available in this version.", Arc.SEALED, Reward.none());

        private final String title;
        private final String detail;
        private final Arc arc;
        private final Reward reward;
        /** Completes only on top of the arc's other trials — never paid until all of them are done. */
        private final boolean bonus;

        Trial(String title, String detail, Arc arc, Reward reward) {
            this(title, detail, arc, reward, false);
        }
        Trial(String title, String detail, Arc arc, Reward reward, boolean bonus) {
            this.title = title;
            this.detail = detail;
            this.arc = arc;
            this.reward = reward;
            this.bonus = bonus;
        }

        public String title() { return title; }

        public String detail() { return detail; }

        /** A tease row: visible in the ledger but never completable. */
        public boolean locked() {
            // Locked depends on the arc alone, so every trial in SEALED is locked.
            return arc == Arc.SEALED;
        }

        public Arc arc() { return arc; }

        public Reward reward() { return reward; }

        public boolean bonus() { return bonus; }
    }

    /** One row of the trials ledger. */
    public record TrialSnapshot(Trial trial, String title, String detail, String status, boolean complete, boolean locked) { }

    public record RunStats(int currentDayNumber, int completedRunDays, int bestRunDays) { }

    /** Freshly completed trials, waiting to be drained by the caller. */
    private final ArrayDeque<Trial> pending = new ArrayDeque<>();
    /** Coins earned but not yet collected. */
    private int pendingCoins;

    /** How many authored pages must be read for READ_ALL_PAGES. */
    public static final int REQUIRED_PAGES = 15;

    /** The three completable meat recipes. */
    private static final Set<String> COOKED_MEATS =
            Set.of("cookedMutton", "cookedBoarMeat", "cookedChicken");
    private static final Set<String> COOKED_DISHES;
    private static final Set<String> FURNISHINGS =
            Set.of("timberTable", "timberBench", "timberShelf");
    private static final int VARIED_DISH_GOAL = 3;

    static {
        LinkedHashSet<String> dishes = new LinkedHashSet<>();
        for (CookSpec spec : CookSpec.values()) {
            // BLOOD's cooked item never counts as a dish.
            if (spec != CookSpec.BLOOD) dishes.add(spec.cookedItem());
        }
        // cheese counts as a dish although no CookSpec produces it.
        dishes.add("cheese");
        COOKED_DISHES = Collections.unmodifiableSet(dishes);
    }

    // Saved progress.
    private final EnumSet<Trial> completed = EnumSet.noneOf(Trial.class);
    private final LinkedHashSet<String> cookedMeats = new LinkedHashSet<>();
    private final LinkedHashSet<String> cookedDishes = new LinkedHashSet<>();
    private final LinkedHashSet<String> furnishings = new LinkedHashSet<>();

    // Survival run statistics.
    private int runStartDay;
    private int bestRunDays;
    /**
     * -1 means no seventh-night attempt is active.
     */
    private int activeSeventhNightDay = -1;
    private boolean activeSeventhNightFailed;

    public TrialsProgress(int currentDay) {
        // Negative days are clamped to 0.
        this.runStartDay = Math.max(0, currentDay);
    }

    /** Rebuild from a save. Unknown or sealed trial ids are ignored rather than failing the whole
     *  load; invalid run fields fall back to a fresh run. */
    public static TrialsProgress restore(int currentDay, List<String> completedIds, List<String> cookedIds,
                                         int savedRunStartDay, int savedBestRunDays, int savedSeventhNightDay,
                                         boolean savedSeventhNightFailed) {
        TrialsProgress p = new TrialsProgress(currentDay);
        if (completedIds != null) {
            for (String id : completedIds) {
                try {
                    Trial t = Trial.valueOf(id);
                    if (!t.locked()) {   // never resurrect a sealed row from a save
                        p.completed.add(t);
                    }
                } catch (IllegalArgumentException | NullPointerException ignored) {
                    // unknown id — ignore it
                }
            }
        }
        if (cookedIds != null) {
            for (String id : cookedIds) {
                if (COOKED_MEATS.contains(id)) p.cookedMeats.add(id);
            }
        }
        // updateCookTrial goes through award, which queues a banner, adds coins and may also
        // complete PATH_BONUS; the pending state is wiped just below so a load never announces or
        // pays anything.
        p.updateCookTrial();
        // Saved meats are also dishes, so they count toward VARIED_TABLE; the other dishes arrive
        // later through restoreHomestead.
        p.cookedDishes.addAll(p.cookedMeats);
        // Restoring is not a fresh completion: drop any queued banners and coins.
        p.pending.clear();
        p.pendingCoins = 0;
        // A negative or future start day cannot describe the current run, so the run restarts
        // today.
        p.runStartDay = savedRunStartDay >= 0 && savedRunStartDay <= currentDay
                ? savedRunStartDay : Math.max(0, currentDay);
        p.bestRunDays = Math.max(0, savedBestRunDays);
        p.activeSeventhNightDay = isSeventhNightDay(savedSeventhNightDay) ? savedSeventhNightDay : -1;
        // The failed flag is kept only while a valid attempt day survived the load.
        p.activeSeventhNightFailed = p.activeSeventhNightDay >= 0 && savedSeventhNightFailed;
        // The save was left mid-attempt and that day has since passed, so the attempt is settled
        // here. For example, saved day 6 and current day 7 completes SEVENTH_NIGHT unless it
        // failed. This adds directly without award, so no banner, no coins and no DRUMS_BONUS
        // check.
        if (p.activeSeventhNightDay >= 0 && currentDay > p.activeSeventhNightDay) {
            if (!p.activeSeventhNightFailed) p.completed.add(Trial.SEVENTH_NIGHT);
            p.activeSeventhNightDay = -1;
            p.activeSeventhNightFailed = false;
        }
        return p;
    }

    // ---- observations ----

    /** Record a completed cook. Returns whether the dish was NEW. */
    public boolean recordCooked(String resultItemId) {
        if (resultItemId == null || !COOKED_DISHES.contains(resultItemId)) {
            return false;
        }
        boolean isMeat = COOKED_MEATS.contains(resultItemId);
        boolean newDish = cookedDishes.add(resultItemId);
        if (isMeat) {
            cookedMeats.add(resultItemId);
        }
        // Awarded on every recognised cook; repeats return false from award and change nothing.
        award(Trial.FIRST_MEAL);
        if (isMeat) updateCookTrial();
        // Counts distinct dishes, meats included; three different ones complete the trial.
        if (cookedDishes.size() >= VARIED_DISH_GOAL) award(Trial.VARIED_TABLE);
        return newDish;
    }

    /** Record a newly placed crafted home furnishing. Duplicate placements grant no progress. */
    public boolean recordFurnishingPlaced(String itemId) {
        // The membership check runs before add, so unknown ids never enter the set. A duplicate
        // returns false.
        if (itemId == null || !FURNISHINGS.contains(itemId) || !furnishings.add(itemId)) return false;
        if (furnishings.containsAll(FURNISHINGS)) award(Trial.FURNISHED_HOME);
        return true;
    }

    public boolean recordHarvested(CropSpec crop, boolean ripe) {
        // award returns false once the trial is complete, so only the first ripe harvest returns
        // true.
        return crop != null && ripe && award(Trial.FIRST_HARVEST);
    }

    public void restoreHomestead(List<String> placedIds, List<String> cookedIds) {
        if (placedIds != null) {
            for (String id : placedIds) {
                if (id != null && FURNISHINGS.contains(id)) furnishings.add(id);
            }
        }
        if (cookedIds != null) {
            for (String id : cookedIds) {
                if (id != null && COOKED_DISHES.contains(id)) cookedDishes.add(id);
            }
        }
        // These are direct adds with no banners or coins. checkArcBonus is not consulted, so
        // HOMESTEAD_BONUS is checked by hand. FIRST_HARVEST must already be in completed, for
        // example from restore.
        if (furnishings.containsAll(FURNISHINGS)) completed.add(Trial.FURNISHED_HOME);
        if (cookedDishes.size() >= VARIED_DISH_GOAL) completed.add(Trial.VARIED_TABLE);
        if (completed.contains(Trial.FURNISHED_HOME)
                && completed.contains(Trial.FIRST_HARVEST)
                && completed.contains(Trial.VARIED_TABLE)) {
            completed.add(Trial.HOMESTEAD_BONUS);
        }
    }

    /** Only hearth-kind fires count for LIGHT_HEARTH. */
    public boolean recordHearthLit(FireManager.FireType type) {
        if (!FireManager.isHearthKind(type)) return false;
        return award(Trial.LIGHT_HEARTH);
    }

    /** Completes the page trials from the read count without queuing banners or coins. */
    public void syncReadProgress(int authoredReadCount) {
        // Direct adds skip checkArcBonus, so a page read on its own does not complete EMBERS_BONUS
        // or PATH_BONUS here.
        if (authoredReadCount >= REQUIRED_PAGES) completed.add(Trial.READ_ALL_PAGES);
        if (authoredReadCount >= 1) completed.add(Trial.FIRST_PAGE);
    }

    public void recordPageRead(int authoredReadCount) {
        // FIRST_PAGE is checked first so its banner queues ahead of READ_ALL_PAGES when both land
        // at once.
        if (authoredReadCount >= 1) award(Trial.FIRST_PAGE);
        if (authoredReadCount >= REQUIRED_PAGES) award(Trial.READ_ALL_PAGES);
    }

    /** Begin (or continue after a save) an attempt to survive a seventh-day raid. */
    public void beginSeventhNightAttempt(int zeroBasedDay) {
        if (completed.contains(Trial.SEVENTH_NIGHT) || !isSeventhNightDay(zeroBasedDay)) return;
        // A repeat call for the same day keeps an earlier failure, so reloading cannot clear it.
        if (activeSeventhNightDay != zeroBasedDay) {
            activeSeventhNightDay = zeroBasedDay;
            activeSeventhNightFailed = false;
        }
    }

    /** Marks the active seventh-night attempt as failed. */
    public void cancelSeventhNightAttempt() {
        if (activeSeventhNightDay >= 0) activeSeventhNightFailed = true;
    }

    /** Completes SEVENTH_NIGHT if the attempt for this day was not failed; always ends the attempt. */
    public boolean finishSeventhNightAttempt(int zeroBasedDay) {
        if (activeSeventhNightDay != zeroBasedDay) return false;
        // award runs only when the attempt did not fail; the attempt ends either way.
        boolean cleared = !activeSeventhNightFailed && award(Trial.SEVENTH_NIGHT);
        activeSeventhNightDay = -1;
        activeSeventhNightFailed = false;
        return cleared;
    }

    /** Ends the current survival run and records the best run length. */
    public RunStats recordDeath(int zeroBasedDay) {
        int day = Math.max(0, zeroBasedDay);
        // Dying during the active seventh night fails that attempt.
        if (activeSeventhNightDay == day) activeSeventhNightFailed = true;
        // For example, a run started on day 2 with death on day 9 gives 7 run days and a reported
        // day number of 10.
        int runDays = Math.max(0, day - runStartDay);
        bestRunDays = Math.max(bestRunDays, runDays);
        runStartDay = day;   // the new run starts on the death day
        return new RunStats(day + 1, runDays, bestRunDays);
    }

    /**
     * Complete a trial (once): queue the banner and pay the reward. Completing an arc's last
     * non-bonus trial completes that arc's BONUS trial too. Returns false on repeats, tease rows,
     * and already-complete bonuses.
     */
    public boolean award(Trial trial) {
        // completed.add is the once-only guard; a repeat returns false before anything is queued
        // or paid.
        if (trial == null || trial.locked() || !completed.add(trial)) {
            return false;
        }
        pending.add(trial);
        // Only coins are paid here; a reward's item and title stay for callers reading reward().
        pendingCoins += trial.reward.coins;
        // Bonus trials skip the arc check, which ends the recursion started by checkArcBonus
        // calling award.
        if (!trial.bonus) {
            checkArcBonus(trial.arc);
        }
        return true;
    }

    /** Complete an arc's bonus trial once every other trial in that arc is done. */
    private void checkArcBonus(Arc arc) {
        Trial bonus = null;
        for (Trial t : Trial.values()) {
            // Locked rows never block a bonus. SEALED has no bonus, so nothing is awarded for it.
            if (t.arc != arc || t.locked()) continue;
            if (t.bonus) {
                bonus = t;
            } else if (!completed.contains(t)) {
                return;   // an arc trial remains
            }
        }
        if (bonus != null) {
            award(bonus);
        }
    }

    // ---- pending completions and coins ----

    /** Newly completed trials, oldest first; clears the queue. */
    public List<Trial> drainNewlyCompleted() {
        List<Trial> out = new ArrayList<>(pending);
        pending.clear();
        return out;
    }

    /** Drop queued banners. */
    public void clearPending() {
        pending.clear();
    }

    /** Coins earned but not yet collected; see {@link #clearPendingCoins}. */
    public int pendingCoins() {
        return pendingCoins;
    }

    /** Restores uncollected coins from a save. */
    public void restorePendingCoins(int coins) {
        pendingCoins = Math.max(0, coins);
    }

    public void clearPendingCoins() {
        pendingCoins = 0;
    }

    // ---- retroactive grants ----

    /**
     * Grants trials already proven by a save's tool age and inventory: the stone age grants the
     * first edge and the stone age trial, later ages their own trials, and held flint axes, coal
     * ore and Warchief's iron their matching trials. Pays no coins.
     */
    public void retroactivelyGrant(CraftingRecipes.Age age, Inventory inventory) {
        if (age != null) {
            // Relies on Age declaring its ages in ascending order, so a later age also grants
            // every earlier age's trials.
            if (age.ordinal() >= CraftingRecipes.Age.STONE_AGE.ordinal()) {
                award(Trial.FIRST_EDGE);
                award(Trial.STONE_AGE_OPENED);
            }
            if (age.ordinal() >= CraftingRecipes.Age.COPPER_AGE.ordinal()) award(Trial.COPPER_AGE_OPENED);
            if (age.ordinal() >= CraftingRecipes.Age.BRONZE_AGE.ordinal()) award(Trial.BRONZE_AGE_OPENED);
        }
        if (inventory != null) {
            if (inventory.countItem("flintAxe") > 0) award(Trial.FIRST_EDGE);
            if (inventory.countItem("coalOreBlock") > 0) award(Trial.FIRST_COAL);
            if (inventory.countItem("warchiefIron") > 0) award(Trial.NO_ORDINARY_METAL);
        }
        // Zeroes every pending coin, including any earned before this call; queued banners stay
        // queued.
        pendingCoins = 0;
    }

    // ---- the trials ledger ----

    /** Number of completable (not locked) trials. */
    public static int unlockableCount() {
        int n = 0;
        for (Trial t : Trial.values()) {
            if (!t.locked()) n++;
        }
        return n;
    }

    public boolean isComplete(Trial trial) {
        // Locked trials never report complete, whatever completed holds.
        return !trial.locked() && completed.contains(trial);
    }

    /**
     * The ledger rows, in roster order. Progress trials show how far along they are
     * ("1 / 3"); other trials show complete, incomplete or locked.
     */
    public List<TrialSnapshot> snapshots(int authoredReadCount) {
        // This has a side effect: the ledger completes page trials from the given count before
        // building rows.
        syncReadProgress(authoredReadCount);
        List<TrialSnapshot> rows = new ArrayList<>();
        for (Trial t : Trial.values()) {
            boolean locked = t.locked();
            boolean done = isComplete(t);
            String status;
            if (locked) {
                status = "LOCKED";
            } else if (done) {
                status = "COMPLETE";
            } else if (t == Trial.COOK_ALL_MEATS) {
                status = cookedMeats.size() + " / " + COOKED_MEATS.size();
            } else if (t == Trial.FURNISHED_HOME) {
                status = furnishings.size() + " / " + FURNISHINGS.size();
            } else if (t == Trial.VARIED_TABLE) {
                // Caps the display at "3 / 3" if more dishes are known than the goal needs.
                status = Math.min(VARIED_DISH_GOAL, cookedDishes.size()) + " / " + VARIED_DISH_GOAL;
            } else if (t == Trial.READ_ALL_PAGES) {
                // Clamps a negative count to 0 and an excess count to 15.
                status = Math.min(REQUIRED_PAGES, Math.max(0, authoredReadCount)) + " / " + REQUIRED_PAGES;
            } else {
                status = "INCOMPLETE";
            }
            rows.add(new TrialSnapshot(t, t.title, t.detail, status, done, locked));
        }
        // Callers get an unmodifiable list.
        return List.copyOf(rows);
    }

    // ---- save: flat string lists ----

    /** Completed trial ids, in roster order. */
    public List<String> exportCompletedIds() {
        List<String> ids = new ArrayList<>();
        for (Trial t : Trial.values()) {
            // isComplete drops locked rows even if they somehow entered completed.
            if (isComplete(t)) {
                ids.add(t.name());
            }
        }
        return ids;
    }

    /** Cooked meats, in fixed checklist order. */
    public List<String> exportCookedMeats() {
        List<String> ids = new ArrayList<>();
        // The order is fixed no matter which meat was cooked first, so the same progress always
        // exports the same list.
        for (String id : List.of("cookedMutton", "cookedBoarMeat", "cookedChicken")) {
            if (cookedMeats.contains(id)) ids.add(id);
        }
        return ids;
    }

    public List<String> exportFurnishings() {
        return List.copyOf(furnishings);
    }

    public List<String> exportCookedDishes() {
        return List.copyOf(cookedDishes);
    }

    public int getRunStartDay() { return runStartDay; }
    public int getBestRunDays() { return bestRunDays; }
    public int getActiveSeventhNightDay() { return activeSeventhNightDay; }
    public boolean isActiveSeventhNightFailed() { return activeSeventhNightFailed; }

    // ---- internals ----------------------------------------------------------

    private void updateCookTrial() {
        if (cookedMeats.containsAll(COOKED_MEATS)) {
            award(Trial.COOK_ALL_MEATS);
        }
    }

    private static boolean isSeventhNightDay(int zeroBasedDay) {
        // Zero-based days 6, 13, 20 and so on are the seventh, fourteenth, twenty-first days.
        return zeroBasedDay >= 0 && zeroBasedDay % 7 == 6;
    }
}
