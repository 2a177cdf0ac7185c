package mygame.lore;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import mygame.Main;
import mygame.WorldState;
import mygame.crafting.CraftingRecipes;
import mygame.creatures.NightThreatCurve;
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.objectGenerators.StoneTempleGenerator;
import mygame.settings.GameSettings;
import mygame.trials.TrialsProgress;

/**
 * Her voice, annotating what the player does. One voice on screen at a time,
 * a global throttle between non-critical lines, and per-line cooldowns.
 */
public class LoreManager {

    public enum Priority { AMBIENT, STORY, CRITICAL }

    private static final float POLL_INTERVAL     = 1.0f;
    private static final float GLOBAL_COOLDOWN   = 45.0f;
    static final String WARCHIEF_IRON_DELIVERED_ID = "event:warchief-iron-delivered";
    private static final String FIRST_COOK_ID = "event:first-cook";
    private static final String FIRST_EDGE_ID = "event:first-edge-delivered";

    private static class LoreLine {
        final String id;
        final Priority priority;
        final String text;
        final boolean onceOnly;
        final float cooldownSeconds;
        final Predicate<Main> trigger;
        float cooldownLeft = 0.0f;

        LoreLine(String id, Priority priority, String text,
                 boolean onceOnly, float cooldownSeconds, Predicate<Main> trigger) {
            this.id = id;
            this.priority = priority;
            this.text = text;
            this.onceOnly = onceOnly;
            this.cooldownSeconds = cooldownSeconds;
            this.trigger = trigger;
        }
    }

    private final Main main;
    private final EmberLineHud hud;
    /**
     * Insertion order is kept because update() walks this map in that order to pick which line
     * speaks.
     */
    private final Map<String, LoreLine> lines = new LinkedHashMap<>();
    /**
     * One namespace holds line ids, "event:" keys and "loot:" keys, and claimOnce writes to it
     * too. A claimed key equal to a once-only line's id keeps that line from ever speaking.
     */
    private final Set<String> fired = new HashSet<>();

    /** Record of what she has said, for the journal's read-back. */
    private final EmberLog log = new EmberLog();

    private boolean wasSilenced;
    private float pollTimer = 0.0f;
    /**
     * Starting at the full cooldown lets the first non-critical line speak without waiting 45
     * seconds.
     */
    private float sinceLastShown = GLOBAL_COOLDOWN;

    // Accumulated witness counters. Incremented by game events, read by triggers.
    private int barehandRockStrikes = 0;
    private int barehandTimberStrikes = 0;
    private boolean oryxHurtPlayer = false;
    private boolean wrightSlain = false;
    private boolean wolvesNear = false;
    // Set when an age unlocks; consumed by the "age-unlocked" trigger.
    private CraftingRecipes.Age pendingAge;

    public LoreManager(Main main, EmberLineHud hud) {
        this.main = main;
        this.hud = hud;
        registerLines();

        // Listen for delivered items so crafted items can mark their events.
        if (main != null && main.getPlayer() != null
                && main.getPlayer().getInventory() != null) {
            // The listener is attached only if a player and inventory exist at construction time.
            // Otherwise deliveries are never observed here.
            main.getPlayer().getInventory()
                .addDeliveryListener(this::onInventoryItemDelivered);
        }
    }

    /** Counts strikes against rock with bare hands. */
    public void onBarehandedRockStrike() { barehandRockStrikes++; }

    /** Counts strikes against timber with bare hands. */
    public void onBarehandedTimberStrike() { barehandTimberStrikes++; }
    public void onOryxDamagedPlayer() { oryxHurtPlayer = true; }
    public void onWolvesNear() { wolvesNear = true; }
    public void onWrightSlain() { wrightSlain = true; }

    /**
     * True while some temple chest of the current seed has not yet been
     * marked as looted in {@link #fired}.
     */
    private boolean templeStillHolds() {
        // Chest keys have the form "loot:temple:x:z" from each position's first two values. If the
        // seed yields no chests, this returns false and "temple-hint" never fires.
        long seed = WorldState.getCurrentSeed();
        for (int[] chest : StoneTempleGenerator.chestPositions(seed)) {
            if (!fired.contains("loot:temple:" + chest[0] + ":" + chest[1])) {
                return true;
            }
        }
        return false;
    }

