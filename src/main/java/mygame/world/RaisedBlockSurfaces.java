/*
 * Adds raised surface relief near the camera to chunk terrain whose quads use atlas tiles that
 * have relief triangles defined. attach scans the terrain mesh once for such quads. On each update
 * the camera, captured in controlRender, is tested against the quad centres: within BUILD_RADIUS a
 * rebuild goes to one shared background thread once the camera has moved, and beyond it the detail
 * is dropped. The worker clips each tile's relief triangles to the quad's share of the tile,
 * places them along the quad's axes and normal, and blends vertex attributes from the quad's
 * corners, nearest quads first, up to a triangle budget. A later update on the render thread
 * collects the finished mesh and attaches it as a child that shares the terrain material.
 */
package mygame.world;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;
import com.jme3.util.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import mygame.blocks.Blocks;

public final class RaisedBlockSurfaces extends AbstractControl {
    /**
     * Distance in mesh-local units, used both to decide whether any detail is wanted and to pick
     * which quads a build covers.
     */
    public static final float BUILD_RADIUS = 10f;
    /**
     * Upper bound on emitted triangles per built mesh; once it is reached the build stops and
     * keeps only whole quads.
     */
    public static final int TRIANGLE_BUDGET = 18_000;

    /**
     * One daemon thread shared by every chunk's control, with room for four queued builds; a fifth
     * submission while the thread is busy throws RejectedExecutionException, which updateDistance
     * swallows so the request is simply retried on a later update.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), task -> {
                Thread thread = new Thread(task, "Kindling surface detail");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private final Geometry terrain;
    private final List<Face> faces;
    /**
     * Build in flight, or null; a new build is requested only while this is null.
     */
    private Future<Mesh> pending;
    /**
     * Local camera position the last build was requested for; null forces a request as soon as the
     * camera is near.
     */
    private Vector3f builtAt;
    private Geometry detail;
    /**
     * Set by controlRender, so it stays null and nothing is built until this spatial has been
     * rendered once through a perspective camera.
     */
    private Camera camera;
    /**
     * Scratch values reused on every update to avoid allocating per frame.
     */
    private final Vector3f localCamera = new Vector3f();
    private final Quaternion inverseRotation = new Quaternion();

    private RaisedBlockSurfaces(Geometry terrain, List<Face> faces) {
        this.terrain = terrain;
        this.faces = faces;
    }

    /**
     * Controls are added only to chunks with at least one relief-bearing quad, so updateDistance
     * never runs for chunks that could not produce any.
     */
    public static void attach(Node chunk, Geometry terrain) {
        List<Face> faces = faces(terrain.getMesh());
        if (!faces.isEmpty()) chunk.addControl(new RaisedBlockSurfaces(terrain, faces));
    }

