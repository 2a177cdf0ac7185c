package mygame.ui;

import com.jme3.asset.AssetLoadException;
import com.jme3.asset.AssetManager;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;

import mygame.items.Item;

/**
 * Inventory-list icons: a textured quad built from the item's drop path, so menus can show
 * pictures alongside names.
 */
public final class ItemIcon {

    /** Default icon edge in screen pixels. */
    public static final float SIZE = 36f;
    /** Default inset from a slot/row's left edge to the icon. */
    public static final float INSET = 8f;
    /** Gap between the icon and the label/quantity text that follows it. */
    public static final float GUTTER = 14f;
    /** Inset plus icon width plus gutter — where the label starts on a row that leads with an icon. */
    public static float textOffset() {
        // 8 + 36 + 14 = 58 px.
        return INSET + SIZE + GUTTER;
    }

    private ItemIcon() {}

    /**
     * Build one icon quad spanning {@code size}×{@code size} at (x, y) on layer {@code layer}.
     * Returns {@code null} when the item is unknown or its asset cannot be found or loaded —
     * callers then fall back to icon-less rows.
     */
    public static Geometry forItem(AssetManager assetManager, String registryName,
                                   float x, float y, float size, float layer) {
        Item item = Item.getByName(registryName);
        // An unknown registry name yields no icon at all.
        if (item == null) return null;
        Geometry icon;
        try {
            icon = UiStyle.texturedQuad(assetManager, item.getDropPath(), "ItemIcon_" + registryName);
        } catch (AssetNotFoundException | AssetLoadException missingTexture) {
            return null;
        }
        icon.setLocalScale(size, size, 1f);
        icon.setLocalTranslation(x, y, layer);
        return icon;
    }

    /**
     * Dim an icon to gray when its row is unavailable. An available flag leaves the icon
     * untouched; a {@code null} icon is ignored.
     */
    public static void setAvailable(Geometry icon, boolean available) {
        // Passing true never restores the colour, so an icon greyed once stays grey until it is
        // rebuilt.
        if (icon == null || available) return;
        // This is a fresh 0.45 grey instance on each call.
        UiStyle.setQuadColor(icon, new ColorRGBA(0.45f, 0.45f, 0.45f, 1f));
    }
}
