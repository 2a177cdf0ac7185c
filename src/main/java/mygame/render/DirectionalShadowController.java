package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.light.DirectionalLight;
import com.jme3.material.RenderState;
import com.jme3.post.FilterPostProcessor;
import com.jme3.renderer.ViewPort;
import com.jme3.shadow.DirectionalLightShadowRenderer;
import com.jme3.shadow.EdgeFilteringMode;

import java.util.Objects;

import mygame.settings.ShadowQuality;

/**
 * Owns the optional sun shadow pass. It keeps the requested state separately
 * from the live viewport attachment, so daylight changes can suppress shadows
 * without losing the request.
 */
public final class DirectionalShadowController {

    /** Default shadow map size. */
    public static final int MAP_SIZE = 1024;

    /** Map size for the named quality. */
    public static int mapSizeFor(String quality) {
        return ShadowQuality.from(quality).mapSize;
    }

    /** Number of frustum slices in the shadow cascade. */
    public static final int SPLIT_COUNT = 3;
    /** Depth range covered by the shadow cascade. */
    public static final float Z_EXTEND = 72f;
    /** Length over which shadows fade out at the far end. */
    public static final float Z_FADE = 16f;
    /** Full shadow strength while the sun is high. */
    public static final float SHADOW_INTENSITY = 1.0f;

    /** Sun Y component below which the cast shadow fades towards zero. */
    public static final float FADE_OUT_ELEVATION = 0.12f;

    private final AssetManager assetManager;
    private final ViewPort viewPort;
    private final DirectionalLight sun;
    private DirectionalLightShadowRenderer renderer;
    private boolean requested;
    private boolean daylightActive = true;
    private boolean attached;
    private boolean shutdown;
    /** Remembered so a quality change made before the shadows are first
     * activated is still honoured the first time the renderer is built. */
    private ShadowQuality quality = ShadowQuality.BALANCED;
    /** Last reported sun Y component; drives the shadow fade. */
    private float sunElevation = 1f;

    /** Switches quality; the renderer is discarded and rebuilt if needed. */
    public void setQuality(String name) {
        ShadowQuality wanted = ShadowQuality.from(name);
        // Qualities are compared after parsing, not by name, so a name for the current quality
        // rebuilds nothing.
        if (shutdown || wanted == quality) return;
        quality = wanted;
        // The renderer is discarded, not kept, because map size and cascade distances are set only
        // when it is built. The next attach must build a fresh one.
        detach(true);
        syncAttachment();
    }

    public DirectionalShadowController(AssetManager assetManager, ViewPort viewPort,
            DirectionalLight sun) {
        // Missing collaborators fail here rather than at the first attach.
        this.assetManager = Objects.requireNonNull(assetManager, "assetManager");
        this.viewPort = Objects.requireNonNull(viewPort, "viewPort");
        this.sun = Objects.requireNonNull(sun, "sun");
    }

    public void setRequested(boolean requested) {
        // After shutdown every request is ignored, so the pass can never come back.
        if (shutdown || this.requested == requested) return;
        this.requested = requested;
        syncAttachment();
    }

    /**
     * Gates the cascade on "the sun is the active directional light": the
     * pass is detached while daylight is inactive and re-attached when it
     * returns.
     */
    public void setDaylightActive(boolean daylightActive) {
        if (shutdown || this.daylightActive == daylightActive) return;
        this.daylightActive = daylightActive;
        syncAttachment();
    }

    /** Last requested state, whether or not daylight lets it render. */
    public boolean isRequested() { return requested; }

    /** True only while the renderer is in the viewport's processor list. */
    public boolean isRendering() { return attached; }

    /**
     * Scales the cast shadow by sun elevation. Smoothstep from
     * {@link #FADE_OUT_ELEVATION} down to zero fades the shadow out as the
     * sun sinks.
     */
    public void setSunElevation(float sunY) {
        // Stored even while detached, so a renderer built later starts at the matching strength.
        sunElevation = sunY;
        if (renderer != null && attached) {
            renderer.setShadowIntensity(intensityAtElevation(sunY));
        }
    }

    /** {@link #SHADOW_INTENSITY} while the sun is at or above
     * {@link #FADE_OUT_ELEVATION}, easing to zero as it sinks. */
    static float intensityAtElevation(float sunY) {
        // Worked numbers: sunY 0.06 gives t 0.5 and intensity 0.5. Any sunY at or below 0 gives 0,
        // and any at or above 0.12 gives 1.
        float t = Math.max(0f, Math.min(1f, sunY / FADE_OUT_ELEVATION));
        return SHADOW_INTENSITY * t * t * (3f - 2f * t);
    }

    public void shutdown() {
        // Repeat calls do nothing. Clearing requested makes isRequested report false from now on.
        if (shutdown) return;
        shutdown = true;
        requested = false;
        detach(true);
    }

    /**
     * Losing daylight detaches the pass but keeps the built renderer for a quick return.
     * Withdrawing the request discards it.
     */
    private void syncAttachment() {
        // Requests and daylight are separate controls; either one may hide the pass.
        if (requested && daylightActive) attach(); else detach(!requested);
    }

    private void attach() {
        // Keeps the same processor from being added to the viewport twice.
        if (attached) return;
        if (renderer == null) {
            renderer = new SunShadowRenderer(assetManager, quality.mapSize, SPLIT_COUNT);
            renderer.setLight(sun);
            renderer.setShadowZExtend(quality.distance);
            renderer.setShadowZFadeLength(quality.fadeDistance);
            // Mix of practical and uniform slice splits; stabilisation keeps
            // texel grids from crawling as the camera moves.
            renderer.setLambda(0.75f);
            renderer.setEnabledStabilization(true);
            renderer.setShadowIntensity(intensityAtElevation(sunElevation));
            renderer.setEdgeFilteringMode(quality == ShadowQuality.HIGH
                    ? EdgeFilteringMode.PCF4 : EdgeFilteringMode.PCFPOISSON);
            renderer.setRenderBackFacesShadows(false);
            renderer.getPreShadowForcedRenderState()
                    .setFaceCullMode(RenderState.FaceCullMode.Back);
            renderer.getPreShadowForcedRenderState().setPolyOffset(5f, 3f);
        }
        // Insert before the first FilterPostProcessor so the shadow pass runs
        // ahead of the post filters.
        int insertion = viewPort.getProcessors().size();
        // With no FilterPostProcessor present, the pass is appended at the end of the list.
        for (int i = 0; i < viewPort.getProcessors().size(); i++) {
            if (viewPort.getProcessors().get(i) instanceof FilterPostProcessor) {
                insertion = i;
                break;
            }
        }
        viewPort.getProcessors().add(insertion, renderer);
        attached = true;
    }

    /**
     * Safe to call when nothing is attached. Discard still drops a renderer that was built but
     * never attached.
     */
    private void detach(boolean discard) {
        if (attached && renderer != null) {
            viewPort.removeProcessor(renderer);
            attached = false;
        }
        // Keep the prepared renderer for reuse unless asked to discard it.
        if (discard) renderer = null;
    }

}