    // ---- Event notifications -----------------------------------------------

    /** Receives inventory deliveries; warchief iron and the first flint axe
     *  mark their events, and the axe also awards the FIRST_EDGE trial. */
    void onInventoryItemDelivered(Item item, int amount) {
        if (item == null || amount <= 0) return;
        // Adding to a set is idempotent, so repeated deliveries leave one key.
        if ("warchiefIron".equals(item.getName())) {
            fired.add(WARCHIEF_IRON_DELIVERED_ID);
        }
        if ("flintAxe".equals(item.getName())) {
            fired.add(FIRST_EDGE_ID);
            // This runs on every flint axe delivery, not only the first.
            if (main != null && main.getTrialsProgress() != null) {
                main.getTrialsProgress().award(TrialsProgress.Trial.FIRST_EDGE);
            }
        }
    }

    public void onAgeUnlocked(CraftingRecipes.Age age) {
        fired.add("event:age-" + age.name());
        // Only the latest age is kept. Two unlocks before the next poll produce a single line. A
        // null age throws on name().
        pendingAge = age;
    }
    public void onCooked() { fired.add(FIRST_COOK_ID); }
    private boolean wasFirstCookRecorded() { return fired.contains(FIRST_COOK_ID); }

    boolean wasWarchiefIronDelivered() { return fired.contains(WARCHIEF_IRON_DELIVERED_ID); }
    private static final String WARCHIEF_DROP_LINE_ID = "warchief-drop";

