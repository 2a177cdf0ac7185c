/*
 * A 144×176 GUI picture showing the player avatar wearing its current armor. The avatar is drawn
 * into a texture by an off-screen pre-view. That view, camera, lights and buffers are built only
 * on the first `visible(true)`. Later calls just enable or disable the view and cull the picture.
 * `refresh` copies worn armor from the `ArmorSlot` onto the avatar, and `dispose` frees the render
 * targets and detaches the picture.
 */
package mygame.inventory;

import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.ui.Picture;

import mygame.Main;
import mygame.items.ArmorPiece;
import mygame.items.Item;
import mygame.render.PlayerAvatar;

/**
 * Live equipment preview: the player avatar is rendered into a texture by an
 * off-screen preView pass, then drawn in a GUI picture.
 */
public final class EquipmentPortrait extends Picture {

    private final Main app;
    private final ArmorSlot armor;
    /**
     * Attached only to the preview view, so `refresh` updates its logical and geometric state by
     * hand.
     */
    private final Node scene = new Node("EquipmentPortraitScene");
    private PlayerAvatar avatar;
    private ViewPort view;
    private FrameBuffer buffer;
    private Texture2D texture;

    public EquipmentPortrait(Main app, ArmorSlot armor) {
        super("EquipmentPortrait");
        this.app = app;
        this.armor = armor;
        setWidth(144f);
        setHeight(176f);
        // Starts culled so nothing is drawn until first shown.
        setCullHint(Spatial.CullHint.Always);
    }

    /** Lazily creates the off-screen view the first time it is shown. */
    public void visible(boolean shown) {
        // Built once; later calls only toggle the existing view.
        if (shown && view == null) {
            create();
        }
        if (view != null) {
            // Disabling the view stops the off-screen pass while the picture is hidden.
            view.setEnabled(shown);
        }
        setCullHint(shown ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    private void create() {
        avatar = new PlayerAvatar(app.getAssetManager());
        scene.attachChild(avatar.getNode());
        AmbientLight ambient = new AmbientLight();
        ambient.setColor(new ColorRGBA(0.65f, 0.65f, 0.65f, 1f));
        scene.addLight(ambient);
        DirectionalLight key = new DirectionalLight();
        key.setColor(new ColorRGBA(1.1f, 1.05f, 0.95f, 1f));
        key.setDirection(new Vector3f(-0.5f, -0.8f, -1f).normalizeLocal());
        scene.addLight(key);

        // Rendered at twice the 144×176 display size, with the frustum aspect matching 288/352.
        Camera camera = new Camera(288, 352);
        camera.setFrustumPerspective(31f, 288f / 352f, 0.05f, 20f);
        camera.setLocation(new Vector3f(0f, 0.98f, 3.8f));
        camera.lookAt(new Vector3f(0f, 0.95f, 0f), Vector3f.UNIT_Y);

        texture = new Texture2D(288, 352, Image.Format.RGBA8);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        buffer = new FrameBuffer(288, 352, 1);
        // The depth target lets nearer avatar parts hide farther ones.
        buffer.setDepthTarget(FrameBuffer.FrameBufferTarget.newTarget(Image.Format.Depth));
        buffer.addColorTarget(FrameBuffer.FrameBufferTarget.newTarget(texture));
        view = app.getRenderManager().createPreView("EquipmentPortrait", camera);
        view.setOutputFrameBuffer(buffer);
        // Color, depth and stencil are cleared each frame so earlier frames do not show through.
        view.setClearFlags(true, true, true);
        view.setBackgroundColor(new ColorRGBA(0.1f, 0.12f, 0.13f, 1f));
        view.attachScene(scene);

        // The false argument draws the texture without alpha blending, so the background color
        // fills the frame.
        setTexture(app.getAssetManager(), texture, false);
        refresh();
    }

    /** Applies current worn armor to the preview avatar. */
    public void refresh() {
        // Does nothing until the view exists, and while it is disabled.
        if (avatar == null || !view.isEnabled()) {
            return;
        }
        for (ArmorPiece piece : ArmorPiece.values()) {
            Item item = armor.getWornArmor(piece);
            avatar.setArmorPiece(piece, item == null ? null : item.getName());
        }
        // jME requires the geometric state to be current before rendering, so both updates follow
        // the armor change.
        avatar.update(0f, Vector3f.ZERO);
        scene.updateLogicalState(0f);
        scene.updateGeometricState();
    }

    /** Whether a GUI point lies inside the portrait. */
    public boolean contains(float x, float y) {
        Vector3f at = getLocalTranslation();
        // The hit box uses the fixed 144×176 size, with the local translation taken as the
        // bottom-left corner.
        return x >= at.x && x <= at.x + 144f && y >= at.y && y <= at.y + 176f;
    }

    /** Releases render targets and the off-screen scene. */
    public void dispose() {
        // Each resource is null-checked and cleared, so `dispose` works before `create` and when
        // called twice.
        if (view != null) {
            app.getRenderManager().removePreView(view);
            view = null;
        }
        if (buffer != null) {
            app.getRenderer().deleteFrameBuffer(buffer);
            buffer = null;
        }
        if (texture != null) {
            // The texture's image is deleted separately from the frame buffer that wrote to it.
            app.getRenderer().deleteImage(texture.getImage());
            texture = null;
        }
        scene.detachAllChildren();
        avatar = null;
        removeFromParent();
    }
}
