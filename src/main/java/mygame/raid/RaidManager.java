package mygame.raid;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;

import java.util.Objects;

import mygame.Main;
import mygame.creatures.CreatureManager;
import mygame.fire.FireManager;
import mygame.settings.GameSettings;
import mygame.settings.WorldRules;

/**
 * Runs one Seventh-Night raid per week. The raid is anchored to a lit hearth and picks a
 * replacement hearth when that one is no longer lit.
 */
public class RaidManager {
    private final Main main;
    private final CreatureManager creatures;

    private boolean triggeredTonight = false;
    /**
     * -1 means no raid is running; a raid sets it to the day it started.
     */
    private int activeRaidDay = -1;
    /**
     * -1 means no day is suppressed.
     */
    private int suppressedDay = -1;
    private FireManager.HearthKey primaryHearthKey;
    private FireManager.HearthTarget primaryHearth;
    private AudioNode drums;
    private float drumBase = 0f;

    public RaidManager(Main main, CreatureManager creatures) {
        this.main = main;
        this.creatures = creatures;
    }

    /** Reapplies the SFX volume to the drums, keeping their per-week base loudness. */
    public void applySfxVolume(float sfxVolume) {
        if (drums != null) drums.setVolume(drumBase * sfxVolume);
    }

    private void stopDrums() {
        if (drums != null && drums.getStatus() == AudioSource.Status.Playing) drums.stop();
    }

    public void shutdown() {
        stopDrums();
        primaryHearthKey = null;
        primaryHearth = null;
        activeRaidDay = -1;
        creatures.setRaidHearthTarget(null);
    }

    public void update(float tpf) {
        // With raids disabled, cancel any active raid and start nothing.
        if (!main.getWorldRules().raidsEnabled()) {
            applyWorldRules();
            return;
        }
        if (!main.isNight()) {
            // Clears the creature target only when there was raid state, rather than on every
            // daytime frame.
            boolean hadRaidState = triggeredTonight
                    || primaryHearthKey != null || primaryHearth != null;
            // At dawn an attempt counts as finished only if a raid actually started that night.
            if (triggeredTonight && activeRaidDay >= 0 && main.getTrialsProgress() != null) {
                main.getTrialsProgress().finishSeventhNightAttempt(activeRaidDay);
            }
            triggeredTonight = false;
            activeRaidDay = -1;
            primaryHearthKey = null;
            primaryHearth = null;
            if (hadRaidState) creatures.setRaidHearthTarget(null);
            stopDrums();
            return;
        }
        int day = main.getDayCount();

        // triggeredTonight stays true all night, even after the raiders are gone, so a raid starts
        // at most once per night.
        if (!triggeredTonight && raidMayStart(day, main.getWorldRules(), suppressedDay)) {
            triggeredTonight = true;
            activeRaidDay = day;
            if (main.getTrialsProgress() != null) main.getTrialsProgress().beginSeventhNightAttempt(day);
            // Day 6 is week 1 and day 13 is week 2.
            int week = (day + 1) / 7;
            // Picks the hearth before spawning so the raiders get it as their target. It is null
            // if no hearth is lit.
            refreshPrimaryHearth();
            creatures.spawnRaid(week, primaryHearth);

            // The drum node is created once and reused on later raid nights.
            if (drums == null) {
                drums = new AudioNode(main.getAssetManager(), "Sound/sfx/drums.wav", AudioData.DataType.Buffer);
                drums.setLooping(true); drums.setPositional(false);
            }
            // Week 1 gives 0.55 and week 2 gives 0.70. From week 4 on it is capped at 1.0.
            drumBase = Math.min(1.0f, 0.4f + 0.15f * week);
            drums.setVolume(drumBase
                    * GameSettings.get().sfxVolume);
            drums.play();
        }

        if (triggeredTonight) {
            // With no raiders left the hearth is released and the drums stop, but the night stays
            // marked as triggered.
            if (!creatures.hasActiveRaiders()) {
                primaryHearthKey = null; primaryHearth = null;
                stopDrums();
            } else {
                refreshPrimaryHearth();
            }
        }
    }

    public void applyWorldRules() {
        if (main.getWorldRules().raidsEnabled()) return;
        // Remember tonight's raid day so re-enabling raids does not restart it before the next raid night.
        int day = main.getDayCount();
        // Suppresses only a raid day while it is night, so later raid days still start normally.
        if (main.isNight() && isRaidDay(day)) suppressedDay = day;
        // A cancelled raid does not count as a finished attempt.
        if (main.getTrialsProgress() != null) {
            main.getTrialsProgress().cancelSeventhNightAttempt();
        }
        creatures.clearRaidCohort();
        triggeredTonight = false;
        activeRaidDay = -1;
        primaryHearthKey = null;
        primaryHearth = null;
        stopDrums();
    }

    /** A raid may start on every seventh day (days 6, 13, ...) unless raids are off or that day was suppressed. */
    static boolean raidMayStart(int day, WorldRules rules, int suppressedDay) {
        return rules.raidsEnabled() && isRaidDay(day) && day != suppressedDay;
    }

    private static boolean isRaidDay(int day) {
        // Adding 1 as a long avoids overflow near Integer.MAX_VALUE. Day 6 gives 7 % 7 == 0.
        return day >= 0 && (day + 1L) % 7L == 0L;
    }

    public int getSuppressedDay() { return suppressedDay; }

    public void restoreSuppressedDay(int day) {
        // A day that is not a raid day is stored as -1, so it cannot suppress anything.
        suppressedDay = isRaidDay(day) ? day : -1;
    }

    private void refreshPrimaryHearth() {
        FireManager fires = main.getFireManager();
        // Keep the current hearth while it stays lit; otherwise pick the primary lit hearth for the player's position.
        FireManager.HearthTarget next = fires != null && primaryHearthKey != null
                ? fires.litHearth(primaryHearthKey) : null;
        if (next == null && fires != null) {
            next = fires.primaryLitHearth(main.getPlayer() != null ? main.getPlayer().getPosition() : null);
        }
        FireManager.HearthKey nextKey = next != null ? next.key() : null;
        // Creatures are told only when the hearth key changes, not on every refresh.
        if (!Objects.equals(primaryHearthKey, nextKey)) {
            primaryHearthKey = nextKey;
            creatures.setRaidHearthTarget(nextKey);
        }
        primaryHearth = next;
    }

    public boolean isRaidActive() {
        // A raid counts as active only while it has started tonight and raiders remain.
        return triggeredTonight && creatures.hasActiveRaiders();
    }

    public FireManager.HearthTarget getPrimaryHearth() {
        return primaryHearth;
    }
}
