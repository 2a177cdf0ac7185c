package mygame.environment;

import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.light.Light;
import com.jme3.light.LightList;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.control.AbstractControl;

/**
 * Feeds lighting data into the water material as raw parameters: ambient is the sum of
 * the enabled ambient lights, the sun is the brightest enabled directional light, and
 * SunDirection is exported pointing towards the sun.
 */
public final class WaterMaterialUpdater extends AbstractControl {

    /**
     * All work happens in controlRender, so values follow the world light list seen at render
     * time.
     */
    @Override
    protected void controlUpdate(float tpf) {
    }

    @Override
    protected void controlRender(RenderManager renderManager, ViewPort viewPort) {
        // Only a Geometry carries a material and world light list; other spatials are ignored.
        if (spatial instanceof Geometry geometry) {
            apply(geometry.getMaterial(), geometry.getWorldLightList());
        }
    }

    static void apply(Material material, LightList lights) {
        // Ambient = linear sum of enabled ambient lights.
        float r = 0f, g = 0f, b = 0f;
        DirectionalLight sun = null;
        float sunBrightness = 0f;
        for (int i = 0; i < lights.size(); i++) {
            Light light = lights.get(i);
            if (!light.isEnabled()) continue;
            ColorRGBA color = light.getColor();
            if (light instanceof AmbientLight) {
                r += color.r;
                g += color.g;
                b += color.b;
            } else if (light instanceof DirectionalLight directional) {
                // Brightness is the strongest channel. Strict > keeps the first of equal lights
                // and never picks an all-black one.
                float brightness = Math.max(color.r, Math.max(color.g, color.b));
                if (brightness > sunBrightness) {
                    sunBrightness = brightness;
                    sun = directional;
                }
            }
        }
        setColorIfChanged(material, "AmbientColor", r, g, b);
        // No directional light = black sun color.
        ColorRGBA sunColor = sun == null ? ColorRGBA.Black : sun.getColor();
        setColorIfChanged(material, "SunColor", sunColor.r, sunColor.g, sunColor.b);
        // jME directional lights point away from the sun; export the direction towards it.
        Vector3f current = (Vector3f) material.getParamValue("SunDirection");
        Vector3f direction = sun == null ? null : sun.getDirection();
        float toX = direction == null ? 0f : -direction.x;
        // With no sun, the direction defaults to straight up (0, 1, 0).
        float toY = direction == null ? 1f : -direction.y;
        float toZ = direction == null ? 0f : -direction.z;
        // Exact comparison means the parameter is only set when a component actually differs.
        if (current == null || current.x != toX || current.y != toY || current.z != toZ) {
            // Never mutate the material definition's default value in place; clone it first.
            if (current == null) current = new Vector3f();
            else if (current == material.getMaterialDef().getMaterialParam("SunDirection").getValue())
                current = current.clone();
            material.setVector3("SunDirection", current.set(toX, toY, toZ));
        }
    }

    private static void setColorIfChanged(Material material, String name, float r, float g, float b) {
        ColorRGBA current = (ColorRGBA) material.getParamValue(name);
        // Exact per-channel comparison; the material is touched only when a value changes.
        if (current == null || current.r != r || current.g != g || current.b != b) {
            if (current == null) current = new ColorRGBA();
            else if (current == material.getMaterialDef().getMaterialParam(name).getValue()) current = current.clone();
            // Alpha is always written as 1, whatever the source color's alpha.
            material.setColor(name, current.set(r, g, b, 1f));
        }
    }
}
