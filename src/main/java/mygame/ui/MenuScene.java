package mygame.ui;

import com.jme3.asset.AssetManager;
import com.jme3.effect.ParticleEmitter;
import com.jme3.effect.ParticleMesh;
import com.jme3.light.AmbientLight;
import com.jme3.light.PointLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;

import java.util.Random;

import jme3tools.optimize.GeometryBatchFactory;

import mygame.blocks.Blocks;
import mygame.render.PlayerAvatar;
import mygame.world.ChunkMesher;

/**
 * The visual backdrop for the title menu, a small world seen at dusk: meshed voxel ground
 * (rolling hills around a flat meadow), a ring of distant trees under a dusk sky dome, a
 * campfire with a flickering light, flames and rising embers, and an avatar standing by
 * the fire. The camera sways slowly around it.
 */
public final class MenuScene {

    /**
     * The eye circles the origin at this radius and height. Since the height (3.4) is well below
     * the radius (9.5), the view toward the fire is never vertical, so the right-vector cross
     * product in update stays nonzero.
     */
    private static final float ORBIT_RADIUS = 9.5f;
    private static final float ORBIT_HEIGHT = 3.4f;
    /** The camera aims this far to the fire's right (and this far up) so the fire sits
     * off-center in the frame. */
    private static final float FRAME_RIGHT = 3.1f;
    private static final float FRAME_UP = 1.15f;
    /** Slow pan amplitude around the base heading, and its period. */
    private static final float DRIFT_DEGREES = 7f;
    private static final float DRIFT_SECONDS = 26f;
    /** Ground disc diameter and the radius of the grassy meadow. */
    private static final int GROUND = 69;
    private static final int MEADOW = 11;

    /**
     * Every part of the scene, and both lights, hang under this node, so the lights reach only
     * this subtree.
     */
    private final Node root = new Node("MenuScene");
    private final PointLight fireLight = new PointLight();
    private Spatial figure;
    private PlayerAvatar avatar;

    private float clock;

    public MenuScene(AssetManager assets) {
        // Runs first, ahead of every build step that asks ChunkMesher for a block mesh.
        Blocks.init();
        buildSky(assets);
        buildDistance(assets);
        buildGround(assets);
        buildFire(assets);
        buildFigure(assets);

        // Dim blue-gray ambient for the night; the fire light does the rest.
        AmbientLight night = new AmbientLight();
        night.setColor(new ColorRGBA(0.085f, 0.105f, 0.150f, 1f));
        root.addLight(night);
        fireLight.setColor(new ColorRGBA(1.0f, 0.62f, 0.26f, 1f).mult(2.6f));
        fireLight.setRadius(10.5f);
        // The campfire block sits at the origin, so x/z 0.5 is its center. The emitters and the
        // camera target in update use the same 0.5 offsets, so keep them in step.
        fireLight.setPosition(new Vector3f(0.5f, 0.45f, 0.5f));
        root.addLight(fireLight);
    }

    public Node getRoot() {
        return root;
    }

    /**
     * The rolling hill profile. Two sine rolls plus a diagonal swell give low gentle
     * hills; the terrain is damped to a flat meadow inside a small radius so the fire
     * stands on flat ground, and it climbs steadily beyond so the far woods sit on
     * rising hillsides.
     */
    static int groundHeight(int x, int z) {
        // Flat inside r = 7 (damp is 0) and fully rolling from r = 16. At the origin, damp =
        // clamp(-7/9) = 0, so the height is 0 and the fire stands on the meadow.
        float r = (float) Math.sqrt(x * x + z * z);
        float damp = FastMath.clamp((r - 7f) / 9f, 0f, 1f);
        float h = 1.5f * FastMath.sin(x * 0.11f) + 1.2f * FastMath.cos(z * 0.13f)
                + 2.0f * FastMath.sin((x + z) * 0.055f);
        // The extra climb starts at r = 19. At r = 30 it adds 11 * 0.22 = 2.42, on top of sine
        // terms that stay within +/-4.7.
        h += Math.max(0f, (r - 19f) * 0.22f);
        // Rounded to whole cells so every block sits on the voxel grid.
        return Math.round(h * damp);
    }

