/*
 * Runs a full-screen black overlay on a timer: 0.8 s fade in, 0.4 s fully black, 0.8 s fade out,
 * 2.0 s in all. The caller must call update every frame until it returns false; morning runs once,
 * on the first update at which the elapsed time reaches 0.8 s.
 */
package mygame.ui;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;

import mygame.Main;

/**
 * Brief full-screen overlay: fade to black, run the morning callback once
 * while black, then fade back out.
 */
public final class SleepFade {

    private static final float FADE_IN = 0.8f;
    private static final float BLACK = 0.4f;
    private static final float FADE_OUT = 0.8f;

    private final Main app;
    private final Geometry shade;
    private final Runnable morning;
    private float age;
    private boolean advanced;

    public SleepFade(Main app, Runnable morning) {
        this.app = app;
        this.morning = morning;
        shade = UiStyle.solidQuad(app.getAssetManager(), new ColorRGBA(0, 0, 0, 0), "Sleeping");
        // At z 900 the overlay draws over the other GUI elements.
        shade.setLocalTranslation(0, 0, 900);
        app.getGuiNode().attachChild(shade);
    }

    public boolean update(float tpf) {
        // Negative frame times are ignored, so age never decreases.
        age += Math.max(0f, tpf);
        if (!advanced && age >= FADE_IN) {
            advanced = true;
            morning.run();
        }
        // Example: at age 1.6 the fade-out gives 1 - (1.6 - 1.2) / 0.8 = 0.5 alpha.
        float alpha = age < FADE_IN ? age / FADE_IN
                : (age < FADE_IN + BLACK ? 1f
                : Math.max(0f, 1f - ((age - (FADE_IN + BLACK)) / FADE_OUT)));
        // The quad is rescaled every frame, so it follows the window size.
        shade.setLocalScale(app.getCamera().getWidth(), app.getCamera().getHeight(), 1f);
        shade.getMaterial().setColor("Color", new ColorRGBA(0, 0, 0, alpha));
        // After 2.0 s the overlay removes itself and returns false.
        if (age < FADE_IN + BLACK + FADE_OUT) return true;
        close();
        return false;
    }

    public void close() {
        shade.removeFromParent();
    }
}
