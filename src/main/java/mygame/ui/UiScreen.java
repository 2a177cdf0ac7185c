package mygame.ui;

import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for 2D menu screens: a node attached to the JME {@code guiNode} (the orthographic
 * overlay layer) plus clickable buttons with hover + click hit testing.
 *
 * <p>The root begins detached and is attached by {@link #show()}, which first calls
 * {@link #relayout()}. Subclasses implement {@link #relayout()} to place everything
 * against the current camera dimensions.
 */
public abstract class UiScreen {

    protected final Node guiNode;
    protected final Node root;
    protected final List<UiButton> buttons = new ArrayList<>();

    protected UiScreen(Node guiNode, String name) {
        this.guiNode = guiNode;
        this.root = new Node(name);
    }

    /** Attaches the screen to the gui layer (and relayouts). No-op if already shown. */
    public void show() {
        if (!isVisible()) {
            // Layout runs before attaching, so the first rendered frame already uses the current
            // camera size.
            relayout();
            guiNode.attachChild(root);
        }
    }

    /** Detaches the screen from the gui layer. No-op if already hidden. */
    public void hide() {
        if (isVisible()) {
            guiNode.detachChild(root);
        }
    }

    public boolean isVisible() {
        // Visible means having any parent, not specifically guiNode.
        return root.getParent() != null;
    }

    /** Re-lays out the screen's content for the current camera dimensions. */
    public abstract void relayout();

    /** Returns true if the click hit an attached button (which is then clicked). */
    public boolean handleClick(float x, float y) {
        for (UiButton b : buttons) {
            // Only attached buttons count, and the first hit in list order takes the click.
            if (b.getParent() != null && b.contains(x, y)) {
                b.click();
                return true;
            }
        }
        return false;
    }

    /** Updates hover state for the button under the cursor. */
    public void handleMouseMove(float x, float y) {
        for (UiButton b : buttons) {
            boolean attached = b.getParent() != null;
            // Detached buttons are forced unhovered so they never reappear highlighted.
            b.setHovered(attached && b.contains(x, y));
        }
    }

    /** Per-frame hook for stateful screens; does nothing by default. */
    public void update(float tpf) {
    }
}