    /**
     * The ground disc: soil two layers thick, with grass tufts scattered over the meadow.
     */
    private void buildGround(AssetManager assets) {
        Mesh block = ChunkMesher.buildPieceMesh(Blocks.SOIL, 0, 0);
        Mesh tuft = ChunkMesher.buildPieceMesh(Blocks.TALL_GRASS, 0, 0);
        // Only the soil mesh is required; the scene skips grass when the tuft mesh is null.
        if (block == null) {
            return;
        }
        Material mat = sheetMaterial(assets);
        Material plants = plantMaterial(assets);
        int half = GROUND / 2;
        // Fixed seed, so the grass lands on the same cells every launch.
        Random rng = new Random(61742L);
        Node ground = new Node("MenuGround");
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                // half = 34. The "+ 2" keeps a few cells just past the exact radius: (34, 1) gives
                // 1157 <= 1158 and stays, while (34, 2) gives 1160 and is dropped.
                if (x * x + z * z > half * half + 2) {
                    continue;
                }
                int top = groundHeight(x, z);
                // One cell below top, so its upper face is the surface height where tufts stand.
                ground.attachChild(place(block, mat, x, -1f + top, z));
                ground.attachChild(place(block, mat, x, -2f + top, z)); // soil skirt under the hills
                // Keeps the 3x3 cells around the campfire clear of grass.
                boolean nearFire = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                boolean inMeadow = x * x + z * z <= MEADOW * MEADOW;
                // nextFloat is drawn only after the other tests pass. Reordering these conditions
                // shifts the random sequence and moves every tuft.
                if (tuft != null && inMeadow && !nearFire && rng.nextFloat() < 0.30f) {
                    ground.attachChild(place(tuft, plants, x, top, z)); // meadow grass sprouts
                }
            }
        }
        // Merges the thousands of per-cell geometries into a few batched meshes, one per material.
        GeometryBatchFactory.optimize(ground);
        root.attachChild(ground);
    }

    /** The sky dome: a big inward-facing sphere textured with the dusk image. */
    private void buildSky(AssetManager assets) {
        // Interior-facing sphere, so its faces show from the inside where the camera sits.
        Sphere dome = new Sphere(24, 32, 480f, false, true);
        Geometry sky = new Geometry("MenuSky", dome);
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture tex = assets.loadTexture("Textures/Sky/MenuDusk.png");
        tex.setWrap(Texture.WrapMode.Repeat); // the strip must tile around the full turn
        mat.setTexture("ColorMap", tex);
        mat.setColor("Color", ColorRGBA.White);
        sky.setMaterial(mat);
        sky.setQueueBucket(RenderQueue.Bucket.Sky); // behind everything, unlit by the fire
        sky.setShadowMode(RenderQueue.ShadowMode.Off);
        // The camera is always inside the dome, so bound-based culling must never drop it.
        sky.setCullHint(Spatial.CullHint.Never);
        // Turns the sphere's poles from the Z axis to vertical, so the dusk image runs bottom to
        // top.
        sky.setLocalRotation(new Quaternion().fromAngleAxis(-FastMath.HALF_PI, Vector3f.UNIT_X));
        root.attachChild(sky);
    }

    /**
     * The woods beyond the meadow: a ring of simple trees on the hills, merged into one
     * mesh.
     */
    private void buildDistance(AssetManager assets) {
        Mesh log = ChunkMesher.buildPieceMesh(Blocks.LOG, 0, 0);
        Mesh leaf = ChunkMesher.buildPieceMesh(Blocks.LEAF, 0, 0);
        if (log == null || leaf == null) {
            return;
        }
        // Trees use the unlit distance material, so the fire light does not reach them.
        Material mat = distanceMaterial(assets);
        Node far = new Node("MenuDistance");
        Random rng = new Random(1953L);
        // 34 trees on a ring of radius 21 to 31: outside the meadow and mostly where the climb
        // past r = 19 lifts the hills.
        for (int i = 0; i < 34; i++) {
            float a = rng.nextFloat() * FastMath.TWO_PI;
            float r = 21f + rng.nextFloat() * 10f;
            // Rounded to the grid so trunks stand on ground cells. Two trees can round to
            // overlapping cells.
            int bx = Math.round(FastMath.cos(a) * r);
            int bz = Math.round(FastMath.sin(a) * r);
            int foot = groundHeight(bx, bz);
            int trunk = 4 + rng.nextInt(3);
            for (int y = 0; y < trunk; y++) {
                far.attachChild(place(log, mat, bx, foot + y, bz));
            }
            // The crown is a full 3x3 layer plus a five-cell plus-shaped layer above it, 14 leaf
            // blocks per tree.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    far.attachChild(place(leaf, mat, bx + dx, foot + trunk, bz + dz));
                    if (dx == 0 || dz == 0) {
                        far.attachChild(place(leaf, mat, bx + dx, foot + trunk + 1, bz + dz));
                    }
                }
            }
        }
        GeometryBatchFactory.optimize(far);
        root.attachChild(far);
    }

    private static Geometry place(Mesh mesh, Material mat, float x, float y, float z) {
        // Names do not matter once batching merges these geometries.
        Geometry g = new Geometry("d", mesh);
        g.setMaterial(mat);
        g.setLocalTranslation(x, y, z);
        return g;
    }

    /** The camp: the campfire mesh, its vertex-colored part, and layered flame and ember
     * particles. */
    private void buildFire(AssetManager assets) {
        Mesh fire = ChunkMesher.buildPieceMesh(Blocks.CAMPFIRE, 0, 0);
        if (fire != null) {
            Geometry g = new Geometry("MenuFire", fire);
            g.setMaterial(sheetMaterial(assets));
            g.setLocalTranslation(0f, 0f, 0f);
            root.attachChild(g);
        }
        // The vertex-colored part of the campfire.
        Mesh sticks = ChunkMesher.buildPieceColorMesh(Blocks.CAMPFIRE, 0, 0);
        if (sticks != null) {
            Geometry g = new Geometry("MenuFireSticks", sticks);
            Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            // Vertex colors carry the stick colors. White diffuse and ambient leave them
            // unchanged, and black specular removes highlights.
            mat.setBoolean("UseVertexColor", true);
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White);
            mat.setColor("Specular", ColorRGBA.Black);
            g.setMaterial(mat);
            root.attachChild(g);
        }
        root.attachChild(flames(assets));
        root.attachChild(embers(assets));
    }

    /** Campfire flames: a tight additive cluster just above the logs. */
    private static ParticleEmitter flames(AssetManager assets) {
        // Cap of 44 particles. At 26 per second and at most 0.65 s of life, about 17 are alive at
        // once.
        ParticleEmitter fire = new ParticleEmitter("MenuFlames", ParticleMesh.Type.Triangle, 44);
        Material m = new Material(assets, "Common/MatDefs/Misc/Particle.j3md");
        m.setTexture("Texture", assets.loadTexture("Textures/Effects/flame.png"));
        m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
        fire.setMaterial(m);
        fire.setStartColor(new ColorRGBA(1.0f, 0.72f, 0.30f, 0.95f));
        fire.setEndColor(new ColorRGBA(0.85f, 0.22f, 0.06f, 0f));
        fire.setStartSize(0.28f);
        fire.setEndSize(0.06f);
        fire.setLowLife(0.35f);
        fire.setHighLife(0.65f);
        fire.setParticlesPerSec(26f);
        fire.setGravity(0f, -0.6f, 0f);
        fire.getParticleInfluencer().setInitialVelocity(new Vector3f(0, 1.1f, 0));
        fire.getParticleInfluencer().setVelocityVariation(0.35f);
        fire.setLocalTranslation(0.5f, 0.18f, 0.5f);
        fire.setQueueBucket(RenderQueue.Bucket.Transparent);
        fire.setShadowMode(RenderQueue.ShadowMode.Off);
        return fire;
    }

    /** Rising embers: small, hot, drifting sideways as they cool. */
    private static ParticleEmitter embers(AssetManager assets) {
        // Cap of 26 particles. At 7 per second and up to 3.2 s of life, at most about 22 are
        // alive.
        ParticleEmitter up = new ParticleEmitter("MenuEmbers", ParticleMesh.Type.Triangle, 26);
        Material m = new Material(assets, "Common/MatDefs/Misc/Particle.j3md");
        m.setTexture("Texture", assets.loadTexture("Textures/Effects/ember.png"));
        m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
        up.setMaterial(m);
        up.setStartColor(new ColorRGBA(1.0f, 0.66f, 0.24f, 0.9f));
        up.setEndColor(new ColorRGBA(0.9f, 0.28f, 0.08f, 0f));
        up.setStartSize(0.075f);
        up.setEndSize(0.02f);
        up.setLowLife(1.6f);
        up.setHighLife(3.2f);
        up.setParticlesPerSec(7f);
        up.setGravity(0f, -0.35f, 0f);
        up.getParticleInfluencer().setInitialVelocity(new Vector3f(0.15f, 2.1f, 0.05f));
        up.getParticleInfluencer().setVelocityVariation(0.7f);
        up.setLocalTranslation(0.5f, 0.3f, 0.5f);
        up.setQueueBucket(RenderQueue.Bucket.Transparent);
        up.setShadowMode(RenderQueue.ShadowMode.Off);
        return up;
    }

    // ---- the figure ----------------------------------------------------------

    private void buildFigure(AssetManager assets) {
        // If the avatar cannot be built, the scene simply goes without it.
        try {
            avatar = new PlayerAvatar(assets);
            figure = avatar.getNode();
        } catch (RuntimeException missing) {
            figure = null;
            avatar = null;
            return;
        }
        figure.setLocalScale(1.0f);
        // Beside and slightly behind the fire, turned toward it.
        figure.setLocalTranslation(-1.35f, 0f, -1.05f);
        figure.rotate(0f, FastMath.QUARTER_PI, 0f);
        root.attachChild(figure);
    }

    // ---- materials -----------------------------------------------------------

    /** Lit atlas material for the scene: white diffuse and ambient, back faces culled. */
    private static Material sheetMaterial(AssetManager assets) {
        Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Diffuse", ColorRGBA.White);
        mat.setColor("Ambient", ColorRGBA.White);
        mat.setFloat("Shininess", 2f);
        mat.setTexture("DiffuseMap", assets.loadTexture("Textures/Blocks/atlas.png"));
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Back);
        return mat;
    }

    /** Foliage: alpha-tested via {@code AlphaDiscardThreshold} and drawn double-sided. */
    private static Material plantMaterial(AssetManager assets) {
        Material mat = sheetMaterial(assets);
        mat.setFloat("AlphaDiscardThreshold", 0.35f);
        // Foliage is seen from both sides, so back-face culling is turned off here.
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return mat;
    }

    /** Distant scenery: a muted bluish ambient and no diffuse, so the fire does not
     * light it. */
    private static Material distanceMaterial(AssetManager assets) {
        Material mat = sheetMaterial(assets);
        mat.setColor("Ambient", new ColorRGBA(0.55f, 0.55f, 0.62f, 1f));
        // Black diffuse removes all point-light shading, so only the ambient tint shows.
        mat.setColor("Diffuse", ColorRGBA.Black);
        return mat;
    }

    // ---- per-frame -----------------------------------------------------------

    /** Fire pulse: two sines keep the flicker organic without a noise texture. */
    static float flicker(float t) {
        float a = FastMath.sin(t * 7.3f);
        float b = FastMath.sin(t * 3.1f + 1.7f);
        // a and b lie in [-1, 1], so the weighted sum does too and the result stays in [0.64,
        // 1.0]. Light intensity then ranges from 1.66 to 2.6, and the radius from about 10.27 to
        // 10.5.
        return 0.82f + 0.18f * (a * 0.6f + b * 0.4f);
    }

    /** The slow sinusoidal heading pan: +/- DRIFT_DEGREES on a DRIFT_SECONDS period. */
    static float orbitAngle(float t) {
        // 7 degrees is about 0.122 rad either side of the base heading, with one full swing every
        // 26 s.
        return DRIFT_DEGREES * FastMath.DEG_TO_RAD
                * FastMath.sin(t * FastMath.TWO_PI / DRIFT_SECONDS);
    }

    /** Advance the fire light, keep the resting avatar animating, and move the camera
     * along its slow pan. */
    public void update(float tpf, Camera cam) {
        clock += tpf;

        float f = flicker(clock);
        // The same base color as in the constructor, scaled by the pulse.
        fireLight.setColor(new ColorRGBA(1.0f, 0.62f, 0.26f, 1f).mult(2.6f * f));
        fireLight.setRadius(10.5f * (0.94f + 0.06f * f));

        // Standing still (zero velocity), with a slight breathing bob.
        if (avatar != null) {
            avatar.update(tpf, Vector3f.ZERO);
            avatar.setFeetPosition(new Vector3f(-1.35f,
                    FastMath.sin(clock * 0.9f) * 0.015f, -1.05f));
        }

        // The eye sways around the fire; the view aims FRAME_RIGHT to the fire's right
        // and FRAME_UP above it.
        float a = orbitAngle(clock) + FastMath.QUARTER_PI;
        Vector3f eye = new Vector3f(FastMath.cos(a) * ORBIT_RADIUS,
                ORBIT_HEIGHT + FastMath.sin(clock * 0.31f) * 0.1f,
                FastMath.sin(a) * ORBIT_RADIUS);
        cam.setLocation(eye);
        Vector3f fire = new Vector3f(0.5f, 0.35f, 0.5f);
        Vector3f fwd = fire.subtract(eye).normalizeLocal();
        // forward x up gives the screen-right direction.
        Vector3f right = fwd.cross(Vector3f.UNIT_Y).normalizeLocal();
        cam.lookAt(fire.add(right.multLocal(FRAME_RIGHT)).addLocal(0f, FRAME_UP, 0f),
                Vector3f.UNIT_Y);
    }
}
