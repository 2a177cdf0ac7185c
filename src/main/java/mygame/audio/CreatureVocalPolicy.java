/*
 * Maps a creature class to one of six shared profiles, each holding a sound name, a cooldown range
 * in seconds and a volume. The lookup tests the class against known families in a fixed order and
 * returns null for anything unmatched, so those creatures get no ambient vocal.
 */
package mygame.audio;

import mygame.creatures.Bear;
import mygame.creatures.Bird;
import mygame.creatures.Boar;
import mygame.creatures.Chicken;
import mygame.creatures.Goblin;
import mygame.creatures.GoblinWarchief;
import mygame.creatures.Oryx;
import mygame.creatures.Rabbit;
import mygame.creatures.Sheep;
import mygame.creatures.Stalker;
import mygame.creatures.Wolf;

/** Ambient-vocal cadence for each known creature family. */
public final class CreatureVocalPolicy {
    /**
     * The minimum and maximum seconds bound the random gap between vocals, and the volume is a
     * per-family level.
     */
    public record Profile(String sound, float minimumSeconds, float maximumSeconds, float volume) {}

    private static final Profile GOBLIN = new Profile("goblin_vocal", 16f, 28f, 0.48f);
    private static final Profile WARCHIEF = new Profile("warchief_vocal", 10f, 18f, 0.58f);
    private static final Profile STALKER = new Profile("stalker_vocal", 18f, 30f, 0.50f);
    private static final Profile ANIMAL = new Profile("animal_vocal", 22f, 38f, 0.40f);
    private static final Profile WOLF = new Profile("wolf_vocal", 20f, 40f, 0.50f);
    private static final Profile BEAR = new Profile("bear_vocal", 24f, 44f, 0.50f);

    private CreatureVocalPolicy() {}

    /** Profile lookup by creature type. Unlisted creature families remain mute. */
    public static Profile forType(Class<?> type) {
        // A null type gives the same null result as an unlisted family.
        if (type == null) {
            return null;
        }
        // Tested before Goblin, so a type that matches both gets the warchief profile rather than
        // the goblin one; because isAssignableFrom also matches subclasses, reordering these
        // checks can change the result.
        if (GoblinWarchief.class.isAssignableFrom(type)) {
            return WARCHIEF;
        }
        if (Goblin.class.isAssignableFrom(type)) {
            return GOBLIN;
        }
        if (Stalker.class.isAssignableFrom(type)) {
            return STALKER;
        }
        if (Wolf.class.isAssignableFrom(type)) {
            return WOLF;
        }
        if (Bear.class.isAssignableFrom(type)) {
            return BEAR;
        }
        // Six prey and livestock families share the single ANIMAL profile, so changing it affects
        // all six at once.
        if (Bird.class.isAssignableFrom(type)
                || Chicken.class.isAssignableFrom(type)
                || Rabbit.class.isAssignableFrom(type)
                || Sheep.class.isAssignableFrom(type)
                || Boar.class.isAssignableFrom(type)
                || Oryx.class.isAssignableFrom(type)) {
            return ANIMAL;
        }
        return null;
    }
}
