package mygame.inventory;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.Vector2f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.ui.Picture;

import mygame.items.Item;
import mygame.ui.ItemTooltip;
import mygame.ui.UiPanel;
import mygame.ui.UiStyle;
import mygame.ui.UiTooltip;

/**
 * InventoryUI (visual only):
 * - contiene la creazione/posizionamento degli slot sulla GUI
 * - gestisce icone, etichette quantità, overlay, evidenziazione hotbar, ecc.
 * - gestisce anche tooltip al passaggio del mouse e drag & drop con mouse e tastiera
 */
public class InventoryUI {
    private final Node   guiNode;
    private final AssetManager assetManager;
    private final Inventory inventory;
    private final HotbarUI hotbar;
    private EquipmentPortrait portrait;          // character figure; null while off
    private BitmapText portraitHint;

    /** Adds the character figure and its hint to the inventory screen. */
    public void enableCharacterPortrait(mygame.Main app) {
        portrait = new EquipmentPortrait(app, armor);
        portraitHint = UiStyle.text(assetManager, "Drag armour here\nto equip", UiStyle.TEXT_DIM, 12);
        guiNode.attachChild(portrait);
        guiNode.attachChild(portraitHint);
        relayout();
        portrait.visible(visible);
        portraitHint.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    /** Removes the character-portrait scene. */
    public void dispose() {
        // The figure and its hint exist only after enableCharacterPortrait, hence the null checks.
        if (portrait != null) portrait.dispose();
        if (portraitHint != null) portraitHint.removeFromParent();
    }

    private final java.util.List<Picture>   slotBackgrounds = new java.util.ArrayList<>();
    private final java.util.List<Picture>   slotIcons       = new java.util.ArrayList<>();
    private final java.util.List<BitmapText> slotLabels      = new java.util.ArrayList<>();
    private final java.util.List<BitmapText> hotbarKeyLabels  = new java.util.ArrayList<>();
    private final java.util.List<Vector2f>  slotPositions     = new java.util.ArrayList<>();

    private final Geometry overlay;
    private final Camera   cam;
    private final UiPanel  panel;
    private final BitmapText titleText;
    private final BitmapText hotbarHintText;
    private final UiTooltip tooltip;
    private final ArmorSlot armor;
    private final com.jme3.scene.Geometry equipPanel;
    private final BitmapText equipHeading;
    private final BitmapText armorStat;
    private final BitmapText armorHint;

    /** Per-piece visuals for each worn armour slot. */
    private final java.util.List<ArmorRow> armorRows = new java.util.ArrayList<>();
    private float equipColumnX;

    /** One worn-armour row: a slot square with the piece's ghost outline, its
     *  name beside it, and the rect we hit-test against for drag/click/tooltip. */
    private static final class ArmorRow {
        final mygame.items.ArmorPiece piece;
        final Picture background;
        final Picture icon;
        final BitmapText name;
        final com.jme3.math.Vector2f position = new com.jme3.math.Vector2f();
        /**
         * Starts as a value that differs from null, so the first refreshArmor pass redraws every
         * row, including rows whose piece is not worn.
         */
        String lastDrawn = " ";

        ArmorRow(mygame.items.ArmorPiece piece, Picture background, Picture icon, BitmapText name) {
            this.piece = piece;
            this.background = background;
            this.icon = icon;
            this.name = name;
        }
    }
    private final java.util.List<String> lastIconPaths = new java.util.ArrayList<>();
    private static final int SLOT_SIZE    = 64;
    private static final int SLOT_SPACING = 10;
    /** The armour column sits to the LEFT of the inventory grid, wide enough that
     *  a row reads as "[icon] Leather Helmet" rather than a bare icon. */
    private static final int EQUIP_WIDTH = 200;
    private static final int EQUIP_GAP = 22;

    /** Vertical gap between the stacked armour slots. */
    private static final int EQUIP_SLOT_GAP = 8;

    /** Minimum height of the whole panel. */
    private static final int EQUIP_MIN_PANEL_HEIGHT = 400;
    /** The bag never grows past one hotbar's worth of columns; larger carriers
     *  add rows instead of an ever wider grid. */
    private static final int SLOT_COLUMNS = 7;

    /** Picture fallback for a piece whose own icon is missing. */
    private static final String GHOST_FALLBACK_ICON = "Textures/Icons/leatherArmor_drop.png";

    /** The pale GHOST a slot shows while it is empty: the icon is kept and only
     *  tinted translucent, so the outline reads as "fits here" instead of as a
     *  separate placeholder graphic. */
    private static final com.jme3.math.ColorRGBA GHOST_TINT =
            new com.jme3.math.ColorRGBA(1f, 1f, 1f, 0.22f);

    private int screenWidth, screenHeight;
    private boolean visible   = false;
    /**
     * Draw order from back to front: overlay 0, panel 0.5, equipment panel 0.7, title 0.8, slot
     * backgrounds 1, figure 1.1, icons 2, labels 3.
     */
    private static final float OVERLAY_Z    = 0f;
    private static final float BACKGROUND_Z = 1f;
    private static final float EQUIP_PANEL_Z = 0.7f;
    private static final float ICON_Z       = 2f;
    private static final float LABEL_Z      = 3f;

    private int draggedSlotIndex = -1;
    private Picture draggedIcon = null;
    private BitmapText draggedLabel = null;
    private boolean isDragging = false;
    private boolean isSplitting = false;

    /** The hotbar selection (0-based) already reflected in the slot images, or -1. */
    private int lastSelectedHotbarApplied = -1;

    /** Mouse-move passthrough to update the tooltip */
    public void handleMouseMove(float x, float y) {
        // While dragging, the icon is kept centred on the cursor and no tooltip is shown. Z 12 and
        // 13 keep the held item above every other layer used here.
        if (isDragging && draggedIcon != null) {
            draggedIcon.setLocalTranslation(x - SLOT_SIZE / 2f, y - SLOT_SIZE / 2f, 12f);
            if (draggedLabel != null) {
                draggedLabel.setLocalTranslation(x, y, 13f);
            }
            tooltip.hide();
            return;
        }
        // Worn armour is checked before the bag. Only worn pieces get a tooltip, and it always
        // shows a quantity of 1 with no damage value.
        for (ArmorRow row : armorRows) {
            Item worn = armor.getWornArmor(row.piece);
            if (worn != null && contains(row.position, x, y)) {
                tooltip.show(ItemTooltip.forItem(worn, 1), x, y, screenWidth, screenHeight);
                return;
            }
        }
        for (int i = 0; i < slotPositions.size(); i++) {
            Vector2f pos = slotPositions.get(i);
            if (contains(pos, x, y)) {
                InventorySlot slot = inventory.getSlots().get(i);
                if (!slot.isEmpty()) {
                    tooltip.show(ItemTooltip.forItem(slot.getItem(), slot.getQuantity(), slot.getDamage()),
                                 x, y, screenWidth, screenHeight);
                    return;
                }
            }
        }
        tooltip.hide();
    }

    /** Mouse-click passthrough to handle picking up and dropping items */
    public void handleMouseClick(float x, float y, boolean rightClick) {
        // Clicks are ignored while the screen is closed.
        if (!visible) return;

        // A drop is tried on the figure first, then on the armour rows, and only then on the bag
        // slots. A drop over the figure or over an armour row ends the click there even if
        // equipping fails, so the item stays held.
        if (isDragging) {
            // Dropping on the figure equips the item in its own piece's slot.
            if (portrait != null && portrait.contains(x, y)) {
                Item item = inventory.getItem(draggedSlotIndex);
                // The figure equips the item into its own piece's slot. Dropping on a row asks for
                // that row's piece instead.
                if (item != null && armor.equipArmorFromSlot(draggedSlotIndex, item.getArmorPiece())) {
                    clearDragState();
                    refreshArmor();
                    update();
                    // Equipping takes the item out of a bag slot, and the first bag slots are also
                    // the hotbar, so the hotbar is redrawn too.
                    hotbar.update(inventory.getSlots());
                }
                return;
            }
            // ...as does a drop on a specific piece's own slot.
            for (ArmorRow row : armorRows) {
                if (contains(row.position, x, y)) {
                    if (armor.equipArmorFromSlot(draggedSlotIndex, row.piece)) {
                        clearDragState();
                        refreshArmor();
                        update();
                        hotbar.update(inventory.getSlots());
                    }
                    return;
                }
            }
        }

        // Clicking a worn piece when nothing is being dragged takes it off.
        if (!isDragging) {
            for (ArmorRow row : armorRows) {
                if (contains(row.position, x, y)) {
                    if (armor.unequipArmor(row.piece)) {
                        tooltip.hide();
                        refreshArmor();
                    }
                    return;
                }
            }
        }

        for (int i = 0; i < slotPositions.size(); i++) {
            Vector2f pos = slotPositions.get(i);
            float sx = pos.x;
            float sy = pos.y;
            if (x >= sx && x <= sx + SLOT_SIZE && y >= sy && y <= sy + SLOT_SIZE) {
                if (!isDragging) {
                    // Inizia drag
                    InventorySlot slot = inventory.getSlots().get(i);
                    if (!slot.isEmpty()) {
                        draggedSlotIndex = i;
                        isDragging = true;
                        isSplitting = rightClick;
                        tooltip.hide();
                        draggedIcon = new Picture("DraggedIcon");
                        draggedIcon.setImage(assetManager, slot.getItem().getDropPath(), true);
                        draggedIcon.setWidth(SLOT_SIZE);
                        draggedIcon.setHeight(SLOT_SIZE);
                        guiNode.attachChild(draggedIcon);
                        // The label previews what would move: a right-click on a stack of 5 shows
                        // x2.
                        int quantity = rightClick ? slot.getQuantity() / 2 : slot.getQuantity();
                        draggedLabel = UiStyle.text(assetManager, "x" + quantity, UiStyle.TEXT, 16);
                        guiNode.attachChild(draggedLabel);
                    }
                } else {
                    // Completa drag a nuovo slot
                    if (draggedSlotIndex != i) {
                        InventorySlot from = inventory.getSlots().get(draggedSlotIndex);
                        InventorySlot to = inventory.getSlots().get(i);
                        if (to.isEmpty()) {
                            to.setItem(from.getItem());
                            // Half is taken before anything is removed, so both lines use the same
                            // amount. A stack of 5 split into an empty slot puts 2 there and
                            // leaves 3 behind. Integer division rounds the moved half down.
                            to.setQuantity(isSplitting ? from.getQuantity() / 2 : from.getQuantity());
                            to.setDamage(from.getDamage());
                            from.removeQuantity(isSplitting ? from.getQuantity() / 2 : from.getQuantity());
                        } else if (to.canStackWith(from)) {
                            int moveAmount = isSplitting ? from.getQuantity() / 2 : from.getQuantity();
                            to.addQuantity(moveAmount);
                            from.removeQuantity(moveAmount);
                        } else {
                            Item tempItem = to.getItem();
                            int tempQty = to.getQuantity();
                            int tempDamage = to.getDamage();
                            to.setItem(from.getItem());
                            to.setQuantity(from.getQuantity());
                            to.setDamage(from.getDamage());
                            from.setItem(tempItem);
                            from.setQuantity(tempQty);
                            from.setDamage(tempDamage);
                        }
                    }
                    clearDragState();
                }
                return;
            }
        }
        // A click that lands outside every slot and row cancels the drag. No items have moved at
        // that point, so the stacks stay where they were.
        clearDragState();
    }

    /**
     * Mouse release: if you release over the same slot, do nothing;
     * otherwise, handle the second click as a slot swap.
     */
    public void handleMouseRelease(float x, float y) {
        if (!visible) return;
        // The release after the press that started a drag is only a drop when it lands outside the
        // starting slot. The split mode chosen at press time still applies, because isSplitting is
        // not reset here.
        if (!isDragging) return;

        Vector2f startPos = slotPositions.get(draggedSlotIndex);
        if (contains(startPos, x, y)) {
            // Resta “raccolto” come se fosse il mouse di salita
            return;
        }
        // Altrimenti, gestisci come secondo click: scambia slot
        handleMouseClick(x, y, false);
    }

    /** Helper: resets drag state and removes ghost icon/label */
    private void clearDragState() {
        if (draggedIcon != null) guiNode.detachChild(draggedIcon);
        if (draggedLabel != null) guiNode.detachChild(draggedLabel);
        draggedIcon      = null;
        draggedLabel     = null;
        isDragging       = false;
        isSplitting      = false;
        draggedSlotIndex = -1;
    }

    /**
     * Keyboard-drop helper: given the inventory is open and the mouse hovers
     * slot {@code (x,y)}, returns the slot index or -1 if empty/invalid.
     */
    public int dropSlotAt(float x, float y) {
        if (!visible) return -1;
        // While dragging, this returns the held slot wherever the mouse is, not the slot under the
        // cursor.
        if (isDragging) return draggedSlotIndex;
        for (int i = 0; i < slotPositions.size(); i++) {
            if (contains(slotPositions.get(i), x, y) && !inventory.getSlots().get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Cleanup after the Controller has performed a keyboard “drop one” operation */
    public void afterKeyboardDrop() {
        clearDragState();
        tooltip.hide();
        update();
    }

    public InventoryUI(Node guiNode,
                       AssetManager assetManager,
                       Inventory inventory,
                       Camera cam,
                       HotbarUI hotbar,
                       ArmorSlot armor) {
        this.guiNode   = guiNode;
        this.assetManager = assetManager;
        this.inventory = inventory;
        this.cam = cam;
        this.hotbar = hotbar;
        this.armor = armor;
        this.screenWidth = cam.getWidth();
        this.screenHeight = cam.getHeight();

        this.overlay = UiStyle.solidQuad(assetManager, UiStyle.SCRIM, "InventoryOverlay");
        this.overlay.setLocalScale(screenWidth, screenHeight, 1f);
        this.overlay.setLocalTranslation(0, 0, OVERLAY_Z);
        // Every part is created hidden. Only setVisible shows them.
        this.overlay.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(overlay);

        this.panel = new UiPanel(assetManager);
        panel.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(panel);
        this.titleText = UiStyle.text(assetManager, "INVENTORY", UiStyle.TEXT_DIM, 16);
        titleText.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(titleText);
        this.hotbarHintText = UiStyle.text(assetManager, "HOTBAR  1 - 7", UiStyle.ACCENT, 13);
        hotbarHintText.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(hotbarHintText);

        // Armour column: background, heading and the two text lines under the slots.
        this.equipPanel = UiStyle.solidQuad(assetManager, UiStyle.PANEL_SOFT, "EquipPanel");
        this.equipHeading = UiStyle.text(assetManager, "EQUIPMENT", UiStyle.TEXT_DIM, 13);
        this.armorStat = UiStyle.text(assetManager, "", UiStyle.ACCENT, 13);
        this.armorHint = UiStyle.text(assetManager, "", UiStyle.TEXT_DIM, 12);
        for (com.jme3.scene.Spatial part : java.util.List.of(equipPanel, equipHeading, armorStat, armorHint)) {
            part.setCullHint(Spatial.CullHint.Always);
            guiNode.attachChild(part);
        }
        // One row per armour piece, starting with its ghost icon.
        for (mygame.items.ArmorPiece piece : mygame.items.ArmorPiece.values()) {
            Picture background = new Picture("ArmorSlotBG_" + piece);
            background.setImage(assetManager, SLOT_BG_NORMAL, true);
            background.setWidth(SLOT_SIZE);
            background.setHeight(SLOT_SIZE);

            Picture icon = new Picture("ArmorSlotIcon_" + piece);
            icon.setImage(assetManager, ghostIconFor(piece), true);
            icon.setWidth(SLOT_SIZE);
            icon.setHeight(SLOT_SIZE);

            BitmapText name = UiStyle.text(assetManager, "", UiStyle.TEXT, 13);
            for (com.jme3.scene.Spatial part : java.util.List.of(background, icon, name)) {
                part.setCullHint(Spatial.CullHint.Always);
                guiNode.attachChild(part);
            }
            armorRows.add(new ArmorRow(piece, background, icon, name));
        }

        this.tooltip = new UiTooltip(assetManager);
        guiNode.attachChild(tooltip);

        createSlots();
        // layoutPanel has to run before refreshArmor. refreshArmor places the stat and hint lines
        // from the armour row positions, and those positions are set during layout.
        layoutPanel();
        refreshArmor();
    }

    /**
     * Syncs every armour slot with what the player is wearing: a worn piece shows
     * its own drop icon and name, an empty one keeps its piece's ghost outline so
     * the player can SEE where each slot is without waiting for a drag.
     */
    private void refreshArmor() {
        boolean changed = false;
        boolean anyWorn = false;
        for (ArmorRow row : armorRows) {
            mygame.items.Item worn = armor.getWornArmor(row.piece);
            anyWorn |= worn != null;
            String name = worn == null ? null : worn.getName();
            // Rows are redrawn only when the worn item's name changes. Objects.equals also covers
            // the null case for an empty slot. Swapping one piece for another with the same name
            // leaves the old icon and text in place.
            if (java.util.Objects.equals(name, row.lastDrawn)) continue;
            row.lastDrawn = name;
            changed = true;

            if (worn == null) {
                row.icon.setImage(assetManager, ghostIconFor(row.piece), true);
                // The tint goes on the icon's own material. The worn branch therefore has to set
                // it back to white, or a worn piece would keep drawing faded.
                row.icon.getMaterial().setColor("Color", GHOST_TINT);
                row.name.setText(row.piece.slotLabel());
                // A copy is passed so the shared style colour is never handed to the text.
                row.name.setColor(UiStyle.TEXT_DIM.clone());
            } else {
                row.icon.setImage(assetManager, worn.getDropPath(), true);
                row.icon.getMaterial().setColor("Color", com.jme3.math.ColorRGBA.White);
                row.name.setText(worn.getDisplayName());
                row.name.setColor(UiStyle.TEXT.clone());
            }
        }
        if (!changed) return;

        float total = armor.totalArmorReduction();
        // The reduction is a fraction: 0.35 prints as "-35% damage taken". Zero or less leaves the
        // line blank, and layoutEquipmentText then moves the hint up into its place.
        armorStat.setText(total <= 0f ? "" : "-" + Math.round(total * 100f) + "% damage taken");
        armorHint.setText(anyWorn ? "Drag to equip; click to remove" : "Drag armour into its slot");
        // The stat line is centred in the column, so its width can only be known
        // after the text has been set - place them now rather than waiting for a
        // resize that might never come.
        layoutEquipmentText();
    }

    /**
     * The empty-slot ghost for one piece: its own leather icon, faded. Leather
     * armour is the fallback when the piece's item or icon file is missing.
     */
    private String ghostIconFor(mygame.items.ArmorPiece piece) {
        // The switch has no default, so it names every ArmorPiece constant. A new piece needs its
        // own case here.
        String name = switch (piece) {
            case HELMET   -> "leatherHelmet";
            case CHEST    -> "leatherArmor";
            case LEGGINGS -> "leatherLeggings";
            case BOOTS    -> "leatherBoots";
        };
        mygame.items.Item ghost = mygame.items.Item.getByName(name);
        if (ghost == null) return GHOST_FALLBACK_ICON;
        // Any runtime failure while looking up the piece's own icon falls back to the shared
        // picture.
        try {
            if (assetManager.locateAsset(new com.jme3.asset.TextureKey(ghost.getDropPath())) == null) {
                return GHOST_FALLBACK_ICON;
            }
        } catch (RuntimeException missing) {
            return GHOST_FALLBACK_ICON;
        }
        return ghost.getDropPath();
    }

    /** Bottom-left corner of the slot for a worn piece, or (0,0) if there is no
     *  row for it. */
    com.jme3.math.Vector2f armorSlotPosition(mygame.items.ArmorPiece piece) {
        for (ArmorRow row : armorRows) {
            if (row.piece == piece) return row.position;
        }
        return new com.jme3.math.Vector2f();
    }

    private void layoutPanel() {
        int totalSlots    = inventory.getSize();
        int columns       = columnsFor(totalSlots);
        int rows          = rowsFor(totalSlots);

        // For 21 slots: 7 columns by 3 rows. The grid is 7*64 + 6*10 = 508 wide and 3*64 + 2*10 =
        // 212 high.
        int gridWidth     = columns * SLOT_SIZE + (columns - 1) * SLOT_SPACING;
        int gridHeight    = rows * SLOT_SIZE + (rows - 1) * SLOT_SPACING;
        int startX        = gridOriginX(gridWidth);
        int startY        = gridOriginY(gridHeight);
        int padding       = 24;
        // The figure column widens the panel to the left. gridOriginX adds the same width, so the
        // two must change together.
        float portraitColumn = portrait == null ? 0f : 166f;
        float x = startX - padding - EQUIP_GAP - EQUIP_WIDTH - portraitColumn;
        float y = startY - padding;
        float w = EQUIP_WIDTH + EQUIP_GAP + portraitColumn + gridWidth + 2 * padding;
        // Padding and title space alone would give 212 + 48 + 30 = 290 for the 21-slot grid. The
        // minimum raises that to 400, which leaves room for the four stacked armour rows.
        float h = Math.max(gridHeight + 2 * padding + 30, EQUIP_MIN_PANEL_HEIGHT);

        panel.setBounds(x, y, w, h);
        panel.setLayer(0.5f);

        // The figure sits between the armour column and the bag grid, vertically
        // centred on the panel, with its hint underneath.
        if (portrait != null) {
        float portraitX = gridOriginX(gridWidth) - portraitColumn;
            float portraitY = y + (h - 176f) / 2f + 12;
            portrait.setLocalTranslation(portraitX, portraitY, 1.1f);
            portraitHint.setLocalTranslation(portraitX + 72f
                    - portraitHint.getLineWidth() / 2f, portraitY - 14, LABEL_Z);
        }

        titleText.setLocalTranslation(x + 20, y + h - 14, 0.8f);
        // Built from the live binding so a remap cannot leave this lying about
        // which key does what.
        hotbarHintText.setText("HOTBAR 1 - 7   |   ["
                + mygame.settings.GameSettings.keyName(
                        mygame.settings.GameSettings.get().key("Drop")) + "] DROP ONE");
        hotbarHintText.setLocalTranslation(x + w - hotbarHintText.getLineWidth() - 20,
                                           y + h - 14, 0.8f);

        // --- Armour column -----------------------------------------------------
        // At the left edge of the panel. The rows are placed here; the stat and
        // hint lines under them by layoutEquipmentText().
        this.equipColumnX = x + 16;
        float equipTop = y + h - 34;
        float equipBottom = y + 16;
        equipPanel.setLocalTranslation(equipColumnX, equipBottom, EQUIP_PANEL_Z);
        equipPanel.setLocalScale(EQUIP_WIDTH, equipTop - equipBottom, 1f);

        equipHeading.setLocalTranslation(equipColumnX + (EQUIP_WIDTH - equipHeading.getLineWidth()) / 2f,
                equipTop - 12, LABEL_Z);

        float slotX = equipColumnX + 14;
        // The first slot sits under the heading, and each further row is 64 + 8 = 72 lower. Four
        // rows span 4*64 + 3*8 = 280.
        float slotY = equipTop - 30 - SLOT_SIZE;
        for (ArmorRow row : armorRows) {
            row.position.set(slotX, slotY);
            row.background.setLocalTranslation(slotX, slotY, BACKGROUND_Z);
            row.icon.setLocalTranslation(slotX, slotY, ICON_Z);
            // Name beside its own slot.
            row.name.setLocalTranslation(slotX + SLOT_SIZE + 10,
                    slotY + SLOT_SIZE / 2f + row.name.getLineHeight() * 0.35f, LABEL_Z);
            slotY -= SLOT_SIZE + EQUIP_SLOT_GAP;
        }
        layoutEquipmentText();
    }

    /** The two centred lines under the armour slots. */
    private void layoutEquipmentText() {
        // With no armour rows, the text is placed from the bottom of the screen.
        float bottomSlotY = armorRows.isEmpty() ? 0f
                : armorRows.get(armorRows.size() - 1).position.y;
        float y = bottomSlotY - 16;
        centreInColumn(armorStat, y);
        // With an empty stat line, the hint takes the stat's row instead of leaving a gap.
        centreInColumn(armorHint, armorStat.getText().isEmpty() ? y : y - 18);
    }

    private void centreInColumn(BitmapText text, float y) {
        text.setLocalTranslation(equipColumnX + (EQUIP_WIDTH - text.getLineWidth()) / 2f, y, LABEL_Z);
    }

    /** Where the bag grid sits horizontally: centred on the window, but pushed
     *  right by half the width the LEFT column adds (the armour column, plus the
     *  figure when enabled), so the COMBINED layout stays centred rather than the
     *  bag drifting off alone. */
    private int gridOriginX(int gridWidth) {
        int leftColumn = EQUIP_WIDTH + EQUIP_GAP + (portrait == null ? 0 : 166);
        return Math.round((screenWidth - gridWidth) / 2f + leftColumn / 2f);
    }

    private int gridOriginY(int gridHeight) {
        return (screenHeight - gridHeight) / 2;
    }

    private void createSlots() {
        int totalSlots = inventory.getSize();
        int columns    = columnsFor(totalSlots);
        int rows       = rowsFor(totalSlots);

        int gridWidth  = columns * SLOT_SIZE + (columns - 1) * SLOT_SPACING;
        int gridHeight = rows * SLOT_SIZE + (rows - 1) * SLOT_SPACING;
        int startX     = gridOriginX(gridWidth);
        int startY     = gridOriginY(gridHeight);

        for (int i = 0; i < totalSlots; i++) {
            int col = i % columns;
            int row = i / columns;
            int x   = startX + col * (SLOT_SIZE + SLOT_SPACING);
            int y   = startY + row * (SLOT_SIZE + SLOT_SPACING);
            slotPositions.add(new Vector2f(x, y));

            // Sfondo slot
            Picture slotBG = new Picture("SlotBG_" + i);
            slotBG.setImage(assetManager, SLOT_BG_NORMAL, true);
            slotBG.setWidth(SLOT_SIZE);
            slotBG.setHeight(SLOT_SIZE);
            slotBG.setLocalTranslation(x, y, BACKGROUND_Z);
            slotBG.setCullHint(Spatial.CullHint.Always);
            guiNode.attachChild(slotBG);
            slotBackgrounds.add(slotBG);

            // Placeholder per icona
            slotIcons.add(null);
            lastIconPaths.add(null);

            // Label quantità
            BitmapText label = UiStyle.text(assetManager, "", UiStyle.TEXT, 18);
            label.setLocalTranslation(x + SLOT_SIZE - 20, y + 20, LABEL_Z);
            label.setCullHint(Spatial.CullHint.Always);
            guiNode.attachChild(label);
            slotLabels.add(label);

            // Numero tasto hotbar sui primi SLOT_COLUMNS (angolo in alto a sinistra)
            if (i < SLOT_COLUMNS) {
                BitmapText key = UiStyle.text(assetManager, Integer.toString(i + 1), UiStyle.TEXT_DIM, 12);
                key.setLocalTranslation(x + 6, y + SLOT_SIZE - 5, LABEL_Z);
                key.setCullHint(Spatial.CullHint.Always);
                guiNode.attachChild(key);
                hotbarKeyLabels.add(key);
            }
        }
    }

    private static final String SLOT_BG_SELECTED = "Textures/Interface/slot_bg_selected.png";
    private static final String SLOT_BG_NORMAL   = "Textures/Interface/slot_bg.png";

    /** Aggiorna icone slot e label quantità */
    public void update() {
        // Nothing is synced while the screen is closed. Opening it does not call this, so the
        // caller has to update after showing.
        if (!visible) return;
        refreshArmor();

        // Sincronizza icone e etichette slot inventario
        for (int i = 0; i < inventory.getSize(); i++) {
            InventorySlot slot = inventory.getSlots().get(i);
            Item item = inventory.getItem(i);
            if (item != null) {
                // --- icona nuova / cambiata ----------------------------------
                String path = item.getDropPath();
                // Icons are created on first use and then reused. Only the texture is swapped, and
                // only when the path differs from the one last drawn.
                if (slotIcons.get(i) == null) {
                    // mai usata prima
                    Picture icon = new Picture("SlotIcon_" + i);
                    Vector2f pos = slotPositions.get(i);
                    icon.setWidth(SLOT_SIZE);
                    icon.setHeight(SLOT_SIZE);
                    icon.setLocalTranslation(pos.x, pos.y, ICON_Z);
                    icon.setImage(assetManager, path, true);
                    icon.setCullHint(Spatial.CullHint.Inherit);
                    guiNode.attachChild(icon);
                    slotIcons.set(i, icon);
                    lastIconPaths.set(i, path);
                } else {
                    // già creata → cambia texture solo se necessario
                    if (!path.equals(lastIconPaths.get(i))) {
                        slotIcons.get(i).setImage(assetManager, path, true);
                        lastIconPaths.set(i, path);
                    }
                    slotIcons.get(i).setCullHint(Spatial.CullHint.Inherit);
                }

                // --- etichetta quantità --------------------------------------
                int qty = slot.getQuantity();
                BitmapText label = slotLabels.get(i);
                // A single item shows no count.
                label.setText(qty > 1 ? String.valueOf(qty) : "");
                Vector2f pos = slotPositions.get(i);
                // The label is right-aligned 6 units from the slot edge using its measured width.
                // This replaces the fixed offset set by createSlots and relayout once the slot is
                // next updated.
                label.setLocalTranslation(pos.x + SLOT_SIZE - label.getLineWidth() - 6,
                                          pos.y + 22,
                                          LABEL_Z);
                label.setCullHint(Spatial.CullHint.Inherit);
            } else {
                // slot vuoto → rimuovi icona se presente
                if (slotIcons.get(i) != null) {
                    guiNode.detachChild(slotIcons.get(i));
                    slotIcons.set(i, null);
                    lastIconPaths.set(i, null);
                }
                slotLabels.get(i).setText("");
                slotLabels.get(i).setCullHint(Spatial.CullHint.Always);
            }
        }

        if (portrait != null) portrait.refresh();
        applyHotbarSelection();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (portrait != null) {
            portrait.visible(visible);
            portraitHint.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        overlay.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        panel.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        titleText.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        hotbarHintText.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        for (Picture bg : slotBackgrounds) {
            bg.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        for (Picture icon : slotIcons) {
            if (icon != null) icon.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        for (BitmapText label : slotLabels) {
            label.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        for (BitmapText label : hotbarKeyLabels) {
            label.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        for (com.jme3.scene.Spatial part :
                java.util.List.of(equipPanel, equipHeading, armorStat, armorHint)) {
            part.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        for (ArmorRow row : armorRows) {
            for (com.jme3.scene.Spatial part :
                    java.util.List.of(row.background, row.icon, row.name)) {
                part.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            }
        }

        // Closing also drops a held item without moving anything.
        if (!visible) {
            tooltip.hide();
            clearDragState();
        }
    }

    /**
     * Re-reads the viewport size and re-lays-out the whole grid. Call after the
     * resolution changes: every slot position, the panel and the overlay are
     * centred on screen dimensions captured at construction, so without this
     * they keep drawing an inventory sized for the old resolution.
     */
    public void relayout() {
        screenWidth = cam.getWidth();
        screenHeight = cam.getHeight();
        overlay.setLocalScale(screenWidth, screenHeight, 1f);

        int totalSlots = inventory.getSize();
        int columns = columnsFor(totalSlots);
        int rows = rowsFor(totalSlots);
        int gridWidth = columns * SLOT_SIZE + (columns - 1) * SLOT_SPACING;
        int gridHeight = rows * SLOT_SIZE + (rows - 1) * SLOT_SPACING;
        int startX = gridOriginX(gridWidth);
        int startY = gridOriginY(gridHeight);

        // Positions are rebuilt in index order, so entry i still matches inventory slot i. The
        // slot lists were sized in createSlots. If the inventory size changes afterwards, these
        // get(i) calls fall out of range.
        slotPositions.clear();
        for (int i = 0; i < totalSlots; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (SLOT_SIZE + SLOT_SPACING);
            int y = startY + row * (SLOT_SIZE + SLOT_SPACING);
            slotPositions.add(new Vector2f(x, y));

            slotBackgrounds.get(i).setLocalTranslation(x, y, BACKGROUND_Z);
            if (slotIcons.get(i) != null) {
                slotIcons.get(i).setLocalTranslation(x, y, ICON_Z);
            }
            slotLabels.get(i).setLocalTranslation(x + SLOT_SIZE - 20, y + 22, LABEL_Z);
            if (i < SLOT_COLUMNS) {
                hotbarKeyLabels.get(i).setLocalTranslation(x + 6, y + SLOT_SIZE - 5, LABEL_Z);
            }
        }
        // The panel, title, hint bar and armour column are placed from the same
        // grid origin, so they have to be laid out again as well.
        layoutPanel();
        // A tooltip placed for the old size would sit in the wrong spot.
        tooltip.hide();
    }

    /**
     * Syncs each hotbar slot's background image and key label colour with the
     * hotbar selection; does nothing while the selection is unchanged.
     */
    private void applyHotbarSelection() {
        // The last applied selection is cached, so images are reloaded only when the selection
        // changes.
        int selected = hotbar.getSelectedIndex();   // 0-based, or -1
        if (selected == lastSelectedHotbarApplied) return;
        // A bag smaller than SLOT_COLUMNS has fewer backgrounds. hotbarKeyLabels was filled under
        // the same i < SLOT_COLUMNS rule, so both lists have the same length here.
        for (int i = 0; i < Math.min(SLOT_COLUMNS, slotBackgrounds.size()); i++) {
            slotBackgrounds.get(i).setImage(assetManager,
                    i == selected ? SLOT_BG_SELECTED : SLOT_BG_NORMAL, true);
            hotbarKeyLabels.get(i).setColor((i == selected ? UiStyle.ACCENT : UiStyle.TEXT_DIM).clone());
        }
        lastSelectedHotbarApplied = selected;
    }

    /** Simple rectangle-hit test for the slot quads */
    private static boolean contains(Vector2f position, float x, float y) {
        // The edges count as inside, so a point on a shared edge between two rects hits both.
        // Callers take the first match.
        return x >= position.x
            && x <= position.x + SLOT_SIZE
            && y >= position.y
            && y <= position.y + SLOT_SIZE;
    }

    /** How many bag columns a slot count uses (1..SLOT_COLUMNS). */
    static int columnsFor(int totalSlots) {
        return Math.max(1, Math.min(SLOT_COLUMNS, totalSlots));
    }

    static int rowsFor(int totalSlots) {
        int columns = columnsFor(totalSlots);
        // Rounds up: 10 slots give 7 columns and (10 + 6) / 7 = 2 rows. Zero slots still give 1
        // row.
        return Math.max(1, (totalSlots + columns - 1) / columns);
    }

    /** Zero-based bag row of {@code slotIndex} in a grid of {@code totalSlots}. */
    static int rowForSlot(int slotIndex, int totalSlots) {
        return slotIndex / columnsFor(totalSlots);
    }

    /** Zero-based bag column of {@code slotIndex} in a grid of {@code totalSlots}. */
    static int columnForSlot(int slotIndex, int totalSlots) {
        return slotIndex % columnsFor(totalSlots);
    }

    public boolean isVisible() {
        return visible;
    }
}
