/*
 * Tiny timid prey with 3 health that leaps ledges, tramples nothing, uses a small scaled model and
 * drops one bone.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import java.util.List;

import mygame.items.Item;
import mygame.items.Items;

/** Smallest timid ambient prey. */
public class Rabbit extends Creature {

    @Override
    protected boolean canLeapLedges() {
        return true;
    }

    public Rabbit(SimpleApplication app, Vector3f spawnPos) {
        super(app, spawnPos);
        // Zero trample weight, like the lynx, for its light body.
        this.trampleWeight = 0f;
        this.maxHealth = 3.0f;
        this.health = 3.0f;
        this.movementSpeed = 1.6f;
        this.radius = 0.22f;
        this.height = 0.45f;
        createModel("Models/rabbit.glb", 0.30f, new Vector3f(0, -FastMath.HALF_PI, 0));
    }

    @Override protected void updateModelPosition() { if (model != null) model.setLocalTranslation(position); }

    @Override
    protected List<Item> dropLoot() {
        return List.of(Items.BONE);
    }
}
