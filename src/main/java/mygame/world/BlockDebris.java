/*
 * Makes and animates small cube particles for broken and bitten blocks, and draws them all through
 * one streamed mesh. burst and spray get a lit colour from litColour, which caches each block's
 * mean side-tile colour, then make chips through spawn, which drops the oldest chip at the cap and
 * unhides the geometry. update must run every frame: it ages and removes chips, moves live ones in
 * fixed substeps against a TreeFall.Ground test, then rebuild writes every chip into the
 * preallocated buffers, or hides the geometry once none are left. Nothing is drawn until attach
 * has been called.
 */
package mygame.world;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mygame.blocks.Block;
import mygame.forestry.TreeFall;

/**
 * Chips thrown off broken and bitten blocks. Each chip is a small cube in the block's colour, lit
 * by the light where it was thrown; it falls, settles on the first solid cell below it and fades.
 * All chips share one mesh, rebuilt each frame while any are alive.
 */
public final class BlockDebris {

    /** Hard cap on live chips; the oldest goes when a new one needs room. */
    private static final int MAX_CHIPS = 256;
    private static final int CHIPS_PER_BURST = 14;
    private static final float GRAVITY = -18f;
    /** Frames are integrated in steps of at most this, so a chip never skips a one-block floor. */
    private static final float STEP = 0.02f;
    /** Bursts farther than this from the camera are too small to see and are skipped. */
    private static final float VISIBLE_RANGE = 48f;
    /** Seconds a chip takes to fade out at the end of its life. */
    private static final float FADE = 0.6f;
    /** Chips never go darker than this, matching ground items. */
    private static final float MIN_LIGHT = 0.28f;
    /** Shade per cube face, in face order +X -X +Y -Y +Z -Z; top brightest, bottom darkest. */
    private static final float[] FACE_SHADE = {0.82f, 0.74f, 1f, 0.55f, 0.9f, 0.68f};
    private static final ColorRGBA FALLBACK_COLOUR = new ColorRGBA(0.55f, 0.5f, 0.45f, 1f);

    private final AssetManager assets;
    private final Geometry geometry;
    private final Mesh mesh = new Mesh();
    /**
     * Sizes are per cube: 6 faces of 4 corners make 24 vertices, with 3 position floats and 4
     * colour floats each, and 12 triangles make 36 indices. At 256 chips that is 6144 vertices,
     * well within short indices.
     */
    private final FloatBuffer positions = BufferUtils.createFloatBuffer(MAX_CHIPS * 24 * 3);
    private final FloatBuffer colours = BufferUtils.createFloatBuffer(MAX_CHIPS * 24 * 4);
    private final ShortBuffer indices = BufferUtils.createShortBuffer(MAX_CHIPS * 36);
    /**
     * The list is kept in spawn order, so index 0 is always the oldest chip, which is the one
     * spawn evicts.
     */
    private final List<Chip> chips = new ArrayList<>();
    /** Mean colour of each block's side tile, read from its atlas once. */
    private final Map<Block, ColorRGBA> baseColours = new HashMap<>();
    /**
     * The fixed seed gives every instance the same sequence of chip shapes and throws.
     */
    private final Random random = new Random(91532L);

    // Scratch, reused every frame.
    private final Quaternion turn = new Quaternion();
    private final Vector3f localCorner = new Vector3f();
    private final Vector3f corner = new Vector3f();

    /**
     * half is half the cube's edge; age and life are in seconds; a resting chip stops moving but
     * keeps ageing, so it fades where it lies.
     */
    private static final class Chip {
        final Vector3f position = new Vector3f();
        final Vector3f velocity = new Vector3f();
        final Vector3f axis = new Vector3f();
        final ColorRGBA colour = new ColorRGBA();
        float angle;
        float spin;
        float half;
        float age;
        float life;
        boolean resting;
    }

