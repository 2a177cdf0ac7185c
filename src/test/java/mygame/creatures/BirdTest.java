/*
 * Checks a Sparrow's flush. With the player at 6 it stays put and silent. At 3 it plays
 * wing_flush, climbs at 7 and flies at 9 straight away along -x. After 25 more steps of 0.1 s it
 * is descending.
 */
package mygame.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import org.junit.jupiter.api.Test;

import mygame.Player;
import mygame.inventory.Inventory;

class BirdTest {
    @Test
    void aSparrowFlushedByThePlayerFliesOffClimbingAndComesDownAgain() {
        UnstartedGame game = new UnstartedGame();
        Player player = new Player(game, new Inventory(9));
        Sparrow sparrow = new Sparrow(game, new Vector3f(0, 10, 0));

        player.setPosition(new Vector3f(6, 10, 0));             // beyond its 4.2 flush distance
        sparrow.update(0.1f, player);
        // Exactly zero: an unflushed bird has no vertical motion.
        assertEquals(0f, sparrow.getVelocity().y);
        assertFalse(game.sounds.contains("wing_flush"));

        player.setPosition(new Vector3f(3, 10, 0));
        sparrow.update(0.1f, player);
        assertTrue(game.sounds.contains("wing_flush"));
        assertEquals(7f, sparrow.getVelocity().y, 1e-4f);      // climb speed
        // The player is at +x, so fleeing gives negative x.
        assertEquals(-9f, sparrow.getVelocity().x, 1e-4f);     // straight away, at flight speed

        // Another 2.5 s of simulated time.
        for (int i = 0; i < 25; i++) sparrow.update(0.1f, player);
        assertTrue(sparrow.getVelocity().y < 0f);               // on its way down to land
    }
}
