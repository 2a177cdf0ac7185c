/*
 * Extends the directional shadow renderer so that receivers whose material definition declares a
 * SunShadows parameter get the shadow maps, light matrices and filter settings written into their
 * own material, while every other receiver is shaded by the inherited post pass. postQueue must
 * run before postFrame in a frame: it sorts the receivers, refreshes bindings and fills the legacy
 * list that getReceivers hands out while postFrame runs. Each bound material keeps a Binding
 * cache, so a parameter is set only when its value changes. Skipping the post pass, or cleanup,
 * turns off and clears every bound material.
 */
package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.GeometryList;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.shadow.DirectionalLightShadowRenderer;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Directional shadow renderer that binds shadow maps straight into materials supporting sun shadows
 * and renders all other receivers in a separate post pass.
 */
final class SunShadowRenderer extends DirectionalLightShadowRenderer {

    /**
     * Parameter names for the four split slots, indexed by split number in bindIntegrated and
     * disableBindings.
     */
    private static final String[] MAP_NAMES = {
        "ShadowMap0", "ShadowMap1", "ShadowMap2", "ShadowMap3"};
    private static final String[] MATRIX_NAMES = {
        "LightViewProjectionMatrix0", "LightViewProjectionMatrix1",
        "LightViewProjectionMatrix2", "LightViewProjectionMatrix3"};

    /**
     * Weak keys let a material drop out once nothing else references it; each value caches what
     * was last written to that material.
     */
    private final Map<Material, Binding> bound = new WeakHashMap<>();
    /**
     * Identity-based set of materials already bound this frame, so a material shared by many
     * geometries is bound once per postQueue.
     */
    private final Set<Material> frameMaterials
            = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Receivers whose material lacks SunShadows; rebuilt on each postQueue and served by
     * getReceivers during postFrame.
     */
    private final List<Geometry> legacy = new ArrayList<>();
    /**
     * True only while postFrame runs the inherited pass.
     */
    private boolean legacyPass;

    SunShadowRenderer(AssetManager assets, int size, int splits) {
        super(assets, size, splits);
    }

    /**
     * Only the presence of the parameter in the definition counts, not its current value.
     */
    static boolean integrated(Material material) {
        return material.getMaterialDef().getMaterialParam("SunShadows") != null;
    }

    @Override
    public void postQueue(RenderQueue queue) {
        // The inherited pass runs first because it fills lightReceivers and the shadow maps,
        // matrices and splits read below.
        super.postQueue(queue);
        legacy.clear();
        frameMaterials.clear();
        // With the post pass skipped, legacy stays empty and all integrated materials are switched
        // back off.
        if (skipPostPass) {
            disableBindings();
            return;
        }
        for (int i = 0; i < lightReceivers.size(); i++) {
            Geometry geometry = lightReceivers.get(i);
            Material material = geometry.getMaterial();
            if (!integrated(material)) {
                legacy.add(geometry);
            } else if (frameMaterials.add(material)) {
                bindIntegrated(material);
            }
        }
    }