    public BlockDebris(AssetManager assets) {
        this.assets = assets;
        mesh.setBuffer(VertexBuffer.Type.Position, 3, positions);
        mesh.setBuffer(VertexBuffer.Type.Color, 4, colours);
        mesh.setBuffer(VertexBuffer.Type.Index, 3, indices);
        // Stream usage, because every buffer is rewritten on each frame that has chips.
        mesh.getBuffer(VertexBuffer.Type.Position).setUsage(VertexBuffer.Usage.Stream);
        mesh.getBuffer(VertexBuffer.Type.Color).setUsage(VertexBuffer.Usage.Stream);
        mesh.getBuffer(VertexBuffer.Type.Index).setUsage(VertexBuffer.Usage.Stream);
        geometry = new Geometry("BlockDebris", mesh);
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setBoolean("VertexColor", true);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geometry.setMaterial(mat);
        // The transparent bucket lets the alpha fade blend; chips cast no shadows.
        geometry.setQueueBucket(RenderQueue.Bucket.Transparent);
        geometry.setShadowMode(RenderQueue.ShadowMode.Off);
        // Hidden until the first chip is thrown.
        geometry.setCullHint(Spatial.CullHint.Always);
    }

    public void attach(Node parent) {
        parent.attachChild(geometry);
    }

    /**
     * Chips flung out in every direction from the centre of a broken block.
     *
     * @param ambient  the ambient brightness at the spot, 0..1
     * @param fireGlow the fire glow at the spot, 0..1
     */
    public void burst(Block block, Vector3f centre, float ambient, float fireGlow, Vector3f cameraLocation) {
        // A far burst, or a null block, is dropped silently; a null camera counts as in view.
        if (block == null || centre == null || !inView(centre, cameraLocation)) return;
        ColorRGBA lit = litColour(block, ambient, fireGlow);
        for (int i = 0; i < CHIPS_PER_BURST; i++) {
            float yaw = random.nextFloat() * FastMath.TWO_PI;
            // Horizontal speed is 1.2..3.0 at a random heading, and upward speed is 2..4.5.
            float out = 1.2f + random.nextFloat() * 1.8f;
            // Each chip starts within 0.3 of the centre on every axis.
            Chip c = spawn(lit, centre.x + (random.nextFloat() - 0.5f) * 0.6f,
                    centre.y + (random.nextFloat() - 0.5f) * 0.6f,
                    centre.z + (random.nextFloat() - 0.5f) * 0.6f);
            c.velocity.set(FastMath.cos(yaw) * out, 2f + random.nextFloat() * 2.5f, FastMath.sin(yaw) * out);
        }
    }

    /**
     * Chips thrown off one face of a block that is being bitten away, more for a deeper bite.
     *
     * @param face   0..5: -X, +X, -Y, +Y, -Z, +Z (the odd face of each axis pair is the positive side)
     * @param origin the centre of the bitten face, in world coordinates
     * @param slices slices the bite takes off
     */
    public void spray(Block block, int face, Vector3f origin, int slices, float ambient, float fireGlow,
                      Vector3f cameraLocation) {
        if (block == null || origin == null || face < 0 || face > 5 || !inView(origin, cameraLocation)) return;
        ColorRGBA lit = litColour(block, ambient, fireGlow);
        // face >> 1 gives the axis and the low bit gives the side: face 3 is axis 1 (Y) with sign
        // +1, the top.
        int axis = face >> 1;
        float sign = (face & 1) == 1 ? 1f : -1f;
        // Example: 0 or 1 slices throw 5 chips, 3 slices throw 9, and 5 or more are capped at 12.
        int count = Math.min(12, 3 + 2 * Math.max(1, slices));
        for (int i = 0; i < count; i++) {
            // Spread over the face, lifted just off it so the chip starts outside the block.
            float[] p = {origin.x, origin.y, origin.z};
            float[] v = {(random.nextFloat() - 0.5f) * 2.4f, (random.nextFloat() - 0.5f) * 2.4f,
                    (random.nextFloat() - 0.5f) * 2.4f};
            for (int a = 0; a < 3; a++) {
                if (a == axis) p[a] += sign * 0.06f;
                else p[a] += (random.nextFloat() - 0.5f) * 0.7f;
            }
            // The component along the face normal is replaced with an outward 1.5..3.5, so every
            // chip leaves the face whatever the random draw was.
            v[axis] = sign * (1.5f + random.nextFloat() * 2f);
            // Thrown upward a little whatever the face, so side chips arc before they drop.
            v[1] += 1.2f;
            Chip c = spawn(lit, p[0], p[1], p[2]);
            c.velocity.set(v[0], v[1], v[2]);
            // Spray chips are 20% smaller than burst chips.
            c.half *= 0.8f;
        }
    }

