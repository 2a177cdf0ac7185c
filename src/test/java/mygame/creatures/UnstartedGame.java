/*
 * A Main subclass that is built but never started, for the creature tests. It makes its own asset
 * manager, records sound names instead of playing them, and returns whatever player a test
 * assigns.
 */
package mygame.creatures;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.Player;

/** A game that is never started: assets load from the classpath, sounds are only recorded. */
class UnstartedGame extends Main {
    final List<String> sounds = new ArrayList<>();
    Player player;

    UnstartedGame() {
        // Main's startup never runs, so the asset manager must be set here before creatures load
        // assets.
        assetManager = new DesktopAssetManager(true);
    }

    @Override
    public void playSfx(String name, Vector3f pos, float volume) {
        sounds.add(name);
    }

    @Override
    public Player getPlayer() {
        return player;
    }
}