    /**
     * The first call for a material creates a Binding whose starting values match nothing, so
     * every parameter is written; later calls write only the ones that changed.
     */
    void bindIntegrated(Material material) {

        Binding binding = bound.get(material);
        if (binding == null) {
            binding = new Binding();
            bound.put(material, binding);
            material.setBoolean("SunShadows", true);
            material.setBoolean("HardwareShadows", true);
        }

        int filter = edgeFilteringMode.getMaterialParamValue();
        if (binding.filter != filter) {
            material.setInt("FilterMode", filter);
            binding.filter = filter;
        }

        if (binding.edge != edgesThickness) {
            material.setFloat("PCFEdge", edgesThickness);
            binding.edge = edgesThickness;
        }

        if (binding.size != shadowMapSize) {
            material.setFloat("ShadowMapSize", shadowMapSize);
            binding.size = shadowMapSize;
        }

        if (binding.intensity != shadowIntensity) {
            material.setFloat("ShadowIntensity", shadowIntensity);
            binding.intensity = shadowIntensity;
        }

        for (int split = 0; split < 4; split++) {
            // Slots beyond the renderer's split count reuse the last map: with nbShadowMaps 2,
            // slots 2 and 3 both get map 1 and its matrix.
            int source = Math.min(split, nbShadowMaps - 1);
            if (binding.maps[split] != shadowMaps[source]) {
                material.setTexture(MAP_NAMES[split], shadowMaps[source]);
                binding.maps[split] = shadowMaps[source];
            }
            // Matrices are set on every call and are not compared against the cache.
            material.setMatrix4(MATRIX_NAMES[split],
                    lightViewProjectionsMatrices[source]);
        }

        // The splits are copied into the binding's own instance, which the material then holds, so
        // later changes to the renderer's vector are not seen until the next compare.
        if (!binding.splits.equals(splits)) {
            binding.splits.set(splits);
            material.setColor("Splits", binding.splits);
        }

        // Without a light, ZERO is compared and written as the direction.
        Vector3f direction = light == null
                ? Vector3f.ZERO : light.getDirection();
        if (!binding.direction.equals(direction)) {
            binding.direction.set(direction);
            material.setVector3("LightDir", binding.direction);
        }

        // fadeSet records whether the material currently holds FadeInfo, so the value is written
        // when present and changed, and cleared exactly once when it goes away.
        if (fadeInfo != null
                && (!binding.fadeSet || !binding.fade.equals(fadeInfo))) {
            binding.fade.set(fadeInfo);
            material.setVector2("FadeInfo", binding.fade);
            binding.fadeSet = true;
        } else if (fadeInfo == null && binding.fadeSet) {
            material.clearParam("FadeInfo");
            binding.fadeSet = false;
        }
    }

    /**
     * The NaN and MIN_VALUE starting values differ from any real setting, which forces the first
     * write.
     */
    private static final class Binding {

        int filter = Integer.MIN_VALUE;
        float edge = Float.NaN;
        float size = Float.NaN;
        float intensity = Float.NaN;
        final Texture[] maps = new Texture[4];
        final ColorRGBA splits
                = new ColorRGBA(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
        final Vector3f direction
                = new Vector3f(Float.NaN, Float.NaN, Float.NaN);
        final Vector2f fade = new Vector2f();
        boolean fadeSet;
    }

    @Override
    protected void getReceivers(GeometryList receivers) {
        // Outside postFrame the inherited receiver list is used unchanged.
        if (!legacyPass) {
            super.getReceivers(receivers);
            return;
        }
        // During the post pass only legacy receivers are returned, so integrated materials are
        // left to apply the shadow themselves.
        receivers.clear();
        for (Geometry geometry : legacy) {
            receivers.add(geometry);
        }
    }

    @Override
    public void postFrame(FrameBuffer output) {
        float directIntensity = shadowIntensity;
        legacyPass = true;
        // The post pass draws legacy receivers at 45% strength, e.g. 0.7 becomes 0.315; finally
        // restores the full value even if the pass throws, so the next postQueue binds with it.
        shadowIntensity *= 0.45f;
        try {
            super.postFrame(output);
        } finally {
            legacyPass = false;
            shadowIntensity = directIntensity;
        }
    }

    /**
     * Emptying the map afterwards means a later bindIntegrated starts with a fresh Binding and
     * rewrites every parameter.
     */
    private void disableBindings() {
        for (Material material : bound.keySet()) {
            material.setBoolean("SunShadows", false);
            for (int i = 0; i < 4; i++) {
                material.clearParam(MAP_NAMES[i]);
                material.clearParam(MATRIX_NAMES[i]);
            }
        }
        bound.clear();
    }

    @Override
    public void cleanup() {
        disableBindings();
        legacy.clear();
        frameMaterials.clear();
        super.cleanup();
    }
}
