/*
 * Holds a single static helper, and the private constructor stops anyone making an instance.
 */
package mygame.audio;

/**
 * Maps the volume settings onto AudioNode volumes.
 */
public final class AudioMix {

    private AudioMix() {}

    /**
     * AudioNode volume for the music setting (0..1). Loudness is heard roughly on a square law,
     * so the setting is squared: 0 is silent, 1 is full volume, and 0.5 plays at a quarter.
     */
    public static float musicGain(float setting) {
        // The setting is not clamped, so 2 gives 4, and -0.5 gives 0.25 because squaring drops the
        // sign.
        return setting * setting;
    }
}