    private void registerLines() {
        add("first-dusk-no-fire", Priority.CRITICAL, true, 0, "Her first rule, underlined twice: kindling laid down, sticks stood over it, flint struck before the sun is gone.", m -> dayCount(m) == 0 && isDusk(m) && !anyLit(m));
        add("torch-not-hearth", Priority.CRITICAL, true, 0, "A torch shows you the ground. It does not hold them back - I learned which of those two keeps you alive on the wrong night. - M.", m -> {
            FireManager fm = m.getFireManager();
            return m.isNight()
                    && fm != null
                    && !fm.anyFireEverLit()
                    && m.getPlayer() != null
                    && fm.nearLitTorch(m.getPlayer().getPosition(), 8f);
        });
        // Speaks when the nearest hearth within 40 units has under 15% fuel at night. Not
        // once-only, so it can repeat every 180 seconds.
        add("low-fuel-night",   Priority.CRITICAL, false, 180, "It is going down and the sun is not coming up. Whatever you have on you, put it in. - M.", m -> m.isNight() && nearFuel(m, 40f) < 0.15f);
        add("fuel-low-first",   Priority.STORY,    true,  0,   "Wood is for starting a fire. The black stone is for keeping one - it drinks flame and holds it half the night. - M.", m -> lowestLitFuelFraction(m) < 0.25f);
        add("barehand-timber",  Priority.STORY,    true,  0,   "Bare hands lose to a tree. There are sticks and stones at your feet - an edge first, then the wood. - M.", m -> barehandTimberStrikes >= 2);
        add("barehand-rock",    Priority.STORY,    true,  0,   "Rock doesn't argue with hands. She shaped a pick at the bench first.", m -> barehandRockStrikes >= 3);
        add("wright-hint",      Priority.STORY,    true,  0,   "Her bench went home to its maker. The wright keeps a stead far out - walk the long trodden path until it ends, and ask him. - M.", m -> dayCount(m) >= 1 && !m.isWrightBenchGiven() && carried(m, "workbench") == 0 && m.getUnlockedAge() == CraftingRecipes.Age.WOOD_AGE);
        // The key name is resolved once, when the line is registered. Rebinding "Craft" afterwards
        // does not change the text.
        add("hands-can-craft",  Priority.STORY,    true,  0,   "What the ground gives, hands can work - press [" + GameSettings.keyName(GameSettings.get().key("Craft")) + "] and see what they remember of knapping and tinder.", m -> carried(m, "stick") + carried(m, "gravel") >= 3 && !m.isWrightBenchGiven() && m.getUnlockedAge() == CraftingRecipes.Age.WOOD_AGE);
        add("wright-slain",     Priority.STORY,    true,  0,   "The stead keeps its keeper's hours - whatever fell in that garden will be standing in it again by sunrise.", m -> wrightSlain);
        add("temple-hint",      Priority.STORY,    true,  0,   "Not every ruin out there is hers. Something older kept a roof, far past her last page - and what it kept under it is still there.", m -> dayCount(m) >= 8 && anyLit(m) && templeStillHolds());
        add("dusk-day-3",       Priority.STORY,    true,  0,   "Third night. They stand closer to the light than they did. Braver every dark. - M.", m -> dayCount(m) == 2 && isDusk(m));
        // Fires once hunger drops below half of its maximum.
        add("hunger-first",     Priority.STORY,    true,  0,   "Ate the boar raw my first week. Spent the second regretting it. Meat goes over the flame now, always. - M.", m -> m.getPlayer() != null && m.getPlayer().getHunger() < m.getPlayer().getMaxHunger() * 0.5f);
        add("first-copper",     Priority.STORY,    true,  0,   "The kiln fires brick and moulds. Ore wants the deeper stone belly beside it: a smelter, with a table under its tap. - M.", m -> m.getPlayer() != null && m.getPlayer().getInventory().countItem("copperOreBlock") > 0);
        add("oryx-hurt",        Priority.STORY,    true,  0,  "The oryx nearly opened me up. Two nights later its hide turned a goblin spear. If you can bring one down, wear it. - M.", m -> oryxHurtPlayer);
        add("wolves-near",      Priority.STORY,    true,  0,  "Wolves test the light before they test you. One alone is a scout. Count the eyes. - M.", m -> wolvesNear);
        add("first-coin",       Priority.STORY,    true,  0,   "An old coin, a flame milled on both faces. She kept every one. So did whoever minted them.", m -> m.getPlayer() != null && m.getPlayer().getPurse().count() > 0);
        add("ask-the-fire",     Priority.STORY,    true,  0,   "She wrote that she talked to the fire. Stand at a burning one with empty hands and it still answers - hers is the voice that comes back.", m -> dayCount(m) <= 2 && anyLit(m));

        add("first-cook",         Priority.STORY, true, 0, "Fire barely notices the meat - a moment of burning, and it feeds you a whole night instead of an hour. - M.", m -> wasFirstCookRecorded());
        // Rain has eaten more than two minutes from the nearest fire.
        add("fire-rain-drain",    Priority.STORY, true, 0, "Rain does not put a fire out. It eats it. Everything I built after that had a roof over the pit before it had walls. - M.", m -> {
            FireManager fm = m.getFireManager();
            return fm != null && fm.rainLostNearestSeconds() > 120f;
        });
        add("fire-burns-unwatched", Priority.STORY, true, 0, "It burns while you are down here. I came up to cold ash more than once and blamed the weather for it. - M.", m -> {
            // A lit hearth well above the player and a long way off.
            FireManager fm = m.getFireManager();
            if (fm == null || m.getPlayer() == null) return false;
            FireManager.NearestHearth h = fm.nearestLitHearth(m.getPlayer().getPosition());
            if (h == null) return false;
            // Both conditions must hold: the hearth is more than 15 units above the player and
            // more than 40 away.
            return h.centerY() - m.getPlayer().getPosition().y > 15f
                && h.distanceTo(m.getPlayer().getPosition()) > 40f;
        });
        // Raid night (every seventh) with the nearest fire's fuel running low.
        add("raid-eats-fuel",     Priority.STORY, true, 0, "They come for the fire, not for you. Every one that reaches it takes a night's wood out of the pile. - M.", m ->
            m.getWorldRules().raidsEnabled() && (m.getDayCount() + 1) % NightThreatCurve.RAID_INTERVAL == 0 && m.isNight() && nearFuel(m, 40f) < 0.6f);
        add("hearth-wider-ring",  Priority.STORY, true, 0, "That iron will carry a hearth, and a hearth throws its ring wider than any campfire I ever managed to build. - M.", m -> wasWarchiefIronDelivered());
        // Fires on the first beam, brace, slat course or thatch course carried.
        add("frame-first",        Priority.STORY, true, 0, "A pole is three things depending which way you set it. Turn it before you set it - press [" + GameSettings.keyName(GameSettings.get().key("Rotate")) + "]. - M.",
            m -> carried(m, "timberBeam") > 0 || carried(m, "timberBrace") > 0
              || carried(m, "slatCourse") > 0 || carried(m, "thatchCourse") > 0);
        add("brace-first",        Priority.STORY, true, 0, "A beam wants a leg under its shoulder, or the roof it carries comes down with it. A brace is a post that leans on purpose. - M.", m ->
            carried(m, "timberBrace") > 0);
        add("straw-sheds", Priority.STORY, true, 0, "Steep, straw sheds it. Flat, it drinks. Lay each course on the one below and walk up as you go. - M.", m ->
            carried(m, "thatch") > 0 || carried(m, "thatchCourse") > 0);
        // A wooden pick carried alongside a stone or copper one.
        add("old-pick-is-fuel",    Priority.STORY, true, 0, "The old pick is still wood. When the pile runs thin, the tool you replaced burns as well as the branch did. - M.", m ->
            m.getPlayer() != null
            && carried(m, "woodenPickaxe") > 0
            && (carried(m, "stonePickaxe") > 0 || carried(m, "copperPickaxe") > 0));
        // Not once-only, so each unlock can speak. If an age unlocks within the 30-second
        // cooldown, pendingAge waits until the cooldown has run out.
        add("age-unlocked",       Priority.STORY, false, 30, "The bench takes a different edge now. Whatever you could not shape yesterday, try it again. - M.", m -> {
            if (pendingAge == null) return false;
            pendingAge = null;
            return true;
        });
        // Dusk of the first hard-frost night in autumn.
        add("first-frost", Priority.STORY, true, 0, "Felt the cold change its mind at dusk - not weather now, a decision. The ground shuts like a door tonight, and what is not gathered stays out. - M.", m -> {
            mygame.environment.WeatherManager wm = m.getWeatherManager();
            return wm != null && isDusk(m)
                && wm.isHardFrostNight(m.getDayCount())
                && m.getSeason()
                    == mygame.environment.SeasonCurve.Season.AUTUMN;
        });
        // Dusk on the last day of a season.
        add("season-turn", Priority.STORY, false, 900, "The year turns tonight. I always felt it in the wind a day before I saw it in the sky - each turning asks the ground a different question. - M.", m ->
            isDusk(m) && mygame.environment.SeasonCurve.isLastDayOfSeason(m.getDayCount()));
        // A spring day whose cold has dropped well below the frost threshold.
        add("thaw", Priority.STORY, true, 0, "The ground gave under my heel this morning where it had rung like stone all the dark months. The far side of the year begins here. - M.", m -> {
            mygame.environment.WeatherManager wm = m.getWeatherManager();
            // Holds on a spring daytime when cold sits at least 0.15 below spring's frost
            // threshold.
            return wm != null
                && m.getSeason() == mygame.environment.SeasonCurve.Season.SPRING
                && wm.coldAt(m.getAbsoluteGameSeconds())
                    <= mygame.environment.SeasonCurve.frostThreshold(
                        mygame.environment.SeasonCurve.Season.SPRING) - 0.15
                && !m.isNight();
        });
        // Critical, so it is shown even while the HUD is busy. It may repeat every 300 seconds on
        // a blood-moon dusk.
        add("blood-moon-dusk", Priority.CRITICAL, false, 300, "The moon comes up wrong tonight - red as a banked coal. Twice as many came the last time it did. Bank the fire high. - M.", m -> m.isBloodMoonNight() && isDusk(m));
        add("blood-moon-first",   Priority.STORY, true, 0, "I counted them out of habit and lost count. On a red night the dark is simply fuller. Stay inside the light and let them wear themselves out on it. - M.", m -> m.isBloodMoon());
        // Dusk before the first raid night, when raids are enabled.
        add("dusk-day-6",       Priority.CRITICAL, true,  0, "Seventh night. Drums first, then the big one. They come for the fire, not for you. Stack fuel until the pile embarrasses you. - M.", m -> m.getWorldRules().raidsEnabled() && dayCount(m) == 5 && isDusk(m));
        // Names the warchief's iron once it has been delivered.
        add(WARCHIEF_DROP_LINE_ID, Priority.STORY, true, 0, "No ordinary metal. Whoever fired it knew more than stone. Take it to the bench. - M.", m -> wasWarchiefIronDelivered());

        // --- Critical: silence (every fire out at night after one was lit) --
        add("fire-died-night",  Priority.CRITICAL, false, 120, "- the second time it guttered, I swear I could hear -", m -> silenceActive(m));
    }

