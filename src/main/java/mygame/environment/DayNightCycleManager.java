package mygame.environment;

import com.jme3.app.SimpleApplication;
import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.util.Random;

import mygame.creatures.NightThreatCurve;
import mygame.render.SkyFogFilter;
import mygame.settings.GameSettings;
import mygame.world.ChunkMesher;

public class DayNightCycleManager {
    private final Node rootNode;
    private final AssetManager assetManager;
    private final ViewPort viewPort;
    private final Camera camera;

    // Sky Geometries for 4 Phases (we blend their alphas manually)
    private final Geometry[] skies = new Geometry[4];
    // 0: Night, 1: Dawn, 2: Day, 3: Dusk
    private final String[] skyTextures = {
        "Textures/Sky/NightSky.png",
        "Textures/Sky/DawnSky.png",
        "Textures/Sky/BrightSky.png",
        "Textures/Sky/DuskSky.png"
    };

    private Geometry sunGeom;
    private Geometry moonGeom;
    private Geometry starsGeom;
    private final ColorRGBA starColor = new ColorRGBA(0, 0, 0, 1);
    private DirectionalLight sun;
    private AmbientLight ambient;
    private boolean sunAttached = true;
    private float ambientBrightness = 1f;
    // Cached per-sky alpha so we only push the material color when it shifts
    private final float[] lastSkyAlpha = {-1f, -1f, -1f, -1f};
    // Cached blood-sky (phase-0) tint so the night sky retints as the blood moon changes
    private float lastBloodSkyTint = 0f;

    // Distance fog post-filter
    private SkyFogFilter fogFilter;
    // Supplies rain strength and snow depth
    private WeatherManager weatherManager;
    // Looping wind bed that fades in as daylight fades.
    private AudioNode nightWind;

    // Blood Moon visual blend, eased toward a target set by sun height on blood-moon
    // nights. 0 = normal, 1 = fully blood.
    private float bloodMoonBlend = 0f;
    private static final ColorRGBA MOON_PALE  = new ColorRGBA(0.8f, 0.8f, 0.9f, 1f);
    private static final ColorRGBA MOON_BLOOD = new ColorRGBA(0.95f, 0.16f, 0.1f, 1f);

    // ─── WEATHER ─────────────────────────────────────────────────────────────
    public void setWeatherManager(WeatherManager weatherManager) { this.weatherManager = weatherManager; }

    /** Sets the distance-fog post-filter. */
    public void setFogFilter(SkyFogFilter fogFilter) { this.fogFilter = fogFilter; }

    /**
     * Push distance-fog bounds tied to the live render distance, so a larger view
     * pushes the fog further out.
     */
    public void applyRenderDistanceFog(int renderDistance) {
        if (fogFilter != null) {
            fogFilter.setFogStart(fogStartFor(renderDistance));
            fogFilter.setFogDistance(fogRampFor(renderDistance));
        }
    }

    /** Base fog radius in world units: 16 per render-distance step, at least 48. */
    static float fogBorderFor(int renderDistance) {
        // Render distance 8 gives a border of 128, a fog start of 70.4 and a ramp of 51.2.
        // Anything below 3 falls to the floor of 48.
        return Math.max(48f, renderDistance * 16f);
    }

    /** Fog start sits at 55% of the border. */
    static float fogStartFor(int renderDistance) {
        return fogBorderFor(renderDistance) * 0.55f;
    }

    /** Fog ramp length: 40% of the border. */
    static float fogRampFor(int renderDistance) {
        return fogBorderFor(renderDistance) * 0.4f;
    }

    // Timing (150s Night, 50s Sunrise, 150s Day, 50s Sunset = 400s cycle)
    private static final float[] PHASE_DURATIONS = {150f, 50f, 150f, 50f};
    /** Game seconds the clock advances per real second. Shared by the clock advance
     *  and the sleep fast-forward. */
    public static final float CLOCK_RATE = 0.5f;

    /** Result of one clock advance: the new in-cycle time and the calendar day. */
    record ClockStep(float timeOfDay, int dayCount) {}

