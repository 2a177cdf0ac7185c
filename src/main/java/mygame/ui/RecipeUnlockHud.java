/*
 * Queues newly discovered recipe names and shows them as a toast in the lower right of the GUI,
 * with up to three per batch. The caller invokes update every frame with any fresh names. When no
 * toast is showing, update takes the oldest three names, fills the text lines and the icon from
 * them, and plays a click. The toast then ages out after 4.8 seconds of unblocked time. While
 * blocked, names keep queuing, but the toast is hidden and its age stays frozen.
 */
package mygame.ui;

import com.jme3.font.BitmapText;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.ui.Picture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import mygame.Main;
import mygame.items.Item;

/** Small non-destructive notice for recipe discoveries. */
public final class RecipeUnlockHud {

    private final Main app;
    private final Node root = new Node("RecipeUnlockToast");
    private final UiPanel panel;
    private final Picture icon = new Picture("RecipeUnlockIcon");
    private final BitmapText heading;
    private final BitmapText[] names = new BitmapText[3];
    /**
     * Insertion-ordered and deduplicated, so a name reported twice before display appears once,
     * and batches come out in discovery order.
     */
    private final LinkedHashSet<String> pending = new LinkedHashSet<>();

    /**
     * An empty list means no toast is shown. Otherwise this is the batch on screen, and its size
     * (1 to 3) sets the panel height.
     */
    private List<String> showing = List.of();
    private float age;

    public RecipeUnlockHud(Main app) {
        this.app = app;
        panel = new UiPanel(app.getAssetManager());
        root.attachChild(panel);

        heading = UiStyle.text(app.getAssetManager(), "CRAFTING UNLOCKED",
                UiStyle.ACCENT, 13f);
        root.attachChild(heading);

        for (int i = 0; i < names.length; i++) {
            names[i] = UiStyle.text(app.getAssetManager(), "", UiStyle.TEXT, 14f);
            root.attachChild(names[i]);
        }

        icon.setWidth(48f);
        icon.setHeight(48f);
        root.attachChild(icon);

        root.setCullHint(Spatial.CullHint.Always);
        app.getGuiNode().attachChild(root);
    }

    public void update(float seconds, List<String> fresh, boolean blocked) {
        pending.addAll(fresh);
        if (blocked) {
            root.setCullHint(Spatial.CullHint.Always);
            return;
        }

        if (!showing.isEmpty()) {
            // Negative frame times are clamped so age never goes backwards.
            age += Math.max(0f, seconds);
            if (age >= 4.8f) {
                showing = List.of();
            }
        }
        if (showing.isEmpty() && !pending.isEmpty()) {
            List<String> batch = new ArrayList<>();
            Iterator<String> iter = pending.iterator();
            // Removing through the iterator drains at most three names; any others wait for a
            // later toast.
            while (iter.hasNext() && batch.size() < 3) {
                batch.add(iter.next());
                iter.remove();
            }
            showing = List.copyOf(batch);
            age = 0f;
            for (int i = 0; i < 3; i++) {
                names[i].setText(i < batch.size()
                        ? Item.getByName(batch.get(i)).getDisplayName() : "");
            }
            try {
                // Only the first name's icon is shown; if it fails to load, the icon is hidden but
                // the toast still appears.
                icon.setImage(app.getAssetManager(),
                        Item.getByName(batch.getFirst()).getDropPath(), true);
                icon.setCullHint(Spatial.CullHint.Inherit);
            } catch (RuntimeException missing) {
                icon.setCullHint(Spatial.CullHint.Always);
            }
            app.playSfx("ui_click", null, 0.3f);
        }

        root.setCullHint(showing.isEmpty() ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        if (showing.isEmpty()) return;

        // Capped at 304 px; on narrow screens this leaves a 16 px margin on each side.
        float width = Math.min(304, app.getCamera().getWidth() - 32);
        float height = showing.size() == 3 ? 96f : 78f;
        // Slide-in offset starts at 24 px and reaches 0 at age 0.22 s; at age 0.11 it is 12 px.
        float slide = 24f * (1f - Math.min(1f, age / 0.22f));
        root.setLocalTranslation(app.getCamera().getWidth() - width - 16f + slide,
                18f, 30f);
        panel.setBounds(0, 0, width, height);
        panel.setLayer(0);
        icon.setLocalTranslation(10f, (height - 48f) / 2f, 2f);
        heading.setLocalTranslation(68f, height - 13f, 3f);
        for (int i = 0; i < 3; i++) {
            names[i].setSize(14f);
            // Lines wider than width minus 80 are scaled down in proportion: with width 304, a 280
            // px line gets size 14*224/280 = 11.2.
            if (names[i].getLineWidth() > width - 80f) {
                names[i].setSize(14f * (width - 80f) / names[i].getLineWidth());
            }
            names[i].setLocalTranslation(68f, height - 34f - i * 19, 3f);
        }
    }

    public void dispose() {
        pending.clear();
        root.removeFromParent();
    }
}