    private void add(String id, Priority priority, boolean onceOnly,
                     float cooldown, String text, Predicate<Main> trigger) {
        lines.put(id, new LoreLine(id, priority, text, onceOnly, cooldown, trigger));
    }

    // ---- Condition helpers (all read-only) --------------------------------

    private static int dayCount(Main m) { return m.getDayCount(); }

    private static boolean isDusk(Main m) {
        // The fraction is warped by season, so dusk falls at a different raw time of day as the
        // seasons change.
        float f = mygame.environment.SeasonCurve.warp(
            m.getSeason(), m.getDayFraction());
        // Dusk is the warped day fraction in [0.5, 0.75). For example, 0.6 counts as dusk and 0.75
        // does not.
        return f >= 0.5f && f < 0.75f;
    }

    private static boolean anyLit(Main m) {
        FireManager fm = m.getFireManager();
        return fm != null && fm.anyHearthLit();
    }

    private static int carried(Main m, String itemName) {
        // Gives 0 without a player. The inventory itself is not null-checked.
        return m.getPlayer() == null ? 0
            : m.getPlayer().getInventory().countItem(itemName);
    }

    private static float nearFuel(Main m, float maxDist) {
        FireManager fm = m.getFireManager();
        // Without a fire manager or player this reports full fuel (1), so the low-fuel triggers
        // stay quiet.
        return fm == null || m.getPlayer() == null ? 1f
            : fm.nearestHearthFuelFraction(m.getPlayer().getPosition(), maxDist);
    }

