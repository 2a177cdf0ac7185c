package mygame.environment;

import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.effect.ParticleEmitter;
import com.jme3.effect.ParticleMesh;
import com.jme3.effect.shapes.EmitterBoxShape;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import java.util.function.Predicate;

import mygame.settings.GameSettings;
import mygame.util.SmoothNoise;

/**
 * Seasonal rain and snow driven by seeded noise and {@link SeasonCurve}.
 * The particle emitters follow the camera and are parented to the node
 * passed in; this class does not own that node.
 */
public class WeatherManager {

    /** Drain rate at full rain strength; scaled by strength in {@link #rainDrain()}. */
    public static final float RAIN_FUEL_DRAIN = 5f;

    /** Whether rain is currently falling hard enough to count. */
    public boolean isRaining() {
        // Snow counts too: strength is shared by both kinds of precipitation, so this is also true
        // while snowing.
        return strength > 0.05f;
    }

    /** Whether the current precipitation is snow. */
    public boolean isSnowing() {
        return snowing && strength > 0.05f;
    }

    public float getSnowDepth() {
        return snowDepth;
    }

    /** Whether the night of the given day is a hard-frost night. */
    public boolean isHardFrostNight(int dayCount) {
        return SeasonCurve.hardFrost(noise, dayCount);
    }

    /** Noise channel used for the rain signal. */
    private static final int CH_RAIN = 0x4D;

    /** Seconds between shelter tests while it is raining. */
    private static final float SHELTER_CHECK_INTERVAL = 0.25f;
    /** Length of history, in seconds, scanned when deriving snow depth. */
    private static final float SNOW_WINDOW = 800f;
    /** Seconds between probes when deriving snow depth. */
    private static final float SNOW_BUCKET = 20f;
    private final SmoothNoise noise;
    private float strength = 0f;
    private boolean snowing = false;

    private float snowDepth = 0f;
    private final ParticleEmitter rain;

    /** Seconds since snow depth was last re-derived; infinite until the first pass. */
    private float snowRecomputeAge = Float.POSITIVE_INFINITY;

    private boolean cameraSheltered;

    /** Seconds since the last shelter test; infinite forces a test on the next rainy frame. */
    private float shelterAge = Float.POSITIVE_INFINITY;

    private final ParticleEmitter snow;

    private final com.jme3.audio.AudioNode rainAudio;

