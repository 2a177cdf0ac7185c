/*
 * Builds and animates a column of jME GUI-node widgets in the top-left of the screen: health and
 * breath fill bars, a hunger bar split into ten notches, a raid-hearth bar with a text label, an
 * armor icon with a label, a sprint tag and a creative-mode panel. The constructor creates and
 * attaches every spatial, then relayout sizes and places them from the camera's pixel size. The
 * public setters only store clamped targets or flags. update(tpf) eases the fills toward those
 * targets, relights hunger notches and refreshes the hearth label and color, but never moves
 * anything, so relayout must run again after a resize. Each widget's cull hint combines the global
 * barsVisible flag with its own condition.
 */
package mygame.status_bar;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.ui.Picture;

import java.util.Objects;

import mygame.ui.UiStyle;

/**
 * HUD status bars: health, hunger, breath, raid hearth, worn armor, sprint
 * and the creative-mode indicator, laid out down the top-left of the screen.
 */
public class StatusBarsUI {

    /**
     * Every widget is attached to this node once and afterwards shown or hidden only through cull
     * hints; nothing is detached.
     */
    private final Node guiNode;
    private final AssetManager assetManager;
    private final Camera cam;

    // Health elements
    private Picture healthIcon;
    private Picture hungerIcon;
    private Geometry healthBarBorder;
    private Geometry healthBarFill;

    // Hunger elements
    private Geometry hungerBarBorder;
    // Hunger renders as a row of 10 discrete segments instead of one fill bar.
    private static final int HUNGER_SEGMENTS = 10;
    private static final float SEGMENT_GAP = 0.18f; // fraction of a segment's pitch left empty
    /**
     * Filled by createStatusBars; index 0 is the leftmost notch, and notch i is lit when i is
     * below the count from litSegments.
     */
    private final Geometry[] hungerSegments = new Geometry[HUNGER_SEGMENTS];

    private Geometry breathBarBorder;
    private Geometry breathBarFill;

    private Geometry hearthBarBorder;
    private Geometry hearthBarFill;
    private BitmapText hearthText;

    private Picture armorIcon;
    private BitmapText armorText;
    private String armorIconPath;
    private String armorLabel;
    private BitmapText sprintText;
    private boolean sprinting = false;
    private BitmapText creativeText;
    private BitmapText creativeHint;
    private Geometry creativeBackground;
    /**
     * Starts false, so the creative panel stays hidden until setCreativeMode(true).
     */
    private boolean creativeMode;

    // Target and current values; all bars start full.
    private float currentHealthPercent = 1.00f;
    private float targetHealthPercent = 1.00f;

    private float currentHungerPercent = 1f;
    private float targetHungerPercent = 1f;

    private float currentBreathPercent = 1f;
    private float targetBreathPercent = 1f;

    private float currentHearthPercent = 1f;
    private float targetHearthPercent = 1f;
    /**
     * Hearth widgets are shown only while this is true and the bars are visible.
     */
    private boolean raidActive;
    /**
     * False when setHearthStatus got a negative fraction; the label then reads HEARTH OUT and the
     * fill turns the dark out color.
     */
    private boolean hearthTargetAvailable;
    /**
     * Seconds left of the hit flash started by showHearthDamage; update counts it down.
     */
    private float hearthHitTimer;
    private float lastHearthDamage;
    private boolean lastHearthDoused;
    /**
     * Global HUD switch; every apply*Visibility method ANDs it with its own condition.
     */
    private boolean barsVisible = true;

    /**
     * Normal hearth fill color; HEARTH_OUT_COLOR replaces it while no hearth target is available.
     */
    private static final ColorRGBA HEARTH_COLOR = new ColorRGBA(1f, 0.34f, 0.08f, 1f);
    private static final ColorRGBA HEARTH_OUT_COLOR = new ColorRGBA(0.42f, 0.08f, 0.06f, 1f);

    // Layout constants (as fractions of screen height, bar width of screen width)
    private static final float ICON_SIZE_RATIO = 0.04f;
    private static final float BAR_WIDTH_RATIO = 0.18f;
    private static final float BAR_HEIGHT_RATIO = 0.02f;
    private static final float SPACING_RATIO = 0.015f;
    private static final float BORDER_THICKNESS_RATIO = 0.003f;