    private static float lowestLitFuelFraction(Main m) {
        FireManager fm = m.getFireManager();
        // Reports full fuel (1) without a fire manager, which keeps "fuel-low-first" from firing.
        return fm == null ? 1f : fm.lowestLitFuelFraction();
    }

    private boolean silenceActive(Main m) {
        FireManager fm = m.getFireManager();
        // Requires a fire to have been lit at some point, so the first night before any fire is
        // not treated as silence.
        return fm != null
            && fm.anyFireEverLit()
            && !fm.anyHearthLit()
            && m.isNight();
    }

    // ---- Game loop --------------------------------------------------------

    public void update(float tpf, boolean suppressed) {
        hud.update(tpf, suppressed);

        sinceLastShown += tpf;
        for (LoreLine line : lines.values()) {
            // cooldownLeft may fall below zero. Only a positive value blocks a line.
            if (line.cooldownLeft > 0) line.cooldownLeft -= tpf;
        }

        pollTimer += tpf;
        // While suppressed, pollTimer keeps growing past the interval, so the first unsuppressed
        // frame polls at once. Cooldowns above keep running through suppression as well.
        if (pollTimer < POLL_INTERVAL || suppressed) return;
        // Reset to zero rather than reduced by the interval, so any overshoot is dropped and polls
        // stay at least a second apart.
        pollTimer = 0.0f;

        boolean silenced = silenceActive(main);
        // Compared against the previous poll so the sticky line is cleared once, when silence
        // begins, rather than on every poll while it lasts.
        if (silenced && !wasSilenced) {
            // The fire just went out: clear any sticky line on the HUD.
            hud.clearSticky();
        }
        wasSilenced = silenced;

        // Lines are tried in registration order and at most one is spoken per poll, so a line
        // registered earlier wins over a later one whose trigger also holds on the same poll.
        for (LoreLine line : lines.values()) {
            if (line.onceOnly && fired.contains(line.id)) continue;
            if (line.cooldownLeft > 0) continue;
            // During silence every other line is held back, critical ones included, until a
            // campfire is lit again.
            if (silenced && !"fire-died-night".equals(line.id)) continue;
            boolean critical = line.priority == Priority.CRITICAL;
            // Non-critical lines are skipped while the HUD is busy or the
            // global cooldown has not yet run out.
            if (!critical
                && (!hud.acceptsNewLine() || sinceLastShown < GLOBAL_COOLDOWN)) {
                continue;
            }
            // The trigger runs only after every other check has passed. This matters because the
            // "age-unlocked" trigger clears pendingAge as a side effect. Testing it earlier would
            // consume the pending age without speaking.
            if (!line.trigger.test(main)) continue;

            speak(line.text, critical);
            line.cooldownLeft = line.cooldownSeconds;
            if (line.onceOnly) fired.add(line.id);
            return;
        }
    }

