/*
 * Holds the changeable state of one casting table at a block position: the installed cast, the
 * current phase as one of the string constants, the metal and units reserved, the result item, the
 * cooling time left, and the position of the smelter that feeds it.
 */
package mygame.foundry;

public class CastingRecord {
    public static final String EMPTY = "EMPTY";
    public static final String READY = "READY";
    public static final String POURING = "POURING";
    public static final String COOLING = "COOLING";
    public static final String SOLID = "SOLID";

    public int x;
    public int y;
    public int z;
    public String castItemName;
    public int castDamage;
    public String phase = EMPTY;
    public String metalId;
    /** Units of metal reserved for this casting. */
    public int unitsReserved;
    public String resultItemName;
    public float secondsRemaining;
    public int sourceSmelterX;
    public int sourceSmelterY;
    public int sourceSmelterZ;
    public boolean breakAfterExtraction;

    public boolean hasCast() {
        return castItemName != null;
    }

    public boolean isEmpty() {
        // A table counts as empty only with no cast, phase EMPTY and no result item left to
        // collect.
        return !hasCast() && EMPTY.equals(phase) && resultItemName == null;
    }
}
