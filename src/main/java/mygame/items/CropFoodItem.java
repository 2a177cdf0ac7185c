/*
 * Food item for harvested crops whose food value, held model and tint come from the constructor,
 * so one class can serve many crops.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

/** A harvested crop, eaten raw; food value, held model and tint are given
 *  per crop. */
public class CropFoodItem extends Item {
    private final float foodValue;
    private final String heldModel;
    private final com.jme3.math.ColorRGBA tint;

    /**
     * Passes id as the name with no block; the getters below return these three arguments
     * unchanged, the tint as the same object.
     */
    public CropFoodItem(String id, float foodValue, String heldModel,
                        com.jme3.math.ColorRGBA tint) {
        super(id, null);
        this.foodValue = foodValue;
        this.heldModel = heldModel;
        this.tint = tint;
    }

    @Override public boolean isFood() { return true; }
    @Override public float getFoodValue() { return foodValue; }
    @Override public String getHeldFallbackModelPath() { return heldModel; }
    @Override public com.jme3.math.ColorRGBA getHeldFallbackTint() { return tint; }
    @Override public float handSize() { return HAND_SIZE_LARGE; }
}
