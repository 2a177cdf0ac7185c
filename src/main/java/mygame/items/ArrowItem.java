/*
 * Arrow item that supplies its own held model path.
 */
package mygame.items;

public class ArrowItem extends Item {
    public ArrowItem() { super("arrow", null); }

    @Override
    public String getHeldModelPath() {
        return "Models/held/arrow.glb";
    }
}