    /** Behaviour-driven hints, spoken directly when the player does something
     *  rather than through the polled triggers. */
    public void speakDousedFireHint() {
        speak("Cold ash will not take a log. Dry tinder first - sticks and wool, bound tight. - M.", true);
    }

    public void speakGroundFrozenHint() {
        speak("The ground is shut. It rang under my hoe like stone until the thaw let it breathe again - wait for softer weather. - M.", true);
    }

    public void speakTroddenGroundHint() {
        speak("Walked ground is packed too hard for a seed bed. Break fresh soil beside the path - the path took too long to make. - M.", true);
    }

    /** Spoken once, the first time a firelay is built. */
    public void speakFirelayBuiltHint() {
        // add() returns false when the key is already present, so this speaks once. The key goes
        // into fired and travels with getFiredIds and restoreFiredIds.
        if (!fired.add("event:firelay-first")) return;
        speak("Tinder down first, and leave air underneath. A fire packed tight only smoulders and sulks. - M.", true);
    }

    /** The firelay has enough wood and wants a spark. */
    public void speakFirelayReadyHint() {
        speak("That is enough wood. It wants a spark now, not another stick - strike it with flint. - M.", true);
    }

    /** Sticks laid on a pile that has no tinder yet. */
    public void speakFirelayTinderFirstHint() {
        speak("Sticks have nothing to stand over yet. Tinder first - three bundles, then the wood leans on them. - M.", true);
    }

    /** Tinder is down, but the pile still wants sticks. */
    public void speakFirelayWantsSticksHint() {
        speak("The tinder is down. Now the sticks - stand them over it, leaning together, like hands warming. - M.", true);
    }

    /** The pile holds too little to catch a spark. */
    public void speakFirelayTooThinHint() {
        speak("There is not enough there to catch. Three of tinder, six of stick - then it will take a spark. - M.", true);
    }

    public void speakStrikeTooWetHint() {
        speak("Wet wood and open sky. Get a roof over it, or get it dry - sparks will not argue with weather. - M.", true);
    }

    /** The player tried to eat while already fed. */
    public void speakAlreadyFedHint() {
        speak("You are fed. Put it away - it will be worth more to you hungry than it is now. - M.", true);
    }

    /** Shearing an animal whose fleece has not grown yet. */
    public void speakFleeceNotGrownHint() {
        speak("She has nothing on her yet. A fleece is a year's growing - shear the flock once and you have had it. - M.", true);
    }

    /** Spoken once, the first time a pen takes an animal. */
    public void speakPenFirstEnrolHint() {
        // Same once-only pattern through fired as the first firelay.
        if (!fired.add("event:pen-first-enrol")) return;
        speak("They will not stay for kindness. They stay for the trough - keep it full and they will keep themselves. - M.", true);
    }

    /** The pen's feed will not last the winter. */
    public void speakPenWinterShortHint() {
        speak("Count the trough against the winter, not against today. What you have will not reach the thaw - cut more, or cull. - M.", true);
    }

    /** Spoken once, at the first birth in a pen. */
    public void speakPenBirthHint() {
        // Same once-only pattern through fired as the first firelay.
        if (!fired.add("event:pen-first-birth")) return;
        speak("Young, after that. I did not think the fold would see the spring either - and here it is, doubled. - M.", true);
    }

    /** A well dug where there is no water to draw. Repeatable. */
    public void speakDryWellHint() {
        speak("A well is only a hole unless there is water under it. Sink it near the shore - the channels will carry it inland. - M.", true);
    }

    /** Speaks a rack's notice through the world-notice path. */
    public void speakRackNotice(String text) {
        speakWorldNotice(text);
    }

    /** Speaks a world-produced notice in her voice; null or empty text is ignored. */
    public void speakWorldNotice(String text) {
        if (text == null || text.isEmpty()) return;
        speak(text, true);
    }