    /**
     * Everything is built and laid out here, so the camera must already report its screen size, or
     * relayout must be called later.
     */
    public StatusBarsUI(Node guiNode, AssetManager assetManager, Camera cam) {
        this.guiNode = guiNode;
        this.assetManager = assetManager;
        this.cam = cam;
        createStatusBars();
    }

    /**
     * relayout reads quad meshes and text line heights, so every widget has to exist before it
     * runs at the end.
     */
    private void createStatusBars() {
        // Health icon
        healthIcon = new Picture("HealthIcon");
        healthIcon.setImage(assetManager, "Textures/UIIcons/fullBone.png", true);

        // Hunger icon
        hungerIcon = new Picture("HungerIcon");
        hungerIcon.setImage(assetManager, "Textures/UIIcons/fullFood.png", true);

        // Border and fill colors.
        ColorRGBA track = new ColorRGBA(0, 0, 0, 0.50f);
        // Each bar is a translucent black track plus a fill quad; relayout makes the track two
        // border thicknesses larger and offsets it so it frames the fill.
        healthBarBorder = createBar(track);
        healthBarFill = createBar(new ColorRGBA(0.86f, 0.22f, 0.24f, 1f));

        // Hunger: one segment per notch, darkened as hunger depletes
        hungerBarBorder = createBar(track);
        for (int i = 0; i < HUNGER_SEGMENTS; i++) {
            hungerSegments[i] = createBar(new ColorRGBA(0.95f, 0.62f, 0.18f, 1f));
        }

        breathBarBorder = createBar(track);
        breathBarFill = createBar(new ColorRGBA(0.35f, 0.72f, 0.95f, 1f));

        hearthBarBorder = createBar(track);
        hearthBarFill = createBar(HEARTH_COLOR);
        hearthText = new BitmapText(UiStyle.font(assetManager));
        hearthText.setName("RaidHearthStatus");
        hearthText.setColor(new ColorRGBA(1f, 0.78f, 0.52f, 1f));
        hearthText.setText("HEARTH 100%");

        // Add to GUI node
        guiNode.attachChild(healthIcon);
        guiNode.attachChild(hungerIcon);
        guiNode.attachChild(healthBarBorder);
        guiNode.attachChild(healthBarFill);
        guiNode.attachChild(hungerBarBorder);
        for (Geometry seg : hungerSegments) {
            guiNode.attachChild(seg);
        }
        guiNode.attachChild(breathBarBorder);
        guiNode.attachChild(breathBarFill);
        guiNode.attachChild(hearthBarBorder);
        guiNode.attachChild(hearthBarFill);
        guiNode.attachChild(hearthText);

        armorIcon = new Picture("ArmorIcon");
        // This image is kept hidden by applyArmorVisibility until setWornArmor supplies an icon
        // path, which then replaces it.
        armorIcon.setImage(assetManager, "Textures/UIIcons/fullBone.png", true);
        armorText = new BitmapText(UiStyle.font(assetManager));
        armorText.setName("WornArmor");
        armorText.setColor(new ColorRGBA(0.72f, 0.80f, 0.92f, 1f));
        armorText.setText("");
        guiNode.attachChild(armorIcon);
        guiNode.attachChild(armorText);

        sprintText = new BitmapText(UiStyle.font(assetManager));
        sprintText.setName("SprintState");
        sprintText.setColor(new ColorRGBA(0.98f, 0.72f, 0.35f, 1f));
        sprintText.setText("SPRINT");
        guiNode.attachChild(sprintText);

        // The panel background is another unit quad; relayout sizes it to the wider of the two
        // text lines.
        creativeBackground = createBar(new ColorRGBA(0.04f, 0.03f, 0.02f, 0.86f));
        creativeBackground.setName("CreativeModeBackground");
        creativeText = UiStyle.text(assetManager, "CREATIVE | GOD MODE", UiStyle.ACCENT, 15);
        creativeText.setName("CreativeModeStatus");
        creativeHint = UiStyle.text(assetManager, "Flight on | No damage or upkeep", UiStyle.TEXT, 12);
        guiNode.attachChild(creativeBackground);
        guiNode.attachChild(creativeText);
        guiNode.attachChild(creativeHint);

        // relayout runs first; the apply calls then hide what starts out ruled off: the hearth
        // with no raid, armor with no icon path, the sprint tag and the creative panel.
        relayout();
        applyHearthVisibility();
        applyArmorVisibility();
        applySprintVisibility();
        applyCreativeVisibility();
    }

