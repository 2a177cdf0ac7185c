package mygame.creatures;

import com.jme3.asset.AssetManager;
import com.jme3.effect.ParticleEmitter;
import com.jme3.effect.ParticleMesh;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;

import java.util.Arrays;

/**
 * A small burst of cold vapour, drawn from a pool of reused particle emitters.
 */
public final class ColdBurstFx {

    // How many emitters the pool holds; they are reused in turn.
    private static final int POOL = 4;
    private static final int PARTICLES = 10;
    /**
     * These are static, so all callers share one pool of four emitters.
     */
    private static final ParticleEmitter[] ring = new ParticleEmitter[POOL];
    private static int next = 0;
    private static Node owner;

    private ColdBurstFx() {}

    public static void burst(final AssetManager assets, final Node root, final Vector3f at) {
        if (assets == null || root == null || at == null) return;
        try {
            // Emitters built under another root are dropped from the pool and rebuilt for this
            // one.
            if (owner != root) {
                // New root: clear the pool and adopt it.
                Arrays.fill(ring, null);
                owner = root;
                next = 0;
            }
            ParticleEmitter puff = ring[next];
            if (puff == null) {
                puff = build(assets);
                ring[next] = puff;
            }
            // A reused emitter stays attached, so it is attached only once.
            if (puff.getParent() == null) root.attachChild(puff);
            // The fifth burst reuses the first emitter and restarts its particles.
            next = (next + 1) % POOL;
            // Lift the burst half a unit above the position.
            puff.setLocalTranslation(at.x, at.y + 0.5f, at.z);
            // All 10 particles are released at once.
            puff.emitAllParticles();
        } catch (RuntimeException noParticles) {
            // Drop the pool's owner so the next burst rebuilds it.
            owner = null;
        }
    }

    private static ParticleEmitter build(final AssetManager assets) {
        ParticleEmitter puff = new ParticleEmitter("ColdBurst", ParticleMesh.Type.Triangle, PARTICLES);
        Material m = new Material(assets,"Common/MatDefs/Misc/Particle.j3md");
        m.setTexture("Texture", assets.loadTexture("Textures/Effects/snowflake.png"));
        puff.setMaterial(m);
        puff.setStartColor(new ColorRGBA(0.80f, 0.90f, 1f, 0.85f));
        puff.setEndColor(new ColorRGBA(0.62f, 0.74f, 0.86f, 0f));
        puff.setStartSize(0.28f);
        puff.setEndSize(0.06f);
        puff.setLowLife(0.25f);
        puff.setHighLife(0.5f);
        puff.setGravity(0f, 6f, 0f);
        puff.getParticleInfluencer().setInitialVelocity(new Vector3f(0f, 1.4f, 0f));
        puff.getParticleInfluencer().setVelocityVariation(1f);
        // With a zero rate, the emitter emits only on an explicit emitAllParticles.
        puff.setParticlesPerSec(0f);
        puff.setQueueBucket(RenderQueue.Bucket.Transparent);
        puff.setShadowMode(RenderQueue.ShadowMode.Off);
        return puff;
    }
}