    /**
     * @param rootNode the scene node the rain and snow emitters are attached to
     */
    public WeatherManager(long seed, AssetManager assetManager, Node rootNode) {
        this.noise = new SmoothNoise(seed ^ 0xA1BEC0DEL);

        rain = new ParticleEmitter("Rain", ParticleMesh.Type.Triangle, 600);
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Particle.j3md");
        mat.setTexture("Texture", assetManager.loadTexture("Textures/Effects/raindrop.png"));
        rain.setMaterial(mat);

        rain.setStartColor(new ColorRGBA(0.62f, 0.7f, 0.82f, 0.42f));
        rain.setEndColor(new ColorRGBA(0.62f, 0.7f, 0.82f, 0.3f));
        rain.setStartSize(0.09f);
        rain.setEndSize(0.07f);
        rain.setShape(new EmitterBoxShape(new Vector3f(-18, 10, -18), new Vector3f(18, 14, 18)));
        // jME subtracts gravity from particle velocity, so a positive Y speeds drops downward.
        rain.setGravity(0f, 34f, 0f);

        // With the -14 start speed and this gravity, a drop falls about 18 units in 0.7 s and 26
        // in 0.9 s, which carries it from the 10 to 14 spawn band to below the camera.
        rain.setLowLife(0.7f);

        rain.setHighLife(0.9f);

        rain.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, -14f, 0f));
        rain.getParticleInfluencer().setVelocityVariation(0.08f);

        // Emission starts off; update() sets the rate from the weather.
        rain.setParticlesPerSec(0f);
        rootNode.attachChild(rain);

        snow = new ParticleEmitter("Snow", ParticleMesh.Type.Triangle, 600);
        Material snowMat = new Material(assetManager, "Common/MatDefs/Misc/Particle.j3md");
        snowMat.setTexture("Texture", assetManager.loadTexture("Textures/Effects/snowflake.png"));
        snow.setMaterial(snowMat);

        snow.setStartColor(new ColorRGBA(0.95f, 0.96f, 1.0f, 0.55f));

        snow.setEndColor(new ColorRGBA(0.95f, 0.96f, 1.0f, 0.35f));
        snow.setStartSize(0.09f);
        snow.setEndSize(0.07f);

        snow.setShape(new EmitterBoxShape(new Vector3f(-18, 8, -18), new Vector3f(18, 13, 18)));
        snow.setGravity(0f, 2f, 0f);
        snow.setLowLife(2.4f);
        snow.setHighLife(3.4f);
        snow.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, -1.6f, 0f));
        snow.getParticleInfluencer().setVelocityVariation(0.55f);

        snow.setParticlesPerSec(0f);
        rootNode.attachChild(snow);

        rainAudio = new com.jme3.audio.AudioNode(assetManager, "Sound/sfx/rain_loop.wav",
                com.jme3.audio.AudioData.DataType.Buffer);
        rainAudio.setLooping(true);
        rainAudio.setPositional(false);
        // The loop starts silent and keeps playing; update() only changes its volume.
        rainAudio.setVolume(0f);
        rainAudio.play();
    }

    /**
     * @param shelterTest asked, at most once per {@link #SHELTER_CHECK_INTERVAL},
     *                    whether the camera position is covered; may be null
     */
    public void update(float tpf, double absoluteTime, Vector3f cameraPos,
            Predicate<Vector3f> shelterTest) {
        SeasonCurve.Season season = SeasonCurve.seasonOfAbsolute(absoluteTime);

        // Scaling time by 0.002 moves one noise unit every 500 seconds, so the rain signal changes
        // slowly.
        double n = noise.noise(absoluteTime * 0.002, 0.0, CH_RAIN);
        float threshold = SeasonCurve.rainThreshold(season);
        // Strength rises three times as fast as the noise passes the threshold and caps at 1. With
        // threshold 0.5, n = 0.6 gives 0.3 and any n of 0.833 or more gives 1.
        float target = n > threshold ? (float) Math.min(1.0, (n - threshold) * 3.0) : 0f;
        // Eases toward the target by half the gap per second. The min stops a long frame (tpf of 2
        // or more) from overshooting the target.
        strength += (target - strength) * Math.min(1f, tpf * 0.5f);

        // The ramp never lands exactly on zero; snap it once faded and no rain is wanted.
        if (strength < 0.015f) {
            strength = (target > 0f) ? strength : 0f;
        }
        // This depends only on season and cold, not strength, so it can be true with nothing
        // falling; isSnowing() adds the strength check.
        snowing = season == SeasonCurve.Season.WINTER
                && SeasonCurve.coldAt(noise, absoluteTime)
                > SeasonCurve.frostThreshold(SeasonCurve.Season.WINTER);

        // Re-derive snow depth at most once a second; the first pass jumps straight to the target.
        snowRecomputeAge += tpf;
        if (snowRecomputeAge >= 1f) {
            // Adding tpf to infinity keeps it infinite, so this detects the very first pass.
            boolean first = Float.isInfinite(snowRecomputeAge);
            snowRecomputeAge = 0f;
            float depthTarget = snowDepthTarget(noise, absoluteTime);
            if (first) {
                snowDepth = depthTarget;
            } else {
                // Closes a quarter of the gap each pass and snaps once within 0.005, so depth
                // settles instead of creeping forever.
                snowDepth += (depthTarget - snowDepth) * 0.25f;
                if (Math.abs(depthTarget - snowDepth) < 0.005f) {
                    snowDepth = depthTarget;
                }
            }
        }
        // The spawn boxes are relative to this position, so particles always fall around the
        // camera.
        rain.setLocalTranslation(cameraPos);
        snow.setLocalTranslation(cameraPos);

        // While it rains, test shelter periodically and clear falling particles on entering cover.
        if (strength > 0.02f) {
            shelterAge += tpf;
            if (shelterAge >= SHELTER_CHECK_INTERVAL) {
                boolean wasSheltered = cameraSheltered;
                // With no test, the camera is never sheltered.
                cameraSheltered = shelterTest != null && shelterTest.test(cameraPos);
                shelterAge = 0f;
                // Particles are cleared only on the step into cover, so those already in flight do
                // not keep falling indoors.
                if (cameraSheltered && !wasSheltered) {
                    rain.killAllParticles();
                    snow.killAllParticles();
                }
            }
        } else {
            // Infinite age makes the first rainy frame after a dry spell test shelter at once.
            cameraSheltered = false;
            shelterAge = Float.POSITIVE_INFINITY;
        }
        // Rain and snow never emit together; snowing decides which emitter gets the rate.
        rain.setParticlesPerSec(snowing ? 0f : rainParticlesPerSecond(strength, cameraSheltered));
        snow.setParticlesPerSec(snowing
                ? snowParticlesPerSecond(strength, cameraSheltered) : 0f);

        // Shelter does not mute the sound. At full strength and sfx volume 1 the volume is 0.7 for
        // rain and 0.12 for snow.
        rainAudio.setVolume(strength * (snowing ? 0.12f : 0.7f) * mygame.settings.GameSettings.get().sfxVolume);
    }

    /** Walks the last {@link #SNOW_WINDOW} seconds in {@link #SNOW_BUCKET} steps:
     *  {@code +0.05} for each cold, precipitating winter probe, {@code -0.075}
     *  for each probe that is not cold, clamped after every step.
     *
     * @return a fraction, {@code [0, 1]}
     */
    static float snowDepthTarget(SmoothNoise n, double absoluteTime) {
        // 40 probes at SNOW_BUCKET spacing cover exactly SNOW_WINDOW (40 × 20 = 800), so change
        // these together.
        final int probes = 40;
        float depth = 0f;
        // Runs oldest probe first, so the clamp after each step limits how much later snow or thaw
        // can count. Probes before time 0 are skipped.
        for (int i = probes; i >= 1; i--) {
            double t = absoluteTime - i * SNOW_BUCKET;
            if (t < 0.0) {
                continue;
            }
            SeasonCurve.Season s = SeasonCurve.seasonOfAbsolute(t);
            boolean cold = SeasonCurve.coldAt(n, t)
                    > SeasonCurve.frostThreshold(SeasonCurve.Season.WINTER);
            boolean snow
                    = n.noise(t * 0.002, 0.0, CH_RAIN)
                    > SeasonCurve.rainThreshold(s);
            // Cold probes outside winter or without precipitation leave depth unchanged. Twenty
            // snowy probes fill it from empty, and fourteen thaw probes empty it from full.
            if (s == SeasonCurve.Season.WINTER && cold && snow) {
                depth += 0.05f;
            } else if (!cold) {
                depth -= 0.075f;
            }
            depth = Math.max(0f, Math.min(1f, depth));
        }
        return depth;

    }

    /** Snow emission rate; none when sheltered or when strength is negligible.
     *
     * @return particles/second
     */
    static float snowParticlesPerSecond(float strength, boolean sheltered) {
        // The rate jumps from 0 to about 60 at the 0.02 cutoff, the same cutoff that gates shelter
        // tests in update(). Strength 0.5 gives 190.
        if (sheltered || strength <= 0.02f) {
            return 0f;
        }
        return 60f + 260f * strength;
    }

    /** Rain emission rate; none when sheltered or when strength is negligible.
     *
     * @return particles/second
     */
    static float rainParticlesPerSecond(float strength, boolean sheltered) {
        // Strength 0.5 gives 300 and full strength gives 510.
        if (sheltered || strength <= 0.02f) {
            return 0f;
        }
        return 90f + 420f * strength;
    }

    public float getRainStrength() {
        return strength;
    }

    public double coldAt(double absoluteTime) {
        return SeasonCurve.coldAt(noise, absoluteTime);
    }

    /** Current drain from rain (see {@link #RAIN_FUEL_DRAIN}). */
    public float rainDrain() {
        // Strength is not split by kind, so this drain applies during snow too.
        return RAIN_FUEL_DRAIN * strength;
    }

    /** Stops the rain sound and detaches both emitters. */
    public void shutdown() {
        rainAudio.stop();
        rain.removeFromParent();
        snow.removeFromParent();
    }
}
