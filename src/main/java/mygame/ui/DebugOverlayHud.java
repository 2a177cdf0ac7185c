package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

/**
 * The debug overlay: a fixed set of bitmap-font text rows in the top-right corner.
 *
 * <p>Rows are only rewritten when their text changes, so identical lines touch nothing.
 * All direction-to-text formatting is pure static code; only this class touches the scene
 * graph and the text quads.</p>
 */
public class DebugOverlayHud {

    /** Row slot count — view code addresses rows by index, so keep this in sync with its use. */
    public static final int ROWS = 6;

    private static final float TEXT_SIZE = 13f;
    /** Distance from the screen top to the first row's textbox top edge. */
    private static final float TOP_MARGIN = 74f;
    private static final float RIGHT_MARGIN = 12f;
    /** Extra vertical space between rows on top of the font's own line height. */
    private static final float ROW_GAP = 2f;

    private final Camera cam;
    private final Node root = new Node("DebugOverlay");
    private final BitmapText[] rows = new BitmapText[ROWS];
    /** Last text actually drawn per row — change-detection so identical lines touch nothing. */
    private final String[] drawn = new String[ROWS];
    /**
     * Starts null, so the first setRowColor for each row always applies.
     */
    private final com.jme3.math.ColorRGBA[] tint = new com.jme3.math.ColorRGBA[ROWS];
    private boolean visible;

    public DebugOverlayHud(Node guiNode, AssetManager assetManager, Camera cam) {
        this.cam = cam;
        for (int i = 0; i < ROWS; i++) {
            rows[i] = UiStyle.text(assetManager, "", UiStyle.TEXT, TEXT_SIZE);
            drawn[i] = "";
            root.attachChild(rows[i]);
        }
        guiNode.attachChild(root);
        // The overlay starts hidden.
        setVisible(false);
    }

    /** Top edge (screen y) of row {@code row}, so the block reads top-down. */
    static float rowY(int row, float screenHeight, float lineHeight) {
        // Example: a screen 720 high with a line height of 16 puts row 0 at 646 and row 1 at 628.
        return screenHeight - TOP_MARGIN - row * (lineHeight + ROW_GAP);
    }

    /** Inter-cardinal-free compass word for a horizontal view direction (+Z = south). */
    public static String cardinal(float dirX, float dirZ) {
        // A tie where |x| equals |z| falls through to north/south, and a zero vector reads
        // "north".
        if (Math.abs(dirX) > Math.abs(dirZ)) {
            return dirX > 0f ? "east" : "west";
        }
        return dirZ > 0f ? "south" : "north";
    }

    /** Dominant horizontal axis of a view direction, e.g. "+X". */
    public static String axis(float dirX, float dirZ) {
        if (Math.abs(dirX) > Math.abs(dirZ)) {
            return dirX > 0f ? "+X" : "-X";
        }
        return dirZ > 0f ? "+Z" : "-Z";
    }

    /**
     * Pure look-direction readout: axis + cardinal plus yaw (0 = north, ±180 = south) and
     * pitch in degrees. Straight up/down has no horizontal heading, so it says so.
     */
    public static String heading(float dirX, float dirY, float dirZ) {
        // Clamping keeps asin from returning NaN when a normalised vector's y drifts slightly past
        // ±1.
        int pitch = Math.round((float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, dirY)))));
        // A horizontal length below 0.001 means straight up or down.
        if (dirX * dirX + dirZ * dirZ < 1e-6f) {
            return "facing —  pitch " + pitch;
        }
        // atan2(x, -z) gives north (-Z) = 0, east (+X) = 90, west = -90, and south = ±180.
        int yaw = Math.round((float) Math.toDegrees(Math.atan2(dirX, -dirZ)));
        return "facing " + axis(dirX, dirZ) + " " + cardinal(dirX, dirZ)
                + "   yaw " + yaw + "  pitch " + pitch;
    }

    /** Overwrite one row; cheap no-op when the text is unchanged. */
    public void setRow(int row, String text) {
        String value = text == null ? "" : text;
        // The row index must be within 0..ROWS-1.
        if (value.equals(drawn[row])) return;
        drawn[row] = value;
        rows[row].setText(value);
        // Re-anchor the right edge: the quad width follows the glyphs, so longer/shorter lines
        // stay flush against the screen corner.
        rows[row].setLocalTranslation(cam.getWidth() - rows[row].getLineWidth() - RIGHT_MARGIN,
                rowY(row, cam.getHeight(), rows[row].getLineHeight()), 0f);
    }

    /** Tint a single row; pass the normal text colour to clear. No-op when unchanged. */
    public void setRowColor(int row, com.jme3.math.ColorRGBA color) {
        // The colour must be non-null; the stored clone is what later calls compare against.
        if (color.equals(tint[row])) return;
        tint[row] = color.clone();
        rows[row].setColor(tint[row]);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        root.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        if (visible) invalidate(); // values may have changed while hidden; force a fresh paint
    }

    public boolean isVisible() {
        return visible;
    }

    /** Re-anchor after a window resize. */
    public void relayout() {
        // Positions are only set inside setRow, so rows move to their new spot on their next
        // setRow after this.
        invalidate();
    }

    private void invalidate() {
        // Null never equals a value, so the next setRow on every row repaints and re-anchors it.
        for (int i = 0; i < ROWS; i++) drawn[i] = null;
    }
}
