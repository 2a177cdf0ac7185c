/*
 * Defines a slow, hostile melee creature that loads a scaled glb model. If loading throws, it
 * builds a dark-gray cube instead. It drops one coin and names STALKER as the cause when it hurts
 * the player.
 */
package mygame.creatures;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.List;

import mygame.Player;
import mygame.items.Item;
import mygame.items.Items;

public class Stalker extends Creature {

    public Stalker(SimpleApplication app, Vector3f spawnPosition) {
        super(app, spawnPosition);
        this.maxHealth = 25f;
        this.health = 25f;
        this.movementSpeed = 1.8f;
        this.damage = 7f;
        this.isHostile = true;
        this.attackDamage = 7f;
        this.attackCooldown = 1.5f;
        this.attackRange = 1.5f;
        // A detection range of 14 is shorter than a wolf's 18 or a sapling's 26, so it notices the
        // player only at close range.
        this.detectionRange = 14f;
        this.radius = 0.3f;
        this.height = 1.45f;

        createModel();
    }

    private void createModel() {
        try {
            createModel("Models/stalker.glb", 0.4f, new Vector3f(0, -FastMath.HALF_PI, 0));
        } catch (Exception e) {
            // Half-extents of 0.5 make the fallback a cube 1 unit on each side.
            Box bodyBox = new Box(0.5f, 0.5f, 0.5f);
            model = new Geometry("Stalker", bodyBox);
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", ColorRGBA.DarkGray);
            model.setMaterial(mat);
            updateModelPosition();
        }
    }

    @Override
    protected void updateModelPosition() {
        model.setLocalTranslation(position);
    }

    @Override
    protected List<Item> dropLoot() {
        // Each kill drops exactly one coin.
        return List.of(Items.COIN);
    }

    /**
     * Used when this creature damages the player, and names STALKER as the cause of death.
     */
    @Override
    protected Player.DeathCause playerDamageCause() {
        return Player.DeathCause.STALKER;
    }
}