    /**
     * Advances every chip and rebuilds the mesh.
     *
     * @param solid whether a world point is inside a solid cell; null lets chips fall until they fade
     */
    public void update(float tpf, TreeFall.Ground solid) {
        // With no chips, rebuild is skipped, so the geometry keeps the hidden state it was given
        // when the last chip went.
        if (chips.isEmpty()) return;
        // The frame is clamped to 0..0.25 s, so a stall or a negative tpf cannot fling chips; that
        // is at most 13 substeps of 0.02.
        float frame = Math.min(0.25f, Math.max(0f, tpf));
        for (Iterator<Chip> it = chips.iterator(); it.hasNext(); ) {
            Chip c = it.next();
            c.age += frame;
            // Expired chips are removed before they move, so they are never drawn past their life.
            if (c.age >= c.life) {
                it.remove();
                continue;
            }
            if (c.resting) continue;
            float remaining = frame;
            // Example: a 0.05 s frame runs steps of about 0.02, 0.02 and 0.01; the loop stops
            // early once the chip comes to rest.
            while (remaining > 0f && !c.resting) {
                float dt = Math.min(STEP, remaining);
                remaining -= dt;
                step(c, dt, solid);
            }
        }
        rebuild();
    }

    private void step(Chip c, float dt, TreeFall.Ground solid) {
        // Velocity is updated before position, so the move uses the new speed.
        c.velocity.y += GRAVITY * dt;
        c.angle += c.spin * dt;
        Vector3f p = c.position;
        float nx = p.x + c.velocity.x * dt;
        float ny = p.y + c.velocity.y * dt;
        float nz = p.z + c.velocity.z * dt;
        // A chip that starts inside a solid cell (a block still standing) moves freely until it is
        // out; only the move from open air into a solid cell collides.
        if (solid == null || solid.solid(p.x, p.y - c.half, p.z)) {
            p.set(nx, ny, nz);
            return;
        }
        // X is tested first at the old y and z, then Z using the possibly reverted x; a wall hit
        // reverses that component and keeps 30% of it.
        if (solid.solid(nx, p.y, p.z)) {
            c.velocity.x *= -0.3f;
            nx = p.x;
        }
        if (solid.solid(nx, p.y, nz)) {
            c.velocity.z *= -0.3f;
            nz = p.z;
        }
        // A drop is tested at the chip's bottom at the new position, and only while it is falling.
        if (c.velocity.y < 0f && solid.solid(nx, ny - c.half, nz)) {
            // Halving between the last free height and the solid one finds the surface, whether a
            // block top or a tree shape. A hard landing bounces, a soft one stays.
            float low = p.y, high = ny;
            // Eight halvings narrow the gap to 1/256 of this step's drop; low always stays in free
            // space, so the chip never sinks in.
            for (int i = 0; i < 8; i++) {
                float mid = (low + high) * 0.5f;
                if (solid.solid(nx, mid - c.half, nz)) high = mid; else low = mid;
            }
            ny = low;
            // Example: landing at -5 bounces up at 1.25 with horizontal speed halved; anything
            // slower than -3 stops the chip for the rest of its life.
            if (c.velocity.y < -3f) {
                c.velocity.y *= -0.25f;
                c.velocity.x *= 0.5f;
                c.velocity.z *= 0.5f;
            } else {
                c.velocity.set(0f, 0f, 0f);
                c.spin = 0f;
                c.resting = true;
            }
        } else if (c.velocity.y > 0f && solid.solid(nx, ny + c.half, nz)) {
            c.velocity.y = 0f;
            ny = p.y;
        }
        p.set(nx, ny, nz);
    }