    /**
     * Places the ten notch quads left to right from (x, y), each one pitch after the last, so
     * together they span barWidth like a continuous fill.
     */
    private void layOutHungerSegments(float x, float y, float barWidth, float barHeight) {
        float pitch = barWidth / HUNGER_SEGMENTS; // the trailing SEGMENT_GAP fraction of each pitch separates notches
        // Example: a 345.6 px bar gives a 34.56 px pitch and 28.34 px notches, leaving a 6.22 px
        // gap after each notch, the last included.
        float segWidth = pitch * (1f - SEGMENT_GAP);
        for (int i = 0; i < HUNGER_SEGMENTS; i++) {
            hungerSegments[i].setLocalTranslation(x + pitch * i, y, 0);
            ((Quad) hungerSegments[i].getMesh()).updateGeometry(segWidth, barHeight);
        }
    }

    /**
     * Number of lit hunger segments for a percent in 0..1 — none at 0 or
     * below, otherwise at least one and at most all of them.
     */
    static int litSegments(float percent) {
        // Zero and negative inputs light no notches.
        if (percent <= 0f) return 0;
        // The tiny epsilon keeps a product landing a hair above a whole number from lighting an
        // extra notch: 0.55 gives ceil(5.4999) = 6 and 0.3 gives ceil(2.9999) = 3.
        int lit = (int) Math.ceil(percent * HUNGER_SEGMENTS - 0.0001f);
        // Clamps to 1..10, so 0.01 still lights one notch (ceil of 0.0999) and any value over 1
        // lights all ten.
        return Math.max(1, Math.min(HUNGER_SEGMENTS, lit));
    }

    /**
     * Returns a 1x1 quad with an unshaded color; callers resize it with Quad.updateGeometry, which
     * grows it up and right from the geometry's translation.
     */
    private Geometry createBar(ColorRGBA color) {
        Quad quad = new Quad(1, 1);
        Geometry geom = new Geometry("Bar", quad);

        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", color);
        // Alpha blending lets the track's 0.5 alpha and the creative panel's 0.86 alpha show what
        // lies behind them.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

        geom.setMaterial(mat);
        return geom;
    }

