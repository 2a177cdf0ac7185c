package mygame.world;

import com.jme3.math.Vector2f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.control.AbstractControl;

/** Samples sky exposure and ambient light at a point. */
public final class ChunkLightProbe extends AbstractControl {
    private final SkyAmbientLight ambient;
    private final int[] skyHeights;

    public ChunkLightProbe(SkyAmbientLight ambient, int[] skyHeights) {
        this.ambient = ambient;
        // The array is kept by reference, so later writes to it show up in samples.
        this.skyHeights = skyHeights;
    }

    /** Writes sky exposure into X and ambient light into Y. */
    public void sample(float x, float y, float z, Vector2f result) {
        // Both components of result are overwritten, not accumulated.
        result.set(SkyLight.exposureAt(skyHeights, x, y, z), ambient.at(x, y, z));
    }

    /**
     * The control does no per-frame work; values are computed only when sample() is called.
     */
    @Override protected void controlUpdate(float tpf) {}

    @Override protected void controlRender(RenderManager renderManager, ViewPort viewPort) {}
}