    /**
     * Advance the day clock — a pure, renderer-free function. The day count
     * increments each time the clock crosses sunrise.
     *
     * @throws IllegalArgumentException if the elapsed time is not finite or is negative
     */
    static ClockStep advanceClock(float time, int days, float realSeconds) {
        // This throws before anything is returned, so update() leaves timeOfDay and dayCount
        // untouched on bad input. A negative delta would make the floor negative and walk the day
        // count backward.
        if (!Float.isFinite(realSeconds) || realSeconds < 0) {
            throw new IllegalArgumentException("Clock elapsed time must be finite and nonnegative");
        }
        double cycle = totalCycleLength();
        // Shift the clock so sunrise sits at 0; each wrap of the shifted clock is one
        // sunrise crossed.
        double sunrise = PHASE_DURATIONS[0] + PHASE_DURATIONS[1] / 2f;
        // The step is computed in double so that long steps, such as the sleep skip, wrap and
        // floor on the same value.
        double delta = (double) realSeconds * CLOCK_RATE;
        // The clock is shifted so sunrise sits at 0, and each wrap of the shifted value counts one
        // sunrise. With a cycle of 400 and sunrise at 175, time 170 plus delta 10 gives shifted
        // 395, and floor(405 / 400) = 1, so the day count rises by one and the new time is 180.
        double shiftedBefore = ((time - sunrise) + cycle) % cycle;
        return new ClockStep(
                (float) ((time + delta) % cycle),
                days + (int) Math.floor((shiftedBefore + delta) / cycle));
    }

    /** Total cycle length: the sum of the phase durations. */
    static float totalCycleLength() {
        float sum = 0;
        for (float d : PHASE_DURATIONS) sum += d;
        return sum;
    }

    /**
     * This is the same array as PHASE_DURATIONS, so the instance and static cycle lengths agree.
     */
    private float[] phaseDurations = PHASE_DURATIONS;
    private float cycleLength;
    private float sunriseTime;
    /**
     * 220 is 45 seconds past sunrise, fraction 0.1125, which reads 08:42.
     */
    private float timeOfDay = 220f;
    private int dayCount = 0;
    private boolean night = false;
    // Distance from the camera to the sun and moon, well inside the 500-unit sky sphere.
    private static final float SUN_DISTANCE = 200f;
    // Season-keyed sun tilt, cached until the season actually changes (one compare
    // per tick; sin/cos once a season).
    private SeasonCurve.Season tiltSeason = null;
    private float sunTiltSin, sunTiltCos;

    // The sky spheres are rotated -90° about X so the texture's horizon band lies
    // on the horizontal plane.
    private static final Quaternion SKY_UPRIGHT =
            new Quaternion().fromAngleAxis(-FastMath.HALF_PI, Vector3f.UNIT_X);
    // Scratch quaternions for the per-frame sky spin (no allocation on the render loop).
    private final Quaternion skyYawTmp = new Quaternion();
    private final Quaternion skyRotTmp = new Quaternion();

    // Light Colors for phases: Night, Sunrise, Day, Sunset
    private final ColorRGBA[] phaseLightColors = {
        new ColorRGBA(0.05f, 0.05f, 0.2f, 1.0f), // Deep Blue
        new ColorRGBA(1.0f, 0.5f, 0.2f, 1.0f),   // Warm Orange
        new ColorRGBA(1.0f, 1.0f, 0.95f, 1.0f),  // Bright Sun
        new ColorRGBA(1.0f, 0.4f, 0.1f, 1.0f)    // Fiery Red
    };

    public DayNightCycleManager(SimpleApplication app) {
        this.rootNode = app.getRootNode();
        this.assetManager = app.getAssetManager();
        this.viewPort = app.getViewPort();
        this.camera = app.getCamera();

        initLighting();
        initSky();

        nightWind = new AudioNode(assetManager, "Sound/sfx/night_wind.wav", AudioData.DataType.Buffer);
        nightWind.setLooping(true);
        nightWind.setPositional(false);
        // The wind stays silent until the first update sets its volume.
        nightWind.setVolume(0f);   // silent until the sun sets
        nightWind.play();
    }

    private void initLighting() {
        // cycleLength starts at 0 and is summed here, so initLighting must run only once. It must
        // equal totalCycleLength(), which advanceClock uses.
        for (float d : phaseDurations) cycleLength += d;
        // Sunrise: halfway through the dawn phase, after the night phase ends
        sunriseTime = phaseDurations[0] + (phaseDurations[1] / 2f);
        // Sun: an additive yellow sphere.
        Sphere sunMesh = new Sphere(16, 16, 10f, true, false);
        sunGeom = new Geometry("Sun", sunMesh);
        Material sunMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        sunGeom.setQueueBucket(RenderQueue.Bucket.Transparent);
        sunMat.setColor("Color", ColorRGBA.Yellow);
        sunMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Additive);
        sunMat.getAdditionalRenderState().setDepthWrite(false);
        sunGeom.setMaterial(sunMat);
        sunGeom.setShadowMode(RenderQueue.ShadowMode.Off);
        rootNode.attachChild(sunGeom);

