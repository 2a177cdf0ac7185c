package mygame.signs;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import mygame.blocks.SignBlock;
import mygame.ui.UiStyle;
import mygame.world.BodyCollision;
import mygame.world.PlacementHeight;
import mygame.world.PosKey;

/**
 * Floating sign text—drawn straight from the sign records.
 *
 * <p>The panel itself is an ordinary block ({@link SignBlock}); only the text is
 * drawn here. For each recorded sign with text, one {@link BitmapText} laid out
 * through {@link SignText#layout}, scaled to fit the panel and turned to its
 * facing.
 *
 * <p>Signs farther than {@link #READ_RANGE} from the viewer are not drawn, at most
 * {@link #MAX_SIGNS} are drawn at once, and a sign is rebuilt only when its text
 * or facing changed.
 */
public final class SignFx {

    /** The most signs drawn at once—past this the rest are skipped. */
    private static final int MAX_SIGNS = 40;
    /** Horizontal distance beyond which a sign's text is not drawn. */
    private static final float READ_RANGE = 42f;
    /** Glyph line height in world units. */
    private static final float LINE_HEIGHT = 0.15f;
    /**
     * Text may fill at most 88% of the panel's width and height. A panel 1.0 wide gives a 0.88
     * text board.
     */
    private static final float MARGIN = 0.88f;

    private final AssetManager assets;
    private final Node root;
    private final BodyCollision.ColumnSource world;
    /** Live sign nodes keyed by packed world position, each tagged with its build signature. */
    private final Map<Long, Node> live = new HashMap<>();

    public SignFx(AssetManager assets, Node root) {
        this(assets, root, null);
    }

    /**
     * @param world The block source used to find how high each sign sits on its
     *              support; may be {@code null}.
     */
    public SignFx(AssetManager assets, Node root, BodyCollision.ColumnSource world) {
        this.assets = assets;
        this.root = root;
        this.world = world;
    }

    /**
     * Reconcile the drawn signs against the store: build new ones, rebuild changed
     * ones, remove orphans. Cheap to call often—a sign whose text and facing match
     * its live node is left alone.
     * <p>
     * Every sign is treated as free-standing, so its text follows its own
     * {@code facing}.
     */
    public void sync(List<SignRecord> signs, Vector3f viewer) {
        sync(signs, viewer, r -> -1);
    }

    /**
     * @param mountFace The face each sign's text is read from, or {@code -1} for a
     *                  free-standing post. Must mirror the panel the sign actually
     *                  fills (see {@link SignBlock#pickFace}) or the text floats
     *                  next to it.
     */
    public void sync(List<SignRecord> signs, Vector3f viewer, ToIntFunction<SignRecord> mountFace) {
        Set<Long> wanted = new HashSet<>();
        int shown = 0;
        for (SignRecord r : signs) {
            if (r.text == null || r.text.isBlank()) {
                continue;
            }
            // Cull by range without building the world node.
            if (viewer != null) {
                // The +0.5 measures from the block's centre. Only x and z count, so a sign above
                // or below the viewer is still drawn.
                float dx = (r.x + 0.5f) - viewer.x;
                float dz = (r.z + 0.5f) - viewer.z;
                // Squared distances avoid a square root: anything past 42² = 1764 is skipped.
                if (dx * dx + dz * dz > READ_RANGE * READ_RANGE) {
                    continue;
                }
            }
            // The cap is counted only among in-range, non-blank signs, in list order. Signs past
            // it stay out of wanted and lose any live node below.
            if (shown >= MAX_SIGNS) {
                break;
            }
            shown++;
            long key = PosKey.pack(r.x, r.y, r.z);
            wanted.add(key);

            int face = mountFace.applyAsInt(r);
            // Any change to facing, mount face or text changes the signature and forces a rebuild.
            // Position is already the map key.
            String sig = r.facing + "|" + face + "|" + r.text;
            Node node = live.get(key);
            if (node != null && sig.equals(node.getUserData("signSig"))) {
                continue;
            }
            if (node != null) {
                // The stale node is detached before it is replaced in the map. Otherwise it would
                // stay in the scene with nothing left to remove it.
                node.removeFromParent();
            }
            node = build(r, face);
            node.setUserData("signSig", sig);
            root.attachChild(node);
            live.put(key, node);
        }

        // Remove every live sign that is no longer present, blank or out of range.
        Iterator<Map.Entry<Long, Node>> it = live.entrySet().iterator();
        // Runs only after the loop, because wanted is complete only then.
        while (it.hasNext()) {
            Map.Entry<Long, Node> e = it.next();
            if (!wanted.contains(e.getKey())) {
                e.getValue().removeFromParent();
                it.remove();
            }
        }
    }

