/*
 * Builds an appearance screen that edits the player's look in the shared game settings while a
 * turning model previews it. The model, its turntable and its lights live in a separate scene that
 * a pre-view camera renders into an offscreen texture, and the texture is shown as a picture
 * inside the panel. Every control writes straight into the settings and then rebuilds the whole
 * layout from them, so the panel always reflects the stored values. Edits are saved only by
 * finish; cancel writes back the snapshot taken in open, and hiding the screen frees the offscreen
 * render resources.
 */
package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.ui.Picture;

import mygame.Main;
import mygame.render.PlayerAvatar;
import mygame.settings.CharacterAppearance;
import mygame.settings.GameSettings;

/** Appearance setup with a live, turning preview of the player model. */
public final class CharacterCreatorUI extends UiScreen {
    private final Main app;
    private final Node previewRoot = new Node("SurvivorPortraitScene");
    private final Node turntable = new Node("SurvivorTurntable");
    private PlayerAvatar avatar;
    private ViewPort preview;
    private FrameBuffer buffer;
    private Texture2D texture;
    private Runnable back = () -> {};
    /**
     * Turntable yaw in radians; each turn button moves it by 0.5, and update turns it into a
     * rotation about Y.
     */
    private float angle = -0.25f;
    /**
     * Snapshot of the look when the screen opened, so cancel can undo every edit made since.
     */
    private CharacterAppearance original;

    public CharacterCreatorUI(Main app) {
        super(app.getGuiNode(), "CharacterCreator");
        this.app = app;
    }

    public void open(Runnable back) {
        // While a world is running the screen refuses to open, and the previous back action and
        // snapshot stay as they were.
        if (app.hasActiveWorld()) return;
        this.back = back;
        original = CharacterAppearance.from(GameSettings.get());
        ensureModel();
        show();
    }

    private void ensureModel() {
        // The model and lights are built once and kept across openings; only the render target is
        // released on hide.
        if (avatar != null) return;
        avatar = new PlayerAvatar(app.getAssetManager());
        turntable.attachChild(avatar.getNode());
        previewRoot.attachChild(turntable);
        AmbientLight ambient = new AmbientLight();
        ambient.setColor(new ColorRGBA(0.55f, 0.59f, 0.64f, 1));
        previewRoot.addLight(ambient);
        DirectionalLight key = new DirectionalLight();
        key.setColor(new ColorRGBA(1.20f, 1.12f, 0.95f, 1));
        key.setDirection(new Vector3f(-0.6f, -0.7f, -0.8f).normalizeLocal());
        previewRoot.addLight(key);
        DirectionalLight fill = new DirectionalLight();
        fill.setColor(new ColorRGBA(0.35f, 0.42f, 0.48f, 1));
        fill.setDirection(new Vector3f(0.8f, -0.1f, 0.4f).normalizeLocal());
        previewRoot.addLight(fill);
    }

    private void portrait(int width, int height) {
        // Same size means the existing target is reused, so a relayout at an unchanged size
        // allocates nothing new on the GPU.
        if (buffer != null && buffer.getWidth() == width && buffer.getHeight() == height) return;
        releasePortrait();
        Camera camera = new Camera(width, height);
        camera.setFrustumPerspective(32, (float) width / height, .05f, 20);
        // Face the avatar's +Z forward.
        camera.setLocation(new Vector3f(0, 1.05f, 4.20f));
        camera.lookAt(new Vector3f(0, .95f, 0), Vector3f.UNIT_Y);
        // The texture is the framebuffer's colour target and the picture's image, so what the
        // pre-view draws appears on the panel.
        texture = new Texture2D(width, height, Image.Format.RGBA8);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        buffer = new FrameBuffer(width, height, 1);
        buffer.setDepthTarget(FrameBuffer.FrameBufferTarget.newTarget(Image.Format.Depth));
        buffer.addColorTarget(FrameBuffer.FrameBufferTarget.newTarget(texture));
        preview = app.getRenderManager().createPreView("CharacterPortrait", camera);
        preview.setOutputFrameBuffer(buffer);
        preview.setClearFlags(true, true, true);
        preview.setBackgroundColor(new ColorRGBA(0.12f, 0.15f, 0.155f, 1));
        preview.attachScene(previewRoot);
        // Runs one update so the scene's rotation and bounds are current before the pre-view first
        // renders it.
        update(0);
    }