    /**
     * Recalculates positions based on current screen size
     */
    public void relayout() {
        // GUI coordinates are pixels with the origin at the bottom-left, so the column is built
        // downward from near the top edge.
        float screenWidth = cam.getWidth();
        float screenHeight = cam.getHeight();

        // Calculate actual sizes based on screen size
        float iconSize = screenHeight * ICON_SIZE_RATIO;
        float barWidth = screenWidth * BAR_WIDTH_RATIO;
        float barHeight = screenHeight * BAR_HEIGHT_RATIO;
        float spacing = screenHeight * SPACING_RATIO;
        float borderThickness = screenHeight * BORDER_THICKNESS_RATIO;

        // Left side of screen + margin
        float startX = screenWidth * 0.02f;
        // Example at 1920x1080: icon 43.2, bar 345.6 by 21.6, spacing 16.2, border 3.24, startX
        // 38.4 and startY 1020.6.
        float startY = screenHeight - iconSize - spacing;

        // === Health UI ===
        healthIcon.setWidth(iconSize);
        healthIcon.setHeight(iconSize);
        healthIcon.setPosition(startX, startY);

        // Health bar border
        healthBarBorder.setLocalTranslation(
                startX + iconSize + spacing,
                startY + (iconSize - barHeight) / 2f - borderThickness,
                0
        );
        // (iconSize - barHeight) / 2 centres the bar on its icon, 10.8 px up at 1080 lines; the
        // border starts one thickness lower and further left than the fill.
        Quad healthBorderQuad = (Quad) healthBarBorder.getMesh();
        healthBorderQuad.updateGeometry(
                barWidth + borderThickness * 2,
                barHeight + borderThickness * 2
        );

        // Health bar fill
        healthBarFill.setLocalTranslation(
                startX + iconSize + spacing + borderThickness,
                startY + (iconSize - barHeight) / 2f,
                0
        );
        Quad healthFillQuad = (Quad) healthBarFill.getMesh();
        // The fill width follows the eased current value, so a resize in mid-animation keeps the
        // fill where update left it.
        healthFillQuad.updateGeometry(barWidth * currentHealthPercent, barHeight);

        // === Hunger UI ===
        hungerIcon.setWidth(iconSize);
        hungerIcon.setHeight(iconSize);
        hungerIcon.setPosition(startX, startY - iconSize - spacing);

        // Hunger bar border (same fixed frame as health, whatever the fill level)
        hungerBarBorder.setLocalTranslation(
                startX + iconSize + spacing,
                startY - iconSize - spacing + (iconSize - barHeight) / 2f - borderThickness,
                0
        );
        Quad hungerBorderQuad = (Quad) hungerBarBorder.getMesh();
        hungerBorderQuad.updateGeometry(
                barWidth + borderThickness * 2,
                barHeight + borderThickness * 2
        );

        // Hunger segments fill whatever width the (fixed) border frame occupies
        layOutHungerSegments(
                startX + iconSize + spacing + borderThickness,
                startY - iconSize - spacing + (iconSize - barHeight) / 2f,
                barWidth,
                barHeight
        );

        // Rows step down by one icon plus one spacing; breath takes the third row but has no icon.
        float breathY = startY - (iconSize + spacing) * 2f;
        breathBarBorder.setLocalTranslation(
                startX + iconSize + spacing,
                breathY + (iconSize - barHeight) / 2f - borderThickness,
                0
        );
        Quad breathBorderQuad = (Quad) breathBarBorder.getMesh();
        breathBorderQuad.updateGeometry(
                barWidth + borderThickness * 2,
                barHeight + borderThickness * 2
        );
        breathBarFill.setLocalTranslation(
                startX + iconSize + spacing + borderThickness,
                breathY + (iconSize - barHeight) / 2f,
                0
        );
        Quad breathFillQuad = (Quad) breathBarFill.getMesh();
        // The 0.001 floor keeps the fill quad from collapsing to zero width when breath is 0.
        breathFillQuad.updateGeometry(Math.max(0.001f, barWidth * currentBreathPercent), barHeight);

        float hearthX = startX + iconSize + spacing;
        // The hearth bar is not centred on an icon row; its bottom edge sits one spacing plus one
        // bar height below breathY.
        float hearthY = breathY - spacing - barHeight;
        hearthText.setSize(Math.max(12f, screenHeight * 0.016f));
        // Label sits 5 px above the bar at z 1, so it draws over the bars at z 0. BitmapText hangs
        // down from its position, so it is lifted by one line height.
        hearthText.setLocalTranslation(hearthX, hearthY + barHeight + 5f + hearthText.getLineHeight(), 1f);
        // hearthX is the border's left edge; the fill is shifted right by one thickness and drawn
        // at z 1 above the border.
        hearthBarBorder.setLocalTranslation(hearthX, hearthY - borderThickness, 0);
        ((Quad) hearthBarBorder.getMesh()).updateGeometry(
                barWidth + borderThickness * 2, barHeight + borderThickness * 2);
        hearthBarFill.setLocalTranslation(hearthX + borderThickness, hearthY, 1f);
        ((Quad) hearthBarFill.getMesh()).updateGeometry(
                Math.max(0.001f, barWidth * currentHearthPercent), barHeight);

        // The armor icon is 80 percent of the row icon size and sits one spacing under the hearth
        // bar.
        float armorSize = iconSize * 0.80f;
        float armorY = hearthY - spacing - armorSize;
        armorIcon.setWidth(armorSize);
        armorIcon.setHeight(armorSize);
        armorIcon.setPosition(startX, armorY);
        armorText.setSize(Math.max(12f, screenHeight * 0.016f));
        // BitmapText draws downward from its origin, so the icon's middle plus 40 percent of a
        // line height roughly centres the label on the icon.
        armorText.setLocalTranslation(
                startX + armorSize + spacing,
                armorY + armorSize * 0.50f + armorText.getLineHeight() * 0.40f,
                1f);
        // The sprint tag's origin sits a spacing below the armor row, nudged down by a fifth of a
        // line height; it stays placed while hidden.
        sprintText.setSize(Math.max(12f, screenHeight * 0.016f));
        sprintText.setLocalTranslation(
                startX,
                armorY - spacing - sprintText.getLineHeight() * 0.20f,
                1f);
        // The creative panel uses fixed pixel sizes: its top is 24 px below the sprint text origin
        // and its background is 48 px tall.
        float creativeTop = sprintText.getLocalTranslation().y - 24f;
        // The wider text line plus 20 px gives 10 px of padding on each side, matching the 10 px
        // text offset.
        float width = Math.max(creativeText.getLineWidth(), creativeHint.getLineWidth()) + 20f;
        // The background at z 1 and the texts at z 2 keep the words drawn over the panel.
        creativeBackground.setLocalTranslation(startX, creativeTop - 48f, 1f);
        ((Quad) creativeBackground.getMesh()).updateGeometry(width, 48f);
        creativeText.setLocalTranslation(startX + 10f, creativeTop - 7f, 2f);
        creativeHint.setLocalTranslation(startX + 10f, creativeTop - 28f, 2f);
    }

