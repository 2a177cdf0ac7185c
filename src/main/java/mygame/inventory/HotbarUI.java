package mygame.inventory;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.ui.Picture;

import java.util.ArrayList;
import java.util.List;

import mygame.ui.UiStyle;

/**
 * On-screen inventory hotbar: 7 slots anchored bottom-center.
 * Each slot has a corner key-badge ("1".."7"); the selected slot's
 * background image swaps to the accent frame and its badge recolors to
 * the accent color.
 */
public class HotbarUI {

    private static final int SLOT_SIZE = 48;
    private static final int SLOT_SPACING = 16;
    public static final int SLOT_COUNT = 7;

    private final Node guiNode;
    private final AssetManager assetManager;
    private final Camera cam;

    private final List<Picture> slotBackgrounds = new ArrayList<>();
    private final List<Picture> slotIcons = new ArrayList<>();
    private final List<BitmapText> slotLabels = new ArrayList<>();
    private final List<BitmapText> keyLabels = new ArrayList<>();

    // Change-tracking to avoid redundant mutation per frame.
    private final List<String> lastIconPaths = new ArrayList<>();
    private final List<String> lastLabelTexts = new ArrayList<>();

    // Tool-durability wear bar per slot: a dark track with a colored fill
    // that shrinks as the item is used.
    // Hidden for empty slots and items without durability (lastWear -1 = hidden).
    private final List<Geometry> wearTracks = new ArrayList<>();
    private final List<Geometry> wearFills = new ArrayList<>();
    private final List<Float> lastWearShown = new ArrayList<>();

    private int lastSelectedApplied = -1;
    private int selectedIndex = 0;

    private static final float WEAR_HEIGHT = 4.0f;
    private static final float WEAR_INSET = 6.0f;

    public HotbarUI(Node guiNode, AssetManager assetManager, Camera cam) {
        this.guiNode = guiNode;
        this.assetManager = assetManager;
        this.cam = cam;
        createSlots();
    }

    /**
     * Reposition every slot for the current camera size. The UI is laid out
     * in absolute pixels, so this has to be called after the window is
     * resized. Icons and their images are untouched; labels and wear bars
     * are flagged so the next update() re-places them.
     */
    public void relayout() {
        int screenWidth = cam.getWidth();
        int screenHeight = cam.getHeight();
        // 7 * 48 + 6 * 16 = 432 px. On a 1280-wide screen the slots start at (1280 - 432) / 2 =
        // 424.
        int totalWidth = SLOT_COUNT * SLOT_SIZE + (SLOT_COUNT - 1) * SLOT_SPACING;
        int startX = (screenWidth - totalWidth) / 2;
        // The row sits 5% up from the bottom, e.g. y = 36 on a 720-tall screen.
        int y = (int) (screenHeight * 0.05f);
        for (int i = 0; i < SLOT_COUNT; i++) {
            // The slot stride is 64 px (48 plus 16 spacing).
            int x = startX + i * (SLOT_SIZE + SLOT_SPACING);
            Picture bg = slotBackgrounds.get(i);
            Picture icon = slotIcons.get(i);
            BitmapText label = slotLabels.get(i);
            BitmapText key = keyLabels.get(i);
            bg.setPosition(x, y);
            int iconSize = 28;
            // This centers a 28 px icon in a 48 px slot with a 10 px margin.
            int iconOffset = (SLOT_SIZE - iconSize) / 2;
            icon.setPosition(x + iconOffset, y + iconOffset);
            // Depth order: label at 1, wear track 1.5, fill 1.6, key badge 2 on top.
            label.setLocalTranslation(x + 4, y + 16, 1);
            key.setLocalTranslation(x + 5, y + SLOT_SIZE - 4, 2);
            // Re-place the wear bar at the new origin with its cached fraction.
            layoutWear(i, x, y, wearFraction(i));
            // Force the label to re-place on the next update().
            lastLabelTexts.set(i, "\0");
            // Force the wear bar to be re-shown/re-laid out next update().
            lastWearShown.set(i, -1f);
            wearTracks.get(i).setCullHint(Spatial.CullHint.Always);
            wearFills.get(i).setCullHint(Spatial.CullHint.Always);
        }
    }

