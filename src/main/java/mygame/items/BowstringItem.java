/*
 * Bowstring item that supplies only its own held model path.
 */
package mygame.items;

public class BowstringItem extends Item {
    public BowstringItem() { super("bowstring", null); }
    @Override public String getHeldModelPath() { return "Models/held/bowstring.glb"; }
}