    /** Speaks the next stage-appropriate direction, if there is one. */
    public void speakProgressGuidance() {
        String text = progressGuidanceText();
        // The guidance text may be null when no direction applies, and then nothing is spoken.
        if (text != null) speak(text, true);
    }

    private String progressGuidanceText() {
        if (main.getPlayer() == null) return null;
        mygame.trials.TrialsProgress trials = main.getTrialsProgress();
        // The edge counts as learned from either the delivery event or a completed FIRST_EDGE
        // trial. A save holding only one of the two still advances.
        boolean learnedEdge = fired.contains(FIRST_EDGE_ID)
            || (trials != null && trials.isComplete(
                mygame.trials.TrialsProgress.Trial.FIRST_EDGE));
        boolean lastPageRead = main.getNoteRegistry() != null
            && main.getNoteRegistry().isRead("last-camp");
        return ProgressionGuidance.next(
            main.getUnlockedAge(), learnedEdge, main.isWrightBenchGiven(),
            lastPageRead).text();
    }

    private void speak(String text, boolean critical) {
        hud.speak(text, EmberScroll.Kind.WRITING, critical);
        // Every speak resets the global throttle, including direct hints. A hint therefore holds
        // back non-critical polled lines for another 45 seconds.
        sinceLastShown = 0.0f;
    }

    // ---- Read-back -----------------------------------------------------

    /** Everything she has said, for the journal's read-back. */
    public EmberLog emberLog() { return log; }

    /** Records a line in the log, stamped with the current day (-1 without a game). */
    public void recordEmberLine(String text, boolean critical) {
        // Day -1 marks an entry recorded without a game, the same stamp used for lines rebuilt
        // from fired.
        log.record(text, main == null ? -1 : main.getDayCount(), critical);
    }

    public java.util.List<String> getFiredIds() {
        // A copy, so callers cannot change fired. Its order follows the HashSet and is not stable.
        return new java.util.ArrayList<>(fired);
    }

    /** Claims a one-shot lore/loot key. Returns true only for the first
     *  claim of a non-null id. */
    public boolean claimOnce(String id) {
        // Null never claims. Only the first non-null claim of an id returns true.
        return id != null && fired.add(id);
    }

    /** Whether the once-only event has occurred, without consuming its claim. */
    public boolean wasClaimed(String id) {
        return id != null && fired.contains(id);
    }

    // ---- Persistence ---------------------------------------------------

    public java.util.List<EmberLog.Entry> exportEmberLog() { return log.export(); }
    /**
     * The read count is derived as total minus unread. For example, 10 entries with 3 unread gives
     * 7.
     */
    public int emberLogReadCount() { return log.size() - log.unreadCount(); }

    public void restoreEmberLog(java.util.List<EmberLog.Entry> rows, int readCount) {
        // A non-empty saved log is used as it is. Otherwise fired lines are re-recorded in
        // registration order with day -1, and direct hints cannot be rebuilt because they have no
        // line entry.
        if (rows != null && !rows.isEmpty()) {
            log.restore(rows);
        } else {
            // No saved log: rebuild it from the fired lines, without their days.
            for (LoreLine line : lines.values()) {
                if (fired.contains(line.id)) {
                    log.record(line.text, -1, line.priority == Priority.CRITICAL);
                }
            }
        }
        // The read count applies to either path, so a log rebuilt this way still has its read
        // marks restored.
        log.restoreUnread(readCount);
    }

    public void restoreFiredIds(java.util.List<String> ids) {
        // Saved ids are added to whatever is already in fired, not put in its place. They must be
        // in before the two warchief checks below, which read them.
        if (ids != null) {
            fired.addAll(ids);
        }
        // Warchief iron already carried counts as delivered.
        if (!wasWarchiefIronDelivered() && main != null && main.getPlayer() != null
                && main.getPlayer().getInventory().countItem("warchiefIron") > 0) {
            fired.add(WARCHIEF_IRON_DELIVERED_ID);
        }
        // Iron still pending as loot has not been delivered, so the
        // warchief line may fire again once it is.
        if (!wasWarchiefIronDelivered() && main != null
                && main.exportPendingLootIds().contains("warchiefIron")) {
            fired.remove(WARCHIEF_DROP_LINE_ID);
        }
    }
}
