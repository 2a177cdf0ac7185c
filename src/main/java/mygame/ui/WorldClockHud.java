/*
 * Top-right HUD panel showing day, clock time and season from the day/night cycle. It is built and
 * attached hidden, and becomes visible only after the first update with a non-null cycle. Every
 * update rebuilds both strings, calls setText only when a string changed, then resizes the panel
 * to the wider line and re-anchors it to the camera's current right and top edges.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.environment.DayNightCycleManager;
import mygame.environment.SeasonCurve;

public final class WorldClockHud {
    /**
     * Panel bottom sits this far below the screen top; with its 52 px height, its top lands 12 px
     * below.
     */
    public static final float CLEARANCE = 64f;
    private final Camera camera;
    private final Node root = new Node("WorldClockHud");
    private final Geometry background;
    private final BitmapText clock;
    private final BitmapText season;
    /**
     * Last strings sent to the labels, letting update skip unchanged setText calls.
     */
    private String shownClock = "";
    private String shownSeason = "";

    public WorldClockHud(Node gui, AssetManager assets, Camera camera) {
        this.camera = camera;
        background = UiStyle.solidQuad(assets, new ColorRGBA(0.055f, 0.065f, 0.065f, 0.82f), "ClockPanel");
        clock = UiStyle.text(assets, "", UiStyle.TEXT, 16f);
        season = UiStyle.text(assets, "", UiStyle.ACCENT, 13f);
        root.attachChild(background);
        root.attachChild(clock);
        root.attachChild(season);
        root.setLocalTranslation(0, 0, 300f);
        root.setCullHint(Spatial.CullHint.Always);
        gui.attachChild(root);
    }

    public void update(DayNightCycleManager cycle) {
        // A null cycle leaves the panel as it was, hidden if never updated.
        if (cycle == null) return;
        // Day count is shown one-based: count 0 displays "Day 1".
        String clockText = "Day " + (cycle.getDayCount() + 1) + "  |  " + cycle.getClockTime();
        String seasonText = seasonLabel(cycle.getDayCount());
        if (cycle.isBloodMoon()) seasonText += "  |  Blood Moon";

        if (!clockText.equals(shownClock)) {
            clock.setText(clockText);
            shownClock = clockText;
        }
        if (!seasonText.equals(shownSeason)) {
            season.setText(seasonText);
            shownSeason = seasonText;
        }

        // Minimum 190, otherwise the wider line plus 12 px padding on each side.
        float width = Math.max(190f, Math.max(clock.getLineWidth(), season.getLineWidth()) + 24f);
        // Recomputed on every call from the camera size, so the panel follows window resizes, 14
        // px from the right edge.
        float x = camera.getWidth() - width - 14f;
        float y = camera.getHeight() - CLEARANCE;
        background.setLocalTranslation(x, y, 0);
        background.setLocalScale(width, 52f, 1);
        clock.setLocalTranslation(x + 12f, y + 43f, 1);
        season.setLocalTranslation(x + 12f, y + 22f, 1);
        root.setCullHint(Spatial.CullHint.Never);
    }

    public static String seasonLabel(int day) {
        // Day within the season is shown one-based against a fixed "/9".
        return SeasonCurve.displayName(SeasonCurve.seasonOf(day)) + "  " + (SeasonCurve.dayOfSeason(day) + 1) + "/9";
    }
}