    private void releasePortrait() {
        if (preview != null) { app.getRenderManager().removePreView(preview); preview = null; }
        if (buffer != null) { app.getRenderer().deleteFrameBuffer(buffer); buffer = null; }
        if (texture != null) { app.getRenderer().deleteImage(texture.getImage()); texture = null; }
    }

    /**
     * Every way off the screen goes through hide, so the pre-view and its buffers are removed each
     * time and rebuilt by the next relayout.
     */
    @Override public void hide() { super.hide(); releasePortrait(); }

    /** Save this appearance and go back. */
    public void finish() {
        GameSettings.get().save();
        hide();
        back.run();
    }

    /** Discard edits made in this screen and go back. */
    public void cancel() {
        hide();
        // apply runs after hide, so it only writes the settings back and does not rebuild a hidden
        // screen.
        if (original != null) apply(original);
        back.run();
    }

    @Override public void relayout() {
        // Everything is rebuilt from scratch on each call, so the old nodes and button list must
        // be cleared first or the controls would pile up.
        root.detachAllChildren();
        buttons.clear();
        AssetManager assets = app.getAssetManager();
        float w = app.getCamera().getWidth(), h = app.getCamera().getHeight();
        float cw = Math.min(980, w - 32), ch = Math.min(670, h - 32);
        float x = (w - cw) / 2, y = (h - ch) / 2;
        Geometry shade = UiStyle.solidQuad(assets, new ColorRGBA(.035f, .045f, .045f, 1), "CharacterBackdrop");
        shade.setLocalScale(w, h, 1); root.attachChild(shade);
        UiPanel panel = new UiPanel(assets); panel.setBounds(x, y, cw, ch); panel.setLayer(1f);
        root.attachChild(panel);

        text("YOUR SURVIVOR", x + 24, y + ch - 22, 23, UiStyle.TEXT);
        text("Choose your appearance before entering a world.", x + 24, y + ch - 51, 13, UiStyle.TEXT_DIM);

        // Left: live preview.
        float leftX = x + 20, leftY = y + 65, leftW = (cw - 64) * .46f, leftH = ch - 145;
        // Sizes are truncated to whole pixels and kept at least 1, since a framebuffer cannot be
        // zero-sized.
        portrait(Math.max(1, (int) leftW), Math.max(1, (int) leftH));
        Picture picture = new Picture("LiveSurvivorPortrait");
        picture.setTexture(assets, texture, false);
        picture.setLocalTranslation(leftX, leftY, 2f);
        picture.setWidth(leftW); picture.setHeight(leftH);
        root.attachChild(picture);
        button("< TURN", leftX, y + 20, (leftW - 8) / 2, 32, () -> angle -= .50f);
        button("TURN >", leftX + (leftW + 8) / 2, y + 20, (leftW - 8) / 2, 32, () -> angle += .50f);

        // Right: one control per aspect.
        float rightX = leftX + leftW + 24, rightW = cw - (rightX - x) - 20, top = y + ch - 107;
        // Row spacing shrinks on short screens: a 670 px panel gives (670 - 223) / 5 = 89.4, while
        // a 568 px panel gives 69.
        float pitch = Math.min(91f, (ch - 223) / 5f);
        // Read fresh from the settings, so the selected sex and the swatches show whatever apply
        // last wrote.
        CharacterAppearance appearance = CharacterAppearance.from(GameSettings.get());
        text("CHARACTER", rightX, top + 18, 12, UiStyle.ACCENT);
        UiButton male = button("MALE", rightX, top - 29, (rightW - 8) / 2, 32,
                () -> selectSex(CharacterAppearance.Sex.MALE));
        UiButton female = button("FEMALE", rightX + (rightW + 8) / 2, top - 29, (rightW - 8) / 2, 32,
                () -> selectSex(CharacterAppearance.Sex.FEMALE));
        male.setSelected(appearance.sex() == CharacterAppearance.Sex.MALE);
        female.setSelected(appearance.sex() == CharacterAppearance.Sex.FEMALE);
        choice("SKIN", appearance.skin(), rightX, top - pitch, rightW, () -> cycle(0));
        choice("HAIR", appearance.hair(), rightX, top - pitch * 2, rightW, () -> cycle(1));
        choice("SHIRT", appearance.shirt(), rightX, top - pitch * 3, rightW, () -> cycle(2));
        choice("TROUSERS", appearance.trousers(), rightX, top - pitch * 4, rightW, () -> cycle(3));
        // A newly built settings object supplies the default look, and apply writes it into the
        // live settings.
        button("RESET LOOK", rightX, y + 69, rightW, 30,
                () -> apply(CharacterAppearance.from(new GameSettings())));

        button("CANCEL", rightX, y + 20, (rightW - 8) / 2, 36, this::cancel);
        UiButton ready = button("READY", rightX + (rightW + 8) / 2, y + 20, (rightW - 8) / 2, 36, this::finish);
        ready.setText("READY");
    }

