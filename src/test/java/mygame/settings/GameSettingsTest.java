/*
 * Binding Jump to W, which Forward held by default, gives Forward Jump's old Space key.
 */
package mygame.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jme3.input.KeyInput;
import org.junit.jupiter.api.Test;

class GameSettingsTest {
    @Test
    void bindingAKeyThatIsTakenSwapsTheTwoActions() {
        GameSettings settings = new GameSettings();
        // Defaults first, so the swap starts from known bindings.
        settings.resetToDefaults();
        settings.bind("Jump", KeyInput.KEY_W);
        assertEquals(KeyInput.KEY_W, settings.key("Jump"));
        assertEquals(KeyInput.KEY_SPACE, settings.key("Forward"));
    }
}
