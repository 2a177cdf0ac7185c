/*
 * Checks Bear behaviour. A bear stays calm with the player 6 units away and turns hostile and
 * charges at 3. A hit from 20 units away also provokes it. A killing hit puts one meat, one hide
 * and one fat in the player's inventory, and the drops are found through UnstartedGame's player
 * field.
 */
package mygame.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import org.junit.jupiter.api.Test;

import mygame.Player;
import mygame.inventory.Inventory;

class BearTest {
    @Test
    void aBearStaysCalmUntilCrowdedThenCharges() {
        UnstartedGame game = new UnstartedGame();
        Player player = new Player(game, new Inventory(9));
        // Bear and player share y 10 and z 0, so their distance is measured along x alone.
        Bear bear = new Bear(game, new Vector3f(0, 10, 0));

        player.setPosition(new Vector3f(6, 10, 0));
        bear.update(0.25f, player);
        assertFalse(bear.isHostile());

        player.setPosition(new Vector3f(3, 10, 0));             // inside the crowding radius
        bear.update(0.25f, player);
        assertTrue(bear.isHostile());
        // The player is on the +x side of the bear at the origin, so a charge has positive x
        // velocity.
        assertEquals(4.4f, bear.getVelocity().x, 1e-3f);       // charging at the player
    }

    @Test
    void aHitFromAfarProvokesItAndItsKillYieldsMeatHideAndFat() {
        UnstartedGame game = new UnstartedGame();
        // The drops asserted below are read from this player's inventory, which the game hands out
        // through getPlayer.
        game.player = new Player(game, new Inventory(9));
        game.player.setPosition(new Vector3f(20, 10, 0));
        Bear bear = new Bear(game, new Vector3f(0, 10, 0));

        // The player is far away, so only the hit can make the bear hostile here.
        bear.takeDamage(5f, new Vector3f(-1, 0, 0));
        assertTrue(bear.isHostile());

        bear.takeDamage(100f, new Vector3f(-1, 0, 0));
        assertFalse(bear.isAlive());
        Inventory bag = game.player.getInventory();
        assertEquals(1, bag.countItem("rawBearMeat"));
        assertEquals(1, bag.countItem("bearHide"));
        assertEquals(1, bag.countItem("bearFat"));
    }
}
