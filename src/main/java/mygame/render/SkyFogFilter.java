package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 * Whole-scene atmospheric fog pass. It reads the scene and depth texture and
 * blends fragments with the fog colour based on distance.
 */
public class SkyFogFilter extends Filter {

    private ColorRGBA fogColor = new ColorRGBA(0.70f, 0.75f, 0.85f, 1.0f);
    private float fogDensity = 1.3f;
    private float fogDistance = 75f;
    private float fogStart = 40f;
    /** Kept from init so preFrame can read the camera's frustum. */
    private ViewPort viewPort;
    /**
     * -1 never equals a real frustum plane, so the first push always writes.
     */
    private float lastNear = -1f;
    private float lastFar = -1f;

    public SkyFogFilter() {
        super("SkyFogFilter");
    }

    /**
     * The shader needs the depth texture to tell each fragment's distance.
     */
    @Override
    protected boolean isRequiresDepthTexture() {
        return true;
    }

    @Override
    protected void initFilter(AssetManager manager, RenderManager renderManager,
                              ViewPort vp, int w, int h) {
        // Must be stored before pushNearFar, which returns early without a viewport.
        viewPort = vp;
        material = new Material(manager, "MatDefs/SkyFog.j3md");
        material.setColor("FogColor", fogColor);
        material.setFloat("FogDensity", fogDensity);
        material.setFloat("FogDistance", fogDistance);
        material.setFloat("FogStart", fogStart);
        // Give the shader the camera's near and far planes.
        lastNear = -1f;
        lastFar = -1f;
        pushNearFar();
    }

    /** The frustum can change at runtime; values are written only on change
     * so the steady frame stays allocation-free. */
    @Override
    protected void preFrame(float tpf) {
        pushNearFar();
    }

    private void pushNearFar() {
        if (material == null || viewPort == null) return;
        float near = viewPort.getCamera().getFrustumNear();
        float far = viewPort.getCamera().getFrustumFar();
        if (near != lastNear || far != lastFar) {
            lastNear = near;
            lastFar = far;
            // Allocates only when near or far has changed.
            material.setVector2("NearFar", new Vector2f(near, far));
        }
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    public void setFogColor(ColorRGBA color) {
        // Before initFilter the value is only stored, and initFilter hands it to the material.
        this.fogColor = color;
        if (material != null) material.setColor("FogColor", color);
    }

    public void setFogDensity(float density) {
        this.fogDensity = density;
        if (material != null) material.setFloat("FogDensity", density);
    }

    public void setFogDistance(float distance) {
        this.fogDistance = distance;
        if (material != null) material.setFloat("FogDistance", distance);
    }

    public void setFogStart(float start) {
        // Negative starts are clamped, so -5 becomes 0.
        this.fogStart = Math.max(0f, start);
        if (material != null) material.setFloat("FogStart", this.fogStart);
    }
}