    private void choice(String label, CharacterAppearance.Swatch swatch, float x, float y, float width, Runnable action) {
        text(label, x, y + 18, 12, UiStyle.ACCENT);
        // The swatch colour is packed as 0xRRGGBB; for example 0x804020 unpacks to red 128/255,
        // green 64/255, blue 32/255.
        int rgb = swatch.rgb();
        Geometry chip = UiStyle.solidQuad(app.getAssetManager(),
                new ColorRGBA(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, 1),
                "Character" + label + "Swatch");
        chip.setLocalTranslation(x, y - 28, 3f); chip.setLocalScale(29, 29, 1);
        root.attachChild(chip);
        button(label + ": " + swatch.label() + "  >", x + 37, y - 29, width - 37, 32, action);
    }

    private UiButton button(String label, float x, float y, float width, float height, Runnable action) {
        UiButton button = new UiButton(app.getAssetManager(), label,
                label.equals("READY") ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, action);
        button.setBounds(x, y, width, height, 14f);
        button.setLayer(3f); root.attachChild(button); buttons.add(button);
        return button;
    }

    private void text(String value, float x, float y, int size, ColorRGBA colour) {
        BitmapText text = UiStyle.text(app.getAssetManager(), value, colour, size);
        text.setLocalTranslation(x, y, 3f); root.attachChild(text);
    }

    /**
     * The field index picks which aspect advances: 0 skin, 1 hair, 2 shirt, 3 trousers; the others
     * are copied unchanged.
     */
    private void cycle(int field) {
        CharacterAppearance a = CharacterAppearance.from(GameSettings.get());
        apply(new CharacterAppearance(a.sex(),
                field == 0 ? next(a.skin(), CharacterAppearance.SkinTone.values()) : a.skin(),
                field == 1 ? next(a.hair(), CharacterAppearance.HairColor.values()) : a.hair(),
                field == 2 ? next(a.shirt(), CharacterAppearance.ClothColor.values()) : a.shirt(),
                field == 3 ? next(a.trousers(), CharacterAppearance.ClothColor.values()) : a.trousers()));
    }

    private static <E extends Enum<E>> E next(E current, E[] options) {
        // Wraps around, so the last option's successor is the first one.
        return options[(current.ordinal() + 1) % options.length];
    }

    private void selectSex(CharacterAppearance.Sex sex) {
        CharacterAppearance a = CharacterAppearance.from(GameSettings.get());
        apply(new CharacterAppearance(sex, a.skin(), a.hair(), a.shirt(), a.trousers()));
    }

    private void apply(CharacterAppearance a) {
        GameSettings settings = GameSettings.get();
        // The settings hold enum names as strings; nothing is saved to storage here, only by
        // finish.
        settings.characterSex = a.sex().name();
        settings.skinTone = a.skin().name();
        settings.hairColor = a.hair().name();
        settings.shirtColor = a.shirt().name();
        settings.trouserColor = a.trousers().name();
        // The rebuild is what makes the preview and the controls show the new look.
        if (isVisible()) relayout(); // rebuild the UI only while the screen is showing
    }

    @Override public void update(float tpf) {
        // Before the first open there is no model to turn or render.
        if (avatar == null) return;
        avatar.update(tpf, Vector3f.ZERO);
        turntable.setLocalRotation(new Quaternion().fromAngles(0, angle, 0));
        // The preview scene is not under the application's root node, so its logical and geometric
        // state must be updated here by hand before the pre-view renders it.
        previewRoot.updateLogicalState(tpf);
        previewRoot.updateGeometricState();
    }
}