        Sphere moonMesh = new Sphere(16, 16, 8f, true, false);
        moonGeom = new Geometry("Moon", moonMesh);
        Material moonMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        moonMat.setColor("Color", new ColorRGBA(0.8f, 0.8f, 0.9f, 1.0f));
        // Blend the moon like the sun so it can't render as an opaque square. CullHint.Always
        // (set in update) hides it by day and Never shows it at night.
        moonMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Additive);
        moonMat.getAdditionalRenderState().setDepthWrite(false);
        moonGeom.setMaterial(moonMat);
        moonGeom.setQueueBucket(RenderQueue.Bucket.Transparent);
        moonGeom.setShadowMode(RenderQueue.ShadowMode.Off);
        moonGeom.setCullHint(Spatial.CullHint.Always);  // hidden until night
        rootNode.attachChild(moonGeom);

        sun = new DirectionalLight();
        sun.setColor(phaseLightColors[2]);
        rootNode.addLight(sun);
        sunAttached = true;
        ambient = new AmbientLight();
        // Placeholder lighting until the first update replaces both colours.
        ambient.setColor(phaseLightColors[2].mult(0.6f)); // moderate ambient for directional shading
        rootNode.addLight(ambient);
    }

    private void initSky() {
        // Create one sky sphere per phase
        for (int i = 0; i < skies.length; i++) {
            Sphere sphMesh = new Sphere(24, 32, 500f, false, true);
            Geometry skyGeo = new Geometry("SkyPhase" + i, sphMesh);
            Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            Texture skyTex = assetManager.loadTexture(skyTextures[i]);
            skyTex.setWrap(Texture.WrapMode.Repeat);
            mat.setTexture("ColorMap", skyTex);
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            mat.getAdditionalRenderState().setDepthWrite(false);

            mat.setColor("Color", new ColorRGBA(1, 1, 1, 0)); // Start hidden

            skyGeo.setMaterial(mat);
            skyGeo.setQueueBucket(RenderQueue.Bucket.Sky);
            skyGeo.setShadowMode(RenderQueue.ShadowMode.Off);
            skyGeo.setCullHint(Spatial.CullHint.Never);
            // Roll the sphere flat so the texture's horizon band wraps the horizon.
            skyGeo.setLocalRotation(SKY_UPRIGHT);

            rootNode.attachChild(skyGeo);
            skies[i] = skyGeo;
        }

        // ── Star field (shown at night, drawn over the night sky) ──
        // Quads scattered on a sphere, biased upward (y from -0.15 to 1).
        int count = 420;
        // A fixed seed gives the same star field every run.
        Random srng = new Random(9451);
        // At 470 the stars sit inside the 500-radius sky spheres. The sun and moon at 200 sit
        // further in.
        float radius = 470f;
        Vector3f[] pos = new Vector3f[count * 4];
        float[] cols = new float[count * 4 * 4];
        int[] idx = new int[count * 6];
        for (int i = 0; i < count; i++) {
            // Uniform y with the matching ring radius gives uniform density over the
            // sphere band.
            float yDir = -0.15f + srng.nextFloat() * 1.15f;   // -0.15 .. 1.0 (up-biased)
            float az = srng.nextFloat() * FastMath.TWO_PI;
            float rr = FastMath.sqrt(Math.max(0f, 1f - yDir * yDir));
            Vector3f dir = new Vector3f(FastMath.cos(az) * rr, yDir, FastMath.sin(az) * rr)
                    .normalizeLocal();
            // Stable tangent frame (never parallel to the star direction).
            Vector3f ref = Math.abs(dir.y) > 0.9f ? Vector3f.UNIT_X : Vector3f.UNIT_Y;
            Vector3f t1 = dir.cross(ref).normalizeLocal();
            Vector3f t2 = dir.cross(t1).normalizeLocal();
            // Half-size runs from 1 to 2.4, so quads are 2 to 4.8 units across.
            float half = 1.0f + srng.nextFloat() * 1.4f;
            Vector3f c = dir.mult(radius);
            pos[i * 4]     = c.add(t1.mult(-half)).addLocal(t2.mult(-half));
            pos[i * 4 + 1] = c.add(t1.mult(half)).addLocal(t2.mult(-half));
            pos[i * 4 + 2] = c.add(t1.mult(half)).addLocal(t2.mult(half));
            pos[i * 4 + 3] = c.add(t1.mult(-half)).addLocal(t2.mult(half));
            // Pale grey-blue star colours; brightness baked per-vertex, alpha 1 (scaled by starColor).
            float b = 0.3f + srng.nextFloat() * 0.55f;
            float warm = srng.nextFloat() * 0.1f;
            for (int k = 0; k < 4; k++) {
                cols[(i * 4 + k) * 4]     = b - 0.08f + warm;
                cols[(i * 4 + k) * 4 + 1] = b - 0.04f;
                cols[(i * 4 + k) * 4 + 2] = b;
                cols[(i * 4 + k) * 4 + 3] = 1f;
            }
            // Two triangles per quad, 0-1-2 and 0-2-3, sharing the diagonal.
            idx[i * 6]     = i * 4;
            idx[i * 6 + 1] = i * 4 + 1;
            idx[i * 6 + 2] = i * 4 + 2;
            idx[i * 6 + 3] = i * 4;
            idx[i * 6 + 4] = i * 4 + 2;
            idx[i * 6 + 5] = i * 4 + 3;
        }
        Mesh starMesh = new Mesh();
        starMesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        // Four floats per vertex, so cols holds count * 16 values.
        starMesh.setBuffer(VertexBuffer.Type.Color, 4, cols);
        starMesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx));
        starMesh.updateBound();
        starsGeom = new Geometry("Stars", starMesh);
        Material sm = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        sm.setBoolean("VertexColor", true);
        sm.setColor("Color", starColor);   // faded each night in update()
        sm.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Additive);
        sm.getAdditionalRenderState().setDepthWrite(false);
        sm.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        starsGeom.setMaterial(sm);
        starsGeom.setQueueBucket(RenderQueue.Bucket.Sky);
        starsGeom.setShadowMode(RenderQueue.ShadowMode.Off);
        starsGeom.setCullHint(Spatial.CullHint.Always); // shown at night only (see update)
        rootNode.attachChild(starsGeom);
    }

    public void updateSkyPosition(Vector3f cameraPosition) {
        for (Geometry skyGeo : skies) {
            skyGeo.setLocalTranslation(cameraPosition);
        }
        if (starsGeom != null) starsGeom.setLocalTranslation(cameraPosition);
        // The sun sits along the negated light direction and the moon along the light direction,
        // the same placement update() uses, but here relative to the given position rather than
        // the camera.
        sunGeom.setLocalTranslation(cameraPosition.add(sun.getDirection().negate().mult(SUN_DISTANCE)));
        moonGeom.setLocalTranslation(cameraPosition.add(sun.getDirection().mult(SUN_DISTANCE)));
    }

    /** Absolute game time = days lived in calendar cycles + seconds into the current day. */
    public double getAbsoluteGameSeconds() {
        // dayCount rises at the same sunrise where sinceSunrise wraps to 0, so the total keeps
        // rising without a jump.
        float sinceSunrise = (timeOfDay - sunriseTime + cycleLength) % cycleLength;
        return (double) dayCount * cycleLength + sinceSunrise;
    }

    public void update(float tpf) {
        ClockStep step = advanceClock(timeOfDay, dayCount, tpf);
        timeOfDay = step.timeOfDay();
        dayCount = step.dayCount();

        // Season-keyed sun arc: the path the sun takes across the dome. sin/cos are
        // cached per season so the per-frame cost is a couple of multiplies. The
        // MEANING per season is SeasonCurve's concern, not this method's.
        SeasonCurve.Season season = SeasonCurve.seasonOf(dayCount);
        // tiltSeason starts null, so the first update always computes the tilt.
        if (season != tiltSeason) {
            tiltSeason = season;
            float tilt = FastMath.DEG_TO_RAD * SeasonCurve.sunTiltDegrees(season);
            sunTiltSin = FastMath.sin(tilt);
            sunTiltCos = FastMath.cos(tilt);
        }

        // Season-warped solar phase, mapped back onto the phase table.
        float solarFraction = SeasonCurve.warp(season, warpedDayFraction());
        // Maps the warped fraction back onto the phase table, where fraction 0 is sunrise. For
        // fraction 0, t = 175, the loop lands on idx 1 (dawn) with t = 25, so alpha is 0.5 and
        // blend is 0.
        float t = (solarFraction * cycleLength + sunriseTime) % cycleLength;
        int idx = 0;
        // The loop stops before the last index, so any remainder past the first three phases falls
        // into dusk.
        for (; idx < phaseDurations.length - 1; idx++) {
            if (t < phaseDurations[idx]) break;
            t -= phaseDurations[idx];
        }

        // This wraps by skies.length, which must stay equal to the number of phase durations. Dusk
        // then blends into night.
        int nextIdx = (idx + 1) % skies.length;
        float phaseLen = phaseDurations[idx];
        float alpha = FastMath.clamp(t / phaseLen, 0, 1);

        // Hold the current sky for the first 75% of a phase, then crossfade to the next.
        float blendThreshold = 0.75f;
        // With alpha 0.875, blend is (0.875 - 0.75) / 0.25 = 0.5.
        float blend = (alpha <= blendThreshold)
                ? 0f
                : (alpha - blendThreshold) / (1f - blendThreshold);

        // Sky crossfade. Blood Moon leans the night-phase art toward red (~0.85 max).
        float redSky = bloodMoonBlend * 0.85f;
        // Sky 0 must be recoloured when the blood tint moves, even if its alpha has not changed.
        boolean redMoved = Math.abs(redSky - lastBloodSkyTint) > 0.003f;
        for (int i = 0; i < skies.length; i++) {
            float a = (i == idx) ? (1f - blend) : (i == nextIdx ? blend : 0f);
            // Phase order: 0 Night, 1 Dawn, 2 Day, 3 Dusk
            boolean tinted = (i == 0) && redSky > 0.002f;
            // Only push the material color when alpha shifts (or tint moves), not every frame.
            if (Math.abs(a - lastSkyAlpha[i]) > 0.003f || (i == 0 && redMoved)) {
                lastSkyAlpha[i] = a;
                skies[i].getMaterial().setColor("Color", tinted
                        ? new ColorRGBA(1f, 1f - 0.72f * redSky, 1f - 0.78f * redSky, a)
                        : new ColorRGBA(1f, 1f, 1f, a));
                // Skip the draw entirely once invisible — only 1–2 skies blend at a time.
                skies[i].setCullHint(a <= 0f ? Spatial.CullHint.Always : Spatial.CullHint.Never);
            }
        }
        lastBloodSkyTint = redSky;

        // Stars scale with the night phase (phase 0), squared so they bloom late and ebb early.
        if (starsGeom != null) {
            float nightAlpha = (idx == 0) ? (1f - blend) : (nextIdx == 0 ? blend : 0f);
            // Squaring makes the stars bloom late: half night strength gives a quarter of the
            // brightness.
            float sBright = nightAlpha * nightAlpha;
            // A blood moon drowns the field: thin, dull, pink-tinged stars at most.
            sBright *= 1f - 0.65f * bloodMoonBlend;
            // starColor is the same object handed to the star material in initSky. It is written
            // in place and no setColor follows.
            starColor.set(sBright, sBright * (1f - 0.35f * bloodMoonBlend),
                    sBright * (1f - 0.5f * bloodMoonBlend), 1f);
            starsGeom.setCullHint(sBright > 0.02f ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }

        // Sun arc across the season-tilted dome (unit vector to the sun).
        float sunAng = solarFraction * FastMath.TWO_PI;
        float sinAng = FastMath.sin(sunAng);
        // Fraction 0 gives (0, 0, -1), on the horizon. Fraction 0.25 gives y = cos(tilt), the noon
        // peak. Fraction 0.5 gives (0, 0, 1), and 0.75 gives the lowest point. Exactly at sunrise
        // y = 0, which counts as night.
        Vector3f arcDir = new Vector3f(-sinAng * sunTiltSin, sinAng * sunTiltCos, -FastMath.cos(sunAng)).normalizeLocal();
        sunGeom.setLocalTranslation(camera.getLocation().add(arcDir.mult(SUN_DISTANCE)));
        sun.setDirection(arcDir.negate());
        orientSky(arcDir);

        // Night is when the sun is at or below the horizon (arcDir.y <= 0).
        boolean isNight = arcDir.y <= 0f;
        if (isNight != night) night = isNight;
        // Detach the sun outright while it is below the horizon.
        if (night == sunAttached) {
            if (night) rootNode.removeLight(sun); else rootNode.addLight(sun);
            sunAttached = !night;
        }
        // Weather shadows the world: rain mutes the light, snow adds a haze.
        float rain = weatherManager != null ? weatherManager.getRainStrength() : 0f;
        float snowDepth = weatherManager != null ? weatherManager.getSnowDepth() : 0f;
        float rainDim = 1f - 0.35f * rain;
        // At night the detached sun keeps its last colour, because it is only recoloured by day.
        if (!isNight) {
            ColorRGBA sunColor = getSunColor(arcDir.y);
            tintForSeason(sunColor, season, FastMath.clamp(arcDir.y * 4f, 0f, 1f)); // season tint fades out near the horizon
            sun.setColor(sunColor.multLocal(rainDim));
        }

        // The moon shows only at night, opposite the sun.
        moonGeom.setCullHint(isNight ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        moonGeom.setLocalTranslation(camera.getLocation().add(arcDir.negate().mult(SUN_DISTANCE)));

        // Blood Moon: ease toward a target that rises as the sun sinks, then tint and
        // enlarge the moon.
        float bloodTarget = isBloodMoonNight()
                ? FastMath.clamp((0.08f - arcDir.y) / 0.18f, 0f, 1f) : 0f;
        // The rate is clamped to 1, so a large tpf, such as the sleep skip, snaps the blend
        // straight to its target.
        bloodMoonBlend += (bloodTarget - bloodMoonBlend) * Math.min(1f, tpf * 0.8f);
        if (bloodMoonBlend > 0.002f) {
            // At blend 0.5 the moon is halfway to blood red and scaled to 1.225.
            ColorRGBA moonTint = new ColorRGBA(MOON_PALE).interpolateLocal(MOON_BLOOD, bloodMoonBlend);
            moonGeom.getMaterial().setColor("Color", moonTint);
            moonGeom.setLocalScale(1f + 0.45f * bloodMoonBlend);
        } else if (moonGeom.getLocalScale().x != 1f) {
            moonGeom.getMaterial().setColor("Color", MOON_PALE.clone());
            moonGeom.setLocalScale(1f);
        }

        // Ambient washes with the SAME dim, so darkness lifts exactly when the sun returns.
        ColorRGBA ambientColor = ambientColorAtElevation(arcDir.y).multLocal(rainDim);
        tintForSeason(ambientColor, season, 0.5f);
        if (bloodMoonBlend > 0.002f) {
            ambientColor.interpolateLocal(new ColorRGBA(0.07f, 0.02f, 0.027f, 1f),
                    bloodMoonBlend * 0.8f);
        }
        ambient.setColor(ambientColor);
        // Zero at or below the horizon, so the wind peaks at 0.4 times the sfx volume at night.
        ambientBrightness = FastMath.clamp(arcDir.y, 0f, 1f) * rainDim;

        // Swell the wind bed as daylight fades, so day and night carry different air.
        if (nightWind != null) {
            float dark = 1f - ambientBrightness;
            nightWind.setVolume(dark * dark * 0.4f * GameSettings.get().sfxVolume);
        }

        // Tie the distance-fog colour to the sun height, weather and blood moon.
        if (fogFilter != null) {
            ColorRGBA fog = getFogColor(arcDir.y);
            // Season tint fades with daylight.
            tintForSeason(fog, season, 0.8f * ambientBrightness);
            if (rain > 0f) fog.interpolateLocal(new ColorRGBA(0.45f, 0.48f, 0.54f, 1f), rain * 0.6f);
            if (snowDepth > 0.01f && !isNight) fog.interpolateLocal(new ColorRGBA(0.78f, 0.8f, 0.86f, 1f), snowDepth * 0.35f);
            if (bloodMoonBlend > 0.002f) {
                fog.interpolateLocal(new ColorRGBA(0.018f, 0.004f, 0.006f, 1f), bloodMoonBlend * 0.8f);
            }
            fogFilter.setFogColor(fog);
            // Clear spring night: 0.9 + 0.1 = 1.0. Rain, winter, snow and blood moon only add to
            // that.
            fogFilter.setFogDensity(0.9f + (1f - ambientBrightness) * 0.1f + rain * 0.5f + bloodMoonBlend * 0.1f + seasonFogDensity(season) + snowDepth * 0.2f);
        }
        ChunkMesher.applySeasonGrading(SeasonCurve.foliageBrowning(dayCount, warpedDayFraction()), snowDepth);
    }

    /**
     * Blends in place and forces alpha to 1. Spring leaves the colour unchanged.
     */
    private static void tintForSeason(ColorRGBA c, SeasonCurve.Season season, float scale) {
        switch (season) {
            case WINTER -> c.interpolateLocal(new ColorRGBA(0.72f, 0.80f, 0.98f, 1f), 0.22f * scale);
            case SUMMER -> c.interpolateLocal(new ColorRGBA(1.00f, 0.95f, 0.82f, 1f), 0.10f * scale);
            case AUTUMN -> c.interpolateLocal(new ColorRGBA(1.00f, 0.86f, 0.66f, 1f), 0.14f * scale);
            case SPRING -> { }
        }
        c.a = 1f;
    }

    private static float seasonFogDensity(SeasonCurve.Season season) {
        return switch (season) {
            case SPRING -> 0f;
            case SUMMER -> 0f;
            case AUTUMN -> 0.05f;
            case WINTER -> 0.15f;
        };
    }

    public SeasonCurve.Season getSeason() {
        return SeasonCurve.seasonOf(dayCount);
    }

    /** Turn every sky sphere toward the sun's horizontal direction, keeping it upright. */
    private void orientSky(Vector3f sunDir) {
        skyRotationFor(sunDir, skyYawTmp, skyRotTmp);
        for (Geometry sky : skies) {
            if (sky != null) sky.setLocalRotation(skyRotTmp);
        }
    }

    /** Sky orientation for a sun direction: yaw toward the sun, then the upright roll.
     *  Writes into the caller's scratch quaternions and returns the composed rotation
     *  (allocation-free). */
    static Quaternion skyRotationFor(
            Vector3f sunDir, Quaternion yawStore, Quaternion store) {
        yawStore.fromAngleAxis(skyYawFor(sunDir.x, sunDir.z), Vector3f.UNIT_Y);
        // The yaw is applied after the upright roll, so the sphere stays flat while turning about
        // world Y.
        return yawStore.mult(SKY_UPRIGHT, store);
    }

    /** Sky yaw computed from the sun direction's horizontal components. */
    static float skyYawFor(float sunX, float sunZ) {
        // A sun direction of (0, 0, -1) gives atan2(-1, 0) = -π/2.
        return FastMath.atan2(sunZ, -sunX);
    }

    static Vector3f sunDirectionAt(float dayFraction) {
        return sunDirectionAt(dayFraction, SeasonCurve.Season.SPRING);
    }

    static Vector3f sunDirectionAt(float dayFraction, SeasonCurve.Season season) {
        float tilt = FastMath.DEG_TO_RAD * SeasonCurve.sunTiltDegrees(season);
        float tiltSin = FastMath.sin(tilt);
        float tiltCos = FastMath.cos(tilt);
        float ang = dayFraction * FastMath.TWO_PI;
        float sinAng = FastMath.sin(ang);
        return new Vector3f(-sinAng * tiltSin, sinAng * tiltCos, -FastMath.cos(ang)).normalizeLocal();
    }

    private ColorRGBA getFogColor(float sunY) {
        // Daylight fog: a cool slate haze; night fog: near black. Blended by sun height.
        ColorRGBA day = new ColorRGBA(0.58f, 0.66f, 0.78f, 1f);
        ColorRGBA night = new ColorRGBA(0.01f, 0.012f, 0.018f, 1f);
        float t = FastMath.clamp(sunY, 0f, 1f);
        ColorRGBA c = new ColorRGBA(night).interpolateLocal(day, t);
        // Warm the haze at the horizon: strongest when |sunY| is near zero (sunset/dawn).
        float horizon = FastMath.clamp(1f - Math.abs(sunY) * 3.5f, 0f, 1f);
        c.interpolateLocal(new ColorRGBA(0.85f, 0.55f, 0.35f, 1f), horizon * 0.18f);
        c.a = 1f;
        return c;
    }

    private ColorRGBA getSunColor(float sunY) {
        // Warm near the horizon, white from sunY 0.9 up; scaled by elevation.
        ColorRGBA sunriseColor = new ColorRGBA(1.0f, 0.6f, 0.4f, 1.0f);
        ColorRGBA middayColor = ColorRGBA.White;
        // Sun height 0.5 gives a half blend toward white, then the colour is scaled to half
        // brightness.
        float t = FastMath.saturate((sunY - 0.1f) / 0.8f);
        return new ColorRGBA(sunriseColor).interpolateLocal(middayColor, t).mult(FastMath.clamp(sunY, 0, 1));
    }

    /**
     * The ambient (fill) light color for this sun elevation. Night keeps a dim cool
     * fill rather than pitch black.
     */
    public static ColorRGBA ambientColorAtElevation(float sunY) {
        ColorRGBA day = new ColorRGBA(0.42f, 0.47f, 0.57f, 1.0f);
        ColorRGBA night = new ColorRGBA(0.08f, 0.085f, 0.13f, 1.0f);
        float t = FastMath.clamp(sunY, 0, 1);
        return new ColorRGBA(night).interpolateLocal(day, t);
    }

    public float getAmbientBrightness() { return ambientBrightness; }

    public DirectionalLight getSunLight() { return sun; }
    public boolean isSunAttached() { return sunAttached; }

    private float warpedDayFraction() {
        // Java's % keeps the sign of the dividend, so the cycle is added and the modulo taken
        // again. timeOfDay 0 gives (-175 + 400) % 400 / 400 = 0.5625.
        return ((timeOfDay - sunriseTime) % cycleLength + cycleLength) % cycleLength / cycleLength;
    }

    /** 0-1 fraction of the current sunrise-to-sunrise cycle; 0 is sunrise. */
    public float getDayFraction() {
        return warpedDayFraction();
    }

    /** Clock readout of the day fraction, with sunrise at 06:00. */
    public String getClockTime() {
        // Fraction 0 reads 06:00. Fraction 0.5625 gives 13.5 + 6 = 19.5, which reads 19:30.
        float hours = (warpedDayFraction() * 24f + 6f) % 24f;
        int h = (int) hours;
        int m = (int)((hours - h) * 60f);
        return String.format("%02d:%02d", h, m);
    }

    public float getTimeOfDay() { return timeOfDay; }
    public void setTimeOfDay(float timeOfDay) { this.timeOfDay = timeOfDay; }

    /**
     * Fast-forward from night to just after sunrise through the normal clock update.
     * Returns the real seconds skipped, or 0 if it is not night.
     */
    public float sleepUntilMorning() {
        // This depends on the night flag from the last update().
        if (!isNight()) return 0f;
        // cycleLength / 24 is one clock hour past sunrise (16.67 game seconds, i.e. 07:00). From
        // timeOfDay 20, the gap is 171.67 game seconds, so the skip is 343.3 real seconds.
        float morning = sunriseTime + cycleLength / 24f;   // a sliver past sunrise: stable against float drift
        // Game seconds to morning, converted to real seconds at CLOCK_RATE.
        float gap = (morning - timeOfDay + cycleLength) % cycleLength;
        float skipped = gap / CLOCK_RATE;
        // Running the skip through update() lets advanceClock count the sunrise and refreshes the
        // lights, sky and night flag in one step.
        update(skipped);
        return skipped;
    }

    public boolean isNight() { return night; }

    /** Whether the current day is a Blood Moon night. */
    public boolean isBloodMoonNight() {
        return NightThreatCurve.isBloodMoonNight(dayCount);
    }
    /** True while it is night on a Blood Moon day. */
    public boolean isBloodMoon() { return night && isBloodMoonNight(); }

    /** 0 = ordinary sky … 1 = fully blood. */
    public float getBloodMoonBlend() { return bloodMoonBlend; }

    public int getDayCount() { return dayCount; }

    public void shutdown() {
        if (nightWind != null) nightWind.stop();
        // The sun is removed only if still attached, since it is already off the root at night.
        if (sunAttached) {
            rootNode.removeLight(sun);
            sunAttached = false;
        }
        rootNode.removeLight(ambient);
        sunGeom.removeFromParent();
        moonGeom.removeFromParent();
        if (starsGeom != null) starsGeom.removeFromParent();
        for (Geometry sky : skies) {
            if (sky != null) sky.removeFromParent();
        }
    }

    public void setDayCount(int dayCount) {
        // Negative day counts are clamped to 0.
        this.dayCount = Math.max(0, dayCount);
    }
}
