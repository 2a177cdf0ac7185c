package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.Vector3f;

/** Tougher, faster goblin variant spawned as a boss add. */
public class FortGoblin extends Goblin {
    public FortGoblin(SimpleApplication app, Vector3f spawnLocation) {
        super(app, spawnLocation);
        height = 1.6f;
        markBossAdd();
        // movementSpeed is assigned after scaleStats, so it stays 3.8 whatever scaleStats does.
        scaleStats(1.5f);
        movementSpeed = 3.8f;
    }

    @Override
    protected String modelAssetPath() {
        return "Models/fortgoblin.glb";
    }

    /** Not deterred by fire. */
    @Override
    protected boolean fearsFire() {
        return false;
    }
}
