/*
 * Cooked bear meat food worth 45, equal to cooked beef and above mutton's 40, held with the boar
 * meat model.
 */
package mygame.items;

public class CookedBearMeatItem extends Item {
    public CookedBearMeatItem() { super("cookedBearMeat", null); }
    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return 45f; }   // beyond even mutton
    @Override public String getHeldFallbackModelPath() { return "Models/held/cookedBoarMeat.glb"; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
