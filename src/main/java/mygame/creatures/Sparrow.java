package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.items.Item;
import mygame.items.Items;

/**
 * A small ground bird. Walks on the ground and takes off when the player
 * comes close ({@link Bird}); drops a <b>feather</b> and <b>raw fowl</b>.
 */
public class Sparrow extends Bird {

    public Sparrow(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 2f;
        this.health = this.maxHealth;
        this.movementSpeed = 1.3f;       // slow on the ground
        this.flightSpeed = 9.0f;         // quick in the air
        this.climbSpeed = 7.0f;
        // At 4.2 units it takes off well before the player reaches melee range. Its ground speed
        // is slow and its flight is fast.
        setFlushDistance(4.2f);          // takes wing before you're close
        this.radius = 0.16f;
        this.height = 0.16f;
        createModel("Models/sparrow.glb", 0.28f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.RAW_FOWL, Items.FEATHER);
    }
}