    public void setCreativeMode(boolean creative) {
        // Skips the cull-hint update when the mode did not change.
        if (creativeMode != creative) {
            creativeMode = creative;
            applyCreativeVisibility();
        }
    }

    private void applyCreativeVisibility() {
        // The panel shows only when the HUD is visible and creative mode is on.
        Spatial.CullHint hint = barsVisible && creativeMode
                ? Spatial.CullHint.Never : Spatial.CullHint.Always;
        creativeBackground.setCullHint(hint);
        creativeText.setCullHint(hint);
        creativeHint.setCullHint(hint);
    }

    public void setWornArmor(String iconPath, String label) {
        // An unchanged icon-and-label pair returns early, so calling this every frame does not
        // reload the texture.
        if (Objects.equals(iconPath, armorIconPath) && Objects.equals(label, armorLabel)) return;
        armorIconPath = iconPath;
        armorLabel = label;
        // With a null path the old image stays but applyArmorVisibility hides icon and label; a
        // null label shows as empty text.
        if (iconPath != null) {
            armorIcon.setImage(assetManager, iconPath, true);
        }
        armorText.setText(label == null ? "" : label);
        applyArmorVisibility();
    }

    private void applyArmorVisibility() {
        // Visibility depends on the icon path alone; a non-null path with an empty label still
        // shows the icon.
        boolean show = barsVisible && armorIconPath != null;
        Spatial.CullHint hint = show ? Spatial.CullHint.Never : Spatial.CullHint.Always;
        armorIcon.setCullHint(hint);
        armorText.setCullHint(hint);
    }

    public void setSprinting(boolean value) {
        if (value != sprinting) {
            sprinting = value;
            applySprintVisibility();
        }
    }

