/*
 * Crow bird with five health, fast flight and climb speeds, a flush distance of 3 and a small
 * body; it loads its model a quarter turn around Y and drops raw fowl plus three feathers.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.items.Item;
import mygame.items.Items;

public class Crow extends Bird {

    public Crow(SimpleApplication app, Vector3f spawnLocation) {
        super(app, spawnLocation);

        this.maxHealth = 5.0f;
        this.health = 5.0f;
        this.movementSpeed = 1.0f;
        this.flightSpeed = 6.5f;
        this.climbSpeed = 5.0f;
        this.setFlushDistance(3.0f);
        this.radius = 0.22f;
        this.height = 0.4f;

        createModel("Models/crow.glb", 0.36f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    @Override
    protected List<Item> dropLoot() {
        // List.of returns a fixed list, and the three FEATHER entries give three separate drops.
        return List.of(Items.RAW_FOWL, Items.FEATHER, Items.FEATHER, Items.FEATHER);
    }
}
