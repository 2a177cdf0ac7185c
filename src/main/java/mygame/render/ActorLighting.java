package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;

import mygame.ChunkManager;
import mygame.Main;

/**
 * Control that samples voxel sky light above an actor's origin and feeds it to the
 * SkyExposure/SkyDiffuse parameters of the actor's materials.
 */
public final class ActorLighting extends AbstractControl {
    private final Main app;
    private final float sampleHeight;
    /**
     * Both vectors start at (1, 1): x is applied as SkyExposure and y as SkyDiffuse.
     */
    private final Vector2f target = new Vector2f(1f, 1f);
    private final Vector2f current = new Vector2f(1f, 1f);
    private final Vector3f sample = new Vector3f();
    private float timer;
    private boolean sampled;

    public ActorLighting(Main app, float height) {
        this.app = app;
        // Sample inside the body so a ceiling or canopy right above the actor is not skipped.
        this.sampleHeight = height * 0.65f;
    }

    public static Material material(AssetManager assets) {
        // World-lit material whose sky terms are driven by ActorLighting at runtime.
        return new Material(assets, "MatDefs/WorldLit.j3md");
    }

    /**
     * Creates a world-lit material for the geometry, carrying over its vertex colors,
     * base tint and diffuse texture from the previous material.
     */
    public static Material material(AssetManager assets, Geometry meshOwner) {
        Material before = meshOwner.getMaterial();
        Material material = material(assets);
        // Vertex colors are turned on only when the mesh has a color buffer.
        material.setBoolean("UseVertexColor", meshOwner.getMesh().getBuffer(VertexBuffer.Type.Color) != null);
        if (before != null) {
            // The first name that holds a color wins, in this order. It is cloned so the two
            // materials do not share one color.
            for (String diffuseName : new String[] { "BaseColor", "Diffuse", "Color" }) {
                MatParam diffuse = before.getParam(diffuseName);
                if (diffuse != null && diffuse.getValue() instanceof ColorRGBA color) {
                    material.setColor("Diffuse", color.clone());
                    break;
                }
            }
            for (String textureName : new String[] { "BaseColorMap", "DiffuseMap", "ColorMap" }) {
                MatParamTexture texture = before.getTextureParam(textureName);
                if (texture != null) {
                    material.setTexture("DiffuseMap", texture.getTextureValue());
                    break;
                }
            }
        }
        return material;
    }

    /**
     * Resampling every 0.2 s means five sky-light reads per second.
     */
    private static final float ACQUIRE_INTERVAL = 0.2f;

    @Override
    protected void controlUpdate(float tpf) {
        // Resample sky light periodically and ease the applied values toward it.
        timer -= tpf;
        // due is read before the timer resets, so this frame still writes its new sample.
        boolean due = timer <= 0f;
        if (timer <= 0f) {
            timer = ACQUIRE_INTERVAL;
            ChunkManager world = app.getChunkManager();
            sample.set(spatial.getWorldTranslation()).addLocal(0f, sampleHeight, 0f);
            if (world != null) world.sampleSkyLight(sample, target);
            else target.set(1f, 1f);
            // The first sample is applied at once rather than eased from (1, 1), so an actor
            // spawned in shade does not fade in from full light.
            if (!sampled) {
                current.set(target);
                sampled = true;
            }
        }
        // Skips the material writes when there is no new sample and the values have already
        // settled.
        if (!due && current.distanceSquared(target) < 0.000001f) return;
        // The blend factor is tpf * 10, capped at 1. At 60 fps each frame closes about a sixth of
        // the remaining gap.
        current.interpolateLocal(target, Math.min(1f, tpf * 10f));
        spatial.depthFirstTraversal(s -> {
            if (!(s instanceof Geometry g)) return;
            Material material = g.getMaterial();
            // Only materials whose definition declares SkyExposure are written; all others are
            // left alone.
            if (material.getMaterialDef().getMaterialParam("SkyExposure") != null) {
                material.setFloat("SkyExposure", current.x);
                material.setFloat("SkyDiffuse", current.y);
            }
        });
    }

    @Override
    protected void controlRender(RenderManager rm, ViewPort vp) {
    }
}
