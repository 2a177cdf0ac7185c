package mygame.fire;

import com.jme3.asset.AssetManager;
import com.jme3.effect.ParticleEmitter;
import com.jme3.effect.ParticleMesh;
import com.jme3.effect.shapes.EmitterSphereShape;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;

/**
 * The flame and smoke particle emitters of one fire, plus a short steam burst when it is doused.
 *
 * The emission rates follow {@link #setFuelFraction fuel}; torches have a flame only. The steam
 * burst stops itself after a fixed time ({@link #update}).
 */
public final class FireFlame {

    /** Height of the flame root relative to the centre, per kind of fire. */
    private static final float HEARTH_ROOT_Y = -0.15f;
    /**
     * Only the FireType constructor uses this; the boolean constructor picks torch or hearth
     * height.
     */
    private static final float CAMPFIRE_ROOT_Y = -0.40f;
    private static final float TORCH_ROOT_Y = 0.12f;

    /**
     * At the full rate of 38 per second and a life of up to 0.6 seconds, about 23 flame particles
     * are alive, under this cap.
     */
    private static final int FLAME_PARTICLES = 40;
    /**
     * At full fuel, 9 per second over lives of up to 3 seconds can reach 27 particles, so smoke
     * may hit this cap.
     */
    private static final int SMOKE_PARTICLES = 24;
    private static final int TORCH_PARTICLES = 8;

    private static final int STEAM_PARTICLES = 22;
    /**
     * At 34 per second this emits about 20 particles, within STEAM_PARTICLES.
     */
    private static final float STEAM_DURATION = 0.6f;

    private final ParticleEmitter flame;
    // Null for a torch.
    private final ParticleEmitter smoke;
    /**
     * Created on the first douse while attached, then kept and reused.
     */
    private ParticleEmitter steam;

    private final AssetManager assetManager;
    private final Vector3f centre;
    private final boolean torch;

    private Node parent;
    private float steamLeft;
    private float fuelFraction = 1f;

    public FireFlame(AssetManager assetManager, Vector3f centre, boolean torch) {
        this(assetManager, centre, torch, torch ? TORCH_ROOT_Y : HEARTH_ROOT_Y);
    }

    /** Kind-aware overload: a {@code CAMPFIRE} flame sits lower than a hearth's. */
    public FireFlame(AssetManager assetManager, Vector3f centre, FireManager.FireType type) {
        // The campfire test runs before isSmallFlame, so a campfire always gets its own root
        // height.
        this(assetManager, centre, FireManager.isSmallFlame(type),
             type == FireManager.FireType.CAMPFIRE
                     ? CAMPFIRE_ROOT_Y
                     : FireManager.isSmallFlame(type) ? TORCH_ROOT_Y : HEARTH_ROOT_Y);
    }