    private Chip spawn(ColorRGBA lit, float x, float y, float z) {
        // ArrayList.remove(0) shifts the whole list, which at 256 chips is bounded.
        if (chips.size() >= MAX_CHIPS) chips.remove(0);
        Chip c = new Chip();
        c.position.set(x, y, z);
        c.axis.set(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
        // A near-zero random axis is replaced with +Y before normalising, so the division never
        // comes close to zero.
        if (c.axis.lengthSquared() < 1e-4f) c.axis.set(0f, 1f, 0f);
        c.axis.normalizeLocal();
        c.angle = random.nextFloat() * FastMath.TWO_PI;
        // Spin is -8..8 radians a second, half-size is 0.03..0.065, and life is 2.5..4.0 s.
        c.spin = (random.nextFloat() - 0.5f) * 16f;
        c.half = 0.03f + random.nextFloat() * 0.035f;
        c.life = 2.5f + random.nextFloat() * 1.5f;
        // Each chip varies a little in tone, like the grain of the block it came off.
        float tone = 0.88f + random.nextFloat() * 0.24f;
        c.colour.set(Math.min(1f, lit.r * tone), Math.min(1f, lit.g * tone), Math.min(1f, lit.b * tone), 1f);
        chips.add(c);
        // The geometry is shown as soon as any chip exists.
        geometry.setCullHint(Spatial.CullHint.Dynamic);
        return c;
    }

    private static boolean inView(Vector3f at, Vector3f cameraLocation) {
        // Squared distances avoid a square root: the limit is 48 squared, 2304.
        return cameraLocation == null || at.distanceSquared(cameraLocation) <= VISIBLE_RANGE * VISIBLE_RANGE;
    }

    /** The block's colour under the ambient light, warmed by any fire glow. */
    private ColorRGBA litColour(Block block, float ambient, float fireGlow) {
        // The cache is keyed by Block instance, so each block's atlas is loaded and averaged only
        // on its first chip.
        ColorRGBA base = baseColours.computeIfAbsent(block, this::sideColour);
        // Ambient is floored at MIN_LIGHT, and glow adds most to red and least to blue: at ambient
        // 0.28 with full glow the multipliers are 1.18, 0.88 and 0.58.
        float light = FastMath.clamp(ambient, MIN_LIGHT, 1f);
        float glow = FastMath.clamp(fireGlow, 0f, 1f);
        return new ColorRGBA(Math.min(1f, base.r * (light + glow * 0.9f)),
                Math.min(1f, base.g * (light + glow * 0.6f)),
                Math.min(1f, base.b * (light + glow * 0.3f)), 1f);
    }

    /**
     * Mean colour of the block's side tile. Each block atlas is a 2x2 tile sheet and the tile is
     * {column, row} counted from the top left; clear pixels are left out. A block whose atlas
     * cannot be read gets a neutral stone colour.
     */
    private ColorRGBA sideColour(Block block) {
        try {
            Image image = assets.loadTexture(new TextureKey(block.getAtlasPath(), false)).getImage();
            ImageRaster raster = ImageRaster.create(image);
            int[] tile = block.getSideUV();
            // A tile is a quarter of the atlas, so a 256x256 image has 128x128 tiles; tile indices
            // outside 0..1 are clamped.
            int w = image.getWidth() / 2, h = image.getHeight() / 2;
            int x0 = Math.min(1, Math.max(0, tile[0])) * w, y0 = Math.min(1, Math.max(0, tile[1])) * h;
            // The stride samples about 32 pixels per row: a 128-wide tile uses a stride of 4,
            // giving 32x32 samples.
            int stride = Math.max(1, w / 32);
            float r = 0f, g = 0f, b = 0f;
            int n = 0;
            ColorRGBA px = new ColorRGBA();
            for (int y = y0; y < y0 + h; y += stride) {
                for (int x = x0; x < x0 + w; x += stride) {
                    raster.getPixel(x, y, px);
                    if (px.a < 0.5f) continue;
                    r += px.r; g += px.g; b += px.b;
                    n++;
                }
            }
            return n == 0 ? FALLBACK_COLOUR : new ColorRGBA(r / n, g / n, b / n, 1f);
        } catch (RuntimeException unreadable) {
            return FALLBACK_COLOUR;
        }
    }

    private void rebuild() {
        if (chips.isEmpty()) {
            geometry.setCullHint(Spatial.CullHint.Always);
            return;
        }
        positions.clear();
        colours.clear();
        indices.clear();
        int v = 0;
        for (Chip c : chips) {
            // Alpha stays 1 until the last FADE seconds, then falls linearly: with 0.3 s left it
            // is 0.5.
            float alpha = Math.min(1f, (c.life - c.age) / FADE);
            // fromAngleNormalAxis needs a unit axis, which spawn has already normalised.
            turn.fromAngleNormalAxis(c.angle, c.axis);
            for (int f = 0; f < 6; f++) {
                int axis = f >> 1;
                // Here an even f is the positive side, the reverse of spray's face numbering;
                // FACE_SHADE follows this order.
                float sign = (f & 1) == 0 ? 1f : -1f;
                // The other two axes in cyclic order span the face; corners go round it so the
                // outward side winds counter-clockwise.
                int ua = (axis + 1) % 3, va = (axis + 2) % 3;
                for (int k = 0; k < 4; k++) {
                    // For k = 0..3 the (su, sv) pairs are (-,-), (+,-), (+,+) and (-,+), a loop
                    // round the face; flipping su on a negative face reverses the loop so it still
                    // winds counter-clockwise seen from outside.
                    float su = (k == 1 || k == 2) ? 1f : -1f;
                    float sv = (k >= 2) ? 1f : -1f;
                    if (sign < 0f) su = -su;
                    localCorner.set(0f, 0f, 0f);
                    set(localCorner, axis, sign * c.half);
                    set(localCorner, ua, su * c.half);
                    set(localCorner, va, sv * c.half);
                    // Each corner is rotated about the chip's centre, then moved to its position.
                    turn.mult(localCorner, corner).addLocal(c.position);
                    positions.put(corner.x).put(corner.y).put(corner.z);
                    float shade = FACE_SHADE[f];
                    colours.put(c.colour.r * shade).put(c.colour.g * shade).put(c.colour.b * shade).put(alpha);
                }
                // Each face is two triangles, (v, v+1, v+2) and (v, v+2, v+3).
                indices.put((short) v).put((short) (v + 1)).put((short) (v + 2))
                       .put((short) v).put((short) (v + 2)).put((short) (v + 3));
                v += 4;
            }
        }
        // flip sets each limit to what was written, so only live chips are uploaded.
        positions.flip();
        colours.flip();
        indices.flip();
        mesh.getBuffer(VertexBuffer.Type.Position).updateData(positions);
        mesh.getBuffer(VertexBuffer.Type.Color).updateData(colours);
        mesh.getBuffer(VertexBuffer.Type.Index).updateData(indices);
        // The counts come from the buffer limits; the bound is refreshed so culling follows the
        // chips.
        mesh.updateCounts();
        mesh.updateBound();
        geometry.updateModelBound();
    }

    private static void set(Vector3f v, int axis, float value) {
        if (axis == 0) v.x = value;
        else if (axis == 1) v.y = value;
        else v.z = value;
    }
}