    @Override
    protected void controlUpdate(float tpf) {
        // Runs before the completion check, so a cancel issued here clears pending before it can
        // be collected below.
        if (camera != null) updateDistance();
        // isDone guarantees the get below returns without blocking the render thread.
        if (pending != null && pending.isDone()) {
            try {
                Mesh mesh = pending.get();
                // The old detail is always removed first, so a finished build with no vertices
                // leaves the chunk with no detail at all.
                if (detail != null) detail.removeFromParent();
                detail = null;
                if (mesh.getVertexCount() > 0) {
                    detail = new Geometry("RaisedBlockSurfaces", mesh);
                    detail.setMaterial(terrain.getMaterial());
                    detail.setShadowMode(RenderQueue.ShadowMode.Receive);
                    ((Node) spatial).attachChild(detail);
                }
            } catch (CancellationException ignored) {
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException failure) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Unable to build nearby block surfaces", failure.getCause());
            } finally {
                // Cleared on success and on every failure, so updateDistance can request again.
                pending = null;
            }
        }
    }

    @Override
    protected void controlRender(RenderManager rm, ViewPort view) {
        // Parallel-projection views are skipped, so the camera used for distance tests is the last
        // perspective camera that rendered this chunk.
        if (view.getCamera().isParallelProjection()) return;
        camera = view.getCamera();
    }

    private void updateDistance() {
        // The cheap world-bound test runs first; only when it passes is the camera converted into
        // local space and compared with each quad centre.
        boolean nearby = false;
        if (terrain.getWorldBound() != null
                && terrain.getWorldBound().distanceToEdge(camera.getLocation()) < BUILD_RADIUS) {
            worldToLocal(spatial, camera.getLocation(), localCamera, inverseRotation);
            float radiusSquared = BUILD_RADIUS * BUILD_RADIUS;
            for (Face face : faces) {
                if (face.center.distanceSquared(localCamera) < radiusSquared) {
                    nearby = true;
                    break;
                }
            }
        }
        // Leaving the radius cancels with interruption, which the build loop checks between quads,
        // and purge removes the cancelled task from the worker queue.
        if (!nearby) {
            if (pending != null) {
                pending.cancel(true);
                WORKER.purge();
                pending = null;
            }
            if (detail != null) detail.removeFromParent();
            detail = null;
            // Reset so that coming back into range triggers an immediate rebuild, whatever the
            // distance moved.
            builtAt = null;
        } else if (pending == null && (builtAt == null || builtAt.distanceSquared(localCamera) >= 1.5f * 1.5f)) {
            // Rebuild only once the camera has moved noticeably since the last request.
            try {
                // Cloned because localCamera is overwritten on the next update while the worker
                // may still be reading this value.
                Vector3f requestedAt = localCamera.clone();
                pending = WORKER.submit(() -> build(terrain.getMesh(), faces, requestedAt));
                builtAt = requestedAt;
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Undoes the owner's world transform in reverse order: subtract translation, rotate by the
     * inverse rotation (held in the passed quaternion), then divide by scale per component.
     */
    static Vector3f worldToLocal(Spatial owner, Vector3f world, Vector3f result, Quaternion inverse) {
        world.subtract(owner.getWorldTranslation(), result);
        inverse.set(owner.getWorldRotation()).inverseLocal().mult(result, result);
        return result.divideLocal(owner.getWorldScale());
    }

    /**
     * Atlas lookup of relief triangles, loaded from resources the first time any member is used;
     * each atlas region is split into 2×2 sub-tiles, hence WIDTH is twice the regions per row.
     */
    private static final class Library {
        static final int WIDTH = Blocks.atlasLayout().regionsPerRow() * 2;
        static final float TILE = Blocks.atlasLayout().tileSize();
        static final float INSET = Blocks.atlasLayout().halfTexel();
        /**
         * Usable width of one sub-tile in UV space, with half a texel trimmed from each side.
         */
        static final float SPAN = TILE - 2 * INSET;
        static final Tile[] TILES = load();

        private static <T> T read(String path, Class<T> type) {
            InputStream input = RaisedBlockSurfaces.class.getResourceAsStream(path);
            if (input == null) throw new IllegalStateException("Missing surface resource: " + path);
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, type);
            } catch (IOException e) {
                throw new IllegalStateException(path, e);
            }
        }

        /**
         * Relief definitions name an atlas image path, which the manifest maps to a region index;
         * an unknown path throws NullPointerException carrying that path.
         */
        private static Tile[] load() {
            Map<String, Integer> regions = new HashMap<>();
            for (JsonElement entry : read("/Textures/Blocks/atlas-manifest.json", JsonObject.class)
                    .getAsJsonArray("regions")) {
                JsonObject region = entry.getAsJsonObject();
                regions.put(region.get("path").getAsString(), region.get("index").getAsInt());
            }
            Tile[] tiles = new Tile[WIDTH * WIDTH];
            int grid = WIDTH / 2;
            for (Definition d : read("/Models/Blocks/surface-relief.json", Definition[].class)) {
                int region = Objects.requireNonNull(regions.get(d.atlas), d.atlas);
                // Example with 4 regions per row (WIDTH 8, grid 4): region 6, column 1, row 0
                // gives x = 2·2+1 = 5 and y = 7 − (1·2+0) = 5, so slot 45.
                int x = (region % grid) * 2 + d.column;
                // Rows are counted from the bottom, so region rows and sub-tile rows are flipped.
                int y = WIDTH - 1 - ((region / grid) * 2 + d.row);
                // The stored u, v are the sub-tile's inset corner, which Builder treats as
                // tile-local coordinate 0.
                tiles[y * WIDTH + x] = new Tile(x * TILE + INSET, y * TILE + INSET, d.triangles);
            }
            return tiles;
        }

        static Tile at(float u, float v) {
            int x = (int) (u / TILE);
            int y = (int) (v / TILE);
            // Out-of-range cells and cells without a definition both give null, which faces treats
            // as no relief.
            return x >= 0 && y >= 0 && x < WIDTH && y < WIDTH ? TILES[y * WIDTH + x] : null;
        }
    }

    private static final class Definition {
        String atlas;
        int column;
        int row;
        /**
         * Each inner array holds one triangle as nine floats: three points of tile-local u, v and
         * height along the face normal.
         */
        float[][] triangles;
    }

    private record Tile(float u, float v, float[][] triangles) {
    }

    /**
     * vertex is the first of the quad's four consecutive vertices; center is their average in mesh
     * coordinates.
     */
    private record Face(int vertex, Tile tile, Vector3f center) {
    }

    private static FloatBuffer buffer(Mesh mesh, VertexBuffer.Type type) {
        return (FloatBuffer) mesh.getBuffer(type).getData();
    }

    private static List<Face> faces(Mesh mesh) {
        FloatBuffer uv = buffer(mesh, VertexBuffer.Type.TexCoord);
        FloatBuffer pos = buffer(mesh, VertexBuffer.Type.Position);
        List<Face> faces = new ArrayList<>();
        // Assumes the mesh stores quads as runs of four vertices; the tile is chosen from the
        // first vertex's UV only.
        for (int i = 0; i < mesh.getVertexCount(); i += 4) {
            Tile tile = Library.at(uv.get(i * 2), uv.get(i * 2 + 1));
            if (tile == null) continue;
            Vector3f center = new Vector3f();
            for (int j = 0; j < 4; j++)
                center.addLocal(pos.get((i + j) * 3), pos.get((i + j) * 3 + 1), pos.get((i + j) * 3 + 2));
            faces.add(new Face(i, tile, center.multLocal(0.25f)));
        }
        return faces;
    }

    public static Mesh build(Mesh terrain, Vector3f localCamera) {
        return build(terrain, faces(terrain), localCamera);
    }

    /**
     * Faces are sorted nearest-first so that, when the triangle budget runs out, the quads dropped
     * are the farthest ones.
     */
    private static Mesh build(Mesh terrain, List<Face> source, Vector3f camera) {
        float radiusSquared = BUILD_RADIUS * BUILD_RADIUS;
        List<Face> near = source.stream()
                .filter(f -> f.center.distanceSquared(camera) < radiusSquared)
                .sorted(Comparator.comparingDouble(f -> f.center.distanceSquared(camera)))
                .toList();
        Builder out = new Builder(terrain);
        for (Face face : near) {
            // Set when the control cancels this build; whatever has been emitted so far is still
            // returned as a mesh.
            if (Thread.currentThread().isInterrupted()) break;
            int first = out.vertices;
            out.face(face);
            if (out.truncated) {
                // Drop the partially emitted face so the mesh never holds half a face.
                out.vertices = first;
                break;
            }
        }
        return out.finish();
    }

    /**
     * Accumulates vertex attributes in growable arrays; the per-face fields from face are read by
     * triangle and vertex while that face is emitted.
     */
    private static final class Builder {
        final FloatBuffer sourcePos, sourceUv, sourceColor, sourceSeason, sourceAmbient;
        float[] pos = new float[4096], normals = new float[4096], uv = new float[4096], colors = new float[4096],
                season = new float[4096], offset = new float[4096], ambient = new float[4096];
        int vertices;
        boolean truncated;
        Face face;
        Vector3f origin, uAxis, vAxis, normal;
        float u0, u1, v0, v1;

        Builder(Mesh source) {
            sourcePos = buffer(source, VertexBuffer.Type.Position);
            sourceUv = buffer(source, VertexBuffer.Type.TexCoord);
            sourceColor = buffer(source, VertexBuffer.Type.Color);
            sourceSeason = buffer(source, VertexBuffer.Type.TexCoord2);
            sourceAmbient = buffer(source, VertexBuffer.Type.TexCoord5);
        }

        Vector3f point(int vertex) {
            return new Vector3f(sourcePos.get(vertex * 3), sourcePos.get(vertex * 3 + 1),
                    sourcePos.get(vertex * 3 + 2));
        }

        /**
         * Works out which part of the tile the quad covers, in tile units where 0..1 spans SPAN.
         * Vertex i+1 must lie along u from vertex i and vertex i+3 along v. Example: UVs at tile.u
         * + 0.25·SPAN and tile.u + 0.75·SPAN give u0 = 0.25 and u1 = 0.75.
         */
        void face(Face f) {
            face = f;
            int i = f.vertex;
            u0 = (sourceUv.get(i * 2) - f.tile.u) / Library.SPAN;
            u1 = (sourceUv.get((i + 1) * 2) - f.tile.u) / Library.SPAN;
            v0 = (sourceUv.get(i * 2 + 1) - f.tile.v) / Library.SPAN;
            v1 = (sourceUv.get((i + 3) * 2 + 1) - f.tile.v) / Library.SPAN;
            // Degenerate or reversed UV ranges emit nothing for this face.
            if (u1 - u0 < 1e-5f || v1 - v0 < 1e-5f) return;
            // World-space vector per tile unit; in the example above the edge from vertex i to i+1
            // must be about 0.5 long for this to have length 1.
            uAxis = point(i + 1).subtractLocal(point(i)).divideLocal(u1 - u0);
            vAxis = point(i + 3).subtractLocal(point(i)).divideLocal(v1 - v0);
            // Only faces whose texture maps one tile unit to one world unit are supported.
            if (Math.abs(uAxis.length() - 1) > 0.02 || Math.abs(vAxis.length() - 1) > 0.02) return;
            // Where tile-local (0, 0) would lie, extrapolated back from the quad's first corner.
            origin = point(i).subtractLocal(uAxis.mult(u0)).subtractLocal(vAxis.mult(v0));
            normal = uAxis.cross(vAxis).normalizeLocal();
            for (float[] tri : f.tile.triangles) {
                List<float[]> polygon = new ArrayList<>(3);
                for (int t = 0; t < 9; t += 3) polygon.add(new float[]{tri[t], tri[t + 1], tri[t + 2]});
                polygon = clip(polygon, 0, u0, true);
                polygon = clip(polygon, 0, u1, false);
                polygon = clip(polygon, 1, v0, true);
                polygon = clip(polygon, 1, v1, false);
                // Clipping a triangle to the rectangle keeps it convex, so a fan from the first
                // point triangulates it.
                for (int j = 1; j + 1 < polygon.size(); j++) triangle(polygon.get(0), polygon.get(j), polygon.get(j + 1));
            }
        }

        /** Clips a convex polygon against one axis-aligned edge, keeping the side selected by {@code keepAbove}. */
        static List<float[]> clip(List<float[]> points, int axis, float edge, boolean keepAbove) {
            // The all-inside test uses a small tolerance so points lying on the edge do not spawn
            // duplicate intersection points.
            if (points.isEmpty()) return points;
            boolean all = true;
            for (float[] p : points) all &= keepAbove ? p[axis] >= edge - 1e-6f : p[axis] <= edge + 1e-6f;
            if (all) return points;
            List<float[]> result = new ArrayList<>();
            float[] a = points.getLast();
            for (float[] b : points) {
                boolean inA = keepAbove ? a[axis] >= edge : a[axis] <= edge;
                boolean inB = keepAbove ? b[axis] >= edge : b[axis] <= edge;
                if (inA != inB) {
                    // Height is interpolated with u and v, so cut edges stay on the relief
                    // surface.
                    float t = (edge - a[axis]) / (b[axis] - a[axis]);
                    result.add(new float[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]),
                            a[2] + t * (b[2] - a[2])});
                }
                if (inB) result.add(b);
                a = b;
            }
            return result;
        }

        /**
         * Maps tile-local (u, v, height) onto the face: origin plus u and v along the quad's axes
         * plus height along its normal.
         */
        Vector3f position(float[] p) {
            return origin.add(uAxis.mult(p[0])).addLocal(vAxis.mult(p[1])).addLocal(normal.mult(p[2]));
        }

        void triangle(float[] a, float[] b, float[] c) {
            Vector3f pa = position(a);
            Vector3f pb = position(b);
            Vector3f pc = position(c);
            Vector3f n = pb.subtract(pa).crossLocal(pc.subtract(pa));
            // Near-zero-area triangles are dropped before the budget check, so they never mark the
            // build truncated.
            if (n.lengthSquared() < 1e-14f) return;
            if (vertices / 3 >= TRIANGLE_BUDGET) {
                truncated = true;
                return;
            }
            n.normalizeLocal();
            vertex(a, pa, n);
            vertex(b, pb, n);
            vertex(c, pc, n);
        }

        void vertex(float[] local, Vector3f p, Vector3f n) {
            // Colors has the widest stride (4 floats per vertex) and every array has the same
            // length, so this one check covers all of them.
            if ((vertices + 1) * 4 > colors.length) {
                int size = colors.length * 2;
                pos = Arrays.copyOf(pos, size);
                normals = Arrays.copyOf(normals, size);
                uv = Arrays.copyOf(uv, size);
                colors = Arrays.copyOf(colors, size);
                season = Arrays.copyOf(season, size);
                offset = Arrays.copyOf(offset, size);
                ambient = Arrays.copyOf(ambient, size);
            }
            int i = vertices;
            pos[i * 3] = p.x;
            pos[i * 3 + 1] = p.y;
            pos[i * 3 + 2] = p.z;
            normals[i * 3] = n.x;
            normals[i * 3 + 1] = n.y;
            normals[i * 3 + 2] = n.z;
            // Height offset along the face normal, stored separately from the position in
            // TexCoord4.
            offset[i * 3] = normal.x * local[2];
            offset[i * 3 + 1] = normal.y * local[2];
            offset[i * 3 + 2] = normal.z * local[2];
            uv[i * 2] = face.tile.u + local[0] * Library.SPAN;
            uv[i * 2 + 1] = face.tile.v + local[1] * Library.SPAN;
            // Bilinear weights of the source face's four corners at this point.
            float s = (local[0] - u0) / (u1 - u0);
            float t = (local[1] - v0) / (v1 - v0);
            // Corner order is (u0,v0), (u1,v0), (u1,v1), (u0,v1). Example: s = 0.25, t = 0.5 gives
            // weights 0.375, 0.125, 0.125, 0.375. The += below relies on these slots still being
            // zero.
            float[] weights = {(1 - s) * (1 - t), s * (1 - t), s * t, (1 - s) * t};
            for (int channel = 0; channel < 4; channel++)
                for (int corner = 0; corner < 4; corner++)
                    colors[i * 4 + channel] += sourceColor.get((face.vertex + corner) * 4 + channel) * weights[corner];
            for (int corner = 0; corner < 4; corner++)
                ambient[i] += sourceAmbient.get(face.vertex + corner) * weights[corner];
            // The season value comes from the quad's first corner only, not blended.
            season[i * 2] = sourceSeason.get(face.vertex * 2);
            season[i * 2 + 1] = sourceSeason.get(face.vertex * 2 + 1);
            vertices++;
        }

        Mesh finish() {
            Mesh mesh = new Mesh();
            // An empty build still gets a zero-length position buffer, so its vertex count is 0
            // and controlUpdate attaches nothing.
            if (vertices == 0) {
                mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(0));
                return mesh;
            }
            put(mesh, VertexBuffer.Type.Position, 3, pos);
            put(mesh, VertexBuffer.Type.Normal, 3, normals);
            put(mesh, VertexBuffer.Type.TexCoord, 2, uv);
            put(mesh, VertexBuffer.Type.Color, 4, colors);
            put(mesh, VertexBuffer.Type.TexCoord2, 2, season);
            put(mesh, VertexBuffer.Type.TexCoord4, 3, offset);
            put(mesh, VertexBuffer.Type.TexCoord5, 1, ambient);
            // Every relief vertex gets -1 in TexCoord3.
            float[] marker = new float[vertices];
            Arrays.fill(marker, -1f);
            put(mesh, VertexBuffer.Type.TexCoord3, 1, marker);
            mesh.updateBound();
            mesh.setStatic();
            return mesh;
        }

        /**
         * Copies only the filled prefix, vertices × dimensions floats, into a direct buffer.
         */
        void put(Mesh mesh, VertexBuffer.Type type, int dimensions, float[] data) {
            mesh.setBuffer(type, dimensions,
                    BufferUtils.createFloatBuffer(Arrays.copyOf(data, vertices * dimensions)));
        }
    }
}