    /** Remove every sign's text node (the records stay in the store). */
    public void clear() {
        for (Node n : live.values()) {
            n.removeFromParent();
        }
        live.clear();
    }

    /** Number of signs currently drawn. */
    public int size() {
        return live.size();
    }

    private static float boardWidth(boolean wall)  { return SignBlock.panelWidth(wall) * MARGIN; }
    private static float boardHeight(boolean wall) { return SignBlock.panelHeight(wall) * MARGIN; }

    /** Y-rotation that turns the text toward the given facing. */
    static float yawFor(int facing) {
        // Facing 2 gives yaw 0, facing 1 gives π/2, facing 0 gives π and facing 3 gives −π/2.
        return (2 - facing) * FastMath.HALF_PI;
    }

    /**
     * Width of a run of lines at {@link #LINE_HEIGHT}: the widest line, converted
     * from font units to world units.
     */
    static float measure(BitmapFont font, List<String> lines) {
        float unit = font.getCharSet().getRenderedSize();
        // Guards the division below. A font with no rendered size measures as zero width.
        if (unit <= 0f) {
            return 0f;
        }
        float widest = 0f;
        for (String line : lines) {
            widest = Math.max(widest, font.getLineWidth(line));
        }
        // A widest line of 180 font units at rendered size 30 is 6 line heights, so 6 × 0.15 = 0.9
        // world units.
        return widest / unit * LINE_HEIGHT;
    }

    private Node build(SignRecord r, int mountFace) {
        // -1 marks a free-standing post. Wall and post panels have different sizes and offsets in
        // SignBlock.
        boolean wall = mountFace != -1;
        int facing = wall ? mountFace : r.facing;
        Node node = new Node("sign:" + r.x + "," + r.y + "," + r.z);

        BitmapFont font = UiStyle.font(assets);
        List<String> lines = SignText.layout(r.text);

        BitmapText text = new BitmapText(font);
        text.setSize(LINE_HEIGHT);
        text.setColor(new ColorRGBA(0.07f, 0.05f, 0.04f, 1f));
        text.setText(String.join("\n", lines));
        text.updateLogicalState(0f);
        // Drawn in the transparent bucket so the glyph edges blend over the panel behind them.
        text.setQueueBucket(RenderQueue.Bucket.Transparent);
        text.setShadowMode(RenderQueue.ShadowMode.Off);

        float width = measure(font, lines);
        float height = lines.size() * LINE_HEIGHT;

        // Centre the text on a pivot and scale it down to fit the panel.
        final Node pivot = new Node("signPivot");
        // BitmapText grows right and downward from its origin. Shifting left by half the width and
        // up by half the height centres it on the pivot.
        text.setLocalTranslation(-width * 0.5f, height * 0.5f, 0f);
        pivot.attachChild(text);
        // The 1e-4 floor keeps empty or zero-width text from dividing by zero.
        float fit = Math.min(boardWidth(wall) / Math.max(width, 1e-4f),
                             boardHeight(wall) / Math.max(height, 1e-4f));
        // Text is only ever shrunk, never enlarged. Text 1.2 wide on a 0.88 board scales by about
        // 0.73.
        pivot.setLocalScale(Math.min(fit, 1f));

        // Turn to the facing, then offset out from the panel and up to the text height.
        float yaw = yawFor(facing);
        Quaternion turn = new Quaternion().fromAngleAxis(yaw, Vector3f.UNIT_Y);
        pivot.setLocalRotation(turn);

        // The outward offset is rotated with the text, so it always pushes the text off the
        // panel's readable face.
        Vector3f out = turn.mult(Vector3f.UNIT_Z).mult(SignBlock.textOffset(wall));
        pivot.setLocalTranslation(r.x + 0.5f + out.x,
                                  r.y + PlacementHeight.offset(world, r.x, r.y, r.z)
                                      + SignBlock.textHeight(wall),
                                  r.z + 0.5f + out.z);
        node.attachChild(pivot);
        return node;
    }
}
