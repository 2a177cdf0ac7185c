package mygame.creatures;

import mygame.ring.Beast;

/**
 * A creature that acts as a boss, tied to the Beast it belongs to.
 */
public interface Boss {
    
    // The Beast this boss belongs to.
     Beast beast();

    
}
