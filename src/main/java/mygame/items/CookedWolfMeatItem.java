/*
 * Cooked wolf meat food worth 30, like cooked chicken, held with the boar meat model at large hand
 * size.
 */
package mygame.items;

public class CookedWolfMeatItem extends Item {
    public CookedWolfMeatItem() { super("cookedWolfMeat", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 30f; }
    @Override public String getHeldFallbackModelPath() { return "Models/held/cookedBoarMeat.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