    private void applySprintVisibility() {
        if (sprintText == null) return;
        sprintText.setCullHint(sprintVisible(barsVisible, sprinting)
                ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }

    /**
     * Rule for the sprint tag: shown only when the HUD is visible and the player is sprinting.
     */
    static boolean sprintVisible(boolean barsVisible, boolean sprinting) {
        return barsVisible && sprinting;
    }

    /**
     * Setters only store a target clamped to 0..1, for example 1.7 becomes 1 and -0.2 becomes 0;
     * update moves the drawn value toward it over later frames.
     */
    public void setHealthPercent(float percent) {
        targetHealthPercent = Math.max(0f, Math.min(1f, percent));
    }

    public void setHungerPercent(float percent) {
        targetHungerPercent = Math.max(0f, Math.min(1f, percent));
    }

    public void setBreathPercent(float percent) {
        targetBreathPercent = Math.max(0f, Math.min(1f, percent));
    }


    /**
     * The raid flag changes visibility at once; the fill follows targetHearthPercent through
     * update.
     */
    public void setHearthStatus(boolean activeRaid, float fraction) {
        raidActive = activeRaid;
        // A negative fraction means no hearth target: the target drops to 0, the label reads
        // HEARTH OUT and the fill takes the out color.
        hearthTargetAvailable = fraction >= 0f;
        targetHearthPercent = hearthTargetAvailable ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        applyHearthVisibility();
    }

    /**
     * Starts a 0.8 second hit flash; during it update shows the damage label and a white fill.
     * Negative seconds are stored as 0.
     */
    public void showHearthDamage(float fuelSeconds, boolean doused) {
        lastHearthDamage = Math.max(0f, fuelSeconds);
        lastHearthDoused = doused;
        hearthHitTimer = 0.80f;
    }

    /**
     * Unlike the other setters, this applies cull hints at once for every widget instead of
     * waiting for update.
     */
    public void setVisible(boolean visible) {
        barsVisible = visible;
        applyCreativeVisibility();
        // The health and hunger icons, the bar borders and the health fill depend on this flag
        // alone.
        healthIcon.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        hungerIcon.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        healthBarBorder.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        healthBarFill.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        hungerBarBorder.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        // Per-segment visibility depends on the current fill level, not just
        // this global flag — force a recompute on the next update().
        lastHungerLit = -1;
        // Notches use the target, not the eased value, so they match what update lights;
        // lastHungerLit was reset to -1 so the next update reapplies them as well.
        for (int i = 0; i < HUNGER_SEGMENTS; i++) {
            hungerSegments[i].setCullHint(
                    visible && i < litSegments(targetHungerPercent) ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
        applyBreathVisibility();
        applyHearthVisibility();
        applyArmorVisibility();
        applySprintVisibility();
    }

    private void applyBreathVisibility() {
        // The breath bar hides once the eased value is within half a percent of full, so it
        // appears only while breath is below full or refilling.
        boolean show = barsVisible && currentBreathPercent < 0.995f;
        breathBarBorder.setCullHint(show ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        breathBarFill.setCullHint(show ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }

    private void applyHearthVisibility() {
        // Hearth widgets show during a raid on a visible HUD, whether or not a target is
        // available.
        boolean show = barsVisible && raidActive;
        Spatial.CullHint hint = show ? Spatial.CullHint.Never : Spatial.CullHint.Always;
        hearthBarBorder.setCullHint(hint);
        hearthBarFill.setCullHint(hint);
        hearthText.setCullHint(hint);
    }

    /**
     * Last width fraction pushed into the health mesh; -1 makes the first update always re-mesh.
     */
    private float lastHealthApplied = -1f;
    /**
     * Last lit notch count; -1 is never a real count, so it forces a refresh.
     */
    private int lastHungerLit = -1;

    /**
     * Moves the bar fills toward their targets and refreshes the hearth label;
     * doesn't change positions
     */
    public void update(float tpf) {
        // Smooth interpolation
        float speed = 5f;
        // Exponential easing: each frame closes speed*tpf of the remaining gap. At 60 fps that is
        // about 8 percent, so health going from 1 to 0.5 reads about 0.958 after one frame.
        currentHealthPercent += (targetHealthPercent - currentHealthPercent) * speed * tpf;
        currentHungerPercent += (targetHungerPercent - currentHungerPercent) * speed * tpf;
        currentHearthPercent += (targetHearthPercent - currentHearthPercent) * speed * tpf;

        float screenWidth = cam.getWidth();
        float screenHeight = cam.getHeight();
        // Bar sizes are recomputed from the camera each frame so fill widths match the scale
        // relayout used.
        float barWidth = screenWidth * BAR_WIDTH_RATIO;
        float barHeight = screenHeight * BAR_HEIGHT_RATIO;

        // Only re-mesh the fills when the value moved past a threshold — the
        // per-frame lerp barely changes it once it settles at the target
        if (Math.abs(currentHealthPercent - lastHealthApplied) > 0.002f) {
            // The 0.002 threshold skips re-meshing once the eased value has settled.
            lastHealthApplied = currentHealthPercent;
            ((Quad) healthBarFill.getMesh()).updateGeometry(Math.max(0.001f, barWidth * currentHealthPercent), barHeight);
        }

        // Light/darken whole segments rather than resizing one continuous fill
        int lit = litSegments(targetHungerPercent);
        // Notches are never eased; they change only when the lit count from the hunger target
        // changes.
        if (lit != lastHungerLit) {
            lastHungerLit = lit;
            for (int i = 0; i < HUNGER_SEGMENTS; i++) {
                hungerSegments[i].setCullHint((i < lit && barsVisible) ? Spatial.CullHint.Never : Spatial.CullHint.Always);
            }
        }

        // Breath is eased with the same speed, then re-meshed under the same threshold rule.
        currentBreathPercent += (targetBreathPercent - currentBreathPercent) * speed * tpf;
        if (Math.abs(currentBreathPercent - lastBreathApplied) > 0.002f) {
            lastBreathApplied = currentBreathPercent;
            ((Quad) breathBarFill.getMesh()).updateGeometry(Math.max(0.001f, barWidth * currentBreathPercent), barHeight);
        }

        if (Math.abs(currentHearthPercent - lastHearthApplied) > 0.002f) {
            lastHearthApplied = currentHearthPercent;
            ((Quad) hearthBarFill.getMesh()).updateGeometry(Math.max(0.001f, barWidth * currentHearthPercent), barHeight);
        }
        // The hit timer counts down and is clamped at 0, so hitActive turns false once it runs
        // out.
        if (hearthHitTimer > 0f) hearthHitTimer = Math.max(0f, hearthHitTimer - tpf);
        // The label string is rebuilt every frame but set on the BitmapText only when it changes.
        String text = hearthLabelText(hearthTargetAvailable, targetHearthPercent, hearthHitTimer > 0f, lastHearthDamage, lastHearthDoused);
        if (!text.equals(lastHearthText)) {
            lastHearthText = text;
            hearthText.setText(text);
        }

        // State 2 is the hit flash (white), 1 a live target (HEARTH_COLOR) and 0 no target
        // (HEARTH_OUT_COLOR); the flash wins, and the material color is set only on a change.
        int visualState = hearthHitTimer > 0f ? 2 : (hearthTargetAvailable ? 1 : 0);
        if (visualState != lastHearthVisualState) {
            lastHearthVisualState = visualState;
            Material material = hearthBarFill.getMaterial();
            ColorRGBA rgba;
            switch (visualState) {
                case 1 -> rgba = HEARTH_COLOR;
                case 2 -> rgba = ColorRGBA.White;
                default -> rgba = HEARTH_OUT_COLOR;
            }
            material.setColor("Color", rgba);
        }
        // Breath visibility is rechecked every frame because it depends on the eased breath value.
        applyBreathVisibility();
        applyHearthVisibility();
    }

    /**
     * -1 is outside 0..1, so the first update always sizes the breath and hearth fills.
     */
    private float lastBreathApplied = -1f;
    private float lastHearthApplied = -1f;
    private String lastHearthText = "";
    /**
     * -1 is none of the three states, so the first update always sets the hearth fill color.
     */
    private int lastHearthVisualState = -1;

    /**
     * A hit overrides everything, a douse overrides the damage text, and otherwise the label shows
     * OUT or the percent.
     */
    static String hearthLabelText(boolean targetAvailable, float fraction, boolean hitActive,
                                  float damage, boolean doused) {
        if (hitActive) {
            if (doused) return "HEARTH DOUSED";
            // Damage is rounded to whole seconds: 3.6 gives "HEARTH HIT  -4s".
            return "HEARTH HIT  -" + Math.round(damage) + "s";
        }
        if (!targetAvailable) return "HEARTH OUT";
        // The fraction is clamped again and rounded to a whole percent: 0.456 gives "HEARTH 46%".
        return "HEARTH " + Math.round(Math.max(0f, Math.min(1f, fraction)) * 100f) + "%";
    }
}
