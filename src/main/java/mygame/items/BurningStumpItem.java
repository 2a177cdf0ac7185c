/*
 * Item that passes the burning stump block to the base constructor instead of null.
 */
package mygame.items;

import mygame.blocks.Blocks;

public class BurningStumpItem extends Item {
    public BurningStumpItem() { super("burningStump", Blocks.BURNING_STUMP); }
}