    private FireFlame(AssetManager assetManager, Vector3f centre, boolean torch, float rootY) {
        this.assetManager = assetManager;
        // Copied because douse places the steam from it later.
        this.centre = centre.clone();
        this.torch  = torch;

        flame = new ParticleEmitter("Flame", ParticleMesh.Type.Triangle, torch ? TORCH_PARTICLES : FLAME_PARTICLES);
        flame.setMaterial(sprite("flame.png"));
        // Ochre at the roots cooling to a deep red that fades out.
        flame.setStartColor(new ColorRGBA(1.00f, 0.72f, 0.30f, 0.80f));
        flame.setEndColor  (new ColorRGBA(0.55f, 0.14f, 0.05f, 0.00f));
        final float scale = torch ? 0.5f : 1.0f;
        flame.setStartSize(0.22f * scale);
        flame.setEndSize  (0.04f * scale);
        flame.setLowLife(0.35f);
        flame.setHighLife(0.60f);
        flame.setGravity(0f, -2.2f, 0f);
        flame.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, 0.75f, 0f));
        flame.getParticleInfluencer().setVelocityVariation(0.55f);
        flame.setShape(new EmitterSphereShape(Vector3f.ZERO, 0.22f * scale));
        flame.setLocalTranslation(centre.x, centre.y + rootY, centre.z);
        // Silent until attach, which applies the fuel rate.
        flame.setParticlesPerSec(0f);
        quiet(flame);

        if (torch) {
            smoke = null;
        } else {
            smoke = new ParticleEmitter("Smoke", ParticleMesh.Type.Triangle, SMOKE_PARTICLES);
            smoke.setMaterial(sprite("smoke.png"));
            smoke.setStartColor(new ColorRGBA(0.28f, 0.26f, 0.24f, 0.35f));
            smoke.setEndColor  (new ColorRGBA(0.35f, 0.34f, 0.33f, 0.00f));
            smoke.setStartSize(0.35f);
            smoke.setEndSize(1.6f);
            smoke.setLowLife(1.8f);
            smoke.setHighLife(3.0f);
            smoke.setGravity(0f, 0f, 0f);
            smoke.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, 1.6f, 0f));
            smoke.getParticleInfluencer().setVelocityVariation(0.35f);
            smoke.setShape(new EmitterSphereShape(Vector3f.ZERO, 0.18f));
            smoke.setLocalTranslation(centre.x, centre.y + 0.25f, centre.z);
            smoke.setParticlesPerSec(0f);
            quiet(smoke);
        }
    }

    // Particle material with a texture from Textures/Effects.
    private Material sprite(String file) {
        Material m = new Material(assetManager, "Common/MatDefs/Misc/Particle.j3md");
        m.setTexture("Texture", assetManager.loadTexture("Textures/Effects/" + file));
        return m;
    }

    /** Transparent bucket, no shadows, particles emitted in world space. */
    private static void quiet(ParticleEmitter e) {
        e.setQueueBucket(RenderQueue.Bucket.Transparent);
        e.setShadowMode(RenderQueue.ShadowMode.Off);
        // Particles stay where they were emitted instead of moving with the node.
        e.setInWorldSpace(true);
    }

    /** @param root the node to attach the emitters to; ignored if null or already attached. */
    public void attach(Node root) {
        // A second attach is ignored, so moving to another node needs detach first.
        if (parent != null || root == null) return;
        parent = root;
        root.attachChild(flame);
        if (smoke != null) root.attachChild(smoke);
        // Applies any fuel fraction set while detached.
        applyRate();
    }

    public void detach() {
        flame.removeFromParent();
        if (smoke != null) smoke.removeFromParent();
        if (steam != null) steam.removeFromParent();
        // Zeroing the timer makes update a no-op; the steam emitter is kept for the next douse.
        steamLeft = 0f;
        parent = null;
    }

    public boolean isAttached() { return parent != null; }

    /** 1 = full, 0 = empty (clamped): flame and smoke rates follow it. */
    public void setFuelFraction(float fraction) {
        fuelFraction = Math.max(0f, Math.min(1f, fraction));
        // While detached the fraction is only stored.
        if (parent != null) applyRate();
    }

    private void applyRate() {
        if (torch) {
            // A torch burns at a fixed rate whatever the fuel.
            flame.setParticlesPerSec(14f);
            return;
        }
        // The flame never drops below 45% of its full rate from fuel alone.
        flame.setParticlesPerSec(38f * (0.45f + 0.55f * fuelFraction));
        // Smoke stops entirely at empty fuel.
        if (smoke != null) smoke.setParticlesPerSec(9f * fuelFraction);
    }

    /**
     * Stops flame and smoke now and, if attached, plays a short steam burst. Safe to call again
     * while steaming.
     */
    public void douse() {
        // fuelFraction is left unchanged, so a later setFuelFraction while attached restarts the
        // flame.
        flame.setParticlesPerSec(0f);
        if (smoke != null) smoke.setParticlesPerSec(0f);

        // When detached, douse only zeroes the rates and plays no steam.
        if (parent == null) return;

        if (steam == null) {
            steam = new ParticleEmitter("Steam", ParticleMesh.Type.Triangle, STEAM_PARTICLES);
            // Steam reuses the smoke texture.
            steam.setMaterial(sprite("smoke.png"));
            steam.setStartColor(new ColorRGBA(0.82f, 0.84f, 0.86f, 0.55f));
            steam.setEndColor  (new ColorRGBA(0.70f, 0.72f, 0.75f, 0.00f));
            steam.setStartSize(0.22f);
            steam.setEndSize(1.1f);
            steam.setLowLife(0.7f);
            steam.setHighLife(1.2f);
            steam.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, 2.1f, 0f));
            steam.getParticleInfluencer().setVelocityVariation(0.7f);
            steam.setShape(new EmitterSphereShape(Vector3f.ZERO, 0.26f));
            steam.setLocalTranslation(centre.x, centre.y + 0.05f, centre.z);
            quiet(steam);
        }
        // Douse again keeps the attached emitter and restarts the timer.
        if (steam.getParent() == null) parent.attachChild(steam);
        steam.setParticlesPerSec(34f);
        steamLeft = STEAM_DURATION;
    }

    /** Stops the steam burst once its time has run out: called once per frame. */
    public void update(float tpf) {
        if (steamLeft <= 0f) return;
        steamLeft -= tpf;
        // Only emission stops; live particles fade out over their own life.
        if (steamLeft <= 0f && steam != null) steam.setParticlesPerSec(0f);
    }
}
