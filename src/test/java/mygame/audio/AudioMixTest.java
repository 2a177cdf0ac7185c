/*
 * Checks that AudioMix.musicGain is exactly 0 at 0 and 1 at 1, and that the samples at 0.3 and 0.7
 * lie strictly between and rise.
 */
package mygame.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AudioMixTest {
    @Test
    void musicGainIsSilentAtZeroFullAtOneAndRisesBetween() {
        assertEquals(0f, AudioMix.musicGain(0f));
        assertEquals(1f, AudioMix.musicGain(1f));
        float low = AudioMix.musicGain(0.3f), high = AudioMix.musicGain(0.7f);
        assertTrue(0f < low && low < high && high < 1f, low + " / " + high);
    }
}
