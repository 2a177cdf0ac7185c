/*
 * Plain stick item with no block attached and no overridden behaviour.
 */
package mygame.items;

public class StickItem extends Item {
    public StickItem() { super("stick", null); }
}