    /**
     * Hide or show the hotbar in one step.
     */
    public void setVisible(boolean visible) {
        Spatial.CullHint hint = visible
                ? Spatial.CullHint.Never : Spatial.CullHint.Always;
        for (Picture bg : slotBackgrounds) bg.setCullHint(hint);
        for (Picture icon : slotIcons) {
            // Icons show only while visible and once an image has been set.
            icon.setCullHint(visible && icon.getMaterial() != null
                    ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
        for (BitmapText label : slotLabels) label.setCullHint(hint);
        for (BitmapText label : keyLabels) label.setCullHint(hint);
        // Wear bars show only while visible and only for slots that
        // currently have a bar.
        for (int i = 0; i < wearTracks.size(); i++) {
            // A cached value of 0 or more means the slot currently has a bar.
            Spatial.CullHint bar = visible && lastWearShown.get(i) >= 0
                    ? Spatial.CullHint.Never : Spatial.CullHint.Always;
            wearTracks.get(i).setCullHint(bar);
            wearFills.get(i).setCullHint(bar);
        }
    }

    private void createSlots() {
        int screenWidth = cam.getWidth();
        int screenHeight = cam.getHeight();
        int totalWidth = SLOT_COUNT * SLOT_SIZE + (SLOT_COUNT - 1) * SLOT_SPACING;
        int startX = (screenWidth - totalWidth) / 2;
        int y = (int) (screenHeight * 0.05f);

        for (int i = 0; i < SLOT_COUNT; i++) {
            int x = startX + i * (SLOT_SIZE + SLOT_SPACING);

            // Background picture (slot_bg.png — the selected slot swaps to
            // slot_bg_selected.png, in applySelection()).
            Picture bg = new Picture("HotbarBG_" + i);
            bg.setImage(assetManager, "Textures/Interface/slot_bg.png", true);
            bg.setWidth(SLOT_SIZE);
            bg.setHeight(SLOT_SIZE);
            bg.setPosition(x, y);
            guiNode.attachChild(bg);
            slotBackgrounds.add(bg);

            // Icon picture (on top of background). Pre-allocate the
            // Picture geometry so we can swap textures without re-creating
            // spatials; it stays hidden until the slot has an item.
            Picture icon = new Picture("HotbarIcon_" + i);
            int iconSize = 28;
            int iconOffset = (SLOT_SIZE - iconSize) / 2;
            icon.setWidth(iconSize);
            icon.setHeight(iconSize);
            icon.setPosition(x + iconOffset, y + iconOffset);
            guiNode.attachChild(icon);
            slotIcons.add(icon);

            // Stack quantity label — re-anchored to the slot's bottom-right
            // in update() once it has text.
            BitmapText label = UiStyle.text(assetManager, "", UiStyle.TEXT, 14f);
            label.setLocalTranslation(x + 4, y + 16, 1);
            guiNode.attachChild(label);
            slotLabels.add(label);

            // Key-number badge in the top-left corner (dim; accent when
            // selected — applySelection()).
            BitmapText key = UiStyle.text(assetManager, Integer.toString(i + 1),
                    UiStyle.TEXT_DIM, 12f);
            key.setLocalTranslation(x + 5, y + SLOT_SIZE - 4, 2);
            guiNode.attachChild(key);
            keyLabels.add(key);

            // Wear bar: dark backing track + colored fill (scale-x = wear
            // fraction). Both built here and hidden until a tool sits in
            // the slot — preallocated so per-frame updates only re-scale/recolor.
            Geometry track = UiStyle.solidQuad(assetManager,
                    new ColorRGBA(0f, 0f, 0f, 0.65f), "HotbarWearTrack_" + i);
            Geometry fill = UiStyle.solidQuad(assetManager, WEAR_GOOD, "HotbarWearFill_" + i);
            track.setCullHint(Spatial.CullHint.Always);
            fill.setCullHint(Spatial.CullHint.Always);
            guiNode.attachChild(track);
            guiNode.attachChild(fill);
            wearTracks.add(track);
            wearFills.add(fill);
            layoutWear(i, x, y, 1f);
            // -1 marks the bar hidden, and lastIconPaths starts as null so the first item always
            // sets its image.
            lastWearShown.add(-1f);

            lastIconPaths.add(null);
            lastLabelTexts.add("");
        }
        // Apply the initial selection (index 0).
        applySelection();
    }

    // Wear bar palette: full = good, depleted = danger; worn in between.
    private static final ColorRGBA WEAR_GOOD = new ColorRGBA(0.42f, 0.78f, 0.36f, 1f);
    private static final ColorRGBA WEAR_WORN = new ColorRGBA(0.94f, 0.74f, 0.20f, 1f);
    private static final ColorRGBA WEAR_SPENT = new ColorRGBA(0.88f, 0.28f, 0.24f, 1f);

    // Cached current wear fraction per slot (-1 = no bar).
    private float lastFractionFor(int i) {
        return lastWearShown.get(i);
    }

    /**
     * Cached wear fraction for slot {@code i}, or 1 ("full") when no bar is
     * shown — used by {@link #relayout()} to re-scale the fill at a new origin.
     */
    private float wearFraction(int i) {
        // A hidden bar falls back to full width, so relayout() still gives its fill a valid scale.
        return lastWearShown.get(i) < 0 ? 1f : lastWearShown.get(i);
    }

    /** Position + size a slot's wear track/fill at its slot origin for a fraction. */
    private void layoutWear(int i, float x, float y, float f) {
        float inset = WEAR_INSET, h = WEAR_HEIGHT, w = SLOT_SIZE - inset * 2;
        wearTracks.get(i).setLocalTranslation(x + inset, y + inset, 1.5f);
        wearTracks.get(i).setLocalScale(w, h, 1f);
        wearFills.get(i).setLocalTranslation(x + inset, y + inset, 1.6f);
        // The floor keeps the x-scale above zero even when nothing remains.
        wearFills.get(i).setLocalScale(Math.max(0.001f, w * f), h, 1f);
    }

    /**
     * Refresh a slot's wear bar: show it only for an item with durability,
     * scale its fill by the remaining-wear fraction (so it shrinks as the
     * tool is used), and recolor it by band.
     */
    private void updateWear(int i, InventorySlot s) {
        // An empty slot and an item with a max durability of 0 or less both count as having no
        // bar.
        int maxDur = s == null || s.isEmpty() ? 0 : s.getItem().getMaxDurability();
        if (maxDur <= 0) {
            // The cull hints are only touched when a bar was actually showing.
            if (lastWearShown.get(i) >= 0) {
                lastWearShown.set(i, -1f);
                wearTracks.get(i).setCullHint(Spatial.CullHint.Always);
                wearFills.get(i).setCullHint(Spatial.CullHint.Always);
            }
            return;
        }
        // Clamped to [0, 1], so damage above max shows an empty bar. Example: damage 30 of 100
        // gives 0.7.
        float remaining = Math.max(0f, Math.min(1f, 1f - (float) s.getDamage() / maxDur));
        // Skips changes under half a percent. A hidden bar caches -1, so the gap is at least 1 and
        // a newly shown bar is never skipped.
        if (Math.abs(remaining - lastFractionFor(i)) < 0.005f) return;
        // This must be read before the cache is overwritten below.
        boolean wasHidden = lastFractionFor(i) < 0f;
        lastWearShown.set(i, remaining);
        if (wasHidden) {
            // Inherit, not Never, so a shown bar still follows the parent node's culling.
            wearTracks.get(i).setCullHint(Spatial.CullHint.Inherit);
            wearFills.get(i).setCullHint(Spatial.CullHint.Inherit);
        }
        // Bands: above 0.5 good, above 0.2 worn, otherwise spent. Example: 0.4 is worn and 0.2
        // exactly is spent.
        ColorRGBA color = remaining > 0.5f ? WEAR_GOOD : remaining > 0.2f ? WEAR_WORN : WEAR_SPENT;
        UiStyle.setQuadColor(wearFills.get(i), color);
        // Keep the fill's left anchor; only rescale width to the wear fraction.
        Vector3f at = wearTracks.get(i).getLocalTranslation();
        // Same geometry as layoutWear(): 48 - 2 * 6 = 36 px wide, 4 px tall. Keep both in step.
        float w = SLOT_SIZE - WEAR_INSET * 2;
        wearFills.get(i).setLocalScale(Math.max(0.001f, w * remaining), WEAR_HEIGHT, 1f);
        wearFills.get(i).setLocalTranslation(at.x, at.y, 1.6f);
    }

    /**
     * Update slot icons and labels from the current inventory snapshot.
     * Only touches Picture/BitmapText state when the underlying
     * item or quantity changes.
     */
    public void update(List<InventorySlot> slots) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Slots past the end of a shorter list render as empty. Entries beyond SLOT_COUNT are
            // ignored.
            InventorySlot s = i < slots.size() ? slots.get(i) : null;
            updateWear(i, s);
            Picture icon = slotIcons.get(i);
            BitmapText label = slotLabels.get(i);
            Picture bg = slotBackgrounds.get(i);

            if (s == null || s.isEmpty()) {
                icon.setCullHint(Spatial.CullHint.Always);
                // This avoids calling setText() every frame for an already empty slot.
                if (!lastLabelTexts.get(i).isEmpty()) {
                    label.setText("");
                    lastLabelTexts.set(i, "");
                }
                label.setCullHint(Spatial.CullHint.Always);
                // Clearing the path makes a refilled slot set its image again, even when the item
                // is the same as before.
                lastIconPaths.set(i, null);
            } else {
                String path = s.getItem().getDropPath();
                // getDropPath() must not return null, since equals() is called on it.
                if (!path.equals(lastIconPaths.get(i))) {
                    icon.setImage(assetManager, path, true);
                    lastIconPaths.set(i, path);
                }
                Spatial.CullHint shown = bg.getCullHint() == Spatial.CullHint.Always
                        ? Spatial.CullHint.Always : Spatial.CullHint.Inherit;
                icon.setCullHint(shown);

                int qty = s.getQuantity();
                // A single item shows no number.
                String nextText = qty > 1 ? String.valueOf(qty) : "";
                if (!nextText.equals(lastLabelTexts.get(i))) {
                    label.setText(nextText);
                    lastLabelTexts.set(i, nextText);
                    // Re-anchor to bottom-right of slot bg.
                    float bx = bg.getLocalTranslation().x;
                    float by = bg.getLocalTranslation().y;
                    float labelW = label.getLineWidth();
                    // Right-aligns the number 5 px inside the slot's right edge. getLineWidth() is
                    // read after setText(), so it measures the new text.
                    label.setLocalTranslation(bx + SLOT_SIZE - labelW - 5, by + 18, 1);
                }
                label.setCullHint(shown);
            }
        }
        applySelection();
    }

    public void setSelectedIndex(int index) {
        // Out-of-range indices are ignored and the current selection is kept.
        if (isValidIndex(index)) {
            selectedIndex = index;
            applySelection();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void applySelection() {
        // lastSelectedApplied starts at -1, so the first call always applies. Later calls do
        // nothing unless the selection changed, which keeps the per-frame call from update()
        // cheap.
        if (selectedIndex == lastSelectedApplied) return;
        // Swap the selected slot's background to the accent frame art; all
        // others get the neutral frame. Same texture swap the icons use.
        for (int i = 0; i < SLOT_COUNT; i++) {
            slotBackgrounds.get(i).setImage(assetManager,
                    i == selectedIndex ? "Textures/Interface/slot_bg_selected.png"
                            : "Textures/Interface/slot_bg.png", true);
            keyLabels.get(i).setColor((i == selectedIndex
                    ? UiStyle.ACCENT : UiStyle.TEXT_DIM).clone());
        }
        lastSelectedApplied = selectedIndex;
    }

    /** Bounds check for a slot index. */
    static boolean isValidIndex(int index) {
        return index >= 0 && index < SLOT_COUNT;
    }
}
