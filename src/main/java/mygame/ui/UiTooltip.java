/*
 * Pointer-following card that starts culled. show rebuilds its children only when the content
 * differs from the last build. It then places the card 14 px up and right of the pointer, flips it
 * to the other side on overflow, and clamps it inside an 8 px screen margin. hide merely culls it,
 * so the built card is reused next time.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.List;

/** Rich-item tooltip card shown above other HUD panels. */
public final class UiTooltip extends Node {
    private static final float PAD_X = 12f;
    private static final float PAD_Y = 10f;
    /**
     * Vertical step between lines, also used to size the card's height.
     */
    private static final float LINE_HEIGHT = 17f;

    private final AssetManager assetManager;
    private final List<BitmapText> textNodes = new ArrayList<>();
    /**
     * Last built content, compared with equals to skip rebuilding on repeated calls.
     */
    private ItemTooltip.Content content;
    private float width;
    private float height;

    public UiTooltip(AssetManager assetManager) {
        super("UiTooltip");
        this.assetManager = assetManager;
        setCullHint(Spatial.CullHint.Always);
    }

    public void show(ItemTooltip.Content next, float pointerX, float pointerY,
                     float screenWidth, float screenHeight) {
        // A null or blank title hides the card rather than drawing an empty one.
        if (next == null || next.title().isBlank()) {
            hide();
            return;
        }
        if (!next.equals(content)) rebuild(next);
        float x = pointerX + 14f;
        float y = pointerY + 14f;
        // Flip left when the right edge would pass screenWidth-8: pointer 900, width 200, screen
        // 1000 gives 914+200>992, so x=686.
        if (x + width > screenWidth - 8f) x = pointerX - width - 14f;
        if (y + height > screenHeight - 8f) y = pointerY - height - 14f;
        // Final clamp; if the card is wider than the screen minus 16, the max wins and x becomes
        // 8.
        x = Math.max(8f, Math.min(x, screenWidth - width - 8f));
        y = Math.max(8f, Math.min(y, screenHeight - height - 8f));
        setLocalTranslation(x, y, 30f);
        setCullHint(Spatial.CullHint.Inherit);
    }

    public void hide() {
        setCullHint(Spatial.CullHint.Always);
    }

    private void rebuild(ItemTooltip.Content next) {
        // Drops the previous panel and text nodes before building new ones.
        detachAllChildren();
        textNodes.clear();
        this.content = next;
        BitmapText title = UiStyle.text(assetManager, next.title(), UiStyle.ACCENT, 15f);
        textNodes.add(title);
        for (String line : next.lines()) textNodes.add(UiStyle.text(assetManager, line, UiStyle.TEXT, 13f));
        float widest = 0f;
        for (BitmapText text : textNodes) widest = Math.max(widest, text.getLineWidth());
        // At least 150 wide, otherwise widest line plus 12 px each side: widest 200 gives 224.
        width = Math.max(150f, widest + PAD_X * 2f);
        // Title plus two lines gives 24+3*17=75.
        height = 24f + textNodes.size() * LINE_HEIGHT;
        UiPanel card = new UiPanel(assetManager);
        card.setBounds(0, 0, width, height);
        card.setLayer(0f);
        attachChild(card);
        // First baseline starts 12 px below the top; each following line steps down 17.
        float y = height - PAD_Y - 2f;
        for (int i = 0; i < textNodes.size(); i++) {
            BitmapText text = textNodes.get(i);
            text.setLocalTranslation(PAD_X, y, 1f);
            attachChild(text);
            y -= LINE_HEIGHT;
        }
    }
}
