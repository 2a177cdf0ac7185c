/*
 * Decides whether a float point can hold a fish by flooring it to a block cell and asking the
 * World lookup for that cell and the one above.
 */
package mygame.fishing;

import mygame.blocks.Block;
import mygame.blocks.WaterBlock;

/** Where a fish can swim: inside a water cell and below its surface. */
final class WaterHabitat {
  /** Block lookup by world cell; an unloaded chunk answers null. */
  interface World { Block block(int x, int y, int z); }

  private WaterHabitat() {}

  /**
   * True when the point lies in water. Falling water, or water with more water above it, fills its
   * whole cell; otherwise the point must be under the cell's surface height.
   */
  static boolean canSwim(World world, float x, float y, float z) {
    int bx = (int)Math.floor(x), by = (int)Math.floor(y), bz = (int)Math.floor(z);
    // A null block from an unloaded chunk fails the instanceof test, so it counts as dry.
    if (!(world.block(bx,by,bz) instanceof WaterBlock w)) return false;
    if (w.isFalling() || world.block(bx,by+1,bz) instanceof WaterBlock) return true;
    // y - by is the height within the cell, 0..1: with a surface of 0.5, y = 10.4 swims and y =
    // 10.6 does not.
    return y - by < w.getSurfaceHeight();
  }
}
