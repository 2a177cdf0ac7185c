/*
 * Plays five streamed, non-positional music tracks one after another and wraps back to the first.
 * A control attached to this node runs each frame, advances the shared elapsed time and current
 * index, and sets the playing track's volume from the music setting and a fade envelope.
 */
package mygame.audio;

import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;

import mygame.settings.GameSettings;

public final class OrchestralScore extends Node {

    private static final String[] PATHS = {
        "Sound/background.ogg",
        "Sound/score060/embers-on-the-water.ogg",
        "Sound/GypsumPrison.ogg",
        "Sound/score060/the-far-shrine.ogg",
        "Sound/score060/a-camp-beneath-the-stars.ogg"
    };

    private final AudioNode[] tracks = new AudioNode[PATHS.length];
    private final float[] duration = new float[PATHS.length];
    private int current;
    private float elapsed;

    public OrchestralScore(AssetManager assets) {
        super("GameMusic");
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new AudioNode(assets, PATHS[i], AudioData.DataType.Stream);
            duration[i] = tracks[i].getAudioData().getDuration();
            tracks[i].setPositional(false);
            tracks[i].setLooping(false);
            // Tracks start silent, so the first frame's volume comes from the fade-in rather than
            // a full-level burst.
            tracks[i].setVolume(0f);
            attachChild(tracks[i]);
        }
        // Only the first track is started here; the rest are started by the control when the one
        // before it reaches its stored duration.
        tracks[0].play();
        addControl(new AbstractControl() {
            @Override protected void controlUpdate(float dt) {
                elapsed += dt;
                // Fade in over 3 s and out over the last 4 s of each track.
                float fadeIn = Math.min(1f, elapsed / 3f);
                // For a 120 s track, elapsed 1.5 gives fadeIn 0.5, and elapsed 118 gives fadeOut
                // 0.5; the quieter of the two wins.
                float fadeOut = Math.min(1f, (duration[current] - elapsed) / 4f);
                float presentation = Math.min(fadeIn, fadeOut);
                // The settings are read every frame, so a change to the music volume takes effect
                // immediately; the max(0) clamps the negative fadeOut that appears once elapsed
                // passes the duration.
                tracks[current].setVolume(
                        AudioMix.musicGain(GameSettings.get().musicVolume)
                                * Math.max(0f, presentation));
                if (elapsed >= duration[current]) {
                    tracks[current].stop();
                    // The modulo wraps the index, so after the last track the cycle restarts at
                    // index 0.
                    current = (current + 1) % tracks.length;
                    elapsed = 0f;
                    tracks[current].play();
                }
            }
            @Override protected void controlRender(RenderManager r, ViewPort v) {}
        });
    }

    /**
     * Stops every track, but it does not detach the control or reset current or elapsed.
     */
    public void stop() {
        for (AudioNode track : tracks) {
            track.stop();
        }
    }
}
